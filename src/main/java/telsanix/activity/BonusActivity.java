/*
 * Builds the shop list once in onCreate from the intent's strings. It sums the prices of refusable
 * goods into reservedAmount for the header and leaves taps to BonusItemClickListener, which
 * receives this activity. The static context points at the open shop until its onDestroy.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.BonusItemClickListener;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * The bonus shop: the goods BonusFetchThread loaded ("bonusValues", each
 * "id;descr;price;descr_for_driver;otkazatsya_mojno"), paid from the driver's balance. A good
 * that can be refused is bought already and its price is reserved; a tap buys or refuses a good
 * after a confirmation (BonusItemClickListener).
 */
public class BonusActivity extends Activity {

	public static Activity context;

	public OsmandApplication app;
	/**
	 * The sum of prices of items whose fifth field is "true", shown in the header next to
	 * app.balance. For example, "1;A;50;x;true" and "2;B;30;y;true" give 80.
	 */
	public double reservedAmount = 0;
	public List<HashMap<String, String>> bonusItems = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (OsmandApplication) getApplication();
		setContentView(R.layout.bonus_layout);
		context = this;

		// The extra must be present; a missing array throws in this loop.
		for (String value : getIntent().getStringArrayExtra("bonusValues")) {
			String[] fields = value.split(";");
			// Entries with fewer than five fields are skipped and extra fields are ignored. split
			// drops trailing empty strings, so "1;A;50;x;" gives four fields and is skipped.
			if (fields.length < 5) continue;
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("id", fields[0]);
			item.put("descr", fields[1]);
			item.put("price", fields[2]);
			item.put("descr_for_driver", fields[3]);
			item.put("otkazatsya_mojno", fields[4]);
			item.put("price_text", fields[2] + " " + app.currency);
			if (fields[4].equals("true")) {
				reservedAmount += app.parseDouble(fields[2]);
				// Only reserved items get a "state" key; the others show an empty state column.
				item.put("state", getString(R.string.bonus_bought));
			}
			bonusItems.add(item);
		}
		((TextView) findViewById(R.id.headerTextView)).setText(getString(R.string.bonus_header,
				String.valueOf(app.balance), String.valueOf(reservedAmount), app.currency));

		ListView list = (ListView) findViewById(R.id.bonusList);
		list.setAdapter(new SimpleAdapter(this, bonusItems, R.layout.bonus_item,
				new String[] { "descr", "price_text", "descr_for_driver", "state" },
				new int[] { R.id.bonusDescr, R.id.bonusPrice, R.id.bonusDescrForDriver, R.id.bonusState }));
		list.setOnItemClickListener(new BonusItemClickListener(this));
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase));
	}

	/**
	 * Yes sends command with the good's id ("05:shop=" buys, "05:shop_del=" refuses) and closes the
	 * shop; the server debits the balance, or reserves or frees the price of a good that can be refused.
	 */
	public void showConfirmDialog(String title, String message, Context ctx, final int position, final String command) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position indexes bonusItems in the same order as the list rows.
						app.sendCommand(command + bonusItems.get(position).get("id"));
						// The shop closes after sending and is not refreshed in place.
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	public void backOnClick(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static is cleared only while it still points at this shop.
		if (context == this) {
			context = null;
		}
	}
}
