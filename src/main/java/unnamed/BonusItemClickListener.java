/*
 * Handles taps on the bonus list by reading the tapped row's string map from the activity's
 * bonusItems. A row marked cancellable opens a confirmation to cancel it with the "05:shop_del="
 * command. Any other row is priced against the balance minus the reserved amount. It then shows
 * either an insufficient-funds message or a purchase confirmation with the "05:shop=" command. Any
 * exception, such as a non-numeric price, is logged rather than propagated.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import telsanix.activity.BonusActivity;
import telsanix.isq.R;

public class BonusItemClickListener implements AdapterView.OnItemClickListener {
	public final BonusActivity activity;

	public BonusItemClickListener(BonusActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			String otkazatsya_mojno = activity.bonusItems.get(position).get(
					"otkazatsya_mojno");
			String descr = activity.bonusItems.get(position).get("descr");

			// Only the exact string "true" counts; a missing key or any other value falls through
			// to the purchase branch.
			if (otkazatsya_mojno != null && otkazatsya_mojno.equals("true")) {
				String title = activity.getResources().getString(
						R.string.warning);
				String message = activity.getResources().getString(
						R.string.otkaz_ot);
				message = message + " " + descr + "?";
				activity.showConfirmDialog(title, message, BonusActivity.context, position,
						"05:shop_del=");
			} else {
				String price = activity.bonusItems.get(position).get("price");
				String descr_for_driver = activity.bonusItems.get(position).get(
						"descr_for_driver");
				// Example: with balance 100, reserved 30 and price 80, 80 > 70, so the purchase is
				// refused with the insufficient-funds message.
				if (Double.parseDouble(price) > activity.app.balance - activity.reservedAmount) {
					String title = activity.getResources().getString(
							R.string.error);
					String message = activity.getResources().getString(
							R.string.your_account_has_insufficient_funds);
					activity.app.showMessage(title, message, BonusActivity.context);
				} else {
					String title = activity.getResources().getString(
							R.string.warning);
					String message = activity.getResources().getString(
							R.string.you_want_to_buy);

					message = message
							+ " "
							+ descr
							+ ". \n \n"
							+ descr_for_driver
							+ " \n \n"
							+ activity.getResources().getString(
									R.string.your_account_will_be_debited)
							+ " " + price + " " + activity.app.currency + " "
							+ activity.getResources().getString(R.string.are_you_sure);
					activity.showConfirmDialog(title, message, BonusActivity.context, position,
							"05:shop=");
				}
			}
		} catch (Exception e) {
			activity.app.logError(e);
		}
	}
}
