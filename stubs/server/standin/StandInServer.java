// Stand-in for the taxi service's servers (test double, not product code): the registration API,
// the central web server, each firm's web server (a port per firm), the maps API of the intercity
// search and the dispatch socket, all on 127.0.0.1, answering from a data file.
package standin;

import static standin.StandInData.money;
import static standin.StandInData.obj;
import static standin.StandInData.q;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * {@code new StandInServer(dataFile).start()} binds an HTTP port (registration API
 * /driverService2/api.php, the PHP paths of the web server, the maps API's /maps/api/ paths), one
 * HTTP port per firm for its web server (the same paths, answered for that firm) and a dispatch
 * socket port on 127.0.0.1. The data file format is described at the top of data.properties.
 */
public final class StandInServer {
    final StandInData data;
    /** The sound server's clips, <name>.mp3 beside the data file; any other name is not found. */
    private final Path sounds;
    /** The update packages, updclient/<path> beside the data file; any other name is not found. */
    private final Path updates;
    final Map<String, DriverConnection> connections = new ConcurrentHashMap<>();   // by normalised phone
    private final List<String> lines = new ArrayList<>();
    private final List<String> treks = new ArrayList<>();
    private volatile Consumer<String> logger;
    private HttpServer http;
    private final Map<String, HttpServer> firmWeb = new LinkedHashMap<>();   // firm id → its web server
    private ServerSocket socket;
    private ExecutorService workers;
    private ScheduledExecutorService keepAlive;

    public StandInServer(Path dataFile) {
        this.data = StandInData.load(dataFile);
        this.sounds = dataFile.resolveSibling("sound");
        this.updates = dataFile.resolveSibling("updclient");
    }

    public void start() {
        start(0, 0);
    }

    public void start(int httpPort, int socketPort) {
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            workers = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            socket = new ServerSocket(socketPort, 50, loopback);
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/", ex -> serveHttp(ex, null));
            http.setExecutor(workers);
            http.start();
            for (String id : data.firms.keySet()) {
                HttpServer web = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
                web.createContext("/", ex -> serveHttp(ex, id));
                web.setExecutor(workers);
                web.start();
                firmWeb.put(id, web);
            }
            workers.execute(this::acceptLoop);
            keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-keepalive");
                t.setDaemon(true);
                return t;
            });
            keepAlive.scheduleAtFixedRate(() -> connections.values().forEach(c -> c.sendPlain("1")), 10, 10, TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.getLocalPort();
    }

    /** "127.0.0.1:<port>" of the firm's web server. */
    public String webAddress(String firmId) {
        return "127.0.0.1:" + firmWeb.get(firmId).getAddress().getPort();
    }

    /** Pushes a line to the connected driver, encrypted with the driver's password unless plain. */
    public void sendToDriver(String phone, String line, boolean encrypt) {
        DriverConnection c = connections.get(StandInData.phone(phone));
        if (c == null) {
            log("driver " + phone + " is not connected; dropped: " + line);
        } else if (encrypt) {
            c.send(line);
        } else {
            c.sendPlain(line);
        }
    }

    /** Offers an order of the data file to a connected, free driver (the dialog of core.md 5.6 (c) 5) for 20 s. */
    public boolean offerOrder(String phone, String orderId) {
        return offerOrder(phone, orderId, 20);
    }

    /** The same offer, answered by itself (refused) after the given seconds. */
    public boolean offerOrder(String phone, String orderId, int seconds) {
        DriverConnection c = connections.get(StandInData.phone(phone));
        if (c == null) return false;
        synchronized (c.driver()) {
            return c.offer(orderId, seconds);
        }
    }

    /** Every line received from clients, decrypted where possible, in order of arrival. */
    public List<String> clientLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Rows of the uploaded GPS tracks ("id_order;date;point;data"), in order of arrival. */
    public List<String> trekRows() {
        synchronized (treks) {
            return new ArrayList<>(treks);
        }
    }

    private void storeTrek(String trek) {
        synchronized (treks) {
            for (String row : trek.split("#")) {
                if (!row.isEmpty()) treks.add(row);
            }
        }
    }

    public void dropConnections() {
        for (DriverConnection c : connections.values()) {
            connections.values().remove(c);
            c.close();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        firmWeb.values().forEach(web -> web.stop(0));
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        dropConnections();
        if (keepAlive != null) keepAlive.shutdownNow();
        if (workers != null) workers.shutdownNow();
    }

    /** Where client lines and HTTP requests are reported (main prints them); null = quiet. */
    public void setLogger(Consumer<String> logger) {
        this.logger = logger;
    }

    void log(String text) {
        Consumer<String> l = logger;
        if (l != null) l.accept(text);
    }

    void record(String phone, String line) {
        synchronized (lines) {
            lines.add(line);
        }
        log(phone + " > " + line);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                s.setTcpNoDelay(true);
                workers.execute(new DriverConnection(this, s));
            } catch (IOException e) {
                // closed by stop()
            } catch (RuntimeException e) {
                // pool shut down
                return;
            }
        }
    }

    // ---- squares (districts) with free orders: the plain hotorders: line ----

    /** "add:<square>;<free>;0;0;0;0;0;<ids>#..." for the firm's squares, or "" when it has none. */
    String squaresLine(String firmId, String verb) {
        Map<String, List<String>> squares = new LinkedHashMap<>();
        synchronized (data) {
            for (StandInData.Order o : data.orders.values()) {
                if (!o.firmId.equals(firmId)) continue;
                List<String> ids = squares.computeIfAbsent(o.square, k -> new ArrayList<>());
                if (!o.done && o.takenBy.isEmpty()) ids.add(o.id);
            }
        }
        data.squares.getOrDefault(firmId, List.of()).forEach(name -> squares.putIfAbsent(name, new ArrayList<>()));
        StringJoiner all = new StringJoiner("#");
        // fields: name; free orders; background and text colour (hex); two unused; the order ids
        squares.forEach((name, ids) -> all.add(verb + name + ";" + ids.size() + ";" + (ids.isEmpty() ? "616161" : "2E7D32")
                + ";FFFFFF;0;0;" + String.join(",", ids)));
        return all.toString();
    }

    /** The free orders of a square as the "orders:" line's JSON array of order objects. */
    String squareOrders(String firmId, String square) {
        StringJoiner all = new StringJoiner(",", "[", "]");
        synchronized (data) {
            for (StandInData.Order o : data.orders.values()) {
                if (!o.firmId.equals(firmId) || !o.square.equals(square) || o.done || !o.takenBy.isEmpty()) continue;
                all.add(orderJson(o));
            }
        }
        return all.toString();
    }

    /** An order as an object of the "orders:" and "list_orders:" lines. */
    private static String orderJson(StandInData.Order o) {
        return "{\"id_order\":" + StandInData.q(o.id) + ",\"firma\":" + StandInData.q(o.firmId)
                + ",\"info\":" + StandInData.q(o.text) + ",\"price\":" + StandInData.q(StandInData.money(o.price))
                + ",\"addresses\":" + StandInData.q("[{\"coord_x\":\"" + o.lon + "\",\"coord_y\":\"" + o.lat + "\"}]")
                + ",\"show\":\"t\"}";   // "t": the driver may offer an own price
    }

    /** An order is on the map tab while it is free and has a position. */
    private static boolean onMap(StandInData.Order o) {
        return !o.done && o.takenBy.isEmpty() && !o.lat.isEmpty();
    }

    /** The map tab's entry of an order: {"command":"new",<the order>} while it is on the map, else {"command":"del",…}. */
    private static String mapOrder(StandInData.Order o) {
        return onMap(o) ? "{\"command\":\"new\"," + orderJson(o).substring(1) : "{\"command\":\"del\",\"id_order\":" + StandInData.q(o.id) + "}";
    }

    /** The "list_orders:" line of the map tab sent at login: the firm's free orders that have a position. */
    String mapOrders(String firmId) {
        StringJoiner all = new StringJoiner(",", "[", "]");
        synchronized (data) {
            for (StandInData.Order o : data.orders.values()) {
                if (o.firmId.equals(firmId) && onMap(o)) all.add(mapOrder(o));
            }
        }
        return "list_orders:" + all;
    }

    /** An order's details for the map and info screens ("info_order2:"/"info_order3:"), "{}" for an unknown one. */
    String orderInfo(String orderId) {
        StandInData.Order o = data.orders.get(orderId);
        if (o == null) return "{}";
        String address = "{\"city\":\"\",\"street\":" + StandInData.q(o.text) + ",\"number\":\"\",\"entrance\":\"\",\"org_city\":\"\","
                + "\"org_name\":\"\",\"org_street\":\"\",\"org_number\":\"\",\"all_name\":\"\",\"comment\":\"\","
                + "\"side\":1,\"coord_x\":" + o.lon + ",\"coord_y\":" + o.lat + "}";   // side 1: the pickup point
        return "{\"order_id\":" + StandInData.q(o.id) + ",\"firma\":" + StandInData.q(o.firmId) + ",\"tariff\":"
                + StandInData.q(StandInData.money(o.price)) + ",\"order_length\":\"\",\"options\":\"\",\"points\":[[" + o.lon + "," + o.lat + "]],"
                + "\"addresses\":[" + address + "]}";
    }

    /** Tells every connected driver of the order's firm the new count of its square, and its map tab the order taken or free again. */
    void squaresChanged(StandInData.Order changed) {
        for (String part : squaresLine(changed.firmId, "upd:").split("#")) {
            if (!part.startsWith("upd:" + changed.square + ";")) continue;
            for (DriverConnection c : connections.values()) {
                if (c.driver().firmId.equals(changed.firmId)) c.sendPlain("hotorders:" + part);
            }
        }
        for (DriverConnection c : connections.values()) {
            if (c.driver().firmId.equals(changed.firmId)) c.send("list_orders:[" + mapOrder(changed) + "]");
        }
    }

    // ---- HTTP ----

    /** Answers a request to the central host (webFirm null) or to the web server of the firm webFirm. */
    private void serveHttp(HttpExchange ex, String webFirm) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            log("HTTP " + ex.getRequestMethod() + " " + path + " " + brief(p));
            String name = path.substring(path.lastIndexOf('/') + 1);
            String type = "text/plain; charset=UTF-8";
            String body;
            if (path.equals("/driverService2/api.php")) {
                body = api(p);
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/driverService2/getFirmsJSON.php")) {
                StringJoiner list = new StringJoiner(",", "[", "]");
                data.firms.values().forEach(f -> list.add(firmListEntry(f)));
                body = list.toString();
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/driverService2/getFirmsOneId3.php") || path.equals("/driverService2/getFirmsOneId4.php")) {
                body = firmSettings(p, webFirm);
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/driverService2/getPassRequest.php") && "slushat".equals(p.get("slushat"))
                    && data.driver(p.getOrDefault("phone", "")) != null) {
                body = "Звонок с паролем на номер " + StandInData.phone(p.get("phone"));
            } else if (path.equals("/driverService2/getPassRequest.php")) {
                String phone = p.getOrDefault("phone", "");
                body = phone.isEmpty() ? "error" : data.driver(phone) == null ? "nothing"
                        : "SMS с паролем отправлено на номер " + StandInData.phone(phone);
            } else if (path.equals("/driverService2/search.php")) {
                body = searchStreets(again(p.get("text")), again(p.get("mcity")));
            } else if (path.equals("/driverService2/searchDom.php")) {
                body = searchHouses(again(p.get("street")), again(p.get("city")));
            } else if (path.equals("/driverService2/getSlugbiAndOptions.php")) {
                body = machineTypes();
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/driverService2/createOrder.php")) {
                body = createClientOrder(p.getOrDefault("jsonString", "{}"));
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/driverService2/getPodezd.php")) {
                body = entrances(p.getOrDefault("locale", ""));
                type = "application/json; charset=UTF-8";
            } else if (path.startsWith("/maps/api/") && name.equals("json")) {
                body = mapsApi(path, p);
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/clientService/searchGeoPoint.php")) {
                body = geoPoint(p);
            } else if (path.equals("/clientService/getBortJSON.php")) {
                StringJoiner cars = new StringJoiner(",", "[", "]");
                data.cars.forEach((id, c) -> cars.add(obj("id", id, "coord_x", c[0], "coord_y", c[1])));
                body = cars.toString();
                type = "application/json; charset=UTF-8";
            } else if (name.endsWith(".png") || path.equals("/tiles") || path.startsWith("/vt/")) {
                reply(ex, 200, "image/png", tile());   // any map tile address
                return;
            } else if (path.equals("/driverService2/getBonusPost2.php")) {
                body = goods(p.getOrDefault("id_bort", ""));
            } else if (path.equals("/driverService2/insertTrek.php")) {
                String trek = p.getOrDefault("trek", "");
                body = trek.isEmpty() ? "error" : "ok";
                storeTrek(trek);
            } else if (path.equals("/driverService2/getOrders_with_birga2.php")) {
                body = squareOrders(again(p.get("raion")), again(p.get("phone")), again(p.get("firma")));
            } else if (path.startsWith("/driverService2/sendMessage") && name.endsWith(".php")) {
                body = p.getOrDefault("msg", "").isEmpty() ? "Пустое сообщение" : "";   // feedback: "" = accepted
            } else if (path.equals("/driverService2/sendFoto2.php")) {
                body = storePhoto(again(p.get("phone")), again(p.get("id")), p.getOrDefault("scan", ""));
            } else if (path.equals("/driverService2/getOptions2.php")) {
                body = optionsOf(data.driverByBort(p.getOrDefault("id_bort", "")));
            } else if (path.equals("/driverService2/updateOptions2.php")) {
                body = updateOptions(data.driverByBort(p.getOrDefault("id_bort", "")), p.getOrDefault("id_option", ""));
            } else if (path.equals("/driverService2/getRating.php")) {
                body = rating(data.driverByBort(p.getOrDefault("id_bort", "")));
            } else if (path.equals("/driverService2/getMessages.php")) {
                body = readyMessages(data.driverByBort(p.getOrDefault("id_bort", "")));
            } else if (path.startsWith("/updclient/") && name.endsWith(".apk") && java.nio.file.Files.isRegularFile(updateFile(path))) {
                reply(ex, 200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(updateFile(path)));
                return;
            } else if (path.startsWith("/sound/") && name.endsWith(".mp3") && java.nio.file.Files.isRegularFile(sounds.resolve(name))) {
                reply(ex, 200, "audio/mpeg", java.nio.file.Files.readAllBytes(sounds.resolve(name)));
                return;
            } else if (path.equals("/oferta.html")) {
                body = offerPage(p, webFirm);
                type = "text/html; charset=UTF-8";
            } else if (path.equals("/news.html")) {
                body = newsPage(p.getOrDefault("id", ""), firmOf(p, webFirm).id);
                type = "text/html; charset=UTF-8";
            } else {
                reply(ex, 404, type, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            log("HTTP error " + e);
            reply(ex, 500, "text/plain; charset=UTF-8", "error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Query string and form body (application/x-www-form-urlencoded, UTF-8) together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        addForm(p, ex.getRequestURI().getRawQuery());
        addForm(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return p;
    }

    private static void addForm(Map<String, String> p, String form) {
        if (form == null || form.isBlank()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Some callers URL-encode a value before the form encoding; undo that second layer. */
    private static String again(String v) {
        if (v == null) return "";
        boolean encoded = v.contains("%") || v.indexOf('+', 1) > 0;   // a leading '+' is a phone's
        if (!encoded) return v;
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    private static String brief(Map<String, String> p) {
        StringJoiner j = new StringJoiner(" ");
        p.forEach((k, v) -> j.add(k + "=" + (v.length() > 60 ? v.substring(0, 60) + "…(" + v.length() + ")" : v)));
        return j.toString();
    }

    // ---- registration / login API (core.md 5.6 (a)) ----

    private String api(Map<String, String> p) {
        String method = p.getOrDefault("method_name", "");
        String phone = p.getOrDefault("phone", "");
        String pass = p.getOrDefault("pass", "");
        StandInData.Driver d = data.driver(phone);
        boolean passOk = d != null && LineCipher.md5(d.password).equalsIgnoreCase(pass);
        switch (method) {
            case "init_service":
                return answer(method, "OK", obj("kod_strani", data.firm(p.get("firmId")).kodStrani), "");
            case "get_driver":
                return answer(method, "OK", q(d == null ? "driver_not_found"
                        : obj("phone_number", d.phone, "phone2", d.phone, "id", d.idBort)), "");
            case "get_driver_pass":
                return answer(method, "OK", q(passOk ? phone : "fail"), "");
            case "get_driver_registration": {
                if (pass.isEmpty() || (d != null && !passOk)) return answer(method, "OK", q("fail_pass"), "");
                StringJoiner fields = new StringJoiner(",", "[", "]");
                StringJoiner categories = new StringJoiner(",", "[", "]");
                List<String> seen = new ArrayList<>();
                for (StandInData.Field f : data.form) {
                    fields.add("{\"category\":" + q(f.category) + ",\"key\":" + q(f.key) + ",\"name\":" + q(f.name)
                            + ",\"data_type\":" + q(f.type) + ",\"required\":" + f.required
                            + (f.type.equals("selector") ? ",\"ext_data\":" + f.extData() : "") + ",\"visibility_filtr\":" + f.visibilityFilter() + "}");
                    if (!seen.contains(f.category)) {
                        seen.add(f.category);
                        categories.add(obj("category", f.category));
                    }
                }
                return answer(method, "OK", fields.toString(), ",\"category_list\":" + categories);
            }
            case "driver_form": {
                Map<String, String> form = StandInData.parseObject(p.getOrDefault("json", "{}"));
                String formPhone = form.getOrDefault("phone", phone);
                String password = form.getOrDefault("pass", "");
                StandInData.Driver known = data.driver(formPhone);
                if (password.isEmpty() || (known != null && !known.password.equals(password))) {
                    return answer(method, "OK", q("fail"), "");
                }
                String missing = missingField(form);
                if (missing != null) {
                    return answer(method, "ERROR", q("Не заполнено поле: " + missing), "");
                }
                StandInData.Driver x = known != null ? known : data.addDriver(formPhone, password, p.get("firmId"));
                String message = "Анкета принята. Ваш позывной " + x.callSign + ", борт " + x.idBort + ".";
                log("driver_form " + x.phone + " " + form);
                return answer(method, "OK", q(obj("id_bort", x.idBort, "message", message)),
                        ",\"id_bort\":" + q(x.idBort) + ",\"message\":" + q(message));
            }
            case "driver_form_photo": {
                String idBort = p.getOrDefault("idbort", "");
                boolean optional = data.form.stream().anyMatch(f -> f.key.equals(p.get("name_fild")) && !f.required);
                boolean ok = data.driverByBort(idBort) != null && (optional || !p.getOrDefault("base64photo", "").isEmpty());
                return answer(method, "OK", q(ok ? p.getOrDefault("key", "") : "fail"), "");
            }
            case "request_pass_sms":
            case "request_pass_call":
                return answer(method, "OK", q(d != null ? "0" : phone), "");
            case "forgot_pass_sms":
            case "forgot_pass_call":
                return answer(method, "OK", q(d != null ? phone : "fail"), "");
            default:
                return answer(method, "ERROR", q("unknown method_name"), "");
        }
    }

    /** The name of a required field (not a photo) shown for this form whose value is empty, or null. */
    private String missingField(Map<String, String> form) {
        for (StandInData.Field f : data.form) {
            if (f.required && !f.type.equals("button") && f.shownFor(form, data.form) && form.getOrDefault(f.key, "").isBlank()) {
                return f.name;
            }
        }
        return null;
    }

    /** {"method_name":…,"status":…,"body":<json value>[extra]} */
    private static String answer(String method, String status, String bodyJson, String extra) {
        return "{\"method_name\":" + q(method) + ",\"status\":" + q(status) + ",\"body\":" + bodyJson + extra + "}";
    }

    // ---- web server (core.md 5.4 / 5.6 (b)) ----

    private String socketAddress() {
        return "127.0.0.1:" + socketPort();
    }

    private String firmListEntry(StandInData.Firm f) {
        return obj("id", f.id, "name", f.name, "country", f.country, "slugba", f.slugba, "id_slugbi", f.idSlugbi,
                "phone_disp", f.phoneDisp, "serverjar", socketAddress(), "web_server", webAddress(f.id));
    }

    /** The firm of firmId (or id / numfirm), else the web server's own firm, else of the phone's driver, else the first firm. */
    private StandInData.Firm firmOf(Map<String, String> p, String webFirm) {
        for (String key : new String[]{"firmId", "id", "numfirm"}) {
            String id = p.getOrDefault(key, "");
            if (data.firms.containsKey(id)) return data.firms.get(id);
        }
        if (webFirm != null) return data.firms.get(webFirm);
        StandInData.Driver d = data.driver(p.getOrDefault("phone", ""));
        return data.firm(d == null ? null : d.firmId);
    }

    private String firmSettings(Map<String, String> p, String webFirm) {
        String asked = p.getOrDefault("firmId", "");
        if (!asked.isEmpty() && !data.firms.containsKey(asked)) return "{}";
        StandInData.Firm f = firmOf(p, webFirm);
        String web = webAddress(f.id);
        return "{" + StandInData.members("serverjar", socketAddress(), "voiceserver", web, "phone_disp", f.phoneDisp,
                "dbname", f.dbName, "web_server", web, "ip_vpn", "", "name", f.name, "id", f.id, "map_mobile", f.mapMobile,
                "locale", f.locale, "region2", f.region, "ver_map", "1", "prevent_listen_password", "0",
                "hide_sms_button", "0", "dial_and_say_pass", "0", "kod_strani", f.kodStrani, "zakaz_na_karte", "1",
                "default_navi", "", "employment_phone", f.phoneDisp)
                + ",\"port\":" + socketPort() + "}";
    }

    private String searchStreets(String text, String city) {
        if (text.isBlank()) return "error";
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (StandInData.Street s : data.streets.values()) {
            if (s.name.toLowerCase().contains(text.strip().toLowerCase()) && (city.isBlank() || s.city.equalsIgnoreCase(city.strip()))) {
                out.add("{\"id\":" + q(s.id) + ",\"city\":" + q(s.city) + ",\"street\":" + q(s.name) + ",\"name\":" + q(s.name)
                        + ",\"dom\":\"\",\"bobject\":false}");
            }
        }
        return out.toString();
    }

    private String searchHouses(String street, String city) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (StandInData.Street s : data.streets.values()) {
            if (s.name.equalsIgnoreCase(street.strip()) && (city.isBlank() || s.city.equalsIgnoreCase(city.strip()))) {
                s.houses.forEach(h -> out.add(obj("dom", h)));
            }
        }
        return out.toString();
    }

    // ---- client orders for special vehicles (spectehnika.CreateOrderActivity) ----

    /** [{"key":…,"name":…}] of the data's entrances, named in English unless the locale is Russian. */
    private String entrances(String locale) {
        StringJoiner out = new StringJoiner(",", "[", "]");
        data.entrances.forEach((key, names) -> out.add(obj("key", key,
                "name", locale.equals("ru") || names[1].isEmpty() ? names[0] : names[1])));
        return out.toString();
    }

    /** {"hint":…,"slugbi":[{id,name}],"options":[{id,name,parent_ids,for_services,fix,proc,sort}]} from service./option. lines. */
    private String machineTypes() {
        StringJoiner services = new StringJoiner(",", "[", "]");
        data.services.forEach((id, name) -> services.add(obj("id", id, "name", name)));
        StringJoiner options = new StringJoiner(",", "[", "]");
        for (String[] o : data.options.values()) {
            options.add(obj("id", o[0], "name", o[1], "parent_ids", o[2].isEmpty() ? "" : "{" + o[2] + "}",
                    "for_services", "{" + o[3] + "}", "fix", o[4], "proc", o[5], "sort", o[6].isEmpty() ? "0" : o[6]));
        }
        return "{\"hint\":\"Вид техники\",\"slugbi\":" + services + ",\"options\":" + options + "}";
    }

    /**
     * Refuses a form without the client's phone, the start point or a known machine type; else stores
     * it with the current client orders of the phone that ordered, whose list goes to it if connected.
     */
    private String createClientOrder(String json) {
        Map<String, String> form = StandInData.parseObject(json);
        String phone = again(form.getOrDefault("phone2", ""));
        String tochki = form.getOrDefault("tochki", "[]");
        String message;
        if (phone.isBlank()) {
            message = "Не указан телефон клиента";
        } else if (!tochki.contains("{")) {
            message = "Не указан адрес подачи";
        } else if (!data.services.containsKey(again(form.getOrDefault("id_slugbi", "")))) {
            message = "Не выбран вид техники";
        } else {
            StringJoiner points = new StringJoiner("|");
            java.util.regex.Matcher point = java.util.regex.Pattern.compile("\\{[^{}]*\\}").matcher(tochki);
            while (point.find()) {
                Map<String, String> p = StandInData.parseObject(point.group());
                String dom = again(p.getOrDefault("dom", ""));
                points.add(again(p.getOrDefault("street", "")) + (dom.isEmpty() ? "" : ", " + dom));
            }
            StringJoiner machine = new StringJoiner(", ");
            machine.add(data.services.get(again(form.getOrDefault("id_slugbi", ""))));
            for (String option : again(form.getOrDefault("options", "")).split(",")) {
                if (data.options.containsKey(option)) machine.add(data.options.get(option)[1]);
            }
            String owner = StandInData.phone(again(form.getOrDefault("phone", "")));
            synchronized (data.clientOrders) {
                int id = 0;
                for (String known : data.clientOrders.keySet()) id = Math.max(id, (int) StandInData.number(known));
                data.clientOrders.put(String.valueOf(id + 1), new String[]{owner, points.toString(), machine.toString(), "Новый", ""});
                message = "Заказ №" + (id + 1) + " создан";
            }
            if (connections.containsKey(owner)) sendToDriver(owner, "order_bort:" + clientOrderRows(owner), true);
        }
        return obj("message_", message);
    }

    /** The order_bort: line's JSON array of the phone's client orders: [id, "(1)A&(2)B&machine[, <driver phone label>phone]", status]. */
    String clientOrderRows(String phone) {
        StringJoiner rows = new StringJoiner(",", "[", "]");
        synchronized (data.clientOrders) {
            data.clientOrders.forEach((id, o) -> {
                if (!o[0].equals(StandInData.phone(phone))) return;
                StringJoiner text = new StringJoiner("&");
                String[] points = o[1].split("\\|");
                for (int i = 0; i < points.length; i++) text.add("(" + (i + 1) + ")" + points[i]);
                text.add(o[2] + (o[4].isEmpty() ? "" : ", Телефон водителя:" + o[4]));
                rows.add("[" + q(id) + "," + q(text.toString()) + "," + q(o[3]) + "]");
            });
        }
        return rows.toString();
    }

    /**
     * A client's "Cancel:<id>[;reason]": the order is no longer current; false if the phone has no such
     * order or it is performed ("Выполнен"), which stays.
     */
    boolean cancelClientOrder(String phone, String id) {
        synchronized (data.clientOrders) {
            String[] o = data.clientOrders.get(id.strip());
            return o != null && o[0].equals(StandInData.phone(phone)) && !o[3].equals("Выполнен") && data.clientOrders.remove(id.strip()) != null;
        }
    }

    // ---- the maps API of the intercity search (CreateMostActivity, MostSelectCityActivity) from the data's cities ----

    /** place/autocomplete (cities whose name starts with input), geocode (place_id), distancematrix ("lat,lng" origins/destinations). */
    private String mapsApi(String path, Map<String, String> p) {
        if (path.endsWith("/place/autocomplete/json")) {
            StringJoiner found = new StringJoiner(",", "[", "]");
            String input = p.getOrDefault("input", "").strip().toLowerCase();
            data.cities.forEach((id, c) -> {
                if (!input.isEmpty() && c[0].toLowerCase().startsWith(input)) found.add(obj("description", c[0], "place_id", id));
            });
            return "{\"status\":\"OK\",\"predictions\":" + found + "}";
        }
        if (path.endsWith("/geocode/json")) {
            String[] c = data.cities.get(p.getOrDefault("place_id", ""));
            if (c == null) return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
            return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":" + q(c[0])
                    + ",\"geometry\":{\"location\":{\"lat\":" + c[2] + ",\"lng\":" + c[1] + "}}}]}";
        }
        if (path.endsWith("/distancematrix/json")) {
            String[] a = p.getOrDefault("origins", "").split(","), b = p.getOrDefault("destinations", "").split(",");
            if (a.length != 2 || b.length != 2) return "{\"status\":\"INVALID_REQUEST\",\"rows\":[]}";
            double lat1 = Math.toRadians(StandInData.number(a[0])), lat2 = Math.toRadians(StandInData.number(b[0]));
            double dLon = Math.toRadians(StandInData.number(b[1]) - StandInData.number(a[1]));
            // the great-circle distance stands in for the road distance
            long meters = Math.round(6371000 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon))));
            return "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\",\"distance\":{\"text\":\"" + meters / 1000
                    + " km\",\"value\":" + meters + "}}]}]}";
        }
        return "{\"status\":\"INVALID_REQUEST\"}";
    }

    /** "<street id>;<city>;<street>;<house>#" of the street nearest to the point; ";;;" if none. */
    private String geoPoint(Map<String, String> p) {
        double lat = StandInData.number(p.getOrDefault("latitude", "0"));
        double lon = StandInData.number(p.getOrDefault("longtitude", p.getOrDefault("longitude", "0")));
        StandInData.Street best = null;
        double bestDist = Double.MAX_VALUE;
        for (StandInData.Street s : data.streets.values()) {
            double dist = Math.pow(s.lat - lat, 2) + Math.pow((s.lon - lon) * Math.cos(Math.toRadians(lat)), 2);
            if (dist < bestDist) {
                bestDist = dist;
                best = s;
            }
        }
        if (best == null || Math.sqrt(bestDist) > 0.05) return ";;;";   // farther than ~5 km
        return best.id + ";" + best.city + ";" + best.name + ";" + (best.houses.isEmpty() ? "" : best.houses.get(0)) + "#";
    }

    /** "#"-separated goods "id;descr;price;descr_for_driver;otkazatsya_mojno", or "nofing" / "error". */
    private String goods(String idBort) {
        StandInData.Driver d = data.driverByBort(idBort);
        if (d == null) return "error";
        if (data.goods.isEmpty()) return "nofing";
        StringJoiner out = new StringJoiner("#");
        synchronized (d) {
            for (StandInData.Good g : data.goods.values()) {
                boolean canRefuse = g.refundable && d.bought.contains(g.id);
                out.add(g.id + ";" + g.descr + ";" + money(g.price) + ";" + g.forDriver + ";" + canRefuse);
            }
        }
        return out.toString();
    }

    /** Base64 of a JSON array of the square's free orders, each a 27-string row (OrdersSquareActivity.fillOrderMap). */
    private String squareOrders(String square, String phone, String firma) {
        StandInData.Driver d = data.driver(phone);
        String firmId = d != null ? d.firmId : data.firm(firma).id;
        StringJoiner rows = new StringJoiner(",", "[", "]");
        synchronized (data) {
            for (StandInData.Order o : data.orders.values()) {
                if (o.done || !o.takenBy.isEmpty() || !o.firmId.equals(firmId) || !(square.isBlank() || o.square.equals(square))) {
                    continue;
                }
                String[] row = new String[27];
                java.util.Arrays.fill(row, "");
                row[0] = o.id;
                row[3] = o.text;
                row[5] = o.firmId;
                row[14] = "(" + o.lon + "," + o.lat + ")";
                row[19] = o.square;
                row[24] = money(o.price);
                StringJoiner cells = new StringJoiner(",", "[", "]");
                for (String cell : row) cells.add(q(cell));
                rows.add(cells.toString());
            }
        }
        return Base64.getEncoder().encodeToString(rows.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String offerPage(Map<String, String> p, String webFirm) {
        StandInData.Firm f = firmOf(p, webFirm);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Оферта</title></head><body>"
                + "<h1>Пользовательское соглашение</h1><p>Службы такси «" + html(f.name) + "».</p>"
                + "<p>Телефон диспетчерской: " + html(f.phoneDisp) + ".</p></body></html>";
    }

    /** /news.html lists the firm's news, /news.html?id=N shows one of them. */
    private String newsPage(String id, String firmId) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Новости</title></head><body>");
        StandInData.News one = data.news.get(id);
        if (one != null && one.firmId.equals(firmId)) {
            b.append("<h1>").append(html(one.title)).append("</h1><p><i>").append(html(one.date)).append("</i></p><p>")
                    .append(html(one.text)).append("</p>");
        } else {
            b.append("<h1>Новости</h1><ul>");
            for (StandInData.News n : data.news.values()) {
                if (!n.firmId.equals(firmId)) continue;
                b.append("<li><a href=\"news.html?id=").append(html(n.id)).append("\">").append(html(n.date)).append(" ")
                        .append(html(n.title)).append("</a></li>");
            }
            b.append("</ul>");
        }
        return b.append("</body></html>").toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** getOptions2.php: the options of the driver's firm, [{id, name, price, state "t"/"f"}]; "error" for an unknown driver. */
    private String optionsOf(StandInData.Driver d) {
        if (d == null) return "error";
        StringJoiner out = new StringJoiner(",", "[", "]");
        synchronized (data.driverOptions) {
            for (StandInData.DriverOption o : data.driverOptions.values()) {
                if (o.firmId.equals(d.firmId)) out.add(obj("id", o.id, "name", o.name, "price", o.price, "state", o.on.contains(d.idBort) ? "t" : "f"));
            }
        }
        return out.toString();
    }

    /** The ids of the driver's options that are on ("3,7,"). */
    public String driverOptions(String phone) {
        StandInData.Driver d = data.driver(phone);
        StringBuilder ids = new StringBuilder();
        synchronized (data.driverOptions) {
            for (StandInData.DriverOption o : data.driverOptions.values()) {
                if (o.on.contains(d.idBort)) ids.append(o.id).append(',');
            }
        }
        return ids.toString();
    }

    /** updateOptions2.php: the checked option ids ("3,7,") are the driver's options from now on; "error" for anything else. */
    private String updateOptions(StandInData.Driver d, String ids) {
        if (d == null || !ids.matches("([0-9]+,)*")) return "error";
        List<String> checked = List.of(ids.split(","));
        synchronized (data.driverOptions) {
            for (StandInData.DriverOption o : data.driverOptions.values()) {
                if (!o.firmId.equals(d.firmId)) continue;
                if (checked.contains(o.id)) o.on.add(d.idBort); else o.on.remove(d.idBort);
            }
        }
        return "ok";
    }

    /** getRating.php: the driver's rating entries, [{price (points), descr, dt_end, ost (orders left, null for none)}]. */
    private String rating(StandInData.Driver d) {
        if (d == null) return "error";
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] r : data.ratings) {
            if (r[0].equals(d.idBort)) {
                out.add("{" + StandInData.members("price", r[1], "descr", r[2], "dt_end", r[3]) + ",\"ost\":" + (r[4].isEmpty() ? "null" : q(r[4])) + "}");
            }
        }
        return out.toString();
    }

    /** getMessages.php: the ready messages to the operator of the driver's firm, a JSON list of texts. */
    private String readyMessages(StandInData.Driver d) {
        if (d == null) return "error";
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (String[] m : data.messages) {
            if (m[0].equals(d.firmId)) out.add(q(m[1]));
        }
        return out.toString();
    }

    /** Where the update package under /updclient/ (beta/ for the beta) would be. */
    private Path updateFile(String path) {
        return updates.resolve(path.substring("/updclient/".length()));
    }

    private static volatile byte[] tile;

    /** The placeholder map tile: a plain light-grey 256×256 PNG, made once. */
    private static byte[] tile() throws IOException {
        if (tile == null) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256 * 256; i++) image.setRGB(i % 256, i / 256, 0xEEEEEE);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            tile = out.toByteArray();
        }
        return tile;
    }

    // ---- photo on request (the work screen's camera upload) ----

    /** Open photo requests: id_foto → the phone of the driver asked; the photos received, per driver. */
    private final Map<String, String> photoRequests = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> photos = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger photoIds = new java.util.concurrent.atomic.AtomicInteger(7000);

    /** Asks a connected driver for a photo within ms: the id_foto dialog; the request's id. */
    public String requestPhoto(String phone, String text, int ms) {
        String id = String.valueOf(photoIds.incrementAndGet());
        photoRequests.put(id, StandInData.phone(phone));
        sendToDriver(phone, "dialog:text_dialoga:id_foto=" + id + "@" + text + "button_dialoga:OK:ok fototime_dialoga:" + ms + ":ok foto", true);
        return id;
    }

    /** sendFoto2.php: "ok" for a photo answering an open request of that driver, "norecord" for no such request. */
    private String storePhoto(String phone, String id, String scan) {
        if (scan.isBlank()) return "error";
        if (!photoRequests.remove(id, StandInData.phone(phone))) return "norecord";
        photos.computeIfAbsent(StandInData.phone(phone), k -> new java.util.concurrent.CopyOnWriteArrayList<>())
                .add(Base64.getMimeDecoder().decode(scan));
        return "ok";
    }

    /** The photos a driver has sent, in order of arrival. */
    public List<byte[]> photos(String phone) {
        return photos.getOrDefault(StandInData.phone(phone), List.of());
    }

    // ---- command line ----

    /**
     * {@code java -cp <classes> standin.StandInServer [dataFile] [httpPort] [socketPort]}. Stdin
     * lines: {@code <phone> <line>} sends the line encrypted, {@code <phone> !plain <line>} plain,
     * {@code <phone> !offer <orderId>} offers an order, {@code !drop} closes all driver sockets.
     */
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/server/data.properties");
        StandInServer server = new StandInServer(file);
        server.setLogger(System.out::println);
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("http=" + server.httpPort() + " socket=" + server.socketPort());
        server.data.firms.keySet().forEach(id -> System.out.println("firm " + id + " web=" + server.webAddress(id)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.equals("!drop")) {
                server.dropConnections();
                continue;
            }
            int space = line.indexOf(' ');
            if (space < 0) continue;
            String phone = line.substring(0, space);
            String rest = line.substring(space + 1);
            if (rest.startsWith("!offer ")) {
                System.out.println(server.offerOrder(phone, rest.substring(7).strip()) ? "offered" : "can't offer now");
            } else if (rest.startsWith("!plain ")) {
                server.sendToDriver(phone, rest.substring(7), false);
            } else {
                server.sendToDriver(phone, rest, true);
            }
        }
        new CountDownLatch(1).await();   // stdin closed: keep serving until killed
    }
}
