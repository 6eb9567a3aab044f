/*
 * Runs a multi-step registration questionnaire whose steps StepperAdapter builds from the JSON
 * "response" intent extra. Inputs are registered through addEditText, addSpinner, addAutoEdit and
 * addPhotoItem, which fill parallel per-kind lists that share an index. checkVisibility
 * re-evaluates each input against the spinner its rule names, hiding it and clearing its required
 * flag when the chosen value is not allowed, and it also recomputes which categories still have
 * visible items. Finishing the stepper calls sendForm, which posts the field values and opens a
 * progress dialog; sendPhoto uploads one selected photo per call and shows the closing dialog once
 * none remain. Photos pass through a storage-then-camera permission check and a camera intent
 * whose request code is the photo index, and onActivityResult scales and Base64-encodes each image
 * into the application's shared maps.
 */
package telsanix.stepper;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.ApiClient;
import unnamed.ErrorCallback;
import unnamed.StepFragment;
import unnamed.StepperAdapter;
import unnamed.StringUtils;
import unnamed.SuccessCallback;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The activity is its own StepperListener, so the stepper's finish button leads to sendForm and
 * onReturn closes the screen.
 */
public class StepperActivity extends AppCompatActivity implements StepperLayout.StepperListener {
    /**
     * Application object that owns the photo lists and the base64 map shared with
     * onActivityResult; it is assigned in onCreate, so it is null before then.
     */
    public OsmandApplication app;
    public StepperAdapter adapter;
    public ProgressDialog progressDialog;
    public StepperLayout stepperLayout;
    public StepperLayout.OnNextClickedCallback stepperListener;
    public String fileName;
    /**
     * Temp file the camera writes into for the current capture; each openCamera call replaces it,
     * and onActivityResult deletes it after decoding.
     */
    public File photoFile;
    /**
     * Photo index waiting on a permission result; it is -1 when the name passed to
     * checkPhotoPermission is not in the registered file list.
     */
    public int pendingIndex;
    public final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Same object as this, kept for callbacks, anonymous listeners and the dialog builder.
     */
    public StepperActivity activity;
    /**
     * Sent as idbort with every photo upload; nothing in this class assigns it, so it stays null
     * unless the public field is set.
     */
    public String bort_id;
    public String phone = "";
    public List<StepFragment> formItems = new ArrayList<>();

    /**
     * Edit-text registry: these six lists are parallel, one entry per field at the same index, and
     * addEditText appends to them. edit_value holds the text captured by the last checkVisibility
     * call, and that captured text is what sendForm submits.
     */
    public List<MaterialEditText> editTexts = new ArrayList<>();
    public List<String> edit_name = new ArrayList<>();
    public List<String> edit_value = new ArrayList<>();
    public List<String> edit_label = new ArrayList<>();
    public List<JSONObject> edit_jsonAttr = new ArrayList<>();
    public List<Boolean> edit_required = new ArrayList<>();

    /**
     * AutoComplete registry, parallel like the edit lists and filled by addAutoEdit;
     * autoEdit_value is also refreshed only by checkVisibility.
     */
    public List<AutoCompleteTextView> autoEditTexts = new ArrayList<>();
    public List<String> autoEdit_name = new ArrayList<>();
    public List<Boolean> autoEdit_required = new ArrayList<>();
    public List<JSONObject> autoEdit_jsonAttr = new ArrayList<>();
    public List<String> autoEdit_value = new ArrayList<>();
    public List<TextInputLayout> autoEdit_textInputLayout = new ArrayList<>();
    public List<String> autoEdit_label = new ArrayList<>();

    /**
     * Spinner registry filled by addSpinner. spinner_cat_name is searched by the name_key of
     * visibility rules, and list_spinner holds, at the same index, a map from each displayed item
     * text to the value that rules and categories compare against.
     */
    public List<AppCompatSpinner> spinner_cat_photo = new ArrayList<>();
    public List<String> spinner_cat_name = new ArrayList<>();
    public List<TextView> spinner_textViews = new ArrayList<>();
    public List<Boolean> spinner_required = new ArrayList<>();
    public List<JSONObject> spinner_jsonAttr = new ArrayList<>();
    public List<String> spinner_list = new ArrayList<>();
    public List<String> spinner_label = new ArrayList<>();
    /**
     * Category array re-read from the response by every updateCategoryFlags call.
     */
    public JSONArray category_list;

