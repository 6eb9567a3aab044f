/*
 * Builds one step of a stepper form from a JSON field list passed in the fragment arguments, and
 * checks that step when the user moves on. onCreateView keeps only the "body" entries whose
 * "category" equals this step's category. For each one it creates a text, date, selector, filtered
 * selector, year, car number or photo-button widget, registers it with the host StepperActivity
 * and appends it to stepContainer. verifyStep later walks the activity's parallel lists and the
 * application's photo lists, limited to this category, and reports the first failure.
 * onNextClicked and onCompleteClicked advance only when the activity's checkVisibility accepts the
 * next position.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.stepper.StepperActivity;

public class StepFragment extends Fragment implements BlockingStep {

    /**
     * Index of this step, read from the "position" argument; the next and complete handlers pass
     * position + 1 to checkVisibility.
     */
    public int position = 0;
    /**
     * One Calendar shared by every date field of this fragment. It seeds each field's initial text
     * and each picker's starting date, and onDateSet writes into it, so a pick in one field
     * changes the date the other pickers open on.
     */
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Set in onCreateView; every add* builder and step callback calls through it, so none of them
     * may run before the view has been created.
     */
    public StepperActivity activity;
    /**
     * Receives every generated widget, in the order the JSON entries are listed.
     */
    public LinearLayout stepContainer;
    /**
     * Running index handed to addPhotoItem for each photo button; it starts at 0 and grows by one
     * per button.
     */
    public int buttonIndex = 0;
    /**
     * Step key from the arguments. Only JSON entries, edit fields, autocomplete fields and photo
     * items with exactly this category belong to this step.
     */
    public String category = "";


    @Override
    public void onResume() {
        super.onResume();
        stepContainer.getChildCount();

        for (int i = 0; i < stepContainer.getChildCount(); i++) {
            stepContainer.getChildAt(i).getVisibility();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clones the inflater with the Stepper theme. The inflated root carries that themed
        // context, so widgets later built from view.getContext() pick up the theme as well.
        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), telsanix.isq.R.style.Stepper));
        View view = customInflater.inflate(telsanix.isq.R.layout.step1, container, false);
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (StepperActivity) getActivity();


        // These reads expect an arguments bundle carrying "position", "category" and "body".
        position = getArguments().getInt("position");
        category = getArguments().getString("category");
        stepContainer = view.findViewById(telsanix.isq.R.id.root_step1);


        try {
            if (getArguments() != null) {
                // A null body makes startsWith throw; the catch below swallows that, and the step
                // is left empty.
                String req = getArguments().getString("body");
                // Only a body that starts with "[" is parsed as an array; any other body also
                // leaves the step with no widgets.
                if (req.startsWith("[")) {
                    JSONArray arr = new JSONArray(req);
                    // Entries are handled in array order, so widgets appear in the order the JSON
                    // lists them.
                    for (int i = 0; i < arr.length(); i++) {

                        // The match is exact and case-sensitive. An entry lacking "category" or
                        // "data_type" throws JSONException, which ends the whole loop through the
                        // outer catch, so the entries after it are never added.
                        if (arr.getJSONObject(i).getString("category").equals(category)) {
                            arr.getJSONObject(i).toString();
                            // Dispatches on data_type, and an unknown type is skipped silently.
                            // Example: on the "car" step,
                            // {"category":"car","data_type":"date",...} goes to addDateField,
                            // while the same entry with category "owner" is ignored.
                            if (arr.getJSONObject(i).getString("data_type").equals("text")) {
                                addTextField(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("date")) {
                                addDateField(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("selector")) {
                                addSpinner(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("button")) {
                                addButton(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("year")) {
                                addYearSpinner(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("selector_filter")) {
                                addSelectorFilter(arr.getJSONObject(i), view);
                            } else if (arr.getJSONObject(i).getString("data_type").equals("car_number")) {
                                addCarNumberField(arr.getJSONObject(i), view);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only printed. The view is still returned, holding whatever widgets
            // were added before the failure.
            e.printStackTrace(System.out);
        }

        return view;
    }

    /**
     * Runs three passes in order: edit texts, then autocomplete fields, then photo items. Each
     * pass looks only at required entries of this category and returns a VerificationError at the
     * first failing one; null means every pass succeeded.
     */
    @Override
    public VerificationError verifyStep() {

        OsmandApplication app = (OsmandApplication) getActivity().getApplication();
        for (int i = 0; i < activity.editTexts.size(); i++) {
            // The activity keeps parallel lists, so index i in edit_label, edit_required and
            // editTexts must refer to the same field; the label list holds the category, not the
            // field name.
            if (activity.edit_label.get(i).equals(category)) {
                if (activity.edit_required.get(i)) {
                    MaterialEditText editText = activity.editTexts.get(i);
                    // Trims the text before the empty check, and applies it only when a minimum
                    // length is set. addTextField and addCarNumberField set a minimum of 1 on
                    // required fields; addDateField sets none.
                    if (editText.getText().toString().trim().length() == 0 && editText.getMinCharacters() > 0) {
                        editText.setError(app.getStr(telsanix.isq.R.string.fill_in_the_field));
                        return new VerificationError("Есть не заполненные поля");
                    }
                    // input type 16 marks the date fields
                    if (editText.getInputType() == 16) {
                        // The date-format resource text becomes the field's error if the check
                        // below fails.
                        String dateFormat = app.getStr(telsanix.isq.R.string.enter_date_format);
                        String string = editText.getText().toString();
                        boolean validation = false;
                        // The regex checks the shape: day 01–31, month 01–12 and a four-digit
                        // year. The parse that follows requires literal dots. Because
                        // SimpleDateFormat is lenient by default, a shape-valid value such as
                        // 31.02.2020 still parses and passes.
                        if (string != null && string.matches("^(1[0-9]|0[1-9]|3[0-1]|2[0-9]).(0[1-9]|1[0-2]).[0-9]{4}$")) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            try {
                                sdf.parse(string);
                                validation = true;
                            } catch (Exception e) {
                            }
                        }
                        // Both a shape mismatch and a parse failure end here, keeping validation
                        // false.
                        if (!validation) {
                            editText.setError(dateFormat);
                            return new VerificationError("Укажите дату в формате dd.MM.yyyy");
                        }
                    }
                }
            }
        }

        // Same parallel-list rule as above: autoEdit_label, autoEdit_required and
        // autoEditTexts share indices.
        for (int i = 0; i < activity.autoEditTexts.size(); i++) {
            if (activity.autoEdit_label.get(i).equals(category)) {
                if (activity.autoEdit_required.get(i)) {
                    AutoCompleteTextView auto = activity.autoEditTexts.get(i);
                    // performValidation consults the Validator that addSelectorFilter installs on
                    // required fields. For blank text that validator sets its own error and shows
                    // a toast.
                    auto.performValidation();
                    if (auto.getText().toString().trim().length() == 0) {
                        // Replaces the validator's error text with this message before the step is
                        // rejected.
                        auto.setError("Заполните поле");
                        return new VerificationError("Есть не заполненные поля");
                    }
                    // A filled field has any earlier error cleared, and the loop moves on to the
                    // next field.
                    auto.setError(null, null);
                    auto.invalidate();
                }
            }
        }

        // Photo state lives on the application object (status_str = category, _bool = required and
        // visible, status_bool = done). A null entry in list_checkBox_photo_status_bool is treated
        // as not done.
        for (int i = 0; i < app.list_checkBox_photo_status_bool.size(); i++) {
            if (app.list_checkBox_photo_status_str.get(i).equals(category)) {
                if (app.list_checkBox_photo_bool.get(i)) {
                    if (app.list_checkBox_photo_status_bool.get(i) == null || !app.list_checkBox_photo_status_bool.get(i)) {
                        String s1 = getResources().getString(telsanix.isq.R.string.not_enough);
                        // Only the first missing photo of this category is named; the others
                        // surface on later attempts.
                        String s = s1 + " " + app.list_checkBox_photo_name.get(i);
                        this.activity.showSnackbarMessage(s);
                        return new VerificationError("Есть не заполненные поля");
                    }
                }
            }
        }

        // Reached only when every required field and photo of this category has passed.
        return null;

    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onError(VerificationError error) {

    }

    /**
     * Builds a text field with drop-down suggestions taken from ext_data, wrapped in a
     * TextInputLayout, and registers both with the activity's autocomplete lists, which verifyStep
     * reads. If name, key, ext_data or required is missing, the JSONException skips this entry and
     * adds no view.
     */
    public final void addSelectorFilter(JSONObject value, View view) {
        try {
            String key = value.getString("key");
            String name = value.getString("name");
            JSONArray ext_data = value.getJSONArray("ext_data");
            boolean required = value.getBoolean("required");

            final AutoCompleteTextView edittext = new AutoCompleteTextView(view.getContext());

            edittext.setClickable(true);
            // Only required fields get the validator and the item-click listener.
            if (required) {
                edittext.setValidator(new AutoCompleteTextView.Validator() {
                    @Override
                    public CharSequence fixText(CharSequence charSequence) {
                        return null;
                    }

                    @Override
                    public boolean isValid(CharSequence text) {
                        try {
                            String str = "Charsec: " + text;
                            // Any non-blank text is accepted, including text that is not one of
                            // the suggestions.
                            if (text.toString().trim().length() > 0) {
                                return true;
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        edittext.setError("Please select exact one from list2");

                        Toast.makeText(view.getContext(), "Please select exact one from list", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                });

                // Picking a suggestion clears the error the validator may have set.
                edittext.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                        edittext.setError(null, null);
                    }
                });
            }


            // Exposed-dropdown filled style with no box background; the hint and end icon are then
            // tinted with the white color resource.
            TextInputLayout textInputLayout = new TextInputLayout(new ContextThemeWrapper(view.getContext(), telsanix.isq.R.style.Widget_MaterialComponents_TextInputLayout_FilledBox_ExposedDropdownMenu));
            textInputLayout.setHint(name);
            textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);


            ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), telsanix.isq.R.color.white));
            textInputLayout.setHintTextColor(colorStateList);
            textInputLayout.setEndIconTintList(colorStateList);
            ArrayList<String> values = new ArrayList<>();
            // Each ext_data element is read as a string, and suggestions keep ext_data order.
            for (int i = 0; i < ext_data.length(); i++) {
                values.add(ext_data.getString(i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, values);

            edittext.setAdapter(adapter);

            edittext.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            JSONObject obj = getVisibilityFilter(value);

            // Registers both the field and its wrapper before either is attached to the layout.
            activity.addAutoEdit(edittext, key, category, required, obj, textInputLayout);

            // The field goes inside the wrapper, and only the wrapper is added to stepContainer.
            textInputLayout.addView(edittext);
            stepContainer.addView(textInputLayout);

        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Builds a captioned drop-down from ext_data. Plain string entries are shown as they are.
     * Object entries show their "ru" text and map it to their "name" in values, which is passed to
     * the activity along with the spinner.
     */
    public final void addSpinner(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            String integrationKey = value.getString("key");
            boolean required = value.getBoolean("required");
            JSONArray ext_data = value.getJSONArray("ext_data");
            JSONObject obj = getVisibilityFilter(value);

            AppCompatSpinner s = new AppCompatSpinner(view.getContext(), null);
            s.setPrompt(name);


            HashMap<String, String> values = new HashMap<>();
            ArrayList<String> spinnerArray = new ArrayList<>();
            // Each entry is handled on its own: a malformed object is printed and skipped, and
            // entries of other types are ignored. Example: ["A", {"ru":"Red","name":"red"}, 5]
            // shows A and Red, and values holds only Red → red.
            for (int i = 0; i < ext_data.length(); i++) {
                try {
                    if (ext_data.get(i) instanceof String) {
                        spinnerArray.add(ext_data.getString(i));
                        ext_data.getString(i);
                    } else if (ext_data.get(i) instanceof JSONObject) {
                        String ru = ext_data.getJSONObject(i).getString("ru");
                        String internal = ext_data.getJSONObject(i).getString("name");
                        spinnerArray.add(ru);
                        values.put(ru, internal);
                    }
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), telsanix.isq.R.layout.layout_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(telsanix.isq.R.layout.layout_spinner_item);
            s.setAdapter(adapter);
            // Starts on the first item whenever ext_data produced at least one.
            s.setSelection(0);
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Caption shown above the spinner at 12 units of TypedValue.COMPLEX_UNIT_SP (the 2),
            // in gray.
            TextView t = new TextView(view.getContext());
            t.setText(name);
            t.setTextSize(2, 12);
            t.setTextColor(getResources().getColor(telsanix.isq.R.color.gray));


            // The caption view is registered together with its spinner and added directly above
            // it.
            activity.addSpinner(s, name, integrationKey, category, values, required, obj, t);

            stepContainer.addView(t);
            stepContainer.addView(s);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Builds a spinner of years, running from the current year plus ext_data up to the current
     * year.
     */
    public final void addYearSpinner(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            String integrationKey = value.getString("key");
            boolean required = value.getBoolean("required");
            JSONObject obj = getVisibilityFilter(value);
            // Fallback used when ext_data is missing or not an integer; it gives twelve years, the
            // current one and the eleven before it.
            int ext_data = -11;

            try {
                ext_data = value.getInt("ext_data");
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }

            int year = Calendar.getInstance().get(Calendar.YEAR);
            final AppCompatSpinner s = new AppCompatSpinner(view.getContext(), null);
            TextView t = new TextView(view.getContext());
            t.setText(name);
            t.setTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            t.setTextSize(2, 12);
            s.setClickable(true);
            // Example: with current year Y and ext_data -5, top is Y-5 and the list holds Y-5 to
            // Y, six items with the oldest first. A positive ext_data puts top above Y and leaves
            // the list empty.
            int top = year + ext_data;
            ArrayList<String> spinnerArray = new ArrayList<String>();
            for (int i = top; i <= year; i++) {
                spinnerArray.add(String.valueOf(i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(), telsanix.isq.R.layout.layout_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(telsanix.isq.R.layout.layout_spinner_item);
            s.setAdapter(adapter);
            // Preselects index 0, the oldest year.
            s.setSelection(0);
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Passes null for the value map, so year items have no separate internal names.
            activity.addSpinner(s, name, integrationKey, category, null, required, obj, t);

            stepContainer.addView(t);
            stepContainer.addView(s);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Parses the entry's visibility_filtr string when it looks like an object literal, that is,
     * when it starts with "{" and ends with "}". A missing key, any other string, or malformed
     * JSON yields an empty JSONObject, so callers never receive null.
     */
    public JSONObject getVisibilityFilter(JSONObject obj) {


        try {
            String filter = obj.getString("visibility_filtr");
            if (filter.startsWith("{") && filter.endsWith("}")) {
                return new JSONObject(filter);
            }
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        return new JSONObject();
    }

    /**
     * Adds a full-width photo button and registers it with the activity as a photo item. A click
     * asks the activity to check photo permission for this field's key.
     */
    public final void addButton(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            String key = value.getString("key");
            boolean required = value.getBoolean("required");

            JSONObject obj = getVisibilityFilter(value);

            Button btn = new Button(view.getContext());
            btn.setText(name);

            // 8 dp converted to pixels for the screen's density, used as the top and bottom
            // margins.
            int _margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getContext().getResources().getDisplayMetrics());
            final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(0, _margins, 0, _margins);
            btn.setLayoutParams(lparams);
            btn.setBackgroundResource(telsanix.isq.R.drawable.button_background_foto);
            btn.setTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            // The one-argument setTextSize is in sp.
            btn.setTextSize(20);

            // Captured before the increment below, so the first button gets 0, the second 1, and
            // so on.
            int finalButtonIndex = buttonIndex;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.checkPhotoPermission(key);
                    }
                }
            });

            // Registration happens before buttonIndex advances, so the stored index matches
            // finalButtonIndex.
            activity.addPhotoItem(finalButtonIndex, btn, required, name, key, category, obj);
            buttonIndex++;

            stepContainer.addView(btn);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {

        // The callback is stored on the activity whether or not checkVisibility allows the move.
        this.activity.stepperListener = callback;

        // Moves to the next step only when checkVisibility allows it. The 200 ms delay lets that
        // visibility change take effect before the stepper advances.
        if (activity.checkVisibility(position + 1)) {
                // new Handler() binds to the calling thread's Looper, so goToNextStep runs on the
                // UI thread that delivered the click.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        callback.goToNextStep();

                    }
                }, 200L);

        }
    }

    /**
     * Always steps back after showing the toast; nothing is cancelled here.
     */
    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        Toast.makeText(getContext(), "Your custom back action. Here you should cancel currently running operations", Toast.LENGTH_SHORT).show();
        callback.goToPrevStep();
    }

    @Override
    public void onCompleteClicked(final StepperLayout.OnCompleteClickedCallback callback) {
        // Uses the same visibility gate and delay as onNextClicked, but completes the stepper
        // instead, and does not store the callback on the activity.
        if (activity.checkVisibility(position + 1)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    callback.complete();
                }
            }, 200L);

        }

    }

    /**
     * Adds a single-line plain-text field styled like the other text fields and registers it in
     * the edit-text lists that verifyStep walks.
     */
    public final void addCarNumberField(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            final String key = value.getString("key");
            boolean required = value.getBoolean("required");


            JSONObject obj = getVisibilityFilter(value);
            MaterialEditText edittext = new MaterialEditText(view.getContext());
            edittext.setInputType(InputType.TYPE_CLASS_TEXT);
            edittext.setHint(name);

            edittext.setTextColor(getResources().getColor(telsanix.isq.R.color.white_color));

            // A minimum of one character is what makes verifyStep's empty check apply to this
            // field.
            if (required) edittext.setMinCharacters(1);
            edittext.setMetTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setMetHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setTextSize(2, 20);
            edittext.setBaseColor(getResources().getColor(telsanix.isq.R.color.white_color));

            edittext.setErrorColor(getResources().getColor(telsanix.isq.R.color.colorPrimary));
            edittext.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            edittext.setPrimaryColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setSingleLineEllipsis(true);
            edittext.setHelperTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setFloatingLabelTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setUnderlineColor(getResources().getColor(telsanix.isq.R.color.white_color));


            edittext.setFloatingLabelText(name);

            activity.addEditText(edittext, key, category, required, obj);

            stepContainer.addView(edittext);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Adds a date text field with a calendar icon beside it in one horizontal row. The field
     * starts with the shared calendar's date in dd.MM.yyyy format, and the icon opens a picker
     * that writes the picked date back into the field.
     */
    public final void addDateField(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            final String key = value.getString("key");
            boolean required = value.getBoolean("required");


            JSONObject obj = getVisibilityFilter(value);
            final ImageView date_icon = new ImageView(view.getContext());
            date_icon.setBackgroundResource(telsanix.isq.R.drawable.calendar_white);

            final MaterialEditText edittext = new MaterialEditText(view.getContext());
            // input type 16 lets verifyStep recognise this as a date field
            edittext.setInputType(16);
            edittext.setHint(name);

            edittext.setTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setMetTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setMetHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setTextSize(2, 20);
            edittext.setBaseColor(getResources().getColor(telsanix.isq.R.color.white_color));

            edittext.setErrorColor(getResources().getColor(telsanix.isq.R.color.colorPrimary));
            edittext.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            edittext.setPrimaryColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setSingleLineEllipsis(true);
            edittext.setHelperTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setFloatingLabelTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setUnderlineColor(getResources().getColor(telsanix.isq.R.color.white_color));

            edittext.setFloatingLabelText(name);

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // Prefilled, so a date field is not empty unless the user clears it.
            edittext.setText(dateFormat.format(calendar.getTime()));

            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // Copies the pick into the shared calendar; monthOfYear is zero-based, as
                    // Calendar.MONTH expects.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    updateLabel(key, edittext);
                }

            };

            date_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the shared calendar's current value: the last date picked in any
                    // field of this fragment, or the fragment's creation time if no date has been
                    // picked.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(new ContextThemeWrapper(v.getContext(), telsanix.isq.R.style.Stepper), date,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                    // getButton is called after show() because the dialog's buttons are created
                    // only when it is shown.
                    datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(telsanix.isq.R.color.telsanix_logo_color));
                    datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(telsanix.isq.R.color.telsanix_logo_color));
                }
            });


            // Only the text field is registered; the icon and the row are plain layout.
            activity.addEditText(edittext, key, category, required, obj);

            LinearLayout row = new LinearLayout(view.getContext());
            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(edittext);
            row.addView(date_icon);

            stepContainer.addView(row);

        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Formats the shared calendar as dd.MM.yyyy in the default locale and writes it into editText.
     */
    private void updateLabel(String key, EditText editText) {
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.getDefault());

        editText.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Adds a text field registered in the edit-text lists. Required fields get a minimum of one
     * character, which verifyStep checks when the step is left.
     */
    public final void addTextField(JSONObject value, View view) {
        try {
            String name = value.getString("name");
            final String key = value.getString("key");
            boolean required = value.getBoolean("required");


            JSONObject obj = getVisibilityFilter(value);
            MaterialEditText edittext = new MaterialEditText(view.getContext());

            // Name parts use cap-words, combined with TYPE_CLASS_TEXT.
            if (!key.equals("surname") && !key.equals("name") && !key.equals("patronymic")) {
                edittext.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }


            edittext.setHint(name);

            edittext.setTextColor(getResources().getColor(telsanix.isq.R.color.white_color));

            if (required) edittext.setMinCharacters(1);
            edittext.setMetTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setMetHintTextColor(getResources().getColor(telsanix.isq.R.color.gray));
            edittext.setTextSize(2, 20);
            edittext.setBaseColor(getResources().getColor(telsanix.isq.R.color.white_color));

            edittext.setErrorColor(getResources().getColor(telsanix.isq.R.color.colorPrimary));
            edittext.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            edittext.setPrimaryColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setSingleLineEllipsis(true);
            edittext.setHelperTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setFloatingLabelTextColor(getResources().getColor(telsanix.isq.R.color.white_color));
            edittext.setUnderlineColor(getResources().getColor(telsanix.isq.R.color.white_color));

            edittext.setFloatingLabelText(name);

            activity.addEditText(edittext, key, category, required, obj);

            stepContainer.addView(edittext);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

}
