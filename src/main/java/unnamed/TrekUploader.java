package unnamed;

import android.database.Cursor;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;

/**
 * Starts itself from the constructor, so creating an instance reads pending trek rows once, posts
 * them and clears them on success.
 */
public class TrekUploader extends Thread {

    public OsmandApplication app;
    public String label;

    public TrekUploader(OsmandApplication app) {
        this.app = app;
        this.label = label;
        start();
    }
    @Override
    public void run() {
        long t = System.currentTimeMillis();
        String trek = "";
        Cursor cursor = null;
        long lastId = 0;
        try {

            if(app.trekDb == null)
                app.trekDb = app.openTrekDb();
            cursor = app.trekDb.queryTreks();
            while(cursor.moveToNext()){
                // Each row becomes columns 1 to 4 joined by ";" and ended by "#"; two rows give
                // "a;b;c;d#e;f;g;h#".
                trek += cursor.getString(1) + ";" + cursor.getString(2) + ";" + cursor.getString(3) + ";" + cursor.getString(4) + "#";
                lastId = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        long d = System.currentTimeMillis();
        // Logs the database read only when it took more than 100 ms.
        if(d - t > 100) app.log("timing:" + (d-t)+" sendTrek2()");

        // With no stored rows nothing is posted and the table is left untouched.
        if(trek.length() > 0) {
            long t1 = System.currentTimeMillis();
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new NameValuePair("REMOTE_ADDR", app.remoteAddr));
            postParameters.add(new NameValuePair("DB_PORT", String.valueOf(app.dbPort)));
            postParameters.add(new NameValuePair("trek", trek));
            // The rows sent are cleared only when the server answers exactly "ok"; any other reply
            // keeps them for the next upload, and rows stored meanwhile stay too.
            if (app.postRequest("http://" + app.getServerHost() + "/driverService2/insertTrek.php", postParameters).equals("ok")) {
                if(app.trekDb == null)
                    app.trekDb = app.openTrekDb();
                app.trekDb.clearTreks(lastId);
            }
            long d1 = System.currentTimeMillis();
            if(d1 - t1 > 100) app.log("timing:"+(d1-t1)+" sendingTrek()");
        }
    }
}
