/*
 * Runs a network round trip on its own thread and hands the result to the UI thread through
 * app.handler, where MessageActivity is launched with the texts as a string array extra. The
 * single-argument constructor passes an empty action, which skips the server command.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONArray;

import java.util.ArrayList;

import telsanix.activity.MessageActivity;
import telsanix.driver.OsmandApplication;

/**
 * Opens the message to the operator from the work screen, off the UI thread: an answer action of a
 * dialog ("chat_otvet…") is sent to the server first as "02:&lt;action&gt;"; the list of ready
 * messages is loaded from the web server (getMessages.php: a JSON list of texts), the message
 * screen shows it, and the loader the caller showed closes. The thread starts itself.
 */
public class ChatMessagesLoader extends Thread {
    public final OsmandApplication app;
    public final String action;

    public ChatMessagesLoader(OsmandApplication app) {
        this("", app);
    }

    public ChatMessagesLoader(String action, OsmandApplication app) {
        this.app = app;
        this.action = action;
        // start() runs in the constructor, so the thread begins as soon as it is built; calling
        // start again would throw.
        start();
    }

    @Override
    public void run() {
        try {
            if (!action.equals("")) {
                app.sendCommand("02:" + action);
            }
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("id_bort", app.boardId));
            String answer = app.postRequest("http://" + app.getServerHost() + "/driverService2/getMessages.php", params);
            final ArrayList<String> messages = new ArrayList<>();
            // A parse failure leaves messages empty instead of aborting, so the screen still
            // opens, only without a list.
            try {
                JSONArray list = new JSONArray(answer);
                for (int i = 0; i < list.length(); i++) {
                    messages.add(list.getString(i));
                }
            } catch (Exception e) {
                app.logError(e);   // no ready messages: the driver writes his own
            }
            app.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.hideProgress();
                    Intent intent = new Intent(app, MessageActivity.class);
                    intent.putExtra("messages", messages.toArray(new String[0]));
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
