package telsanix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.listviewfilter.ui.FirmsActivity;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The older driver profile form: the taxi service (city), the car model and the number to call
 * for a code when the driver wants to be employed.
 */
public class driverActivity extends AppCompatActivity {
    public static driverActivity instance;
    public OsmandApplication app;
    public Handler handler = new Handler(Looper.getMainLooper());
    public TextView cityText;
    public EditText modelEdit;
    public TextView employmentText;
    public Button callCodeButton;
    public Button smsCodeButton;
    public String employmentPhone = "";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_form);
        app = (OsmandApplication) getApplication();
        instance = this;
        cityText = (TextView) findViewById(R.id.driver_city);
        modelEdit = (EditText) findViewById(R.id.driver_model);
        employmentText = (TextView) findViewById(R.id.driver_employment_phone);
        callCodeButton = (Button) findViewById(R.id.driver_code_call);
        smsCodeButton = (Button) findViewById(R.id.driver_code_sms);
        cityText.setText(app.firmName);
        modelEdit.setText(app.getSetting("editTextModel"));
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(driverActivity.this, FirmsActivity.class));
            }
        });
        modelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(driverActivity.this, modelActivity.class));
            }
        });
        callCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + employmentPhone));
                startActivity(intent);
            }
        });
        smsCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + employmentPhone)));
            }
        });
        updateCodeButtons();
    }

    /** A firm was picked: its name shows as the driver's city. */
    public void setCityName(String firmId) {
        app.firmId = firmId;
        cityText.setText(app.firmName);
    }

    /** The firm's settings arrived with the number that gives employment codes. */
    public void requestCode(final String phone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                employmentPhone = phone == null ? "" : phone;
                employmentText.setText(employmentPhone);
                updateCodeButtons();
            }
        });
    }

    /** The code buttons show while there is a number to ask; SMS only where the firm allows it. */
    public void updateCodeButtons() {
        boolean hasPhone = employmentPhone.length() > 0;
        callCodeButton.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        smsCodeButton.setVisibility(hasPhone && !app.getBooleanSetting("hide_sms_button") ? View.VISIBLE : View.GONE);
    }

    /** A password push ("GET_PASS"): the message shows; "slushat" means it comes by a call. */
    public void requestPassword(final String mode, final String title, final String code, final String body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(driverActivity.this).setTitle(title).setMessage(body).setPositiveButton("OK", null).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
