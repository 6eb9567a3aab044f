package unnamed;

import telsanix.activity.ChatActivity;
import telsanix.driver.OsmandApplication;

/**
 * Opens the chat with the operator from the work screen, off the UI thread: an answer action of a
 * dialog ("chat_otvet…") is sent to the server first as "02:&lt;action&gt;"; the chat screen then
 * shows the messages the server keeps sending over the socket, and the loader the caller showed
 * closes. The thread starts itself.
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
        start();
    }

    @Override
    public void run() {
        try {
            if (!action.equals("")) {
                app.sendCommand("02:" + action);
            }
            app.handler.post(new Runnable() {
                @Override
                public void run() {
                    app.hideProgress();
                    app.openActivity(ChatActivity.class);
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
