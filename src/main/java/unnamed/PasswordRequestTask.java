package unnamed;

import java.util.ArrayList;

import telsanix.activity.myPreferencesActivity;
import telsanix.isq.R;

public class PasswordRequestTask implements Runnable {

	public final myPreferencesActivity activity;
	public final String phoneNumber;

	public PasswordRequestTask(myPreferencesActivity activity, String phoneNumber){
		this.activity = activity;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void run() {

		try {

			final ArrayList<String> serverList = activity.application.getServerList();
			final int serverSize = serverList.size();
			for (int i=0; i < serverSize; i++) {
				String serverIp = serverList.get(i);
				if (serverIp == null) {
					continue;
				}

				String url = "http://"+serverIp+"/driverService2/getPassRequest.php";
				ArrayList postParameters = new ArrayList();
				postParameters.add(new PostParam("phone", activity.application.phone));
				postParameters.add(new PostParam("slushat", phoneNumber));
				String res = activity.application.postRequest(url, postParameters);
				if (res.equals("connectionerror")) {
					String erinette = activity.getResources().getString(R.string.check_the_internet_connection);
					String connectionerror = activity.getResources().getString(R.string.connection_error);
					activity.showAlert(connectionerror, erinette);
				}
				else if (res.equals("error") || res.equals("nothing")){
					String c = activity.getResources().getString(R.string.could_not_ask_for_a_password);
					String ask = activity.getResources().getString(R.string.request_failed);
					activity.showAlert(ask, c);
				}
				else {
					String zapros = activity.getResources().getString(R.string.attention);
					activity.showAlert(zapros, res);
					if (res.startsWith("SMS")) {
						int count = activity.application.getIntSetting("count_request_password");
						long now = System.currentTimeMillis();
						activity.application.saveSetting("count_request_password", String.valueOf(count + 1));
						activity.application.saveSetting("date_request_password", String.valueOf(now));
					}
				}


			}


		}
		catch (Exception e) {
			activity.application.logError(e);
		}


	}
}
