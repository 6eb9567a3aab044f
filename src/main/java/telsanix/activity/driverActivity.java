/*
 * Lets the driver choose a firm, a car model and ask for a password. Tapping the city fetches the
 * firm list from the central server on a worker thread, spreads its fields into the application's
 * parallel firm arrays and then opens FirmsActivityOld; tapping the model opens modelActivity with
 * the stored model. The SMS button starts a CostParser with the typed phone, and requestCode is
 * the step that follows once the firm's settings are loaded; the call button and server pushes
 * (requestPassword) run PasswordRequestTask with a way. The static instance lets other classes
 * reach the form while it is open.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.CostParser;
import unnamed.NameValuePair;
import unnamed.PasswordRequestTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The older driver-profile form: the firm (city) picked in the firm lists, the car model picked in
 * modelActivity, and the driver's password asked for the phone by SMS (after the firm's settings
 * are loaded) or by a call.
 */
public class driverActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no form is open; other
     * classes reach the open form through it.
     */
    public static driverActivity instance;
    public OsmandApplication app;
    /**
     * Created while the activity is built on the main thread, so Runnables that worker threads
     * post to it run on the UI thread.
     */
    public Handler handler = new Handler();
    public TextView cityText;
    public EditText phoneEdit;
    public EditText modelEdit;
    public Button smsButton;
    public Button callButton;

    @Override
    public void attachBaseContext(Context newBase) {
        // Applies the language the driver chose (selected_lang2) to this screen's resources before
        // any view is inflated.
        super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.driver_profile);
        instance = this;
        app = (OsmandApplication) getApplication();
        cityText = (TextView) findViewById(R.id.cityName);
        phoneEdit = (EditText) findViewById(R.id.editTextPhone);
        modelEdit = (EditText) findViewById(R.id.editTextModel);
        smsButton = (Button) findViewById(R.id.buttonSmsCode);
        callButton = (Button) findViewById(R.id.buttonCallCode);
        // The phone comes from app.phone and the model from the stored "editTextModel"; the city
        // line shows the firm name that applyServiceSettings read at start.
        phoneEdit.setText(app.phone);
        modelEdit.setText(app.getSetting("editTextModel"));
        setCityName(app.firmName);
        // Shows or hides the two buttons from the settings already stored, before the form is
        // first drawn.
        updateCodeButtons();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer form may already have replaced instance; clearing it only when it still points
        // here keeps that newer one reachable.
        if (instance == this) {
            instance = null;
        }
    }

    public void setCityName(String name) {
        cityText.setText(name);
    }

    /** The firm's settings are loaded (CostParser, worker thread): the password is asked by SMS. */
    public void requestCode(String phone) {
        // formatPhone normalises the typed number, e.g. "8 912 345-67-89" becomes "+79123456789",
        // and PasswordRequestTask reads it from app.phone.
        app.phone = app.formatPhone(phone);
        // run() is called directly, not on a new thread, so the request runs on the caller's
        // thread; the empty way is the SMS way, against "slushat" for a call.
        new PasswordRequestTask(this, "").run();
    }

    /** The SMS and call buttons as the firm's settings allow them. */
    public void updateCodeButtons() {
        // A missing setting reads as 0, so both buttons show until the firm sets hide_sms_button
        // or prevent_listen_password to a non-zero number.
        smsButton.setVisibility(app.getIntSetting("hide_sms_button") == 0 ? View.VISIBLE : View.GONE);
        callButton.setVisibility(app.getIntSetting("prevent_listen_password") == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A push asks the driver to get the password (GET_PASS): its text is shown, and OK asks for it
     * the given way ("slushat" = by a call). The push's third field is not used by this form.
     */
    public void requestPassword(final String way, final String title, String kind, final String message) {
        // Pushes arrive off the UI thread, and a dialog may only be built on it, so the dialog is
        // posted to handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(driverActivity.this).setTitle(title).setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After OK the request goes to a new thread, keeping its network
                                // work off the UI thread.
                                new Thread(new PasswordRequestTask(driverActivity.this, way)).start();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    /** The firm list (getFirmsJSON.php) goes into the app's firm lists, then the firm list that sets the city opens. */
    public void cityOnClick(View v) {
        new Thread() {
            @Override
            public void run() {
                // package_name tells the server which app's firms to return.
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("package_name", app.getAppPackageName()));
                // postRequest answers "connectionerror" on failure, which JSONArray cannot parse;
                // the exception is then logged and the app's firm arrays keep what they held.
                String answer = app.postRequest("http://" + app.getServerHost() + "/driverService2/getFirmsJSON.php", params);
                try {
                    setFirms(new JSONArray(answer));
                } catch (Exception e) {
                    app.logError(e);
                }
                // FirmsActivityOld opens on the UI thread even after a failed request, showing
                // whatever lists the app already held.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(driverActivity.this, FirmsActivityOld.class));
                    }
                });
            }
        }.start();
    }

    /** A firm's database and VPN address come with its settings once it is picked (CostParser); its port is that of its "serverjar". */
    void setFirms(JSONArray firms) throws JSONException {
        // Fills new arrays, one slot per firm in answer order, so index i of every array describes
        // the same firm; they reach the app only after the whole loop succeeded, so a malformed
        // entry leaves the old lists whole.
        int n = firms.length();
        String[] numbers = new String[n], names = new String[n], phones = new String[n], codes = new String[n], urls = new String[n], ports = new String[n], none = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject firm = firms.getJSONObject(i);
            numbers[i] = app.getJsonString(firm, "id");
            names[i] = app.getJsonString(firm, "name");
            phones[i] = app.getJsonString(firm, "phone_disp");
            codes[i] = app.getJsonString(firm, "serverjar");
            urls[i] = app.getJsonString(firm, "web_server");
            // The port is the text after the last colon of serverjar: "host:5000" gives "5000";
            // with no colon lastIndexOf returns -1 and the whole serverjar is taken.
            ports[i] = codes[i].substring(codes[i].lastIndexOf(':') + 1);
            none[i] = "";
        }
        app.firmNumbers = numbers;
        app.firmNames = names;
        // firmNames and companyNames get the same array, and firmHosts and firmKeys below share
        // one array of empty strings.
        app.companyNames = names;
        app.callBasePhones = phones;
        app.firmCodes = codes;
        app.firmUrls = urls;
        app.firmPorts = ports;
        app.firmHosts = none;
        app.firmKeys = none;
    }

    public void modelOnClick(View v) {
        Intent intent = new Intent(this, modelActivity.class);
        // modelActivity gets the stored setting "model" as its extra "model", while the field on
        // this form shows "editTextModel".
        intent.putExtra("model", app.getSetting("model"));
        startActivity(intent);
    }

    public void smsOnClick(View v) {
        // The phone is read here on the UI thread, before the worker starts, since views must not
        // be read from another thread.
        final String phone = phoneEdit.getText().toString();
        new Thread() {
            @Override
            public void run() {
                // The object is not kept: constructing it with the app and the phone is the whole
                // step.
                new CostParser(app, phone);
            }
        }.start();
    }

    public void callOnClick(View v) {
        app.phone = app.formatPhone(phoneEdit.getText().toString());
        // "slushat" asks for the password by a call; the request runs on a new thread.
        new Thread(new PasswordRequestTask(this, "slushat")).start();
    }
}
