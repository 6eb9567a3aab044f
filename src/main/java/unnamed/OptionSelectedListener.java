/*
 * Appends the JSON object behind the chosen spinner row to the activity's selectedOptions array,
 * reading items one index behind the row position.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.spectehnika.CreateOrderActivity;

public class OptionSelectedListener implements AdapterView.OnItemSelectedListener {

   public final CreateOrderActivity activity;
   public final JSONArray items;

   public OptionSelectedListener(CreateOrderActivity activity, JSONArray items) {
      this.activity = activity;
      this.items = items;
   }

   @Override
   public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
      String selectedText = (String)adapterView.getItemAtPosition(position);

      try {
         // Row n maps to items index n - 1, so the first row asks for index -1. getJSONObject
         // throws, the exception is printed and nothing is appended.
         JSONObject item = this.items.getJSONObject(position - 1);
         this.activity.selectedOptions.put(item);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {

   }
}
