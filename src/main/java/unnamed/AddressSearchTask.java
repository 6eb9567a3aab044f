/*
 * Runs an address search on a background thread that starts as soon as it is constructed. It posts
 * a progress dialog to the activity's handler, sends the query and the saved default city to the
 * server, and sorts the reply string into no results, connection error, server error or a JSON
 * array. Each outcome posts UI work back to the same handler, which runs those tasks in the order
 * they were posted. The shared progressDialog field is set by the first posted task and dismissed
 * by whichever outcome task comes later.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.SimpleAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

import telsanix.activity.AdressActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class AddressSearchTask extends Thread {
	public OsmandApplication app;
	public JSONArray results;
	public AdressActivity activity;
	public ProgressDialog progressDialog;
	public CharSequence hint;
	public String query;
	public String city;

	public AddressSearchTask(OsmandApplication app, String query,
	                         SimpleAdapter adapter, CharSequence hint) {
		this.app = app;
		// The activity is read once from the static instance, so if it is null no dialogs or
		// results are ever shown, though the request is still sent.
		this.activity = AdressActivity.instance;

		this.query = query;
		this.hint = hint;
		start();
	}

	@Override
	public void run() {

		city = app.getSetting("default_city");

		if(activity!=null) {
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String searchString = app.getStr(R.string.address_search);
						AdressActivity owner = activity;
						// Non-cancelable waiting dialog shown while the search runs
						ProgressDialog dialog = new ProgressDialog(owner);
						dialog.setMessage(searchString + "...");
						dialog.setCancelable(false);
						dialog.onBackPressed();
						dialog.setOnKeyListener(new ProgressKeyListener(owner));
						dialog.show();
						// Published only after show() succeeds; if building the dialog throws,
						// this stays null and later dismiss calls skip it.
						progressDialog = dialog;
					} catch(Exception e) {
						StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
					}
				}
			});

		}

		// Starts empty so any failure falls into the nothing-found branch: a blank city shows the
		// city-not-set alert and then a second nothing-found alert.
		String result = "";
		try {
			if(city.trim().length()>0) {
				String url = "http://" + app.getServerHost() + "/driverService2/search.php";

				ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();

				requestParams.add(new NameValuePair("text", URLEncoder.encode(query, "UTF-8")));
				requestParams.add(new NameValuePair("mcity", URLEncoder.encode(city, "UTF-8")));
				result = app.postRequest(url, requestParams);
			} else {
				String cityName = app.getStr(R.string.do_not_set_the_city);
				String error = app.getStr(R.string.error);
				showMessage(error, cityName);
			}
		} catch(Exception e) {
			// Any exception here, including one from the city check, leaves result empty.
			System.out.println("Nay, did not work");
		}

		// Checked in order: an exact "[]" matches here before the array branch, while "[{...}]"
		// reaches the JSON branch below.
		if(result.equals("[]") || result.equals("")) {

			String nothingFound = app.getStr(R.string.nothing_found);
			String attention = app.getStr(R.string.attention);
			showMessage(attention, nothingFound);

		} else if(result.equals("connectionerror")) {

			String checkInternet = app.getStr(R.string.check_the_internet);
			String connectionError = app.getStr(R.string.connection_error);
			showMessage(connectionError, checkInternet);

		} else if(result.equals("error")) {

			String error = app.getStr(R.string.failed_to_get_a_list_of_addresses);
			String connectionError = app.getStr(R.string.connection_error);
			showMessage(connectionError, error);

		} else if(result.startsWith("[")) {

			try {
				// If parsing fails, only a stack trace is printed and no UI task is posted.
				results = new JSONArray(result);


				if(activity!=null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// После получения результатов удаляем окно ожидания
								if(progressDialog != null) {
									progressDialog.dismiss();
								}

								// A reply such as "[ ]" passes the earlier checks but parses to
								// length 0, so nothing is displayed.
								if(results.length()>0) {

									activity.showAddresses(results, hint);
									activity.addresses = results;
								}
							} catch(Exception e) {
								StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
							}
						}
					});

				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Dismisses any progress dialog before showing a non-cancelable alert whose OK button is
	 * handled by AlertOkListener.
	 */
	public void showMessage(final String title, final String message) {
		if(activity!=null) {
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(progressDialog != null) {
							progressDialog.dismiss();
						}

						AdressActivity owner = activity;
						AlertDialog.Builder builder = new AlertDialog.Builder(owner);
						String ok = owner.getResources().getString(R.string.ok);
						builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(ok, new AlertOkListener(owner));
						builder.setInverseBackgroundForced(true);
						builder.create().show();
					} catch(Exception e) {
						StringUtils.logException(e, StringUtils.newBuilder(" "), "toast");
					}
				}
			});

		}
	}

}
