package unnamed;

import com.example.listviewfilter.ui.FirmsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class CostParser {

	public OsmandApplication app;
	public SettingsFragment listener;
	public FirmsActivity firmsActivity;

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

	public CostParser(OsmandApplication app, SocketConnectionThread socketThread) {
		this.app = app;
		app.loading = true;
		if (!socketThread.paused) {
			socketThread.paused = true;
			try {
				JSONObject settings2 = fetchFirmsJson();
				if (settings2.length() > 8) {
					applySettings(settings2);

					String newServerJar = app.getString(settings2, "serverjar");

					if (!app.serverJar.equals(newServerJar)) {
						app.serverJar = newServerJar;
						app.savePreference("serverjar", newServerJar);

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
				app.reportError(e);
			}
			app.loading = false;
		}
	}

	public CostParser(OsmandApplication app, String employment_phone) {
		this.app = app;
		app.loading = true;
		try {
			JSONObject settings2 = fetchFirmsJson();

			if (settings2.length() > 8) {
				applySettings(settings2);

				String newServerJar = app.getString(settings2, "serverjar");
				app.savePreference("serverjar", newServerJar);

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
			app.reportError(e);
		}
	}

	public final void applySettings(JSONObject settings2) {
		app.voiceServer = app.getString(settings2, "voiceserver");

		app.phoneDisplay = app.getString(settings2, "phone_disp");
		app.savePreference("phoneNumberCallBase", app.phoneDisplay);

		app.dbName = app.getString(settings2, "dbname");

		String newWebServer = app.getString(settings2, "web_server");
		if (!app.webServer.equals(newWebServer)) {
			app.webServer = newWebServer;
		}

		int port;
		try {
			port = settings2.getInt("port");
		} catch (JSONException e) {
			app.reportJsonError(settings2, "port");
			port = 0;
		} catch (Exception e) {
			app.reportError(e);
			port = 0;
		}
		app.port = port;
		app.vpnIp = app.getString(settings2, "ip_vpn");

		app.companyName = app.getString(settings2, "name");
		app.firmId = app.getString(settings2, "id");
		app.configure(app.dbName, app.firmId, app.serverJar, app.serverPath, app.webServer, app.port, app.vpnIp, app.companyName);

		app.getString(settings2, "map_mobile");
		app.savePreference("mapType", app.getString(settings2, "map_mobile"));

		app.savePreference("locale", app.getString(settings2, "locale"));

		app.savePreference("region", app.getString(settings2, "region2"));
		app.savePreference("ver_map", app.getString(settings2, "ver_map"));

		app.savePreference("prevent_listen_password", app.getString(settings2, "prevent_listen_password"));
		app.savePreference("hide_sms_button", app.getString(settings2, "hide_sms_button"));
		app.savePreference("dial_and_say_pass", app.getString(settings2, "dial_and_say_pass"));
		app.savePreference("kod_strani", app.getString(settings2, "kod_strani"));
		app.savePreference("zakaz_na_karte", app.getString(settings2, "zakaz_na_karte"));
		app.savePreference("default_navi", app.getString(settings2, "default_navi"));

		app.savePreference("employment_phone", app.getString(settings2, "employment_phone"));
		app.reloadSettings();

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

	public JSONObject fetchFirmsJson() {
		String firms = app.httpGet("http://" + app.host + "/driverService2/getFirmsOneId3.php");
		JSONObject jsonFirm = new JSONObject();
		try {
			if (!firms.equals("connectionerror")) {
				jsonFirm = new JSONObject(firms);
			}
		} catch (Exception e) {
			app.reportError(e);
		}
		return jsonFirm;
	}

	public void load(boolean show) {
		try {
			JSONObject jsonFirm = fetchFirmsJson();

			if (jsonFirm.length() > 8) {
				applySettings(jsonFirm);

				String newServerJar = app.getString(jsonFirm, "serverjar");
				if (!app.serverJar.equals(newServerJar)) {
					app.serverJar = newServerJar;
					app.savePreference("serverjar", newServerJar);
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
				if (listener != null) {
					app.mainUi.handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								String error = app.getResourceString(R.string.error);
								String msg = app.getResourceString(R.string.failed_to_load_the_data_about_the_company);
								app.showAlert(error, msg, listener.getActivityContext());
								listener.updateFirmNumber("");
							} catch (Exception e) {
								app.reportError(e);
							}
						}
					});
				}
			}
			if (app.socketThread != null) {
				app.socketThread.paused = false;
			}
			if (show) {
				if (listener != null) {
					app.mainUi.handler.post(new Runnable() {
						@Override
						public void run() {
							app.updateUi();
						}
					});
				}
			}
			if (firmsActivity != null) {
				firmsActivity.finish();
			}
		} catch (Exception e) {
			if (app.socketThread != null) {
				app.socketThread.paused = false;
			}
			app.reportError(e);
		}
		app.loading = false;
	}

}