    /**
     * Each counter equals the size of its lists, because every add method inserts at the counter
     * and then increments it.
     */
    public int edit_count = 0;
    public int spinner_cat_photo_count = 0;
    public int autoEdit_count = 0;
    /**
     * Text of the final dialog shown after the last photo upload; this class never changes it from
     * the empty string.
     */
    public String dialogue_message = "";
    public List<HashMap<String, String>> list_spinner = new ArrayList<HashMap<String, String>>();
    public ApiClient apiClient;
    /**
     * One flag per entry of category_list. A flag is true when that category has at least one item
     * visible for the spinner value most recently passed to updateCategoryFlags.
     */
    public List<Boolean> flagCategoryList = new ArrayList<Boolean>();


    public StepperActivity(){
        new Handler();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.registration_main);
        // app must be assigned before ApiClient and the adapter are built from it.
        app = (OsmandApplication) getApplication();
        activity = this;
        stepperLayout = (StepperLayout) findViewById(R.id.stepperLayout);
        String response = getIntent().getStringExtra("response");
        apiClient = new ApiClient(app);
        adapter = new StepperAdapter(getSupportFragmentManager(), this, response, activity);
        stepperLayout.setAdapter(adapter);
        stepperLayout.setListener(this);
        // These lists live on the application object and outlive this activity, so they are
        // cleared to drop entries left by an earlier run of the screen.
        app.list_checkBox_photo_bool.clear();
        app.list_checkBox_photo_str_json.clear();
        app.list_checkBox_photo_status_str.clear();
        app.list_checkBox_photo_imagefile.clear();
        app.list_checkBox_photo_name.clear();
        app.list_checkBox_photo.clear();
        app.list_checkBox_photo_imageUriPath.clear();
        app.list_checkBox_photo_status_bool.clear();
        app.imageBase64Map.clear();

