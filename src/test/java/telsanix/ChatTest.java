/*
 * Drives the chat screens of a logged-in app under Robolectric. The test server pushes protocol
 * lines such as "chat:", "chat:pers:" and "chat_client:add:" to the driver's phone. Each test
 * waits for the app's shared state (app.chatMessages, app.announcements, app.clientChat) to
 * change, then opens a screen and checks its list adapter and the lines the client sent back.
 * openChat, field and row are the shared helpers, and openChat needs a started main screen.
 * Settings saved before startLoggedIn, such as show_chat_tab, decide whether the chat can be
 * written to.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.ChatActivity;
import telsanix.activity.ChatClientActivity;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.isq.R;

/** The drivers' chat, announcements, SOS rows and the chat with the client, from a connected main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport {

    /** The side menu's chat row, as the driver taps it once the firm's chat so far has come on login. */
    ChatActivity openChat(SidemenuSampleActivity main) {
        // Waits for the chat history to arrive first, so the screen opens with rows in it. The
        // menu row is then found by its title text, so a change in the menu's order does not move
        // the tap.
        idleUntil(() -> app.chatMessages.length() > 0, 15000);
        main.menu.list.performItemClick(null, main.menu.titles.indexOf(app.getStr(R.string.menu_chat)), 0);
        return follow(main, ChatActivity.class);
    }

    /**
     * Each adapter item is a Map keyed by column name, such as "text" or "poz". A missing key
     * makes toString throw a NullPointerException rather than return null.
     */
    static String field(ListAdapter adapter, int row, String key) {
        return ((Map<?, ?>) adapter.getItem(row)).get(key).toString();
    }

    /**
     * Passing no recycled view makes the adapter inflate a fresh row. Its visibility and
     * background therefore come only from the binding for that position.
     */
    static View row(ChatActivity chat, int position) {
        return chat.messageList.getAdapter().getView(position, null, chat.messageList);
    }

    /**
     * Wraps one message array in a "chat:" push. The fields are id, timestamp, sender, text, a
     * flag, a phone and a last flag. Other tests set that last flag to "t" for a line that is kept
     * but not listed.
     */
    void pushChat(String id, String sender, String text) {
        server.sendToDriver(PHONE, "chat:[[\"" + id + "\",\"2024-03-02 10:00:00\",\"" + sender + "\",\"" + text
                + "\",\"f\",\"+79007654321\",\"f\"]]", true);
    }

    @Test
    public void aMessageSentInTheChatComesBackInTheList() {
        // "1" lets the driver write; the read-only test uses "2".
        app.saveSetting("show_chat_tab", "1");
        ChatActivity chat = openChat(startLoggedIn());
        // The greeting is part of the firm's chat history sent on login.
        assertEquals("Доброе утро всем", field(chat.messageList.getAdapter(), 0, "text"));
        chat.messageInput.setText("Пробка на Тверской");
        chat.findViewById(R.id.sendMessage).performClick();
        // The count reaches 2 only once the server echoes the sent line back; the local send alone
        // does not add a row.
        idleUntil(() -> chat.messageList.getAdapter().getCount() == 2, 15000);
        assertTrue(server.clientLines().contains("05 chat_driver=Пробка на Тверской"));
        assertEquals("Пробка на Тверской", field(chat.messageList.getAdapter(), 0, "text"));   // newest first
        // The echoed row's "poz" column carries the sender tag in parentheses.
        assertEquals("(17)", field(chat.messageList.getAdapter(), 0, "poz"));
        // A successful send empties the input.
        assertEquals("", chat.messageInput.getText().toString());
    }

    @Test
    public void anAnnouncementIsShownFirstAndMarkedReadOnTheServer() {
        SidemenuSampleActivity main = startLoggedIn();
        // "chat:pers:" carries announcements with the fields id, time, sender, text and a trailing
        // null.
        server.sendToDriver(PHONE, "chat:pers:[[\"7\",\"2024-03-02 09:00\",\"Диспетчер\",\"С понедельника новые тарифы\",null]]", true);
        idleUntil(() -> app.announcements.length() == 1, 15000);
        ChatActivity chat = openChat(main);
        // allRead is false while an unread announcement exists, and the list then shows
        // announcements instead of the chat.
        assertFalse(chat.allRead);
        assertEquals("С понедельника новые тарифы", field(chat.messageList.getAdapter(), 0, "text"));
        View read = row(chat, 0).findViewById(R.id.buttonReadMessage);
        assertEquals(View.VISIBLE, read.getVisibility());
        read.performClick();
        // The read button sends the announcement's own id, 7 here.
        idleUntil(() -> server.clientLines().contains("05 chat_read_msg_id=7"), 15000);
        assertEquals(View.GONE, read.getVisibility());
        // buttonShowChatOnClick switches the list back to the ordinary chat and sets allRead once
        // nothing is left unread.
        chat.buttonShowChatOnClick(null);
        assertTrue(chat.allRead);
        assertEquals("Доброе утро всем", field(chat.messageList.getAdapter(), 0, "text"));
    }

    @Test
    public void aNewChatLineSetsTheUnreadBadgeOfTheSideMenu() {
        SidemenuSampleActivity main = startLoggedIn();
        pushChat("8", "(23)", "Кто у вокзала?");
        // The unread count is appended to the chat row's title as " (n)". In this menu the chat
        // row is item 0.
        idleUntil(() -> main.menu.list.getAdapter().getItem(0).toString().endsWith("(1)"), 15000);
        assertEquals(app.getStr(R.string.menu_chat) + " (1)", main.menu.list.getAdapter().getItem(0).toString());
    }

    @Test
    public void anotherDriversSosIsARedRowThatOpensTheMapAtHisLastPosition() throws Exception {
        SidemenuSampleActivity main = startLoggedIn();
        // Another driver raises SOS with his position given as longitude then latitude.
        otherDriverSends("SOS", "00;(37.6095,55.7611);0.0;0.0;{}", "05:sos");
        // The SOS arrives as a chat message, which makes two with the greeting.
        idleUntil(() -> app.chatMessages.length() == 2, 15000);
        server.sendToDriver(PHONE, "chat:[[\"9\",\"2024-03-02 10:05:00\",\"(99)\",\"Удалено\",\"f\",\"\",\"t\"]]", true);   // a hidden line after it
        idleUntil(() -> app.chatMessages.length() == 3, 15000);
        ChatActivity chat = openChat(main);
        // The SOS row is listed first, ahead of the greeting.
        assertEquals("SOS  +79007654321", field(chat.messageList.getAdapter(), 0, "text"));
        View sos = row(chat, 0);
        assertEquals(Color.RED, ((ColorDrawable) sos.getBackground()).getColor());
        assertEquals(View.VISIBLE, sos.findViewById(R.id.chatButtonLayout).getVisibility());
        assertEquals(View.GONE, row(chat, 1).findViewById(R.id.chatButtonLayout).getVisibility());
        // The overridden getMenuInfo points the reply action at row 0, which is how
        // onContextItemSelected learns which row was chosen.
        chat.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(123) {   // "reply" on the SOS row
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(sos, 0, 0);
            }
        });
        // A reply prefills the input with the row's "poz" value and a colon.
        assertEquals(field(chat.messageList.getAdapter(), 0, "poz") + ":", chat.messageInput.getText().toString());
        // On the SOS row the read button switches to the map tab rather than marking anything
        // read.
        sos.findViewById(R.id.buttonReadMessage).performClick();
        assertEquals("map", main.tabHost.getCurrentTabTag());
        MapInfoListOrderActivityOSM map = follow(main, MapInfoListOrderActivityOSM.class);
        // The message gave longitude first (37.6095) and latitude second (55.7611); GeoPoint and
        // getMapCenter use latitude first.
        assertEquals(55.7611, map.mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(37.6095, map.mapView.getMapCenter().getLongitude(), 1e-4);
        assertEquals(new GeoPoint(55.7611, 37.6095), map.pathOverlay.getItem(0).getPoint());
    }

    @Test
    public void theClientChatShowsTheOrdersMessagesAcksThemAndSendsOne() {
        // acceptedOrder leaves order 1001 accepted; the main used below is the inherited main
        // screen.
        acceptedOrder("1001");
        // The fields are id, time, sender, order id, phone, own flag, text and status. Message 52
        // belongs to order 999, not the accepted one.
        server.sendToDriver(PHONE, "chat_client:add:[[51,\"2024-03-02 10:01:00\",\"Клиент\",\"1001\",\"+79110000000\",\"f\",\"Я у подъезда\",1],"
                + "[52,\"2024-03-02 10:02:00\",\"Клиент\",\"999\",\"+79110000000\",\"f\",\"Старый заказ\",1]]", true);
        // On receipt both ids are acknowledged with status 2, before any filtering by order.
        idleUntil(() -> server.clientLines().contains("chat_client_driver_status={\"status\":2,\"ids\":\"51,52\"}"), 15000);
        ChatClientActivity chat = follow(main, ChatClientActivity.class);
        // Only the accepted order's message is listed.
        assertEquals(1, chat.messageList.getAdapter().getCount());
        View first = chat.messageList.getAdapter().getView(0, null, chat.messageList);
        assertEquals("Я у подъезда", ((TextView) first.findViewById(R.id.chatText)).getText().toString());
        // Status 3 is sent only for the message actually shown, 51.
        idleUntil(() -> server.clientLines().contains("chat_client_driver_status={\"status\":3,\"ids\":\"51\"}"), 15000);
        chat.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(123) {   // "reply" on the shown message
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(first, 0, 0);
            }
        });
        // A reply prefills the input with the sender's name and a colon.
        assertEquals("Клиент:", chat.messageInput.getText().toString());
        chat.messageInput.setText("Выхожу");
        chat.findViewById(R.id.sendMessage).performClick();
        idleUntil(() -> server.clientLines().contains("05 chat_client_driver=Выхожу"), 15000);
    }

    @Test
    public void aReadOnlyChatDisablesTheInputAndSendsNothing() {
        // "2" makes the chat read-only.
        app.saveSetting("show_chat_tab", "2");
        ChatActivity chat = openChat(startLoggedIn());
        assertFalse(chat.messageInput.isEnabled());
        chat.messageInput.setText("Можно?");
        chat.findViewById(R.id.sendMessage).performClick();
        // The send is refused with a dialog instead of a server line.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertEquals(app.getStr(R.string.in_your_company_chat_to_read_only),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(server.clientLines().stream().anyMatch(l -> l.startsWith("05 chat_driver=")));
    }

    @Test
    public void chatLinesUpdateRowsByIdLeaveHiddenRowsOutAndALockClearsTheChat() {
        SidemenuSampleActivity main = startLoggedIn();
        server.sendToDriver(PHONE, "chat:[[\"8\",\"2024-03-02 10:00:00\",\"(23)\",\"Удалено\",\"f\",\"\",\"t\"]]", true);
        // "chat:upd:" replaces the text of the existing line with id 1 instead of adding a row.
        server.sendToDriver(PHONE, "chat:upd:[[\"1\",\"2024-03-01 09:00:00\",\"(23)\",\"Доброе утро, коллеги\",\"f\",\"\",\"f\"]]", true);
        idleUntil(() -> app.chatMessages.toString().contains("коллеги") && app.chatMessages.length() == 2, 15000);
        ChatActivity chat = openChat(main);
        assertEquals(1, chat.messageList.getAdapter().getCount());
        assertEquals("Доброе утро, коллеги", field(chat.messageList.getAdapter(), 0, "text"));
        // "chat:w:" empties the chat and keeps its text as chatState.
        server.sendToDriver(PHONE, "chat:w:Чат закрыт", true);
        idleUntil(() -> app.chatMessages.length() == 0, 15000);
        assertEquals("Чат закрыт", app.chatState);
    }

    @Test
    public void ownClientChatMessagesAreNotAcknowledgedAndUpdatesChangeTextAndStatus() {
        SidemenuSampleActivity main = startLoggedIn();
        // The own flag "t" marks this as the driver's own message.
        server.sendToDriver(PHONE, "chat_client:add:[[61,\"2024-03-02 10:01:00\",\"17\",\"1001\",\"+79001234567\",\"t\",\"Еду\",1]]", true);
        idleUntil(() -> app.clientChat.length() == 1, 15000);
        // The update replaces both the text and the last field, the status, which goes from 1 to
        // 3.
        server.sendToDriver(PHONE, "chat_client:upd:[[61,\"2024-03-02 10:01:00\",\"17\",\"1001\",\"+79001234567\",\"t\",\"Еду, буду через 5 минут\",3]]", true);
        idleUntil(() -> app.clientChat.toString().contains("через 5 минут"), 15000);
        assertEquals("3", app.clientChat.optJSONArray(0).optString(7));
        // Own messages get no status acknowledgements, neither on add nor on update.
        assertFalse(server.clientLines().stream().anyMatch(l -> l.startsWith("chat_client_driver_status=")));
        // No client chat screen is opened for an own message.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
