/*
 * Builds one stepper page per entry of the "category_list" array in a JSON string that is parsed
 * once in the constructor. Each page gets the "body" entries whose "category" matches its own,
 * serialized as a JSON array string. The parsed category list is also handed to the activity. If
 * parsing fails, the error is printed and categoryCount stays 0, so the adapter reports no steps.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsanix.stepper.StepperActivity;

public class StepperAdapter extends AbstractFragmentStepAdapter {

    public StepperActivity activity;
    public JSONArray categoryList;
    public JSONObject json;


    public int categoryCount = 0;

    public StepperAdapter(FragmentManager config, Context context, String json, StepperActivity activity) {
        super(config, context);
        try {
            this.json = new JSONObject(json);
            categoryList = this.json.getJSONArray("category_list");
            // The activity receives the same JSONArray instance before it is stored here, and the
            // activity field is set only when parsing succeeds.
            activity.category_list = categoryList;
            categoryCount = categoryList.length();
            this.activity = activity;
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * One page per category: the page gets its position, its category name and the body entries
     * of that category.
     */
    @Override
    public Step createStep(int position) {
        String category = "";
        try {
            // If the entry has no "category" string, the name stays empty and the page gets the
            // body entries whose category is the empty string.
            category = categoryList.getJSONObject(position).getString("category");
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("category", category);
        args.putString("body", filterByCategory(category));
        StepFragment step = new StepFragment();
        step.setArguments(args);
        return step;
    }

    @Override
    public StepViewModel getViewModel(int position) {

        int completionIcon = R.drawable.ms_ic_chevron_end;
        int secondaryAction = R.drawable.ms_ic_chevron_start;

        String nextLabel = "Далее";
        String primaryActionLabel = "Далее";
        boolean optional = true;
        boolean completable = false;

        String secondaryTitle = null;


        try {

            // The first page wins over the last-page branch, so with a single category the end
            // button reads "Далее" (Next) rather than "Отправить" (Send).
            if (position == 0) {
                primaryActionLabel = nextLabel;
                secondaryAction = -1;
                secondaryTitle = "Cancel";
                completable = true;


            } else if (position == (categoryList.length() - 1)) {
                //It is the last item
                primaryActionLabel = "Отправить";
            }


        } catch (Exception e) {
            e.printStackTrace();
            // A null categoryList makes the length call above throw, and that failure is reported
            // here as an unsupported position.
            throw new IllegalArgumentException("Unsupported position: " + position);
        }

        // The end button is always visible, and the back button, labelled "Cancel", is visible
        // only on the first page because only that branch sets completable.
        return new StepViewModel.Builder(context)
                .setTitle(null)
                .setSubtitle(null)
                .setEndButtonLabel(primaryActionLabel)
                .setBackButtonLabel(secondaryTitle)
                .setNextButtonEndDrawableResId(completionIcon)
                .setBackButtonStartDrawableResId(secondaryAction)
                .setEndButtonVisible(optional)
                .setBackButtonVisible(completable)
                .create();

    }

    @Override
    public int getCount() {
        return categoryCount;
    }

    /**
     * Returns "[]" when nothing matches or when "body" is missing. If an entry lacks a "category"
     * string, the loop stops there and only the matches found before it are returned.
     */
    public String filterByCategory(String category) {
        JSONArray filteredArray = new JSONArray();

        try {
            JSONArray body = json.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {

                body.getJSONObject(i).getString("category");
                body.getJSONObject(i).toString();
                if (body.getJSONObject(i).getString("category").equals(category)) {

                    filteredArray.put(body.getJSONObject(i));

                    body.getJSONObject(i).toString();
                }


            }


        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }


        return filteredArray.toString();
    }


}
