/*
 * Runs on its own thread, which the constructor starts. It posts the board and database parameters
 * to the server's bonus endpoint and splits the reply on '#'. Handling of the reply is then posted
 * to the main activity's handler, so the UI work runs on that handler's thread. A reply of
 * "nofing" shows a no-products message; "error" or an empty reply shows an error; any other reply
 * opens BonusActivity with the split values.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import sidemenu.SidemenuSampleActivity;

import telsanix.activity.BonusActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class BonusFetchThread extends Thread {

	public OsmandApplication app;
	public String[] bonusValues;

	public BonusFetchThread(OsmandApplication app) {
		this.app = app;
		// Callers must not call start() again, since construction already starts the thread.
		start(); // Начинаем выполнение потока
	}

	@Override
	public void run() {
		// Собираем параметры запроса
		ArrayList<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("REMOTE_ADDR", app.remoteAddr));
		params.add(new NameValuePair("DB_PORT", String.valueOf(app.dbPort)));
		params.add(new NameValuePair("DBNAME", app.dbName));
		params.add(new NameValuePair("id_bort", app.boardId));

		// Формируем URL для запроса
		String url = "http://" + app.getServerHost() + "/driverService2/getBonusPost2.php";

		// Выполняем запрос
		String output = app.postRequest(url, params);

		// Разбиваем полученные данные
		bonusValues = output.split("#");

		// Передаём обработку результата в активность
		SidemenuSampleActivity activity = app.mainActivity;
		// Without a main activity the reply is dropped and nothing is shown.
		if (activity != null) {
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Arrays.toString(bonusValues);

						// Обработка данных
						if (bonusValues != null && !output.equals("nofing")) {
							if (output.equals("error")) {
								app.showMessage(
										app.getStr(R.string.error),
										app.getStr(R.string.could_not_load_goods),
										app.mainActivity);
							} else if (!output.equals("")) {
								// Загрузка данных на новый экран
								Intent bonusActivity = new Intent();
								bonusActivity.setClass(app.mainActivity, BonusActivity.class);
								// BonusActivity receives the split values as a String array under
								// the key "bonusValues".
								bonusActivity.putExtra("bonusValues", bonusValues);
								app.mainActivity.startActivity(bonusActivity);
							} else {
								app.showMessage(
										app.getStr(R.string.error),
										app.getStr(R.string.could_not_load_goods),
										app.mainActivity);
							}
						} else {
							app.showMessage(
									app.getStr(R.string.message),
									app.getStr(R.string.no_products),
									app.mainActivity);
						}
					} catch (Exception e) {
						// Any failure while handling the reply is only logged, and the user sees
						// nothing.
						Log.e("toast", " " + e.getMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}
}