        // An empty builder produces a policy with no VM checks enabled, and it replaces whatever
        // VM policy the process had before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Restores the temp image URI saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString("fileName");
        }
    }

    @Override
    public void onCompleted(View completeButton) {
        // Submitting the form starts the whole upload chain: form first, then photos through
        // sendPhoto.
        sendForm();
    }

    @Override
    public void onError(VerificationError verificationError) {

    }

    @Override
    public void onStepSelected(int newStepPosition) {

    }

    @Override
    public void onReturn() {
        // Leaving from the stepper closes the activity without sending anything.
        finish();
    }

    /**
     * Sends the questionnaire as one driver_form request whose json parameter holds the
     * credentials and every registered field by name; photos are not included. Text values come
     * from edit_value and autoEdit_value, so the text sent is the text the last checkVisibility
     * call captured. Hidden fields are sent as well, because no loop here checks visibility. On
     * any exception a toast shows the message and no request goes out.
     */
    public void sendForm(){
        try{

            // This local phone shadows the field of the same name; the value comes from the
            // intent.
            final String phone = getIntent().getStringExtra("phone");
            final String pass = getIntent().getStringExtra("pass");

            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("method_name", "driver_form");
            postDataParams.put("phone", phone);

            JSONObject json_out = new JSONObject();
            json_out.put("pass", pass);
            json_out.put("phone", phone);
            // phone_predka is added only when it is non-empty and differs from the phone being
            // registered.
            if (!app.phone_predka.equals("") && !app.phone_predka.equals(phone)) {
                json_out.put("phone_predka", app.phone_predka);
            }

            //edittext дополнительные поля
            for (int i = 0; i < edit_name.size(); i++) {
                json_out.put(edit_name.get(i), edit_value.get(i).trim());
            }


            //спиннер категории на данные
            for (int i = 0; i < spinner_cat_name.size(); i++) {
                AppCompatSpinner cat_photo_spinner = spinner_cat_photo.get(i);
                // A spinner that is null or has no selected item is left out of the JSON.
                if (cat_photo_spinner != null) {
                    if (cat_photo_spinner.getSelectedItem() != null) {
                        String cat_photo_spinner_str = cat_photo_spinner.getSelectedItem().toString();
                        json_out.put(spinner_cat_name.get(i), cat_photo_spinner_str);
                    }
                }
            }

            //AutoCompleteTextView
            for (int i = 0; i < autoEdit_name.size(); i++) {
                json_out.put(autoEdit_name.get(i), autoEdit_value.get(i).trim());
            }

            postDataParams.put("json", json_out.toString());
            // The progress maximum is one step for the form plus one per selected photo. For
            // example, two selected photos give a maximum of 3.
            showProgress(countSelectedPhoto() + 1);
            apiClient.sendRequest(postDataParams, new SuccessCallback(activity), new ErrorCallback(activity));

        } catch (Exception e) {
            String err = "Error -> " + e.getMessage();
            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
            e.printStackTrace(System.out);
        }
    }

    /**
     * Counts the items in the response's body array that belong to category_name and are visible
     * when spinner name holds value. An item with no usable visibility_filtr always counts. A
     * filtered item counts once for each allowed_values entry equal to value, and only when its
     * name_key equals name. Example: item A in category X has no filter, and item B in X has
     * {"name_key":"type","allowed_values":["1","2"]}. ("X","2","type") gives 2, ("X","3","type")
     * gives 1, and any other name also gives 1.
     */
    public int countVisibleCategoryItem(String category_name, String value, String name){
        int count = 0;
        try {
            String response = getIntent().getStringExtra("response");
            JSONObject json = new JSONObject(response);
            JSONArray mJsonArray = json.getJSONArray("body");
            int length = mJsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject mJSONObject;
                String cat = mJsonArray.getJSONObject(i).getString("category");
                String mStudentJson = mJsonArray.getJSONObject(i).toString();
                if (mJsonArray.getJSONObject(i).getString("category").equals(category_name)) {
                    mJSONObject = mJsonArray.getJSONObject(i);
                    JSONArray attrArray;
                    String visibility_filtr = "";
                    JSONObject visibility_filtr_json = new JSONObject();
                    // A missing or malformed visibility_filtr leaves the filter empty, so the item
                    // counts as unconditionally visible.
                    try {
                        visibility_filtr = mJSONObject.getString("visibility_filtr");
                        if (visibility_filtr.startsWith("{") && visibility_filtr.endsWith("}")) {
                            visibility_filtr_json = new JSONObject(visibility_filtr);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace(System.out);
                    }

                    //ищем совпадания при существовании поля видимости на заданное значение
                    if (visibility_filtr_json.length() > 0) {
                        // A filter object without allowed_values or name_key throws here, and the
                        // outer catch ends the scan.
                        attrArray = visibility_filtr_json.getJSONArray("allowed_values");
                        if (name.equals(visibility_filtr_json.getString("name_key"))) {
                            if(attrArray != null) {
                                for (int j = 0; j < attrArray.length(); j++) {
                                    // Only string entries can match, because equals compares a
                                    // String against each element's own type; a duplicated allowed
                                    // value counts twice.
                                    if (attrArray.get(j).equals(value)) {
                                        count++;
                                        String mStudentJson1 = mJsonArray.getJSONObject(i).toString();
                                    }
                                }
                            }
                        }
                    } else {
                        // An item without a filter is visible whatever the spinners hold.
                        count++;
                        String mStudentJson1 = mJsonArray.getJSONObject(i).toString();
                    }
                }
            }
        } catch (JSONException e){
            e.printStackTrace(System.out);
        }
        return count;
    }

    /**
     * Asks for storage permission first and camera permission second, then opens the camera for
     * the photo whose file name is given. A denied step ends here, and onRequestPermissionsResult
     * continues the chain under request code 1341 or 2341.
     */
    public void checkPhotoPermission(String photoName) {
        
        pendingIndex = app.list_checkBox_photo_imagefile.indexOf(photoName);
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera(pendingIndex);
            } else {
                // Activity.requestPermissions exists only from API 23, so older devices go through
                // ActivityCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2341);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2341);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(storagePermissions, 1341);
            } else {
                ActivityCompat.requestPermissions(this, storagePermissions, 1341);
            }
        }
    }

    /**
     * Uploads the count-th selected photo, where count runs over selected photos only and
     * findPhoto maps it to a list index. Example: with list_checkBox_photo_bool [true,false,true],
     * count 0 sends index 0, count 1 sends index 2, and count 2 closes the progress dialog and
     * shows the final dialog.
     */
    public void sendPhoto(int count, boolean resend) {
        if (count < countSelectedPhoto()) {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            // A first attempt advances the progress bar; a retry shows the resending text and adds
            // the repite flag without advancing progress.
            if (!resend) {
                progressDialog.setMessage(app.getStr(R.string.sending) + " " + app.list_checkBox_photo_name.get(findPhoto(count)));
                progressDialog.incrementProgressBy(1);
            } else {
                progressDialog.setMessage(app.getStr(R.string.resending) + " " + app.list_checkBox_photo_name.get(findPhoto(count)));
                postDataParams.put("repite", "true");
            }
            postDataParams.put("method_name", "driver_form_photo");
            // The map value stays null until onActivityResult stores an encoding for that file
            // name.
            postDataParams.put("base64photo", app.imageBase64Map.get(app.list_checkBox_photo_imagefile.get(findPhoto(count))));
            // key is the ordinal among selected photos, not the position in the shared photo
            // lists.
            postDataParams.put("key", String.valueOf(count));
            postDataParams.put("name_fild", app.list_checkBox_photo_imagefile.get(findPhoto(count)));
            postDataParams.put("idbort", bort_id);
            apiClient.sendRequest(postDataParams, new SuccessCallback(activity), new ErrorCallback(activity));
        } else {
            // Reached once every selected photo has been handled; the "ok" dialog saves
            // credentials and leaves the screen.
            progressDialog.dismiss();
            showCheckDialog("ok", dialogue_message);
        }
    }

    /**
     * Long snackbar anchored to the stepper layout; any failure to build it is logged rather than
     * thrown.
     */
    public void showSnackbarMessage(String str) {
        try {
            Snackbar.make((StepperLayout) findViewById(R.id.stepperLayout), str, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Indefinite snackbar with one action button, used for the permission-denied prompts.
     */
    public void showSnackbar(String msg, int btnMsgId, View.OnClickListener listener) {
        try {
            Snackbar SnackbarMgs = Snackbar.make((StepperLayout) findViewById(R.id.stepperLayout), msg, Snackbar.LENGTH_INDEFINITE);
            SnackbarMgs.setAction(btnMsgId, listener);
            View snackbarView = SnackbarMgs.getView();
            TextView tv = snackbarView.findViewById(R.id.snackbar_text);

            // The material library's text view is enlarged to 10 lines and 20sp only if it can be
            // found.
            if(tv != null) {
                tv.setMaxLines(10);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }


            SnackbarMgs.show();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Re-evaluates visibility and required flags for photos, edit texts, spinners and
     * auto-complete fields, in four passes. Each pass has its own try, so an exception ends only
     * that pass and the later passes still run. Returns false after calling sendForm when the
     * hidden-category test passes, and true otherwise.
     */
    public boolean checkVisibility(int cat){
        boolean os = false;
        // photo buttons
        try {
            for (int i = 0; i < app.list_checkBox_photo_str_json.size(); i++) {
                JSONObject jsonAttr = app.list_checkBox_photo_str_json.get(i);
                if (jsonAttr.length() > 0) {
                    // name_key must name a registered spinner; otherwise indexOf gives -1, get(-1)
                    // throws, and the rest of this pass is abandoned.
                    int spinnerIndex = spinner_cat_name.indexOf(jsonAttr.getString("name_key"));
                    // With no spinner selection yet, the item is forced visible and the loop
                    // moves on to the next item.
                    if (spinner_cat_photo.get(spinnerIndex).getSelectedView() == null) {
                        app.list_checkBox_photo.get(i).setVisibility(View.VISIBLE);
                        app.list_checkBox_photo_bool.set(i, true);
                        continue;
                    }
                    // The displayed text is mapped back through list_spinner to the value listed
                    // in allowed_values. Text missing from the map yields null, and the equals
                    // call below then throws, ending the pass.
                    String selected = ((TextView) spinner_cat_photo.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                    String value = list_spinner.get(spinnerIndex).get(selected);
                    String allowedValues = jsonAttr.getString("allowed_values");
                    // allowed_values must be a string holding a JSON array. If it is not
                    // array-shaped, or the array is empty, the item keeps its current state.
                    // Otherwise the item is hidden and then shown again on any match, e.g. value
                    // "2" against ["1","2"] ends visible.
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]")) {
                        JSONArray allowedArray = new JSONArray(allowedValues);
                        if (allowedArray.length() > 0) {
                            app.list_checkBox_photo.get(i).setVisibility(View.GONE);
                            app.list_checkBox_photo_bool.set(i, false);
                            for (int j = 0; j < allowedArray.length(); j++) {
                                if (value.equals(allowedArray.getString(j))) {
                                    app.list_checkBox_photo.get(i).setVisibility(View.VISIBLE);
                                    app.list_checkBox_photo_bool.set(i, true);
                                }
                            }
                        }
                    }
                } else {
                    // An item without a rule is always shown and counted as selected for upload.
                    app.list_checkBox_photo.get(i).setVisibility(View.VISIBLE);
                    app.list_checkBox_photo_bool.set(i, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // edit texts
        try {
            // The field's current text is copied into edit_value before the rule is applied, and
            // sendForm later submits that copy.
            for (int i = 0; i < edit_jsonAttr.size(); i++) {
                if (editTexts.get(i) != null && editTexts.get(i).getText() != null) {
                    edit_value.set(i, editTexts.get(i).getText().toString());
                }
                JSONObject jsonAttr = edit_jsonAttr.get(i);
                if (jsonAttr.length() > 0) {
                    int spinnerIndex = spinner_cat_name.indexOf(jsonAttr.getString("name_key"));
                    if (spinner_cat_photo.get(spinnerIndex).getSelectedView() == null) {
                        editTexts.get(i).setVisibility(View.VISIBLE);
                        // The required flag follows visibility, so a hidden field stops being
                        // required.
                        edit_required.set(i, true);
                        continue;
                    }
                    String selected = ((TextView) spinner_cat_photo.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                    String value = list_spinner.get(spinnerIndex).get(selected);
                    String allowedValues = jsonAttr.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]")) {
                        JSONArray allowedArray = new JSONArray(allowedValues);
                        if (allowedArray.length() > 0) {
                            editTexts.get(i).setVisibility(View.GONE);
                            edit_required.set(i, false);
                            for (int j = 0; j < allowedArray.length(); j++) {
                                if (value.equals(allowedArray.getString(j))) {
                                    editTexts.get(i).setVisibility(View.VISIBLE);
                                    edit_required.set(i, true);
                                }
                            }
                        }
                    }
                } else {
                    editTexts.get(i).setVisibility(View.VISIBLE);
                    edit_required.set(i, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // spinners
        try {
            for (int i = 0; i < spinner_jsonAttr.size(); i++) {
                JSONObject jsonAttr = spinner_jsonAttr.get(i);
                // Category flags are recomputed for each spinner that has a selection and a map.
                // Each call rebuilds flagCategoryList from scratch, so the flags left after this
                // pass come from the last such spinner.
                if (spinner_cat_photo.get(i) != null && spinner_cat_photo.get(i).getSelectedItem() != null) {
                    String selectedItem = spinner_cat_photo.get(i).getSelectedItem().toString();
                    HashMap<String, String> map = list_spinner.get(i);
                    if (map != null) {
                        updateCategoryFlags(map.get(selectedItem), spinner_cat_name.get(i));
                    }
                }
                if (jsonAttr.length() > 0) {
                    int spinnerIndex = spinner_cat_name.indexOf(jsonAttr.getString("name_key"));
                    if (spinner_cat_photo.get(spinnerIndex).getSelectedView() == null) {
                        spinner_cat_photo.get(i).setVisibility(View.VISIBLE);
                        spinner_required.set(i, true);
                        spinner_textViews.get(i).setVisibility(View.VISIBLE);
                        // Unlike the photo and edit passes, this leaves the whole pass, so
                        // spinners after this one keep their previous visibility.
                        break;
                    }
                    String selected = ((TextView) spinner_cat_photo.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                    String value = list_spinner.get(spinnerIndex).get(selected);
                    String allowedValues = jsonAttr.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]")) {
                        JSONArray allowedArray = new JSONArray(allowedValues);
                        if (allowedArray.length() > 0) {
                            spinner_cat_photo.get(i).setVisibility(View.GONE);
                            spinner_required.set(i, false);
                            spinner_textViews.get(i).setVisibility(View.GONE);
                            for (int j = 0; j < allowedArray.length(); j++) {
                                if (value.equals(allowedArray.getString(j))) {
                                    spinner_cat_photo.get(i).setVisibility(View.VISIBLE);
                                    spinner_required.set(i, true);
                                    spinner_textViews.get(i).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    spinner_cat_photo.get(i).setVisibility(View.VISIBLE);
                    spinner_required.set(i, true);
                    spinner_textViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // AutoCompleteTextView
        try {
            for (int i = 0; i < autoEdit_jsonAttr.size(); i++) {
                JSONObject jsonAttr = autoEdit_jsonAttr.get(i);
                if (autoEditTexts.get(i) != null && autoEditTexts.get(i).getText() != null) {
                    // Copies the typed text into autoEdit_value, which sendForm submits.
                    autoEdit_value.set(i, autoEditTexts.get(i).getText().toString());
                }
                if (jsonAttr.length() > 0) {
                    int spinnerIndex = spinner_cat_name.indexOf(jsonAttr.getString("name_key"));
                    if (spinner_cat_photo.get(spinnerIndex).getSelectedView() == null) {
                        autoEditTexts.get(i).setVisibility(View.VISIBLE);
                        autoEdit_required.set(i, true);
                        autoEdit_textInputLayout.get(i).setVisibility(View.VISIBLE);
                        // As in the spinner pass, this exits the pass, so the later auto-complete
                        // fields are left unchanged.
                        break;
                    }
                    String selected = ((TextView) spinner_cat_photo.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                    String value = list_spinner.get(spinnerIndex).get(selected);
                    String allowedValues = jsonAttr.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]")) {
                        JSONArray allowedArray = new JSONArray(allowedValues);
                        if (allowedArray.length() > 0) {
                            autoEditTexts.get(i).setVisibility(View.GONE);
                            autoEdit_required.set(i, false);
                            autoEdit_textInputLayout.get(i).setVisibility(View.GONE);
                            for (int j = 0; j < allowedArray.length(); j++) {
                                if (value.equals(allowedArray.getString(j))) {
                                    autoEditTexts.get(i).setVisibility(View.VISIBLE);
                                    autoEdit_required.set(i, true);
                                    autoEdit_textInputLayout.get(i).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else {
                    autoEditTexts.get(i).setVisibility(View.VISIBLE);
                    autoEdit_required.set(i, true);
                    autoEdit_textInputLayout.get(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // count the hidden categories from the given one onward
        int size = flagCategoryList.size();
        int count = 0;
        // Counts hidden categories from index cat to the end, then compares against size - 1.
        // Example: size 4, cat 0 and flags [true,false,false,false] give 3 == 3, so the form is
        // sent. With cat 2 the same flags give 2, and the method returns true. An empty flag list
        // gives 0 against -1 and returns true.
        for (; cat < size; cat++) {
            if (!flagCategoryList.get(cat)) {
                count++;
            }
        }
        if (count == size - 1) {
            sendForm();
        } else {
            os = true;
        }
        return os;
    }

    /**
     * Shows a message dialog with one positive button. Only url_img "ok" attaches a listener,
     * which saves the intent's credentials, opens SidemenuSampleActivity or restarts the
     * connection, and finishes this activity; any other value shows a button that only dismisses.
     */
    public void showCheckDialog(String url_img, String url_txt) {
        String current_dialogue = url_img;
        DialogInterface.OnClickListener positiveClickListener = null;

        if (current_dialogue.equals("ok")) {
            positiveClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pass = getIntent().getStringExtra("pass");
                    String phone = getIntent().getStringExtra("phone");
                    app.saveCredentials(phone, pass, false);
                    // With no main activity registered a new one is opened; otherwise a connection
                    // is started only when the app reports none.
                    if (app.mainActivity == null) {
                        app.openActivity(SidemenuSampleActivity.class);
                    } else {
                        if (!app.isConnected()) {
                            app.mainActivity.startConnection(3);
                        }
                    }
                    activity.finish();
                }
            };
        }
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity, R.style
                .Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
        builder.setMessage(url_txt);
        // The button label is a fixed escaped literal.
        builder.setPositiveButton("\u041e\u041a", positiveClickListener);
        AlertDialog dialog = builder.show();
        // Buttons exist only after show(), so the colors are applied to the dialog that
        // builder.show() returned.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    /**
     * Inserts one photo item into all the shared application lists at the same index, and index
     * must not exceed their current size. The capture path starts null, status_bool starts as the
     * inverse of selected, and the base64 entry is keyed by imagefile, so a duplicate file name
     * overwrites the earlier entry with null.
     */
    public void addPhotoItem(int index, Button button, boolean selected, String name, String imagefile, String status, JSONObject jsonAttr) {
        app.list_checkBox_photo_str_json.add(index, jsonAttr);
        app.list_checkBox_photo_status_str.add(index, status);
        app.list_checkBox_photo_imagefile.add(index, imagefile);
        app.list_checkBox_photo_name.add(index, name);
        app.list_checkBox_photo.add(index, button);
        app.list_checkBox_photo_imageUriPath.add(index, null);
        app.list_checkBox_photo_status_bool.add(index, !selected);
        app.imageBase64Map.put(imagefile, null);
        app.list_checkBox_photo_bool.add(index, selected);
    }

    /**
     * Appends one auto-complete field to its parallel lists with an empty captured value.
     */
    public void addAutoEdit(AutoCompleteTextView view, String name, String label, boolean required, JSONObject jsonAttr, TextInputLayout layout) {
        autoEdit_textInputLayout.add(autoEdit_count, layout);
        autoEdit_label.add(autoEdit_count, label);
        autoEditTexts.add(autoEdit_count, view);
        autoEdit_name.add(autoEdit_count, name);
        autoEdit_required.add(autoEdit_count, required);
        autoEdit_jsonAttr.add(autoEdit_count, jsonAttr);
        autoEdit_value.add(autoEdit_count, "");
        autoEdit_count++;
    }

    /**
     * Appends one spinner to its parallel lists. map translates each displayed item text into the
     * value used by visibility rules and category counts.
     */
    public void addSpinner(AppCompatSpinner spinner, String listName, String name, String label, HashMap<String, String> map, boolean required,
            JSONObject jsonAttr, TextView textView) {
        spinner_textViews.add(spinner_cat_photo_count, textView);
        list_spinner.add(spinner_cat_photo_count, map);
        spinner_list.add(spinner_cat_photo_count, listName);
        spinner_label.add(spinner_cat_photo_count, label);
        spinner_cat_name.add(spinner_cat_photo_count, name);
        spinner_cat_photo.add(spinner_cat_photo_count, spinner);
        spinner_required.add(spinner_cat_photo_count, required);
        spinner_jsonAttr.add(spinner_cat_photo_count, jsonAttr);
        spinner_cat_photo_count++;
    }

    /**
     * Appends one edit text to its parallel lists; the value starts empty until checkVisibility
     * reads the view.
     */
    public void addEditText(MaterialEditText text, String name, String label, boolean required, JSONObject jsonAttr) {
        edit_value.add(edit_count, "");
        edit_jsonAttr.add(edit_count, jsonAttr);
        edit_label.add(edit_count, label);
        edit_name.add(edit_count, name);
        editTexts.add(edit_count, text);
        edit_required.add(edit_count, required);
        edit_count++;
    }

    /**
     * Rebuilds flagCategoryList with one entry per category_list item, true when
     * countVisibleCategoryItem finds at least one visible item for that category given spinner
     * name and value. A parse error before the list is replaced keeps the old flags, and a later
     * error leaves a shorter list.
     */
    public void updateCategoryFlags(String value, String name) {
        try {
            String response = getIntent().getStringExtra("response");
            category_list = new JSONObject(response).getJSONArray("category_list");
            flagCategoryList = new ArrayList<Boolean>();
            for (int i = 0; i < category_list.length(); i++) {
                int count = countVisibleCategoryItem(category_list.getJSONObject(i).getString("category"), value, name);
                category_list.getJSONObject(i).getString("category");
                flagCategoryList.add(i, count != 0);
            }
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns the list index of the count-th true entry in list_checkBox_photo_bool, or -1 when
     * fewer than count + 1 photos are selected. Example: [false,true,true] with count 1 returns 2.
     */
    public int findPhoto(int count) {
        int count_s = 0;
        for (int j = 0; j < app.list_checkBox_photo_bool.size(); j++) {
            if (app.list_checkBox_photo_bool.get(j)) {
                if (count_s == count) return j;
                count_s++;
            }
        }
        return -1;
    }

    /**
     * Creates a fresh horizontal progress dialog on each call and stores it in progressDialog,
     * which sendPhoto later updates and dismisses.
     */
    public void showProgress(int max){
        progressDialog = new ProgressDialog(this);

        progressDialog.setMax(max);
        progressDialog.setMessage(app.getStr(R.string.sending_questionnaire_data));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, since each request asks for a single permission.
        if (requestCode == 1341) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With storage granted, the check runs again with the pending file name so that it
                // moves on to the camera permission.
                checkPhotoPermission(app.list_checkBox_photo_imagefile.get(pendingIndex));
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The settings action opens the system app-details page for the fixed
                        // package name, where the user can grant the permission by hand.
                        Uri uri = Uri.fromParts("package", "telsanix.isq", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                };
                showSnackbar(app.getStr(R.string.permission_write_storage), R.string.settings, listener);
            }
        } else if (requestCode == 2341) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera(pendingIndex);
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "telsanix.isq", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                };
                showSnackbar(app.getStr(R.string.permission_camera), R.string.settings, listener);
            }
        }
    }

    /**
     * Starts the camera for the photo at index, writing into a new temp file, and uses index as
     * the request code that onActivityResult reads back. An ActivityNotFoundException shows the
     * device-not-supported text; any other failure, such as createImageFile throwing, shows the
     * exception message.
     */
    public final void openCamera(int index) {
        String msg;
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = createImageFile();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "MyFoto"+index);
            values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
            // A MediaStore row is created on every call, but the camera is told to write to the
            // temp file.
            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            String str0 = "imageUri[" + index + "]:" + imageUri;
            Uri photoURI = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later the camera receives a content URI from FileProvider, which needs
                // a provider with this authority; the grant flags let the camera app write to it.
                photoURI = FileProvider.getUriForFile(
                        getApplicationContext(),
                        "telsanix.isq.FileProvider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // add inserts rather than replaces, so the path lands at index and the entries
                // from index onward shift right; onActivityResult reads this new path with
                // get(requestcode).
                app.list_checkBox_photo_imageUriPath.add(index, photoFile.getAbsolutePath());
                String str = "1 imageUriList[" + index + "]:" + photoURI + " exists:" + photoFile.exists() + " canWrite:" + photoFile.canWrite();
            } else {
                photoURI = Uri.fromFile(photoFile);
                app.list_checkBox_photo_imageUriPath.add(index, photoFile.getAbsolutePath());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                String str = "2 imageUriList[" + index + "]:" + photoURI + " exists:" + photoFile.exists() + " canWrite:" + photoFile.canWrite();
            }
            startActivityForResult(cameraIntent, index);
            return;
        } catch (ActivityNotFoundException e) {
            msg = getResources().getString(R.string.your_device_does_not_support_shooting);
        } catch (Exception e) {
            msg = e.getMessage();
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void attachBaseContext(Context base) {
        OsmandApplication app = (OsmandApplication) base.getApplicationContext();
        super.attachBaseContext(app.wrapContext(base));
    }

    /**
     * Makes an empty .jpg in the app's external Pictures/StepperActivity folder. The prefix
     * carries the current timestamp, and createTempFile adds a unique part before the suffix.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDirectory = new File(
                getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "StepperActivity");
        if (!storageDirectory.exists()){
            // A failed mkdirs only shows a toast; createTempFile then throws IOException, which
            // openCamera reports.
            if (!storageDirectory.mkdirs()){
                Toast.makeText(this, "failed to create directory", Toast.LENGTH_LONG).show();
            }
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDirectory      /* directory */
        );

        // Recorded so that onSaveInstanceState can keep it across recreation.
        fileName = "file://" + image.getAbsolutePath();
        return image;
    }

    /**
     * Number of photo items currently selected for upload; sendPhoto stops once its count reaches
     * this.
     */
    public int countSelectedPhoto(){
        int count = 0;
        for (int i = 0; i < app.list_checkBox_photo_bool.size(); i++) {
            if (app.list_checkBox_photo_bool.get(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * requestcode is the photo index passed by openCamera. On success the saved path is decoded,
     * scaled and Base64-encoded into imageBase64Map under the photo's file name, and the button is
     * marked ready. Any exception is logged and shown as a toast.
     */
    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {
        super.onActivityResult(requestcode, resultcode, intent);
        String str = " onActivityResult" + " requestCode:" + requestcode + " resultCode:" + resultcode;
        try{
            if (resultcode == RESULT_OK) {
                String mCurrentPhotoPath = app.list_checkBox_photo_imageUriPath.get(requestcode);
                // A null or empty path means no capture path is stored at that index, so nothing
                // is decoded.
                if (mCurrentPhotoPath == null){
                    String str2 = getResources().getString(R.string.error_loading) + " " + "1 Вернулся пустой путь к файлу фото "
                            + mCurrentPhotoPath + str;
                    Toast.makeText(this, str2, Toast.LENGTH_LONG).show();
                    return;
                }

                else if (mCurrentPhotoPath.equals("")){
                    String str2 = getResources().getString(R.string.error_loading) + " " + "2 Вернулся пустой путь к файлу фото "
                            + mCurrentPhotoPath + str;
                    Toast.makeText(this, str2, Toast.LENGTH_LONG).show();
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
                // The temp file is deleted once decoded, whether or not decoding worked.
                if (photoFile != null) {
                    photoFile.delete();
                }

                if (bitmap == null) {
                    String str2 = getResources().getString(R.string.error_loading) + " " + "Не нашли файл " + mCurrentPhotoPath + str;
                    Toast.makeText(this, str2, Toast.LENGTH_LONG).show();
                    return;
                }
                // Width is forced to 1024 with the aspect ratio kept: 4000x3000 gives coeff 0.256
                // and height 768, and 800x600 is enlarged to 1024x768.
                float coeff = (float) 1024 / (float) bitmap.getWidth();
                int destHeight = (int) (bitmap.getHeight() * coeff);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1024, destHeight, true);

                ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 has no effect.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, imageByteArray);
                byte[] byteArray = imageByteArray.toByteArray();

                // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
                String img64str = Base64.encodeToString(byteArray, 0);
                app.imageBase64Map.put(app.list_checkBox_photo_imagefile.get(requestcode), img64str);

                String img64 = app.imageBase64Map.get(app.list_checkBox_photo_imagefile.get(requestcode));
                if (img64 != null) {
                    if (img64.length() > 0) {
                        // Only a non-empty encoding marks the button as ready and sets the photo's
                        // status flag.
                        Button btn = app.list_checkBox_photo.get(requestcode);
                        btn.setBackgroundResource(R.drawable.button_background_foto_ready);
                        btn.invalidate();
                        app.list_checkBox_photo_status_bool.set(requestcode, true);
                    }
                }
            }

            // Request code 2515 reruns the permission check for the pending photo.
            if (requestcode==2515){
                checkPhotoPermission(app.list_checkBox_photo_imagefile.get(pendingIndex));
            }

        } catch (Exception e) {
            app.logError(e);
            Toast.makeText(this, StringUtils.newBuilder(getResources().getString(R.string.error_loading)," ").append(e.getMessage()).append(str).toString(), Toast.LENGTH_SHORT).show();
            e.toString();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // save instance data
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the temp image URI so that onCreate can restore it after recreation.
        savedInstanceState.putString("fileName", fileName);
    }
}
