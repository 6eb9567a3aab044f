/*
 * Thread that starts itself on construction and plays notification sounds through the app, chosen
 * by the int setting "govorit_dobro_pojalovat" and the string setting "uspel". When the int
 * setting is 1, it plays "dpoz" first. A status sound follows only when the string setting is
 * "uspel" or "opozdal", after a seven-second pause if "dpoz" played. Nothing plays without a sound
 * manager, and exceptions are logged.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

public class ArrivalNotifierThread extends Thread {

	public OsmandApplication app;

	public ArrivalNotifierThread(final OsmandApplication app) {
		super();
		this.app = app;
		// Because the constructor already starts the thread, calling start() again would throw
		// IllegalThreadStateException.
		this.start();
	}

	@Override
	public void run() {
		try {
			if (app.soundManager == null) {
				return;
			}

			int poluchenie_zakaza =app. getIntSetting("govorit_dobro_pojalovat");
			String govorit_dobro_pojalovat= app. getSetting("uspel");

			if(poluchenie_zakaza==1 && (govorit_dobro_pojalovat.equals("uspel")
					||
					govorit_dobro_pojalovat.equals("opozdal")))
			{	app.playSound("dpoz");
				sleep(7000); // pause before the follow-up sound
			}
			else if(poluchenie_zakaza==1)
			{
				app.playSound("dpoz");
				return;
			}
			else if(! govorit_dobro_pojalovat.equals("uspel") &&  !  govorit_dobro_pojalovat.equals("opozdal"))
				return;

			notifyArrivalStatus();
		} catch (final Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Rereads the setting and maps "uspel" to sound "bolee3m" and "opozdal" to "menee3m"; any
	 * other value plays nothing.
	 */
	public void notifyArrivalStatus() {
		try {
			String govorit_dobro_pojalovat = app.getSetting("uspel");
			if (govorit_dobro_pojalovat.equals("uspel")) {
				app.playSound("bolee3m");
				return;
			}
			if (govorit_dobro_pojalovat.equals("opozdal")) {
				app.playSound("menee3m");
				return;
			} else
				return;
		} catch (final Exception e) {
			app.logError(e);
		}
	}

}
