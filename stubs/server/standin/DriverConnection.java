// Stand-in for the taxi service's servers (test double, not product code): one driver's
// connection to the dispatch socket — login, initial state, order cycle, pre-orders, chat and shop.
package standin;

import static standin.StandInData.money;
import static standin.StandInData.q;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Line protocol of core.md 5.1/5.6 (c). The first client line is plain
 * {@code login:token:thread:suffix}; afterwards every line both ways is encrypted with the
 * driver's password, except the plain keep-alive {@code 1}, {@code tc}, {@code hotorders:},
 * {@code error:} and the login refusals.
 */
final class DriverConnection implements Runnable {
    private static final AtomicInteger DIALOG_IDS = new AtomicInteger();
    private static final AtomicInteger CHAT_IDS = new AtomicInteger(100);

    private final StandInServer server;
    private final StandInData data;
    private final Socket socket;
    private StandInData.Driver driver;
    private LineCipher cipher;

    DriverConnection(StandInServer server, Socket socket) {
        this.server = server;
        this.data = server.data;
        this.socket = socket;
    }

    StandInData.Driver driver() {
        return driver;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String first = in.readLine();
            if (first == null) return;
            String login = first.split(":", 2)[0];
            server.record(login, first);
            driver = data.driver(login);
            if (driver == null) {
                sendPlain("nonumber: " + login);
                return;
            }
            if (server.connections.putIfAbsent(driver.phone, this) != null) {
                sendPlain("double");
                return;
            }
            try {
                cipher = new LineCipher(driver.password);
                send(first);   // contains login:token:thread:sessionKey with sessionKey == suffix
                synchronized (driver) {
                    sendState();
                }
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.equals("tc")) {
                        server.record(driver.phone, line);
                        sendPlain("tc");
                        continue;
                    }
                    String text;
                    try {
                        text = cipher.decrypt(line);
                    } catch (Exception e) {
                        text = line;   // logged as is
                    }
                    server.record(driver.phone, text);
                    try {
                        synchronized (driver) {
                            handle(text);
                        }
                    } catch (RuntimeException e) {
                        server.log("error handling '" + text + "': " + e);
                    }
                }
            } finally {
                server.connections.remove(driver.phone, this);
            }
        } catch (IOException e) {
            // the socket was closed by either side
        }
    }

    // ---- output ----

    synchronized void sendPlain(String line) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void send(String line) {
        try {
            sendPlain(cipher.encrypt(line));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    // ---- state ----

    /** Everything the main screen shows, from the data file and the driver's current order. */
    private void sendState() {
        send("pozivnoi:" + driver.callSign);
        send("balance:" + money(driver.balance));
        send("status:" + statusText());
        send("id_bort:" + driver.idBort);
        send("settings:default_city=" + data.firm(driver.firmId).region + (data.firm(driver.firmId).settings.isEmpty() ? "" : ";" + data.firm(driver.firmId).settings));
        send("button_na_ekrane:" + buttons());
        if (!driver.getlog.isEmpty()) send("getlog:" + driver.getlog);
        StandInData.Order o = data.orders.get(driver.orderId);
        if (o != null && !driver.stage.equals("free") && !driver.stage.equals("offered")) {
            sendOrderText(o);
            send("p:(" + o.lon + "," + o.lat + ")");
        } else {
            send("text_na_ekrane:");
        }
        String squares = server.squaresLine(driver.firmId, "add:");
        if (!squares.isEmpty()) sendPlain("hotorders:" + squares);
        send(server.mapOrders(driver.firmId));
        sendPreOrders();
        sendChatHistory();
        String clientOrders = server.clientOrderRows(driver.phone);
        if (clientOrders.length() > 2) send("order_bort:" + clientOrders);
    }

    /** The firm's chat so far, one chat: line (the app keeps it without announcing it). */
    private void sendChatHistory() {
        java.util.StringJoiner rows = new java.util.StringJoiner(",", "[", "]");
        synchronized (data.chat) {
            for (String[] row : data.chat) {
                if (row[0].equals(driver.firmId)) rows.add(row[1]);
            }
        }
        if (rows.length() > 2) send("chat:" + rows);
    }

    /** A pre-order as a text_mypredz: line: the driver's own green, a free one red (to take). */
    private static String preOrderLine(String id, String[] p) {
        return "text_mypredz:{\"id_order\":" + q(id) + ",\"dt_pre_order\":" + q(p[1]) + ",\"get_info_order\":" + q(p[2])
                + ",\"color\":" + q(p[3].isEmpty() ? "red" : "green") + ",\"firma\":" + q(p[0]) + "}";
    }

    /** The firm's free pre-orders and the driver's own, one text_mypredz: line each. */
    private void sendPreOrders() {
        synchronized (data.preOrders) {
            data.preOrders.forEach((id, p) -> {
                if (p[0].equals(driver.firmId) && (p[3].isEmpty() || p[3].equals(driver.phone))) send(preOrderLine(id, p));
            });
        }
    }

    /** 05:get:<id>: a free pre-order of the firm becomes the driver's (its row again, now green; the others' rows go); else its row goes. */
    private void takePreOrder(String id) {
        String[] p;
        synchronized (data.preOrders) {
            p = data.preOrders.get(id);
            if (p != null && p[0].equals(driver.firmId) && (p[3].isEmpty() || p[3].equals(driver.phone))) p[3] = driver.phone; else p = null;
        }
        send("delmy:" + id);
        if (p == null) return;
        send(preOrderLine(id, p));
        for (DriverConnection c : server.connections.values()) {
            if (c != this && c.driver.firmId.equals(driver.firmId)) c.send("delmy:" + id);
        }
    }

    /** 05:del:<id>:<firm>: the row goes (delmy:); the driver's own pre-order is free again, offered to the firm's other drivers. */
    private void removePreOrder(String id) {
        String[] p;
        synchronized (data.preOrders) {
            p = data.preOrders.get(id);
            if (p != null && p[3].equals(driver.phone)) p[3] = ""; else p = null;
        }
        send("delmy:" + id);
        if (p == null) return;
        for (DriverConnection c : server.connections.values()) {
            if (c != this && c.driver.firmId.equals(p[0])) c.send(preOrderLine(id, p));
        }
    }

    /** The driver's go-home area as the app keeps it, [{"f1":lon,"f2":lat},…], or "" for none. */
    private String homeArea() {
        java.util.StringJoiner points = new java.util.StringJoiner(",", "[", "]");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\(([^(),]+),([^(),]+)\\)").matcher(driver.homeArea);
        while (m.find()) points.add("{\"f1\":" + StandInData.number(m.group(1)) + ",\"f2\":" + StandInData.number(m.group(2)) + "}");
        return points.length() > 2 ? points.toString() : "";
    }

    /** After an order's final price, the firm's stars dialog rating its client (answered "ok" when the time runs out). */
    private void askRating(String orderId) {
        if (data.firm(driver.firmId).stars.isEmpty()) return;
        java.util.StringJoiner stars = new java.util.StringJoiner(",", "[", "]");
        for (String s : data.firm(driver.firmId).stars.split(",")) stars.add(q(s.strip()));
        send("dialog:text_dialoga:Оцените клиента, заказ №" + orderId + "button_dialoga:{\"type\":\"stars\",\"buttons\":[\"Готово:ok=" + orderId
                + "\",\"Пропустить:skip=" + orderId + "\"],\"buttons_stars\":" + stars + ",\"id_order\":" + q(orderId)
                + ",\"sound\":0}time_dialoga:30000:ok=" + orderId);
    }

    private String buttons() {
        String id = driver.orderId;
        switch (driver.stage) {
            case "accepted": return "На месте:tochka gdu;Отказаться:otkaz_vod=" + id;
            case "at_pickup": return "Клиент в машине:klient v mashine na 1 tochke";
            case "in_trip": return "Ожидание:gdu klienta taxometr temp;Завершить:taxometr tochka";
            default: return data.firm(driver.firmId).buttons;
        }
    }

    /** The status line: the order stage while busy, else the driver's status (data file / status buttons). */
    private String statusText() {
        switch (driver.stage) {
            case "accepted": return "Принят заказ №" + driver.orderId;
            case "at_pickup": return "На месте";
            case "in_trip": case "final": return "Везу клиента";
            default: return driver.status;
        }
    }

    private static String orderText(StandInData.Order o) {
        return "Заказ №" + o.id + ": " + o.text + ", " + money(o.price) + " руб.";
    }

    /**
     * The call-client part of the order text ("&Телефон клиента:<phone>"), "" for an order without one.
     * A firm that does not give its drivers the client's phone (otpravlyat_tel_klienta_driveru) shows
     * "показать" until the driver asks for it (05:tel_klienta); the call then goes through the server.
     */
    private String callClient(StandInData.Order o) {
        boolean given = o.phoneShown || data.firm(o.firmId).settings.contains("otpravlyat_tel_klienta_driveru=1");
        return o.clientPhone.isEmpty() ? "" : "&Телефон клиента:" + (given ? o.clientPhone : "показать");
    }

    /** The order's text on the work screen (text_na_ekrane:) with its call-client part. */
    private void sendOrderText(StandInData.Order o) {
        send("text_na_ekrane:" + orderText(o) + callClient(o));
    }

    /** 05:tel_klienta: the order text again, now with the client's phone on the call button. */
    private void showClientPhone() {
        StandInData.Order o = data.orders.get(driver.orderId);
        if (o != null && !driver.stage.equals("free") && !driver.stage.equals("offered")) {
            o.phoneShown = true;
            sendOrderText(o);
        }
    }

    private void setStage(String stage) {
        driver.stage = stage;
        send("button_na_ekrane:" + buttons());
        send("status:" + statusText());
    }

    /** "05 new_pass=<new>" (sent under the old key): the new password logs in and keys this socket from now on. */
    private void newPassword(String password) {
        synchronized (driver) {
            driver.password = password;
        }
        cipher = new LineCipher(password);
    }

    // ---- input ----

    private void handle(String text) {
        if (text.startsWith("crypt:")) text = text.substring(6);   // re-sent command buffer
        if (text.startsWith("02:")) {
            answer(text.substring(3));
        } else if (text.startsWith("01:")) {
            statusButton(text.substring(3));
        } else if (text.startsWith("getorders:") || text.startsWith("getordersrm:")) {
            String square = text.substring(text.indexOf(':') + 1);
            send("orders:" + server.squareOrders(driver.firmId, square) + ";#" + square);
        } else if (text.startsWith("get_info_order2:") || text.startsWith("get_info_order3:")) {
            String[] idFirm = text.split(":");   // get_info_order<n>:<id>:<firm>
            send("info_order" + text.charAt("get_info_order".length()) + ":" + server.orderInfo(idFirm[1]));
        } else if (text.startsWith("get_info_order:")) {
            send("info_order:" + server.orderInfo(text.substring("get_info_order:".length()).strip()));
        } else if (text.startsWith("05:get;")) {
            accept(text.split(";")[1]);
        } else if (text.startsWith("05:get:")) {
            takePreOrder(text.substring("05:get:".length()).strip());
        } else if (text.startsWith("05:del:")) {
            removePreOrder(text.substring("05:del:".length()).split(":")[0].strip());
        } else if (text.startsWith("05;hochu_domoi_pol=")) {
            driver.homeArea = text.substring("05;hochu_domoi_pol=".length());
        } else if (text.equals("05;nehochu_domoi")) {
            driver.homeArea = "";
        } else if (text.startsWith("00;(")) {
            driver.position = text.substring(4, text.indexOf(')'));
        } else if (text.equals("05:sos")) {   // a chat row to the firm's drivers: the position, red with a map button, and the phone to call
            chat("SOS" + (driver.position.isEmpty() ? "" : " (" + driver.position + ")") + " " + driver.phone);
        } else if (text.startsWith("05 chat_driver=")) {
            chat(text.substring("05 chat_driver=".length()));
        } else if (text.startsWith("05 chat_client_driver=")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // [id, date, sender, order id, phone, own ("t" = the driver's), text, status]
            send("chat_client:add:[[" + CHAT_IDS.incrementAndGet() + "," + q(now) + "," + q(driver.callSign) + ","
                    + q(driver.orderId) + "," + q(driver.phone) + ",\"t\","
                    + q(text.substring("05 chat_client_driver=".length())) + ",1]]");
        } else if (text.startsWith("05:shop=")) {
            shop(text.substring("05:shop=".length()).split(";")[0].strip(), true);
        } else if (text.startsWith("05:shop_del=")) {
            shop(text.substring("05:shop_del=".length()).split(";")[0].strip(), false);
        } else if (text.startsWith("Cancel:")) {   // the list (with the order again if refused: the app has dropped it), then a refusal
            boolean cancelled = server.cancelClientOrder(driver.phone, text.substring(7).split(";")[0]);
            send("order_bort:" + server.clientOrderRows(driver.phone));
            if (!cancelled) sendPlain("error:Заказ №" + text.substring(7).split(";")[0] + " отменить нельзя");
        } else if (text.equals("05:tel_klienta")) {
            showClientPhone();   // 05:dial_client (the server connects the call) is only recorded
        } else if (text.startsWith("05 new_pass=") && !text.substring("05 new_pass=".length()).isBlank()) {
            newPassword(text.substring("05 new_pass=".length()).strip());
        }
    }

    /** A dialog button: 02:prinyat=<id>, 02:otkaz=<id>, or the acknowledgement of the final dialog. */
    private void answer(String cmd) {
        if (cmd.startsWith("prinyat=")) {
            accept(cmd.substring("prinyat=".length()).strip());
        } else if (cmd.startsWith("otkaz=") && driver.stage.equals("offered")) {
            release();
            driver.orderId = "";
            setStage("free");
            send("p:clear");
            send("dialog:###");   // an empty dialog: the offer's dialog closes, answered by a button or by its time running out
        } else if (driver.stage.equals("final")) {   // 02:ok=<id>, 02:next zakaz, 02:<id>
            String ended = driver.orderId;
            driver.orderId = "";
            setStage("free");
            send("text_na_ekrane:");
            send("p:clear");
            askRating(ended);
        }
    }

    /** A status button, 01:<command>[;<lon,lat>] or the taximeter's 01:taxometr tochka=<sum>;... */
    private void statusButton(String cmd) {
        String head = cmd.split(";")[0].strip();
        StandInData.Order o = data.orders.get(driver.orderId);
        boolean busy = o != null && !driver.stage.equals("free") && !driver.stage.equals("offered");
        if (head.startsWith("otkaz_vod") && busy) {
            release();
            send("dialog:text_dialoga:Заказ №" + o.id + " отменён.button_dialoga:OK:ok otmenentime_dialoga:-1:ok otmenen");
            driver.orderId = "";
            setStage("free");
            send("text_na_ekrane:");
            send("p:clear");
        } else if (head.equals("tochka gdu") && busy) {
            setStage("at_pickup");
        } else if ((head.startsWith("klient v mashine") || head.equals("start_working")) && busy) {
            if (!driver.stage.equals("in_trip")) setStage("in_trip");
        } else if (head.startsWith("taxometr tochka") && busy) {
            String sum = head.contains("=") ? head.substring(head.indexOf('=') + 1).strip() : "";
            double price = StandInData.number(sum) > 0 ? StandInData.number(sum) : o.price;
            o.done = true;
            driver.stage = "final";
            send("dialog:text_dialoga:Итого: " + money(price) + " руб.button_dialoga:OK:ok=" + o.id
                    + "time_dialoga:60000:ok=" + o.id);
            if (head.contains("=")) send("lmsg:01:" + cmd);
        } else if (head.equals("hochu_domoi")) {   // the "going home" button: the area kept from 05;hochu_domoi_pol=
            send("pol_hochu_domoi:" + homeArea());
        } else {
            for (String b : data.firm(driver.firmId).buttons.split(";")) {
                String[] lc = b.split(":", 2);
                if (lc.length == 2 && lc[1].equals(head)) {
                    driver.status = lc[0];
                    send("status:" + driver.status);
                }
            }
        }
    }

    /** Offers a free order, its point first (p:), in a dialog with a countdown of the given seconds; false if it can't be offered now. */
    boolean offer(String orderId, int seconds) {
        StandInData.Order o = data.orders.get(orderId);
        if (o == null || o.done || !o.takenBy.isEmpty() || !(driver.stage.equals("free") || driver.stage.equals("offered"))) {
            return false;
        }
        driver.stage = "offered";
        driver.orderId = o.id;
        send("p:(" + o.lon + "," + o.lat + ")");
        send("dialog:text_dialoga:" + orderText(o) + "button_dialoga:Принять:prinyat=" + o.id + ";Отказаться:otkaz=" + o.id
                + ";sound:5time_dialoga:" + seconds * 1000 + ":otkaz=" + o.id + "id_dialoga:" + DIALOG_IDS.incrementAndGet());
        return true;
    }

    private void accept(String orderId) {
        StandInData.Order o = data.orders.get(orderId);
        boolean free = driver.stage.equals("free") || (driver.stage.equals("offered") && driver.orderId.equals(orderId));
        synchronized (data) {
            if (o == null || o.done || !free || !(o.takenBy.isEmpty() || o.takenBy.equals(driver.phone))) {
                send("dialog:text_dialoga:Заказ №" + orderId + " недоступен.button_dialoga:OK:ok snyat;sound:0time_dialoga:-1:ok snyat");   // -1 and no sound: shown at once, no countdown
                return;
            }
            o.takenBy = driver.phone;
        }
        driver.orderId = o.id;
        send("settings:id_order_tek=" + o.id);   // the order being worked, which the work screen's actions and map refer to
        sendOrderText(o);   // before the buttons, whose rebuild shows the map for an order
        setStage("accepted");
        send("settings:client_coord=" + (o.clientLon.isEmpty() ? "" : "(" + o.clientLon + "," + o.clientLat + ")"));
        send("p:(" + o.lon + "," + o.lat + ")");
        send("time_podachi:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 600_000)));
        sendTariff(o);
        server.squaresChanged(o);
    }

    /** The firm's tariff with the order id in field 14 (var:, Base64 of t:<tariff>), which starts the meter. */
    private void sendTariff(StandInData.Order o) {
        String[] t = data.firm(driver.firmId).tariff.split(",", -1);
        if (t.length > 14) {
            t[14] = o.id;
            send("var:" + java.util.Base64.getEncoder().encodeToString(("t:" + String.join(",", t)).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
    }

    private void release() {
        StandInData.Order o = data.orders.get(driver.orderId);
        if (o != null && o.takenBy.equals(driver.phone)) {
            o.takenBy = "";
            server.squaresChanged(o);
        }
    }

    private void chat(String text) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // [id, date, sender, text, read, sender's phone, hidden]
        String row = "[" + q(String.valueOf(CHAT_IDS.incrementAndGet())) + "," + q(now) + ","
                + q("(" + driver.callSign + ")") + "," + q(text) + ",\"f\"," + q(driver.phone) + ",\"f\"]";
        synchronized (data.chat) {
            data.chat.add(new String[] {driver.firmId, row});
        }
        String line = "chat:[" + row + "]";
        for (DriverConnection c : server.connections.values()) {
            if (c.driver.firmId.equals(driver.firmId)) c.send(line);
        }
    }

    /**
     * 05:shop=<id> when the balance less the reserve covers the price: a good that can be refused is
     * reserved (the balance stays, the goods list shows it as bought), another is paid from the
     * balance; 05:shop_del=<id> refuses a reserved good, which frees its reserve.
     */
    private void shop(String goodId, boolean buy) {
        StandInData.Good g = data.goods.get(goodId);
        double reserved = 0;
        for (String id : driver.bought) reserved += data.goods.get(id).price;
        if (g == null) {
            sendPlain("error:Нет товара " + goodId);
        } else if (buy && driver.balance - reserved < g.price) {
            sendPlain("error:Недостаточно средств на счёте (" + money(driver.balance - reserved) + " < " + money(g.price) + ")");
        } else if (!buy && !(g.refundable && driver.bought.contains(goodId))) {
            sendPlain("error:Отказ от " + g.descr + " невозможен");
        } else {
            if (!g.refundable) driver.balance -= g.price;
            else if (buy) driver.bought.add(goodId); else driver.bought.remove(goodId);
            send("balance:" + money(driver.balance));
        }
    }
}
