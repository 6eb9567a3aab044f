/*
 * Works through its constructor alone: building one replaces the application's shared clientChat
 * with an empty array.
 */
package unnamed;

import org.json.JSONArray;

/**
 * The chat with the current order's client starts over with each confirmed session: the
 * messages of an earlier session are dropped; the server sends the current ones.
 */
public class ChatClientSession {
    public ChatClientSession(MessageProcessor processor) {
        processor.session.app.clientChat = new JSONArray();
    }
}
