/*
 * Runs a driver's login screen in stages: the user picks a service firm and enters a phone number,
 * the first button press asks the server whether that phone belongs to a driver, and later presses
 * send a password for login or registration. Which request a press sends depends on the button's
 * current label. The server replies are handled by the public static callbacks, which reveal the
 * password field, store the account, or copy firm settings into the shared application object. Any
 * edit to the phone or firm field hides the password field and returns the form to its first
 * stage. When the launching intent names a firm but no web server is configured, the firm's
 * settings are fetched directly during onCreate.
 */
package telsanix.stepper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.example.listviewfilter.ui.FirmsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.FirmsRequest;
import unnamed.FirmsResponseListener;
import unnamed.RequestPasswordClickListener;
import unnamed.ShowPhoneRetryRunnable;
import unnamed.ShowPasswordFieldRunnable;
import unnamed.LayoutAdjustListener;
import unnamed.ErrorResponseListener;
import unnamed.FirmsErrorListener;
import unnamed.LoginResponseHandler;
import unnamed.ProgressDialogHelper;
import unnamed.ApiClient;

import telsanix.activity.OfertaActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Fields are public and the response callbacks are public static methods that take the activity as
 * an argument, so code outside this class can reach the form's widgets and state.
 */
public class LoginFormActivity extends AppCompatActivity {
    /**
     * Application object holding session state such as phone, firmId, boardId and server settings;
     * this form both reads and overwrites these values.
     */
    public OsmandApplication app;

    public MaterialEditText phoneField;
    public MaterialEditText passField;
    public MaterialEditText firmaField;
    public TextView enterAccountView;

    public RelativeLayout rootLayout;

    public ApiClient apiClient;

    public LoadingButton loadingButton;

    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;

    /**
     * Set in onCreate to the most recently created form; the picker click listener, openStepper
     * and onPasswordCheckResponse start activities from it or finish it.
     */
    public static LoginFormActivity instance;

    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity;
     * the delayed runnables below run there and may touch views.
     */
    public Handler handler = new Handler();

    /**
     * Dismissed after each password-delivery request and by the cancel button.
     */
    public ProgressDialogHelper smsHelper;

