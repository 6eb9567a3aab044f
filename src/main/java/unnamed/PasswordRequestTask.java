/*
 * Tries each configured server in turn until one gives a usable reply, then stops; a reply
 * starting with SMS also bumps a stored request count and time.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Asks the servers for the driver's password, by SMS ("") or by a call ("slushat"), for whichever
 * screen asked (either settings screen or the driver form) and shows the answer there.
 */
public class PasswordRequestTask implements Runnable {

	public final Activity activity;
	public final OsmandApplication application;
	public final String phoneNumber;

	public PasswordRequestTask(Activity activity, String phoneNumber){
		this.activity = activity;
		this.application = (OsmandApplication) activity.getApplication();
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void run() {

		try {

			final ArrayList<String> serverList = application.getServerList();
			final int serverSize = serverList.size();
			for (int i=0; i < serverSize; i++) {
				String serverIp = serverList.get(i);
				// Null entries are skipped so a missing address does not stop the other servers
				// being tried.
				if (serverIp == null) {
					continue;
				}

				String url = "http://"+serverIp+"/driverService2/getPassRequest.php";
				ArrayList postParameters = new ArrayList();
				postParameters.add(new NameValuePair("phone", application.phone));
				postParameters.add(new NameValuePair("slushat", phoneNumber));
				// If res were null, equals would throw and the whole loop would end in the catch
				// below.
				String res = application.postRequest(url, postParameters);
				// Errors only show a message and move on to the next server, so three failing
				// servers give the user three messages.
				if (res.equals("connectionerror")) {
					String checkConnectionText = activity.getResources().getString(R.string.check_the_internet_connection);
					String connectionerror = activity.getResources().getString(R.string.connection_error);
					application.showMessage(connectionerror, checkConnectionText, activity);
				}
				else if (res.equals("error") || res.equals("nothing")){
					String c = activity.getResources().getString(R.string.could_not_ask_for_a_password);
					String ask = activity.getResources().getString(R.string.request_failed);
					application.showMessage(ask, c, activity);
				}
				else {
					String zapros = activity.getResources().getString(R.string.attention);
					application.showMessage(zapros, res, activity);
					if (res.startsWith("SMS")) {
						int count = application.getIntSetting("count_request_password");
						long now = System.currentTimeMillis();
						// Stored as strings: a count of 2 is saved as "3", with the wall-clock
						// millis beside it.
						application.saveSetting("count_request_password", String.valueOf(count + 1));
						application.saveSetting("date_request_password", String.valueOf(now));
					}
					// Any reply that is not an error ends the loop here, whether or not it starts
					// with SMS.
					break;
				}


			}


		}
		catch (Exception e) {
			application.logError(e);
		}


	}
}
