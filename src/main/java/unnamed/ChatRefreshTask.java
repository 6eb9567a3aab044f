/*
 * Changes views, so it has to run on the UI thread. It reads the shared mainActivity and
 * chatActivity references and updates only those that are currently set.
 */
package unnamed;

/** New chat lines arrived: the main screen's unread badge and an open chat are refreshed. */
public class ChatRefreshTask implements Runnable {
    public final MessageProcessor processor;
    public final String count;

    public ChatRefreshTask(MessageProcessor processor, String count) {
        this.processor = processor;
        this.count = count;
    }

    @Override
    public void run() {
        if (processor.session.app.mainActivity != null) {
            processor.session.app.mainActivity.setChatBadge(count);
        }
        if (processor.session.app.chatActivity != null) {
            processor.session.app.chatActivity.loadMessages();
        }
    }
}
