/*
 * Fetches a firm-settings JSON object from the web server and copies its fields into the shared
 * OsmandApplication object and its saved settings. Each constructor sets app.loading to true and
 * then runs a variant of one flow: fetchFirmsJson, applySettings when the object has more than
 * eight keys, then a serverjar comparison and lazy creation of a ServerUpdater. The variants
 * differ in whether a changed serverjar causes resetConnection and reconnect, whether a socket
 * thread is paused during the fetch, and which screen is told afterwards.
 */
package unnamed;

import com.example.listviewfilter.ui.FirmsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class CostParser {

	public OsmandApplication app;
	/**
	 * Set only by the SettingsFragment constructor; load uses it to decide whether to post the
	 * error dialog and UI refresh.
	 */
	public SettingsFragment listener;
	/**
	 * Set only by the FirmsActivity constructor; load finishes this activity once loading ends.
	 */
	public FirmsActivity firmsActivity;

	/**
	 * Uses load(false), so a changed serverjar triggers a reconnect.
	 */
	public CostParser(OsmandApplication app) {
		this.app = app;
		app.loading = true;
		load(false);
	}

	public CostParser(OsmandApplication app, boolean show) {
		this.app = app;
		app.loading = true;
		load(show);
	}

	/**
	 * If the thread is already paused, nothing is fetched and only the loading flag is cleared.
	 * Otherwise the thread stays paused for the fetch and is unpaused on both the success and the
	 * exception path.
	 */
	public CostParser(OsmandApplication app, SocketConnectionThread socketThread) {
		this.app = app;
		app.loading = true;
		if (!socketThread.paused) {
			socketThread.paused = true;
			try {
				JSONObject settings2 = fetchFirmsJson();
				// Eight or fewer keys counts as no data. For example, a connection error yields an
				// empty object of length 0, so nothing is applied.
				if (settings2.length() > 8) {
					applySettings(settings2);

					String newServerJar = app.getJsonString(settings2, "serverjar");

					// Only a changed serverjar resets and reconnects, so a refresh that returns
					// the same value keeps the current connection.
					if (!app.serverJar.equals(newServerJar)) {
						app.serverJar = newServerJar;
						app.saveSetting("serverjar", newServerJar);

						app.resetConnection();
						app.reconnect();
					}

					if (app.serverUpdater == null) {
						app.serverUpdater = new ServerUpdater(app);
					}
				}
				socketThread.paused = false;
			} catch (Exception e) {
				socketThread.paused = false;
				app.logError(e);
			}
		}
		app.loading = false;
	}

	/**
	 * Saves serverjar even when it is unchanged and never reconnects. It then asks driverActivity
	 * to request a code for the given phone. When data is missing, it posts a NoDataRunnable
	 * instead.
	 */
	public CostParser(OsmandApplication app, String employment_phone) {
		this.app = app;
		app.loading = true;
		try {
			JSONObject settings2 = fetchFirmsJson();

			if (settings2.length() > 8) {
				applySettings(settings2);

				String newServerJar = app.getJsonString(settings2, "serverjar");
				app.saveSetting("serverjar", newServerJar);

				if (!app.serverJar.equals(newServerJar)) {
					app.serverJar = newServerJar;
				}
				if (app.serverUpdater == null) {
					app.serverUpdater = new ServerUpdater(app);
				}

				if (telsanix.activity.driverActivity.instance != null) {
					telsanix.activity.driverActivity.instance.requestCode(employment_phone);
				}

			} else {
				if (telsanix.activity.driverActivity.instance != null) {
					telsanix.activity.driverActivity.instance.handler.post(new NoDataRunnable(CostParser.this));
				}
			}
			app.loading = false;
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Reads every key through getJsonString and writes the values to fields and saved settings.
	 * configureService reads app.serverJar, which callers update only after this method returns,
	 * so it receives the previous serverjar value.
	 */
	public final void applySettings(JSONObject settings2) {
		app.voiceServer = app.getJsonString(settings2, "voiceserver");

		app.dispatcherPhone = app.getJsonString(settings2, "phone_disp");
		app.saveSetting("phoneNumberCallBase", app.dispatcherPhone);

		app.dbName = app.getJsonString(settings2, "dbname");

		String newWebServer = app.getJsonString(settings2, "web_server");
		if (!app.webServer.equals(newWebServer)) {
			app.webServer = newWebServer;
		}

		int port;
		try {
			// A missing or non-integer port throws JSONException, which is logged as a missing
			// key, and the port falls back to 0.
			port = settings2.getInt("port");
		} catch (JSONException e) {
			app.logMissingKey(settings2, "port");
			port = 0;
		} catch (Exception e) {
			app.logError(e);
			port = 0;
		}
		app.port = port;
		app.vpnIp = app.getJsonString(settings2, "ip_vpn");

		app.firmName = app.getJsonString(settings2, "name");
		app.firmId = app.getJsonString(settings2, "id");
		app.configureService(app.dbName, app.firmId, app.serverJar, app.serverPath, app.webServer, app.port, app.vpnIp, app.firmName);

		app.getJsonString(settings2, "map_mobile");
		app.saveSetting("mapType", app.getJsonString(settings2, "map_mobile"));

		app.saveSetting("locale", app.getJsonString(settings2, "locale"));

		app.saveSetting("region", app.getJsonString(settings2, "region2"));
		app.saveSetting("ver_map", app.getJsonString(settings2, "ver_map"));

		app.saveSetting("prevent_listen_password", app.getJsonString(settings2, "prevent_listen_password"));
		app.saveSetting("hide_sms_button", app.getJsonString(settings2, "hide_sms_button"));
		app.saveSetting("dial_and_say_pass", app.getJsonString(settings2, "dial_and_say_pass"));
		app.saveSetting("kod_strani", app.getJsonString(settings2, "kod_strani"));
		app.saveSetting("zakaz_na_karte", app.getJsonString(settings2, "zakaz_na_karte"));
		app.saveSetting("default_navi", app.getJsonString(settings2, "default_navi"));

		app.saveSetting("employment_phone", app.getJsonString(settings2, "employment_phone"));
		app.applyServiceSettings();

		// The button refresh is posted to the activity's handler, so updateCodeButtons runs on
		// that handler's thread.
		if (telsanix.activity.driverActivity.instance != null) {
			telsanix.activity.driverActivity.instance.handler.post(new Runnable() {
				@Override
				public void run() {
					telsanix.activity.driverActivity.instance.updateCodeButtons();
				}
			});
		}
	}

	public CostParser(OsmandApplication app, boolean show, SettingsFragment context) {
		this.app = app;
		app.loading = true;
		listener = context;
		load(show);
	}

	public CostParser(OsmandApplication app, boolean show, FirmsActivity context) {
		this.app = app;
		app.loading = true;
		firmsActivity = context;
		load(show);
	}

	/**
	 * Returns an empty JSONObject when httpGet yields "connectionerror" or the body does not
	 * parse, so callers only need to check length().
	 */
	public JSONObject fetchFirmsJson() {
		String firms = app.httpGet("http://" + app.getWebServerAddress() + "/driverService2/getFirmsOneId3.php");
		JSONObject jsonFirm = new JSONObject();
		try {
			if (!firms.equals("connectionerror")) {
				jsonFirm = new JSONObject(firms);
			}
		} catch (Exception e) {
			app.logError(e);
		}
		return jsonFirm;
	}

	/**
	 * With show true, a changed serverjar is saved without reconnecting, and missing data clears
	 * firmName and firmId.
	 */
	public void load(boolean show) {
		try {
			JSONObject jsonFirm = fetchFirmsJson();

			if (jsonFirm.length() > 8) {
				applySettings(jsonFirm);

				String newServerJar = app.getJsonString(jsonFirm, "serverjar");
				if (!app.serverJar.equals(newServerJar)) {
					app.serverJar = newServerJar;
					app.saveSetting("serverjar", newServerJar);
					if (!show) {
						app.resetConnection();
						app.reconnect();
					}
				}
				if (app.serverUpdater == null) {
					app.serverUpdater = new ServerUpdater(app);
				}
			} else if (show) {
				app.firmName = "";
				app.firmId = "";
				// The error dialog and the empty firm number are shown only when a
				// SettingsFragment started this load.
				if (listener != null) {
					app.mainActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								String error = app.getStr(R.string.error);
								String msg = app.getStr(R.string.failed_to_load_the_data_about_the_company);
								app.showMessage(error, msg, listener.getActivity());
								listener.updateFirmNumber("");
							} catch (Exception e) {
								app.logError(e);
							}
						}
					});
				}
			}
			// The active connection is unpaused on both the success and the exception path.
			if (app.activeConnection != null) {
				app.activeConnection.paused = false;
			}
			if (show) {
				if (listener != null) {
					app.mainActivity.handler.post(new Runnable() {
						@Override
						public void run() {
							app.updateUi();
						}
					});
				}
			}
			// The FirmsActivity is finished whether or not any settings were applied.
			if (firmsActivity != null) {
				firmsActivity.finish();
			}
		} catch (Exception e) {
			if (app.activeConnection != null) {
				app.activeConnection.paused = false;
			}
			app.logError(e);
		}
		// Runs after the catch as well, because the exception is logged and not rethrown.
		app.loading = false;
	}

}
