/*
 * Builds and drives the settings screen. It loads the preference hierarchy from XML and removes
 * entries based on package name, debug mode, connection state and server-side flags. It then fills
 * summaries and values from SharedPreferences and the shared application object, and attaches
 * listeners. Most string-valued entries share onPreferenceChange, which routes by comparing the
 * preference title with resource strings; switches and a few other entries have their own
 * anonymous listeners. Changes take effect by writing fields on the application object, saving
 * settings, or sending "05 ..." commands, and several of these are refused while disconnected. The
 * app and activity must be set, by the constructor or by onAttach, before onCreatePreferences
 * runs.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import telsanix.activity.FeedbackActivity;
import telsanix.activity.SettingsActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener  {

    /**
     * Shared application object that every listener reads and writes. It must be non-null before
     * onCreatePreferences, which uses it on its first lines.
     */
    public OsmandApplication app;
    /**
     * Default SharedPreferences, assigned in onCreatePreferences. The send-password click listener
     * reads the login from it, so it is null until setup reaches that point.
     */
    public SharedPreferences prefs;
    public Preference feedbackPref;
    public Preference settingsPref;
    public Preference feedbackDirectorPref;
    public Preference aboutPref;
    public Preference updatePref;
    public Preference betaPref;
    public Preference changePassPref;
    public Preference sendPasswordPref;
    public ListPreference naviPref;
    public ListPreference soundPref;
    public ListPreference hotSoundPref;
    public ListPreference squareCountPref;
    public ListPreference squareCount2Pref;
    public ListPreference beruPref;
    public ListPreference modePref, carPref;
    public SwitchPreferenceCompat zakazOnMapPref, notClientAppPref;
    public EditTextPreference loginPref, passwordPref;
    public ListPreference langPref;
    public ListPreference squareFontSizePref, menuFontSizePref, orderFontSizePref, orderDialogFontPref;
    public SwitchPreferenceCompat birgaPref, onlySelfPref, chatSoundPref, debugPref, satelliteNotifPref, vibratorPref, voiceOrderPref, textOrderPref;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. showAlert relies on this to reach that thread from worker threads.
     */
    public Handler handler = new Handler();
    /**
     * The change-password dialog is kept in a field rather than a local. The OK and Cancel
     * listeners receive this fragment, not the dialog.
     */
    public Dialog passwordDialog;
    /**
     * Holds the most recently constructed or set-up fragment. Both constructors and
     * onCreatePreferences assign it. It is passed to CostParser and used to start the feedback
     * activities.
     */
    public static SettingsFragment instance;
    public Preference cityPref;
    /**
     * Stays null unless the package name matches the driver package, because the firm-number entry
     * is removed otherwise. Later uses check for null.
     */
    public EditTextPreference numFirmPref;
    public Activity activity;
    /**
     * Used by the volume listener to turn the seek bar percentage into a stream index. It is
     * assigned inside the volume try block in onCreatePreferences.
     */
    public AudioManager audioManager;
    /**
     * Seek bar looked up by the key seekBarPreference. Its summary shows a percentage, while the
     * stream itself takes an index.
     */
    public SeekBarPreference volumePref;

    /**
     * Used when the caller already holds the app and activity. onAttach only fills fields that are
     * still null, so these values survive attachment.
     */
    public SettingsFragment(OsmandApplication app, Activity activity) {
        this.app = app;
        this.activity = activity;
        instance = this;
    }

    /**
     * Fragments are rebuilt by the system through a public no-argument constructor, so this one is
     * needed for recreation. onAttach then supplies app and activity.
     */
    public SettingsFragment() {
        instance = this;
    }

    /**
     * Fills whichever of activity and app the constructor did not supply. This runs before
     * onCreatePreferences, which dereferences app immediately. The application context is cast to
     * OsmandApplication, so the app's Application class must be of that type.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (activity == null) {
            activity = getActivity();
        }
        if (app == null) {
            app = (OsmandApplication) context.getApplicationContext();
        }
    }
    /**
     * Work mode shown in the mode list. onCreatePreferences sets it to either the blig string or
     * the rating string, and the work-mode branch updates it after sending the matching command.
     */
    public String currentMode="";

    /**
     * Shared change handler for the list and text entries registered with this. It routes by
     * title, not by key, so titles must equal the looked-up resource strings exactly. Returning
     * true lets the library store the value; only an empty password returns false. Any exception,
     * including a non-String newValue failing the cast, is logged and the method still returns
     * true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // Trimmed before any check, so a password made only of spaces counts as empty and is
            // rejected.
            String summary = ((String) newValue).trim();
            String password = getResources().getString(R.string.password);
            if (preference.getTitle().equals(password)) {
                if (summary.equals("")) {
                    String error = getResources().getString(R.string.error);
                    String entre_not_empty_value = getResources().getString(R.string.enter_not_empty_value);
                    app.showMessage(error, entre_not_empty_value, activity);
                    return false;
                }
                app.setPassword(summary);
                // The summary masks the password with one asterisk per character, so "abc" is
                // shown as "***".
                String pass = "";
                for (int i = 0; i < summary.length(); i++) {
                    pass += "*";
                }
                passwordPref.setSummary(pass);
                // The photo_driver setting is cleared after a password change and also after a
                // firm-number change below.
                app.saveSetting("photo_driver","");
            } else {
                String order_sound = getResources().getString(R.string.order_sound);
                String the_sound_of_the_burning_order = getResources().getString(R.string.the_sound_of_the_burning_order);
                String work_mode = getResources().getString(R.string.work_mode);
                String blig = getResources().getString(R.string.blig);
                String rating = getResources().getString(R.string.rating);
                String error = getResources().getString(R.string.error);
                String number_of_company = getResources().getString(R.string.number_of_company);
                String font_size_in_square = getResources().getString(R.string.font_size_in_square);
                String font_size_in_menu = getResources().getString(R.string.font_size_in_menu);
                String row_of_squares_in = getResources().getString(R.string.row_of_squares_in);
                String row_of_squares_in_vert = getResources().getString(R.string.row_of_squares_in_vert);
                if (preference.getTitle().equals(order_sound) || preference.getTitle().equals(the_sound_of_the_burning_order)) {
                    // the sound file name can differ from the shown value
                    String sound = summary;
                    // Two display values are replaced by other file names before playback. For
                    // firm id 758 only, the two tone values are also swapped for a third file. The
                    // summary still shows the value the user picked.
                    if (summary.equals("Mario")) {
                        sound = "mario";
                    } else if (summary.equals("Alarm")) {
                        sound = "alarm2";
                    } else if (app.firmId.equals("758") && (summary.equals("tone2") || summary.equals("tone1"))) {
                        sound = "telsanix";
                    }
                    app.playSound(sound, app.getSoundVolume());
                    preference.setSummary(summary);
                } else if (preference.getTitle().equals(work_mode)) {
                    if (app.isConnected()) {
                        preference.setSummary(summary);
                        if (summary.equals(blig)) {
                            app.sendCommand("05 blig");
                            currentMode = blig;
                        } else if (summary.equals(rating)) {
                            app.sendCommand("05 rat");
                            currentMode = rating;
                        }
                    } else {
                        String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
                        app.showMessage(error, first_establish_a_connection_with_the_server, activity);
                    }
                } else {
                    preference.setSummary(summary);
                    // A new firm number is written to firmId, numFirmSaved and the numfirm
                    // setting, and mirrored into both firm entries. The connection is then reset,
                    // and a non-cancelable progress dialog stays up while CostParser runs.
                    if (preference.getTitle().equals(number_of_company)) {
                        app.firmId = summary;
                        app.numFirmSaved = app.firmId;
                        app.saveSetting("numfirm", app.firmId);
                        updateFirmNumber(app.firmId);
                        app.resetConnection();
                        showProgressDialog(getResources().getString(R.string.data_download));
                        // CostParser runs on a plain new thread, not the UI thread. showAlert
                        // posts through handler and hides the progress dialog, so it can be called
                        // from such a thread.
                        new Thread() { public void run() {new CostParser(app,true, instance);}
                        }.start();

                        app.saveSetting("photo_driver","");
                    }
                }
                // This chain runs after the branches above for every non-password entry. Each case
                // is skipped when the activity it targets is null.
                if (app.squareActivity != null && preference.getTitle().equals(font_size_in_square)) {
                    app.squareActivity.applyFontSize(summary);
                }
                else if (app.mainActivity != null && preference.getTitle().equals(font_size_in_menu)) {
                    app.mainActivity.setFontSize(summary);
                }
                else if (app.squareActivity != null && (preference.getTitle().equals(row_of_squares_in) || preference.getTitle().equals(row_of_squares_in_vert))) {
                    // Existing views are cleared before the column count changes; for example,
                    // choosing "5" sets five columns. A non-numeric value throws here and is only
                    // logged, after the views have already been cleared.
                    try {
                        app.squareActivity.clearViews();
                        app.squareActivity.setColumns(Integer.valueOf((String) newValue));
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }


            }
        }
        catch (Exception e)
        {
            app.logError(e);
        }
        return true;
    }

    /**
     * Pushes the firm number into whichever of the two firm entries exist. Either can be null,
     * because onCreatePreferences removes one of them depending on package and debug mode.
     */
    public void updateFirmNumber(String numFirm) {
        try {
            if (cityPref != null) {
                cityPref.setSummary(numFirm);
                // The number also becomes the preference's default value, as well as its summary.
                cityPref.setDefaultValue(numFirm);
            }
            if (numFirmPref != null) {
                numFirmPref.setSummary(numFirm);
                numFirmPref.setText(numFirm);
            }
        }
        catch (Exception e)
        {
            app.logError(e);
        }
    }

    /**
     * Click handler attached only to the city entry. It opens FirmsActivity when the network is
     * available and otherwise explains that internet is required. It always returns true, marking
     * the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (app.isNetworkAvailable()) {
            try {
                startActivity(new Intent(app, FirmsActivity.class));
            } catch (Exception e) {
                app.logError(e);
            }
        } else {
            String internet_connection_is_disabled = getResources().getString(R.string.internet_connection_is_disabled);
            String for_the_program_to_work_you_must_enable_internet_connection = getResources().getString(R.string.for_the_program_to_work_you_must_enable_internet_connection);
            app.showMessage(internet_connection_is_disabled, for_the_program_to_work_you_must_enable_internet_connection, activity);
        }
        return true;
    }

    /**
     * The dialog is stored on the app object rather than in this fragment, and showAlert ends the
     * wait through app.hideProgress. Because setCancelable(false) is set, the back key cannot
     * dismiss it.
     */
    public void showProgressDialog(String message)
    {
        try {
            app.progressDialog = new ProgressDialog(activity);
            ((ProgressDialog) app.progressDialog).setMessage(message);
            app.progressDialog.setCancelable(false);
            app.progressDialog.onBackPressed();
            app.progressDialog.show();
        }
        catch (Exception e)
        {
            app.logError(e);
        }
    }

    /**
     * Confirmation reached from the SMS button of the send-password dialog. Yes starts
     * PasswordRequestTask with an empty mode string on a new thread; No only closes the dialog.
     */
    public void showConfirmDialog(String title, String text)
    {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            String yes = app.getStr(R.string.yes);
            String no = app.getStr(R.string.no);
            alertDialog.setTitle(title)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                new Thread(new PasswordRequestTask(activity, "")).start();


                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // AlertDialog.Builder.setInverseBackgroundForced is a deprecated method; it only
            // affects older platform dialog themes.
            alertDialog.setInverseBackgroundForced(true);
            final AlertDialog alert = alertDialog.create();
            alert.show();
        }
        catch (Exception e)
        {
            app.logError(e);
        }
    }

    /**
     * Posts to handler so callers on any thread end up on the handler's thread. The progress
     * dialog is hidden before the message, which closes the wait opened by showProgressDialog.
     */
    public void showAlert (final String title, final String text)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.hideProgress();
                app.showMessage(title,text, activity);
            }
        });
    }

    /**
     * Built from the application context, so it does not need the activity field.
     */
    public void showToast (String text) {
        Toast toast2 = Toast.makeText(app, text, Toast.LENGTH_LONG);
        toast2.show();
    }

    /**
     * Offers up to three buttons. SMS appears only while hide_sms_button is 0, phone appears only
     * while prevent_listen_password is 0, and registration is always present. Values for unsaved
     * keys come from getIntSetting on the app object.
     */
    public void showSendPasswordDialog() {
        try {
            int hide_sms_button = app.getIntSetting("hide_sms_button");
            int prevent_listen_password = app.getIntSetting("prevent_listen_password");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            String choose_receive_password = app.getStr(R.string.choose_receive_password);
            String string_po_sms = app.getStr(R.string.po_sms).toUpperCase();
            String string_po_tel = app.getStr(R.string.po_tel).toUpperCase();
            String send_password = app.getStr(R.string.send_password);
            String cancel = app.getStr(R.string.cancel);
            String registration = app.getStr(R.string.registration).toUpperCase();
            alertDialog.setTitle(send_password);
            alertDialog.setCancelable(true);
            alertDialog.setMessage(choose_receive_password);

            if (hide_sms_button == 0) {
                alertDialog.setNeutralButton(string_po_sms, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            String send_password_kod = getResources().getString(R.string.send_password_kod);
                            String to_number = getResources().getString(R.string.to_number);
                            String message = getResources().getString(R.string.message);
                            // The confirmation text includes app.phone, which the send-password
                            // listener sets just before opening this dialog.
                            showConfirmDialog(message,  to_number + " " + app.phone + " " + send_password_kod);


                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            }
            // Registration does not request a password. It dismisses the dialog, clears the
            // session and finishes the host activity.
            alertDialog.setPositiveButton(registration, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    app.clearSession();
                    activity.finish();

                }
            });
            if (prevent_listen_password == 0) {
                alertDialog.setNegativeButton(string_po_tel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // The phone route starts the same task as the SMS confirmation but passes
                        // a different mode string, on its own thread.
                        new Thread(new PasswordRequestTask(activity, "slushat")).start();
                        }
                });
            }
                AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (Exception e) {
            app.logError(e);
        }
    }



    /**
     * Runs after onAttach, so app and activity are already set. The XML must be loaded first,
     * because every later findPreference depends on it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_fragment, rootKey);
        instance = this;

        // A single try block covers the rest of setup. Any exception, such as a missing key
        // yielding a null preference or a failed cast, is logged and skips every later step,
        // leaving later listeners unset.
        try {
            int otkluchit_birgu = app.getIntSetting("otkluchit_birgu");
            app.settingsFragment = instance;
            // Replaces the process-wide VM policy with one that detects nothing, so no VM policy
            // violations are reported for the whole process from this point on.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            PreferenceCategory personal_settings = (PreferenceCategory)getPreferenceScreen().findPreference("personal_settings");
            PreferenceCategory connect_settings = (PreferenceCategory)getPreferenceScreen().findPreference("connect_settings");
            PreferenceCategory common_settings = (PreferenceCategory)getPreferenceScreen().findPreference("common_settings");

            // Only the "telsanix.driver" package keeps the firm-number field, and there it also
            // drops the city entry unless in driver mode. Every other package drops the
            // firm-number field, so numFirmPref stays null and later code checks for that.
            if (app.getAppPackageName().equals("telsanix.driver")) {
                // In that package, the city entry is removed whenever app.debugMode is false.
                if (!app.debugMode) {
                    connect_settings.removePreference(getPreferenceScreen().findPreference(getString(R.string.pref_city)));
                }
                numFirmPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_numfirm));
                // Switches the firm-number editor to a numeric keyboard.
                numFirmPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                    @Override
                    public void onBindEditText(@NonNull EditText editText) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                });
            } else {
                connect_settings.removePreference(getPreferenceScreen().findPreference(getString(R.string.pr_numfirm)));
            }

            // This value is replaced a few lines below by the stored mode read from bort_option1.
            currentMode = app.getStr(R.string.rating);

            prefs = PreferenceManager.getDefaultSharedPreferences(app);

            // Both flags default to true when the keys were never saved. The summaries below read
            // these app fields, not the switches.
            app.textOrderEnabled = prefs.getBoolean("pr_zakaz_textom", true);
            app.vibratorEnabled = prefs.getBoolean("pr_vibrator", true);

            String blig = getResources().getString(R.string.blig);
            // Any stored value other than the blig string, including an empty one, is treated as
            // rating. As a result, currentMode always ends up as one of those two strings.
            String bort_option1 = app.getSetting("bort_option1");
            if (!bort_option1.equals(blig)) {
                bort_option1 = getResources().getString(R.string.rating);
            }
            currentMode = bort_option1;
            volumePref = (SeekBarPreference)getPreferenceScreen().findPreference("seekBarPreference");
            try {
                audioManager = (AudioManager) app.getSystemService(Service.AUDIO_SERVICE);

                // The summary shows the stream volume as a rounded percentage. Level 7 of a
                // maximum of 15 gives 7 / 15 * 100 = 46.67, shown as "47". The cast to float
                // before dividing prevents integer division from yielding 0.
                int volume_level = audioManager.getStreamVolume(app.audioStream);
                int maxVolume = audioManager.getStreamMaxVolume(app.audioStream);
                float volume = (float) volume_level / maxVolume * 100;
                volumePref.setSummary(String.valueOf(Math.round(volume)));
            } catch (Exception e) {
                app.logError(e);
            }
            // Maps the seek bar percentage back to a stream index and truncates it. With 50 and a
            // maximum of 15, 15 * 50 = 750 and 750 / 100 = 7.5, which is stored as 7. Flag 0 sets
            // the volume without showing the system volume UI. The summary keeps the raw
            // percentage, while streamVolumeCur stores the index.
            volumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        int value = (int) newValue;
                        volumePref.setSummary(String.valueOf(value));
                        float volumePercent = (float) audioManager.getStreamMaxVolume(app.audioStream) * value;
                        value = (int) (volumePercent/100.0);
                        try {
                            audioManager.setStreamVolume(app.audioStream, value, 0);
                            app.saveSetting("streamVolumeCur", String.valueOf(value));
                        } catch (Exception e) {
                            app.logError(e);
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    return true;
                }
            });

        // The dialog opens only when app.loggedIn is true. It uses the DialogPass style and the
        // dialog_change_pass layout, and both buttons get listeners that hold this fragment.
        changePassPref = getPreferenceScreen().findPreference("change_pass");
        changePassPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (app.loggedIn) {
                    String change_password = getResources().getString(R.string.change_password);
                    passwordDialog = new Dialog(activity, R.style.DialogPass);
                    passwordDialog.setContentView(R.layout.dialog_change_pass);
                    passwordDialog.setTitle(change_password);
                    Button ok = (Button) passwordDialog.findViewById(R.id.buttonOk);
                    Button cancel = (Button) passwordDialog.findViewById(R.id.buttonCancel);
                    ok.setOnClickListener(new ChangePassOkListener(SettingsFragment.this));
                    cancel.setOnClickListener(new ChangePassCancelListener(SettingsFragment.this));
                    passwordDialog.show();
                } else {
                    String attention = getResources().getString(R.string.attention);
                    String first_you_need_to_connect = getResources().getString(R.string.first_you_need_to_connect);
                    app.showMessage(attention,first_you_need_to_connect, activity);
                }
                return true;
            }
        });
        // Server settings also require a login. ServerSettingsDialog is created with the app and
        // activity and is not stored.
        settingsPref = getPreferenceScreen().findPreference(getString(R.string.pr_settings));
        settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (app.loggedIn) {
                    new ServerSettingsDialog(app, activity);
                } else {
                    String attention = getResources().getString(R.string.attention);
                    String first_you_need_to_connect = getResources().getString(R.string.first_you_need_to_connect);
                    app.showMessage(attention,first_you_need_to_connect, activity);
                }
                return true;
            }
        });
        // The update entry is clickable only in the driver package. In other packages it is
        // removed, except in debug mode, where it stays without a click listener.
        if (app.getAppPackageName().equals("telsanix.driver")) {
            updatePref = getPreferenceScreen().findPreference(getString(R.string.pr_update));
            updatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    String upgrade_the_program = getResources().getString(R.string.upgrade_the_program);
                    app.showUpdateDialog(upgrade_the_program,app.getUpdateUrl(),activity);
                    return true;
                }
            });
        } else {
            if (!app.debugMode) {
                updatePref = getPreferenceScreen().findPreference(getString(R.string.pr_update));
                common_settings.removePreference(updatePref);
            }
        }

        sendPasswordPref = getPreferenceScreen().findPreference(getString(R.string.pr_send_password));
        sendPasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Checks run in this order: firm id set, login entered, then the formatted login
                // must be a plus sign followed by 11 to 13 digits. For example, +12345678901 has
                // 11 digits and passes, while the same digits without the plus fail. Each failed
                // check shows an error and returns false.
                String ds = prefs.getString(getString(R.string.pr_login), "");
                String error = getResources().getString(R.string.error);
                if (app.firmId.equals("")) {
                    String specify_the_number_of_the_company = getResources().getString(R.string.specify_the_number_of_the_company);
                    app.showMessage(error,specify_the_number_of_the_company,activity);
                    return false;
                } else if (ds.equals("")) {
                    String you_have_not_entered_a_phone_number = getResources().getString(R.string.you_have_not_entered_a_phone_number);
                    app.showMessage(error,you_have_not_entered_a_phone_number,activity);
                    return false;
                } else {
                    ds = app.formatPhone(ds);
                    if (ds.matches("^\\+[0-9]{11,13}$")) {
                        String send_password_kod = getResources().getString(R.string.send_password_kod);
                        String to_number = getResources().getString(R.string.to_number);
                        String message = getResources().getString(R.string.message);
                        // app.phone is set only after the format check passes. showConfirmDialog
                        // later includes it in its text.
                        app.phone = ds;
                        int count_request_password = app.getIntSetting("count_request_password");
                        long date_request_password = app.getLongSetting("date_request_password");
                        long current_date = System.currentTimeMillis();
                        // Rate limit: once count_request_password reaches 4, requests within
                        // 86400000 ms (24 hours) of date_request_password are refused. After that
                        // window the count is reset to 1 and the date to now. Below 4 nothing is
                        // written here, so this code never increases the count itself.
                        if (count_request_password >= 4) {
                            long diff = current_date - date_request_password;
                            if (diff <= 86400000) {
                                app.showMessage(getResources().getString(R.string.attention), getResources().getString(R.string.exceeded_the_number_of_attempts_of_requesting), activity);
                                return true;
                            }

                            app.saveSetting("count_request_password", String.valueOf(1));
                            app.saveSetting("date_request_password", String.valueOf(current_date));
                        }
                        showSendPasswordDialog();
                    } else {
                        String you_enter_a_number_in_the_wrong_format = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);
                        app.showMessage(error,you_enter_a_number_in_the_wrong_format,activity);
                        return false;
                    }
                }
                return true;
            }
        });

        if (app.getAppPackageName().equals("telsanix.driver")) {
            // The beta entry follows the same rule as the update entry: it has a listener in the
            // driver package, and elsewhere it is removed unless debug mode keeps it without a
            // listener.
            betaPref = getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
            betaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String install_the_beta_version = getResources().getString(R.string.install_the_beta_version);
                    app.showUpdateDialog(install_the_beta_version,app.getBetaUrl(),activity);
                    return true;
                }
            });
        } else {
            if (!app.debugMode) {
                betaPref = getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
                common_settings.removePreference(betaPref);
            }
        }
        aboutPref = getPreferenceScreen().findPreference(getString(R.string.pr_about));
        try {
            // The summary shows the installed versionName. A failed lookup is only logged and
            // leaves the summary from XML.
            final PackageInfo info = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), 0);
            if (info != null) {
                aboutPref.setSummary(info.versionName);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            app.logError(e);
        }
        // Both feedback entries open FeedbackActivity and differ only in the namePHP extra. Each
        // then finishes the settings activity.
        feedbackDirectorPref = getPreferenceScreen().findPreference(getString(R.string.pr_feedbackDirector));
        feedbackDirectorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(app, FeedbackActivity.class);
                intent.putExtra("namePHP", "sendMessageDirector");
                instance.startActivity(intent);
                activity.finish();
                return true;
            }
        });
        feedbackPref = getPreferenceScreen().findPreference(getString(R.string.pr_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(app, FeedbackActivity.class);
                intent.putExtra("namePHP", "sendMessage");
                instance.startActivity(intent);
                activity.finish();
                return true;
            }
        });

        // Null when the city entry was removed above, which is why it is checked. Otherwise it
        // shows numFirmSaved and routes clicks to this fragment's onPreferenceClick.
        cityPref = getPreferenceScreen().findPreference(getString(R.string.pref_city));
        if (cityPref != null) {
            cityPref.setSummary(app.numFirmSaved);
            cityPref.setOnPreferenceClickListener(this);
        }

        // Each cast assumes the type declared in the XML. A mismatch throws ClassCastException,
        // which the outer catch logs, and the remaining setup is skipped.
        modePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_regim));
        naviPref = (ListPreference) getPreferenceScreen().findPreference("pref_navi");
        langPref = (ListPreference) getPreferenceScreen().findPreference("pref_lang");
        soundPref = (ListPreference) getPreferenceScreen().findPreference("sounds");
        hotSoundPref = (ListPreference) getPreferenceScreen().findPreference("sounds_hot");
        squareCountPref = (ListPreference) getPreferenceScreen().findPreference("count_square");
        squareCount2Pref = (ListPreference) getPreferenceScreen().findPreference("count_square2");
        beruPref = (ListPreference) getPreferenceScreen().findPreference("pref_beru");
        carPref = (ListPreference) getPreferenceScreen().findPreference("cars");

        squareFontSizePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeSquare));
        menuFontSizePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeMenu));
        orderFontSizePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeOrderList));
        orderDialogFontPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontOrderDialog));
        birgaPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_birga));
        notClientAppPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_not_client_app));
        zakazOnMapPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_na_karte));
        onlySelfPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_only_self_opt));
        voiceOrderPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_golosom));
        vibratorPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("pr_vibrator");
        textOrderPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("pr_zakaz_textom");
        chatSoundPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_chat_sound));
        debugPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_debug));
        satelliteNotifPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(getString(R.string.pr_notifsatelite));
        loginPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_login));
        passwordPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_password));

         // The switch is unchecked first and the listener returns false, so a toggle is never
         // stored directly. Turning debug on is left to PromptOkListener, which gets this fragment
         // and the prompt's input field; Cancel does nothing.
         debugPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                debugPref.setChecked(false);
                try {
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(app);
                    View mView = layoutInflaterAndroid.inflate(R.layout.dialogpromt, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(activity);
                    alertDialogBuilderUserInput.setView(mView);

                    final EditText userInputDialogEditText = (EditText) mView.findViewById(R.id.userInput);
                    alertDialogBuilderUserInput
                            .setCancelable(false)
                            .setPositiveButton("OK", new PromptOkListener(SettingsFragment.this, userInputDialogEditText))
                            .setNegativeButton("Cancel", null);

                    AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();
                } catch (Exception e) {
                    app.logError(e);
                }

                return false;
            }
        });
        loginPref.setOnPreferenceChangeListener(this);
        // Uses the phone keypad for the login, which is later treated as a phone number.
        loginPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        });

        passwordPref.setOnPreferenceChangeListener(this);
        passwordPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                // Text input with the password variation, so typed characters are masked.
                editText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

            // The summary shows the saved display name of the language, not a language tag.
            langPref.setSummary(app.getSetting("selected_lang2"));
        langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = ((String) newValue).trim();
                langPref.setSummary(summary);
                app.saveSetting("selected_lang2", summary);
                // The saved name is resolved, and three display names are mapped to tags in
                // app.languageCodes on every change. A non-empty tag on API 21 or newer gives
                // Locale.forLanguageTag, for example "en-US"; otherwise the current default locale
                // is kept.
                String resolvedLang = app.resolveLanguage("selected_lang2", app.getBaseContext());
                Locale myLocale;
                if (!resolvedLang.equals("")) {
                    app.languageCodes.put("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "ru-RU");
                    app.languageCodes.put("English", "en-US");
                    app.languageCodes.put("Ozbek", "uz-UZ");
                    String languageTag = app.languageCodes.get(resolvedLang);
                    if (!languageTag.equals("") && Build.VERSION.SDK_INT >= 21) {
                        myLocale = Locale.forLanguageTag(languageTag);
                    } else {
                        myLocale = Locale.getDefault();
                    }
                } else {
                    myLocale = Locale.getDefault();
                }
                // The chosen locale becomes the JVM default and is written into the base context's
                // resources. Then the main activity and the settings activity finish and
                // SidemenuSampleActivity opens, so the screens are rebuilt with the new strings.
                Locale.setDefault(myLocale);
                Configuration config = new Configuration();
                config.locale = myLocale;
                app.getBaseContext().getResources().updateConfiguration(config,
                    app.getBaseContext().getResources().getDisplayMetrics());
                app.mainActivity.finish();
                app.openActivity(SidemenuSampleActivity.class);
                ((SettingsActivity)activity).finish();
                return true;
            }
        });
        // These lists route through the shared onPreferenceChange, which matches them by title.
        naviPref.setOnPreferenceChangeListener(this);
        soundPref.setOnPreferenceChangeListener(this);
        hotSoundPref.setOnPreferenceChangeListener(this);
        squareCountPref.setOnPreferenceChangeListener(this);
        squareCount2Pref.setOnPreferenceChangeListener(this);
        beruPref.setOnPreferenceChangeListener(this);
        modePref.setOnPreferenceChangeListener(this);
        String buttons = getResources().getString(R.string.buttons);
        String default_navi = "Yandex";
        // The stored navigator choice falls back to one of two names; only app.navigatorType 1
        // selects the second.
        if (app.navigatorType==1) default_navi = "Google";
        String navi = prefs.getString("pref_navi", default_navi);
        // Defaults for keys never saved: "tone1" for the sound, "tone2" for the hot sound, "5" and
        // "3" for the two square counts, and the localized buttons string for pref_beru. Each
        // value becomes both the summary and the selected value.
        String sound = prefs.getString("sounds","tone1");
        String hotSound = prefs.getString("sounds_hot","tone2");
        String square_count = prefs.getString("count_square","5");
        String beru_sms_socket = prefs.getString("pref_beru",buttons);
        String square_count2 = prefs.getString("count_square2","3");
        squareCount2Pref.setSummary(square_count2);
        squareCount2Pref.setValue(square_count2);
        squareCountPref.setSummary(square_count);
        squareCountPref.setValue(square_count);
        beruPref.setSummary(beru_sms_socket);
        beruPref.setValue(beru_sms_socket);
        naviPref.setSummary(navi);
        naviPref.setValue(navi);
        soundPref.setSummary(sound);
        soundPref.setValue(sound);
        hotSoundPref.setSummary(hotSound);
        hotSoundPref.setValue(hotSound);
        // cur_car holds one JSON object with car and id_car. cars holds a JSON array of such
        // objects. When cars is empty or "[]", the current car alone becomes the list.
        String all_x = app.getSetting("cur_car");
        String cars_prefs = app.getSetting("cars");
        if (cars_prefs.equals("") || cars_prefs.equals("[]")) {
                cars_prefs = "[" + all_x + "]";
            }

        if (!all_x.equals("")) {
            try {
                JSONObject jsonCurrentCar = new JSONObject ( all_x );
                if ( jsonCurrentCar.length() > 0 ) {
                    String current_car = jsonCurrentCar.getString("car");
                    String current_car_id = jsonCurrentCar.getString("id_car");
                    // Builds parallel arrays of names and ids. For example, a two-car array gives
                    // two entries, with the current car's id selected and its name as the summary.
                    // A missing car or id_car field throws and is only logged.
                    JSONArray jsonArray = new JSONArray(cars_prefs);
                    int array_len = jsonArray.length();
                    String[] entrys = new String[array_len];
                    String[] entryValues = new String[array_len];
                    for (int i = 0; i < array_len; i++) {
                        JSONObject jo_cars = jsonArray.getJSONObject(i);
                        entrys[i] = jo_cars.getString("car");
                        entryValues[i] = jo_cars.getString("id_car");
                    }
                    app.log("entrys:" + Arrays.toString(entrys));
                    carPref.setEntries(entrys);
                    carPref.setEntryValues(entryValues);
                    carPref.setSummary(current_car);
                    carPref.setValue(current_car_id);
                }
                // The listener is attached only when cur_car is non-empty and all parsing before
                // this point succeeded.
                carPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final ListPreference listPreference = (ListPreference) preference;
                        // The summary becomes the entry at the chosen value's index, and the id is
                        // sent as "05 sel_cur_car=<id>". The value is accepted even if sending the
                        // command fails.
                        int idx = listPreference.findIndexOfValue(newValue.toString());
                        listPreference.setSummary(listPreference.getEntries()[idx].toString());
                        try {
                            String id_car = (String) newValue;
                            app.sendCommand("05 sel_cur_car=" + id_car);
                        } catch (Exception e) {
                            app.logError(e);
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                app.logError(e);
            }
        }
            // The mode list starts disabled. When disconnected it is removed. When connected it
            // shows currentMode and is enabled only if allow_blig is 1; otherwise it is removed.
            modePref.setEnabled(false);
            if (!app.isConnected()) {
                String not_connect = getResources().getString(R.string.not_connect);
                modePref.setSummary(not_connect);
                modePref.setValue(currentMode);
                personal_settings.removePreference(modePref);
            } else {
                modePref.setSummary(currentMode);
                modePref.setValue(currentMode);
                int allow_blig = app.getIntSetting("allow_blig");
                if (allow_blig == 1) {
                    modePref.setEnabled(true);
                }  else {
                    personal_settings.removePreference(modePref);
                }
            }
            menuFontSizePref.setOnPreferenceChangeListener(this);
            squareFontSizePref.setOnPreferenceChangeListener(this);
            orderFontSizePref.setOnPreferenceChangeListener(this);
            orderDialogFontPref.setOnPreferenceChangeListener(this);
            try {
                // Font size defaults when unsaved are "17" for the menu, "17" for the squares,
                // "30" for the order list and "22" for the order dialog.
                String menuFontSize = prefs.getString(getString(R.string.pref_fontSizeMenu), "17");
                menuFontSizePref.setSummary(menuFontSize);
                menuFontSizePref.setValue(menuFontSize);
                String squareFontSize = prefs.getString(getString(R.string.pref_fontSizeSquare), "17");
                squareFontSizePref.setSummary(squareFontSize);
                squareFontSizePref.setValue(squareFontSize);
                String orderFontSize = prefs.getString(getString(R.string.pref_fontSizeOrderList), "30");
                orderFontSizePref.setSummary(orderFontSize);
                orderFontSizePref.setValue(orderFontSize);
                String orderDialogFontSize = prefs.getString(getString(R.string.pref_fontOrderDialog), "22");
                orderDialogFontPref.setSummary(orderDialogFontSize);
                orderDialogFontPref.setValue(orderDialogFontSize);
            } catch (Exception e) {
                app.logError(e);
            }

            // When a flag is true the summary uses disable_setting, otherwise enable_setting. The
            // birga entry uses its own pair of strings.
            final String disable_setting = getResources().getString(R.string.disable_setting);
            final String enable_setting = getResources().getString(R.string.enable_setting);
            final String enable_birga = getResources().getString(R.string.enable_birga);
            final String disable_birga = getResources().getString(R.string.disable_birga2);
            // The birga entry exists only when otkluchit_birgu is 1. Its listener further down is
            // set under the same condition, because otherwise the entry has been removed.
            if (otkluchit_birgu == 1) {
                birgaPref.setSummary(app.getBooleanSetting("bort_option2")? disable_birga: enable_birga);
                birgaPref.setEnabled(true);
            } else {
                personal_settings.removePreference(birgaPref);
            }
            chatSoundPref.setSummary(app.chatSoundEnabled? disable_setting: enable_setting);
            textOrderPref.setSummary(app.textOrderEnabled? disable_setting: enable_setting);
            vibratorPref.setSummary(app.vibratorEnabled? disable_setting: enable_setting);
            satelliteNotifPref.setSummary(app.notifSatelliteEnabled? disable_setting: enable_setting);
            debugPref.setSummary(app.debugMode? disable_setting: enable_setting);

            String pr_only_self_opt = app.getSetting("only_self_opt");
            // Only the stored value "1" keeps this switch. Any other value disables and removes
            // it, although its checked state and listener are still set below.
            if (pr_only_self_opt.equals("1")) {
                onlySelfPref.setEnabled(true);
            } else {
                onlySelfPref.setEnabled(false);
                personal_settings.removePreference(onlySelfPref);
            }
            boolean onlySelf = app.getBooleanSetting("only_self");
            onlySelfPref.setChecked(onlySelf);
            // When disconnected, an error is shown and false is returned, so the switch keeps its
            // old state. When connected, the new boolean is sent as "05 only_self=true" or "false"
            // and saved under pr_only_self_opt.
            onlySelfPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    String only_self = String.valueOf(value);
                    if (app.isConnected()) {
                        app.sendCommand("05 only_self=" + only_self);
                        app.saveSetting("pr_only_self_opt",only_self);
                    } else {
                        String error = getResources().getString(R.string.error);
                        String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
                        app.showMessage(error, first_establish_a_connection_with_the_server, activity);
                        return false;
                    }
                    return true;
                }
            });
            // These switch listeners copy the new boolean into app fields and return true. The
            // preference library then stores the value under the switch's own key.
            satelliteNotifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    app.notifSatelliteEnabled = (Boolean) newValue;
                    preference.setSummary( app.notifSatelliteEnabled? disable_setting: enable_setting);
                    return true;
                }
            });
            zakazOnMapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    app.zakazOnMap = (Boolean) newValue;
                    return true;
                }
            });
            chatSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    app.chatSoundEnabled = (Boolean) newValue;
                    preference.setSummary( app.chatSoundEnabled? disable_setting: enable_setting);
                    return true;
                }
            });
            voiceOrderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    app.orderByVoice = (Boolean) newValue;
                    return true;
                }
            });
            vibratorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    app.vibratorEnabled = (Boolean) newValue;
                    return true;
                }
            });
            textOrderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // This listener writes app.textOrderEnabled, the text-order flag.
                    app.textOrderEnabled = (Boolean) newValue;
                    preference.setSummary( app.textOrderEnabled? disable_setting: enable_setting);
                    return true;
                }
            });

            if (otkluchit_birgu == 1) {
                // Same pattern as only_self: the command goes out only while connected and is
                // saved as bort_option2. The summary flips between the two birga strings, and a
                // disconnected change is rejected.
                birgaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (Boolean) newValue;
                        if (app.isConnected()) {
                            app.sendCommand("05 otkluchit_birgu=" + String.valueOf(value));
                            app.saveSetting("bort_option2",String.valueOf(value));
                            preference.setSummary(value? disable_birga: enable_birga);
                        } else {
                            String error = getResources().getString(R.string.error);
                            String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
                            app.showMessage(error, first_establish_a_connection_with_the_server,activity);
                            return false;
                        }
                            return true;
                    }
                });
            }
            notClientAppPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean value = (Boolean) newValue;
                    // Sends the new boolean as "05 ne_predlagat_referalku=<value>" and saves it.
                    // When disconnected, the change is refused and the switch stays as it was.
                    if (app.isConnected()) {

                        app.sendCommand("05 ne_predlagat_referalku=" + String.valueOf(value));
                        app.saveSetting("pr_not_client_app",String.valueOf(value));

                    } else {
                        String error = getResources().getString(R.string.error);
                        String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
                        app.showMessage(error, first_establish_a_connection_with_the_server, activity);
                        return false;
                    }
                    return true;
                }
            });

            if (numFirmPref != null) {
                numFirmPref.setOnPreferenceChangeListener(this);
                // With no usable firmId (null, empty or "0"), numFirmSaved is shown if it parses
                // as an integer, for example "12". Otherwise firmId is shown. The parsed number
                // itself is never used.
                if (app.firmId == null || app.firmId.equals("") || app.firmId.equals("0")) {
                    try {
                        int numInt = Integer.valueOf(app.numFirmSaved);
                        numFirmPref.setSummary(app.numFirmSaved);
                    } catch (Exception e) {
                        numFirmPref.setSummary(app.firmId);
                        e.printStackTrace();
                    }
                } else { numFirmPref.setSummary(app.firmId);
                    numFirmPref.setText(app.firmId);}
            }
            // The login summary shows app.phone. The password summary uses the same
            // one-asterisk-per-character mask that onPreferenceChange writes, and app.password
            // must be non-null here.
            loginPref.setSummary(app.phone);
            String passwordSummary = "";
            for (int i = 0; i < app.password.length(); i++) {
                passwordSummary += "*";
            }
            passwordPref.setSummary(passwordSummary);
        }catch (Exception e) {
            app.logError(e);
        }
    }
}