    /**
     * These defaults are replaced in onCreate by the system animation duration.
     */
    public int longAnimTime = 500;
    public int shortAnimTime = 400;
    public ProgressBar progressBar;
    public ProgressBar progressBar2;
    /**
     * Firm passed in the launching intent under "numf"; it becomes the firm field's initial text.
     */
    public String firmNumber;
    /**
     * Set while a logo fade is running; setLogoVisible ignores calls until the delayed end action
     * clears it.
     */
    public boolean animating = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);
        this.rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        // Published before any listener that uses it can fire.
        instance = this;
        smsHelper = new ProgressDialogHelper();
        this.loadingButton = (LoadingButton) findViewById(R.id.loading_btn);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        shortAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

        app = (OsmandApplication) getApplication();

        this.phoneField = (MaterialEditText) findViewById(R.id.phoneField);
        phoneField.setIconLeft(getResources().getDrawable(R.drawable.mobile_phone));
        // The formatting watcher inserts separators while typing; getPhoneNumber strips the spaces
        // and dashes again before the number is sent or compared.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        this.passField = (MaterialEditText) findViewById(R.id.passField);
        passField.setIconLeft(getResources().getDrawable(R.drawable.padlock_gray));
        this.firmaField = (MaterialEditText) findViewById(R.id.firmaField);
        firmaField.setIconLeft(getResources().getDrawable(R.drawable.call_center));
        this.apiClient = new ApiClient(app);

        this.fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        // Every change to the phone returns the form to its first stage, so a password already
        // shown never applies to a different number.
        phoneField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                resetLoginForm();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Changing the firm also resets the form, for the same reason as the phone field.
        firmaField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                resetLoginForm();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Firm selection happens in a separate picker; request code 2034 is matched in
        // onActivityResult.
        firmaField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, FirmsActivity.class);
                instance.startActivityForResult(intent, 2034);
            }
        });

        enterAccountView = (TextView) findViewById(R.id.textEnterAccount);
        // Until a phone check succeeds, this link opens the offer page; onPhoneCheckResponse and
        // resetLoginForm point it elsewhere and back again.
        enterAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOffer();
            }
        });


        Intent i = getIntent();
        firmNumber = i.getStringExtra("numf");

        // Only when no web server is known yet and the intent named a firm; the second progress
        // bar marks that fetch.
        if(app.getWebServerAddress().equals("") && !firmNumber.equals("")){
            progressBar2.setVisibility(View.VISIBLE);

            // request the selected firm's settings directly
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("firmId", firmNumber);
            FirmsResponseListener responseListener = new FirmsResponseListener(this);
            FirmsErrorListener errorListener = new FirmsErrorListener(this);
            postParams.put("locale", Locale.getDefault().getLanguage());
            // The map holds only firmId at this point, so the application's stored phone is always
            // added here.
            String phone = postParams.get("phone");
            String firmId = postParams.get("firmId");
            if (phone == null || phone.equals("")) {
                postParams.put("phone", apiClient.app.phone);
            }
            if (firmId == null || firmId.equals("")) {
                postParams.put("firmId", apiClient.app.firmId);
            }
            postParams.put("id_bort", apiClient.app.boardId);
            postParams.put("fbtoken", apiClient.app.getFirebaseToken());
            postParams.put("imei", apiClient.app.getImei());
            postParams.put("sign", apiClient.app.getSignature());
            postParams.put("ver", String.valueOf(apiClient.app.getVersionCode()));
            // Plain HTTP to the host the application reports; a new request queue is built for
            // this single request.
            String methodPath = "http://" + apiClient.app.getServerHost() + "/driverService2/getFirmsOneId4.php";
            RequestQueue requestQueue = Volley.newRequestQueue(apiClient.app);
            // Method code 1 is POST in Volley's Request.Method.
            Request<JSONObject> request = new FirmsRequest(1, methodPath, postParams, responseListener, errorListener);
            // A 20000 ms timeout with zero retries and a backoff multiplier of 1.0, so a slow
            // server is not asked again.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
            requestQueue.add(request);
        }
        // Shows the firm extra in the field and writes app.firmId back unchanged.
        setFirmName(firmNumber, app.firmId);

        // Prefills the phone with the saved number, or else with the stored country code from the
        // last settings response.
        fillPhoneField(app.getSetting("kod_strani"));

        // Resizes the window for the soft keyboard and opens the keyboard when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        float density = getResources().getDisplayMetrics().density;
        // Adds a layout listener on each resume, with the screen density for pixel conversions.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutAdjustListener(this, density));
    }

    /**
     * Checks firm and phone, validates the phone format, then picks the request from the button
     * label: the login label sends get_driver_pass, the registration label sends
     * get_driver_registration, and any other label sends get_driver to check the phone first.
     */
    public void buttonLoginOnClick(View view) {
        if (TextUtils.isEmpty(firmaField.getText().toString())) {
            firmaField.setError(app.getStr(R.string.select_serivce));
            return;
        }

        if(TextUtils.isEmpty(phoneField.getText().toString())) {
            phoneField.setError(app.getStr(R.string.set_a_phone));
            return;
        }

        String fullPhoneNumber = getPhoneNumber();
        // The pattern allows an optional plus with 1 to 3 digits, then three digits in parentheses
        // or 2 to 3 digits, then groups of 3, 2–3 and 2–3 digits with optional space, dash or dot
        // separators; for example "+79123456789" parses as +7, 912, 345, 67, 89.
        RegexpValidator patternValidator = new RegexpValidator("Не верный формат номера!",
                "^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{2,3})[- .]?\\d{3}[- .]?\\d{2,3}[- .]?\\d{2,3}$");
        // validate the phone number format and show the validator's message on failure
        CharSequence text = phoneField.getText();
        text.length();
        boolean isValidated = patternValidator.isValid(text, text.length() == 0);
        if (!isValidated) {
            phoneField.setError(patternValidator.getErrorMessage());
        }
        // Redraws the field so a newly set error becomes visible before the early return.
        phoneField.postInvalidate();
        if(!isValidated) return;

        HashMap<String, String> postParams = new HashMap<>();
        String methodName = "get_driver";

        // In both password modes a blank or whitespace-only password stops the request; the
        // password is sent only after encodePassword.
        if (loadingButton.getText().equals(app.getStr(R.string.vhod))) {
            methodName = "get_driver_pass";
            String getText = passField.getText().toString();
            if (getText.trim().length() == 0) {
                passField.setError(app.getStr(R.string.empty_password));
                return;
            }
            getText = this.app.encodePassword(passField.getText().toString());
            postParams.put("pass", getText);
        } else if (loadingButton.getText().equals(app.getStr(R.string.registration))) {
            methodName = "get_driver_registration";
            String getText = passField.getText().toString();
            if (getText.trim().length() == 0) {
                passField.setError(app.getStr(R.string.empty_password));
                return;
            }
            getText = this.app.encodePassword(passField.getText().toString());
            postParams.put("pass", getText);
        }

        postParams.put("method_name", methodName);

        // start the button's loading animation
        if (loadingButton.g == 6 && (!loadingButton.f)) {
            loadingButton.d();
        } else if (loadingButton.g == 0) {
            LoadingButton button = loadingButton;
            button.g = 1;
            button.o.clearShadowLayer();
            button.a(false);
        }

        // The stripped number is sent, while the check above ran on the formatted text.
        postParams.put("phone", getPhoneNumber());
        apiClient.send(postParams,
                new LoginResponseHandler(this),
                new ErrorResponseListener(this));
    }

    /**
     * Handles a phone-check reply whose "body" is a JSON object for a known driver,
     * "driver_not_found" for a new one, or anything else as an error.
     */
    public static void onPhoneCheckResponse(LoginFormActivity form, JSONObject response) {
        try {
            String message = response.getString("body");
            // A known driver comes back as JSON text nested inside the body string.
            if (message.startsWith("{")) {
                JSONObject packetJSON = new JSONObject(message);

                String phone = packetJSON.getString("phone_number");
                String phone2 = null;
                // phone2 is optional; when it is missing the error is logged and the main number
                // stands in, so the comparison below still works.
                try{
                    phone2 = packetJSON.getString("phone2");
                }catch (Exception e) {
                    form.app.logError(e);
                    phone2 = phone;
                }
                // The driver id is stored as the board id for later requests.
                String id_bort = packetJSON.getString("id");
                form.app.boardId = id_bort;
                form.passField.setVisibility(View.VISIBLE);
                form.passField.setSelected(true);
                // The account is accepted only if one of the returned numbers equals the entered
                // one; for example "+79123456789" typed as "+7 912 345-67-89" matches after
                // stripping.
                if (phone.equals(form.getPhoneNumber()) || phone2.equals(form.getPhoneNumber())) {
                    form.enterAccountView.setText(form.app.getStr(R.string.forgot_password));
                    form.enterAccountView.setOnClickListener(new RequestPasswordClickListener(form));
                } else {
                    Snackbar.make(form.rootLayout, form.app.getStr(R.string.unexpected_response_from_the_server) + " "+phone, Snackbar.LENGTH_LONG).show();
                }

                // The next stage is shown after 800 ms, giving the password field time to appear
                // first.
                form.handler.postDelayed(new ShowPhoneRetryRunnable(form), 800);
            } else if (message.equals("driver_not_found")) {
                form.passField.setVisibility(View.VISIBLE);
                form.passField.setSelected(true);
                form.enterAccountView.setText(form.app.getStr(R.string.get_a_password));
                form.enterAccountView.setOnClickListener(new RequestPasswordClickListener(form));
                form.handler.postDelayed(new ShowPasswordFieldRunnable(form), 800);
            } else {
                Snackbar.make(form.rootLayout, form.app.getStr(R.string.server_response_error), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Removes only spaces and dashes: "+7 912 345-67-89" becomes "+79123456789", while parentheses
     * and dots stay.
     */
    public String getPhoneNumber() {
        String phone = phoneField.getText().toString().replaceAll(" ", "");
        phone = phone.replaceAll("-", "");
        return phone;
    }

    /**
     * Treats the reply as success only when its body equals the stripped phone, then saves the
     * account and firm and moves on to the main screen.
     */
    public static void onPasswordCheckResponse(LoginFormActivity form, JSONObject response) {
        try {
            String phone = form.getPhoneNumber();
            String message = response.getString("body");
            // Any body other than the exact phone, including "fail", counts as a wrong password.
            if (message.equals("fail") || (!message.equals(phone))) {
                form.passField.setError(form.app.getStr(R.string.invalid_password));
                form.loadingButton.b();
                return;
            }

            String pass = form.passField.getText().toString();
            // Stores the plain password as typed, not the encoded value that was sent.
            form.app.saveCredentials(phone, pass, true);
            OsmandApplication app = form.app;
            String firmId = form.app.firmId;
            // The firm id goes to two preference keys and to the application setting "numfirm";
            // commit writes synchronously before the activity is finished.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).edit();
            editor.putString(app.getString(R.string.pref_city), firmId);
            editor.putString(app.getString(R.string.pr_numfirm), firmId);
            editor.commit();
            app.saveSetting("numfirm", firmId);
            form.loadingButton.c();
            // With no main activity the side-menu screen is opened; with one but no connection,
            // its connection is restarted with code 3.
            if (form.app.mainActivity == null) {
                form.app.openActivity(SidemenuSampleActivity.class);
            } else if (!form.app.isConnected()) {
                form.app.mainActivity.startConnection(3);
            }
            // Finishes the static instance rather than the form argument; both refer to the same
            // screen when only one form exists.
            instance.finish();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Passes the raw reply, stripped phone and typed password to the stepper screen, then closes
     * this form.
     */
    public static void openStepper(LoginFormActivity activity, JSONObject response) {
        Intent intent = new Intent(instance, StepperActivity.class);
        intent.putExtra("response", response.toString());
        intent.putExtra("phone", activity.getPhoneNumber());
        intent.putExtra("pass", activity.passField.getText().toString());
        instance.startActivity(intent);
        activity.loadingButton.c();
        instance.finish();
    }

    /**
     * Copies a firm's server settings from the reply into the application and persistent settings,
     * then reconfigures the service; every string goes through getJsonString.
     */
    public static void applyServerSettings(LoginFormActivity activity, JSONObject message) {
        message.toString();
        String serverjar = activity.app.getJsonString(message, "serverjar");
        activity.app.saveSetting("serverjar", serverjar);
        if(!activity.app.serverJar.equals( serverjar ))
            activity.app.serverJar = serverjar;
        activity.app.voiceServer  = activity.app.getJsonString(message, "voiceserver");
        activity.app.dispatcherPhone = activity.app.getJsonString(message, "phone_disp");
        activity.app.saveSetting("phoneNumberCallBase", activity.app.dispatcherPhone);
        activity.app.dbName = activity.app.getJsonString(message, "dbname");
        String web_server = activity.app.getJsonString(message, "web_server");
        if(!activity.app.webServer.equals( web_server ))
            activity.app.webServer = web_server;
        // A missing or non-numeric port is logged and stored as 0 rather than aborting the update.
        int port;
        try {
            port = message.getInt("port");
        } catch (JSONException e) {
            activity.app.logMissingKey(message, "port");
            port = 0;
        } catch (Exception e) {
            activity.app.logError(e);
            port = 0;
        }
        activity.app.port = port;
        activity.app.vpnIp = activity.app.getJsonString(message, "ip_vpn");
        activity.app.firmName = activity.app.getJsonString(message, "name");
        // The firm id must be set before configureService, which receives it; setFirmName shows
        // the firm name in the field.
        activity.app.firmId = activity.app.getJsonString(message, "id");
        activity.setFirmName(activity.app.firmName, activity.app.firmId);
        activity.app.firmId = activity.app.firmId;
        // serverIp is passed as the application already holds it; this method does not read it
        // from the reply.
        activity.app.configureService(activity.app.dbName, activity.app.firmId, activity.app.serverJar, activity.app.serverIp, activity.app.webServer, activity.app.port, activity.app.vpnIp, activity.app.firmName);
        activity.app.getJsonString(message, "map_mobile");
        activity.app.saveSetting("mapType", activity.app.getJsonString(message, "map_mobile"));
        activity.app.saveSetting("locale", activity.app.getJsonString(message, "locale"));
        activity.app.saveSetting("region", activity.app.getJsonString(message, "region2"));
        activity.app.saveSetting("ver_map", activity.app.getJsonString(message, "ver_map"));
        activity.app.saveSetting("prevent_listen_password", activity.app.getJsonString(message, "prevent_listen_password"));
        activity.app.saveSetting("hide_sms_button", activity.app.getJsonString(message, "hide_sms_button"));
        activity.app.saveSetting("dial_and_say_pass", activity.app.getJsonString(message, "dial_and_say_pass"));
        // The country code saved here is what fillPhoneField uses as the phone prefix on a later
        // launch.
        activity.app.saveSetting("kod_strani", activity.app.getJsonString(message, "kod_strani"));
        activity.app.saveSetting("zakaz_na_karte", activity.app.getJsonString(message, "zakaz_na_karte"));
        activity.app.saveSetting("default_navi", activity.app.getJsonString(message, "default_navi"));
        activity.app.saveSetting("employment_phone", activity.app.getJsonString(message, "employment_phone"));
        // Runs last so it sees every value saved above.
        activity.app.applyServiceSettings();
    }


    /**
     * Asks for the password by SMS: request_pass_sms in registration mode, forgot_pass_sms in
     * login mode; in any other mode the request carries only the phone.
     */
    public void poSmsTextViewOnClick(View view) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone", this.getPhoneNumber());
        String methodName;
        if (this.loadingButton.getText().equals(app.getStr(R.string.registration))) {
            methodName = "request_pass_sms";
            postParams.put("method_name", methodName);
        } else if (this.loadingButton.getText().equals(app.getStr(R.string.vhod))) {
            methodName = "forgot_pass_sms";
            postParams.put("method_name", methodName);
        }

        apiClient.send(postParams,
                new LoginResponseHandler(this),
                new ErrorResponseListener(this));
        // The dialog is dismissed right after queuing, without waiting for the reply.
        this.smsHelper.dismiss();
    }


    /**
     * Same as the SMS handler but asks for delivery by call, with request_pass_call or
     * forgot_pass_call.
     */
    public void listenPassTextViewOnClick(View view) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("phone", this.getPhoneNumber());

        String methodName;
        if (this.loadingButton.getText().equals(app.getStr(R.string.registration))) {
            methodName = "request_pass_call";
            postParams.put("method_name", methodName);
        } else if (this.loadingButton.getText().equals(app.getStr(R.string.vhod))) {
            methodName = "forgot_pass_call";
            postParams.put("method_name", methodName);
        }

        this.apiClient.send(postParams,
                new LoginResponseHandler(this),
                new ErrorResponseListener(this));
        this.smsHelper.dismiss();
    }

    public void buttonCancelOnClick(View view) {
        this.smsHelper.dismiss();
    }

    /**
     * Prefers the saved phone over the country code, and places the caret at the end so typing
     * continues after the prefix.
     */
    public void fillPhoneField(String kod_strani) {
        try {
            if (!app.phone.equals("")) {
                phoneField.setText(app.phone);
                phoneField.setSelection(phoneField.getText().toString().length());
                phoneField.setSelected(true);
            } else {
                phoneField.setText(kod_strani);
                // A null code throws here and is only logged, leaving the field as set.
                phoneField.setSelection(kod_strani.length());
                phoneField.setSelected(true);
            }
        } catch (Exception error) {
            app.logError( error );
        }
    }

    /**
     * Runs before onCreate, so the application is reached through the incoming context instead of
     * getApplication.
     */
    @Override
    public void attachBaseContext(Context context) {
        OsmandApplication application = (OsmandApplication) context.getApplicationContext();
        super.attachBaseContext(application.wrapContext(context));
    }

    /**
     * Reverses the second stage: hides the password field, restores the neutral button label and
     * points the link back to the offer.
     */
    public void resetLoginForm() {
        try {
            // Visibility 0 is View.VISIBLE, so the reset runs once per stage change rather than on
            // every keystroke.
            if (this.passField != null && this.passField.getVisibility() == 0) {
                this.passField.setVisibility(View.GONE);
                if (this.loadingButton != null) {
                    this.loadingButton.setText(app.getStr(R.string.vhod_or_registration));
                }
                if (this.enterAccountView != null) {
                    this.enterAccountView.setText(app.getStr(R.string.user_license));
                    this.enterAccountView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openOffer();
                        }
                    });
                }
            }
        } catch (Exception error) {
            app.logError( error );
        }
    }

    /**
     * An empty web server address means no service is chosen yet, so the user is asked to pick one
     * first.
     */
    public void openOffer() {
        String serverAdress = app.getWebServerAddress();
        if (TextUtils.isEmpty(serverAdress)) {
            Snackbar.make(this.rootLayout, this.app.getStr(R.string.select_serivce), Snackbar.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, OfertaActivity.class);
        intent.putExtra("webServerAdress", serverAdress);
        startActivity(intent);
    }

    /**
     * Shows a message with a single OK button tinted in the logo colour.
     */
    public void showErrorDialog(String message){
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
        builder.setMessage(message);
         builder.setPositiveButton("OK", null);
        // Buttons exist only after show(), so they are looked up and tinted afterwards.
        AlertDialog dialog = builder.show();
        Button button;
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply from the firm picker started with code 2034 is handled.
        if (resultCode == RESULT_OK && requestCode == 2034 && data != null) {

            String firm = null;
            String id = null;
            try {
                firm = data.getStringExtra("name_firm");
                id = data.getStringExtra("id_firm");
                // Only the id is used; a missing id gives a null that throws in requestServiceInit
                // and is logged.
                this.requestServiceInit( id );
            } catch (Exception e) {
                try {
                    app.logError(e);
                } catch (Exception e1){
                    app.logError(e1);
                }
            }
        }
    }
    /**
     * An empty id sends nothing; otherwise the first progress bar is shown and init_service is
     * sent with the phone, and the id itself is not added to the parameters.
     */
    public final void requestServiceInit(String id_firm) {
        if(! id_firm.equals("")){
            progressBar.setVisibility(View.VISIBLE);
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("method_name", "init_service");
            postParams.put("phone", getPhoneNumber());
            apiClient.send(postParams,
                    new LoginResponseHandler(this),
                    new ErrorResponseListener(this));
        }
    }
    /**
     * Shows the first argument in the firm field when it is not null, and sets app.firmId to the
     * second argument even when it is null.
     */
    public void setFirmName(String firmNumber, String id_firm) {
        EditText firmaField = (MaterialEditText) findViewById(R.id.firmaField);
        if(firmNumber!=null) {
            firmaField.setText(firmNumber);
        }
        app.firmId = id_firm;
    }
    /**
     * On Android 6.0 and later the logo fades; older versions switch visibility at once.
     */
    public void setLogoVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Calls made during a fade are dropped, not queued.
            if(animating) return;
            final LinearLayout logo = (LinearLayout) findViewById(R.id.logoLinearLayout);
            if (visible) {
                logo.setVisibility(View.VISIBLE);
                animating = true;
                logo.startAnimation(fadeInAnimation);
                Runnable endAction = new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                };
                // The flag is cleared once the fade-in duration has passed.
                this.handler.postDelayed(endAction, longAnimTime);
            } else {
                // Fading out an already hidden logo is skipped.
                if(logo.getVisibility() != View.VISIBLE) return;
                animating = true;
                logo.startAnimation(fadeOutAnimation);
                Runnable endAction = new Runnable() {
                    @Override
                    public void run() {
                        logo.setVisibility(View.GONE);
                        animating = false;
                    }
                };
                // The logo is hidden 100 ms before the fade duration ends; a 500 ms duration hides
                // it after 400 ms.
                this.handler.postDelayed(endAction, shortAnimTime-100);
            }
        }else{
            LinearLayout logo = (LinearLayout) findViewById(R.id.logoLinearLayout);
            if (visible) {
                logo.setVisibility(View.VISIBLE);
            } else {
                logo.setVisibility(View.GONE);
            }
        }
    }
}
