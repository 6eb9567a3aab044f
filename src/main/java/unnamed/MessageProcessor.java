/*
 * Turns the server's line protocol for one socket session into application state and screen
 * updates. readLoop reads lines from the session and handles some of them in plain text:
 * keep-alives, the tc echo, the token, errors, hot orders and login failure markers. It decrypts
 * the rest, completes login and one-time start-up, and passes the plain text to dispatchMessage,
 * which picks a handler by prefix and strips that prefix first. Handlers mostly write fields of
 * the shared application object, session.app, and post view changes to the handlers of the main
 * activity, the worksheet or other screens. Dialog lines go through handleDialogLines,
 * handleDialogMessage and showOrderDialog. Hot-order lines go through processCommands, updateOrder
 * and containsInMap, which keep the parallel square lists on the application in step. The fields
 * zoneParts, soundPlayed, lastDialogInfo and heartbeat carry state from one line to the next, so
 * handlers that read them depend on an earlier message having set them.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import telsanix.activity.ChatClientActivity;
import telsanix.activity.InfoOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM2;
import telsanix.activity.OrdersSquareActivity3;
import telsanix.activity.PriceActivity;
import telsanix.activity.ViewOrderActivityOSM;
import telsanix.activity.Worksheet;
import telsanix.activity.goHomeActivity;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Every handler reads and writes the shared application object reached as session.app. The fields
 * below hold only the state that has to carry over from one server line to the next.
 */
public class MessageProcessor {
    public HeartbeatTimer heartbeat;
    /**
     * The firm and date pair from the last md5zone: payload, split on @. handlePriceZones writes
     * it and saveZones reads both entries for the pricezones: reply, so storing zones relies on an
     * md5zone: line having arrived first. If the last split did not give two parts, saveZones
     * fails and only logs.
     */
    public String[] zoneParts;
    /**
     * Loop flag checked at the top of each readLoop pass. readLoop clears it when a non-IO
     * exception escapes, and again on every exit, after which another pass on this instance stops
     * at once.
     */
    public boolean running = true;
    /**
     * Stays true until readLoop sees a line while logged in with at least one session registered.
     * The one-time start-up then runs and clears it, so start-up happens at most once per
     * processor.
     */
    public boolean pendingStart = true;
    /**
     * The last dialog_info report sent by handleDialogLines. Its id_dialoga and date_dialoga are
     * copied into the _prev fields of the next report, and the field is replaced only after
     * sendCommand for that next report returns.
     */
    public JSONObject lastDialogInfo = null;
    /**
     * Stops repeated alert sounds within one batch. processCommands and handleOrderJson reset it
     * to false; the first alert raised by handleChatText or containsInMap sets it to true, and
     * startAlert then plays nothing more.
     */
    public boolean soundPlayed = false;
    /**
     * The connection this processor reads from and replies on; its app field is the shared
     * application object.
     */
    public SocketConnectionThread session;

    public MessageProcessor(SocketConnectionThread session) {
        this.session = session;
        running = true;
    }

    /**
     * Chooses a handler by testing prefixes in a fixed order. The first match wins and later
     * branches are not tried. Each branch removes the prefix with replaceFirst, which takes a
     * regular expression; none of the prefixes contain regex metacharacters, so the literal text
     * at the start is what gets removed. A line that matches nothing is dropped without any
     * message.
     */
    public void dispatchMessage(String message) {
        try {
            // Only column 0 of each row is filled, so the array works as a table from fixed
            // indexes to prefixes. Indexes 6, 7, 8 and 37 serve as field markers inside a dialog
            // line rather than as line prefixes.
            String[][] prefixes = new String[39][2];
            prefixes[0][0] = "dialog:";
            prefixes[1][0] = "phone_driver:";
            prefixes[2][0] = "text_na_ekrane:";
            prefixes[3][0] = "button_na_ekrane:";
            prefixes[4][0] = "menu_na_ekrane:";
            prefixes[5][0] = "balance:";
            prefixes[6][0] = "text_dialoga:";
            prefixes[7][0] = "button_dialoga:";
            prefixes[8][0] = "time_dialoga:";
            prefixes[9][0] = "var:";
            prefixes[10][0] = "p:";
            prefixes[11][0] = "time_podachi:";
            prefixes[12][0] = "id_bort:";
            prefixes[13][0] = "parallel:";
            prefixes[14][0] = "parallel_free:";
            prefixes[15][0] = "text_predz:";
            prefixes[16][0] = "del:";
            prefixes[17][0] = "text_mypredz:";
            prefixes[18][0] = "delmy:";
            prefixes[19][0] = "admin:";
            prefixes[20][0] = "knopka_phone:";
            prefixes[21][0] = "queue:";
            prefixes[22][0] = "status:";
            prefixes[23][0] = "pozivnoi:";
            prefixes[24][0] = "getlog:";
            prefixes[25][0] = "lmsg:";
            prefixes[26][0] = "hotorders:";
            prefixes[27][0] = "zones:";
            prefixes[28][0] = "opt:";
            prefixes[29][0] = "sborlog:";
            prefixes[30][0] = "md5zone:";
            prefixes[31][0] = "pricezones:";
            prefixes[32][0] = "chat:";
            prefixes[33][0] = "settings:";
            prefixes[34][0] = "pricezonesmg:";
            prefixes[35][0] = "routes:";
            prefixes[36][0] = "orders:";
            prefixes[37][0] = "id_dialoga:";
            prefixes[38][0] = "list_orders:";
            if (message.startsWith(prefixes[0][0])) {
                String dialogContent = message.replaceFirst(prefixes[0][0], "");

                // Turns the labelled dialog into #-separated fields: the text marker is removed,
                // and the button, time and id markers become #. Example:
                // dialog:text_dialoga:Hibutton_dialoga:OKtime_dialoga:30id_dialoga:7 becomes
                // Hi#OK#30#7, which gives screen, buttons, time and id. A # inside any field adds
                // an extra split.
                dialogContent = dialogContent.replaceFirst(prefixes[6][0], "").replace(prefixes[7][0], "#").replace(prefixes[8][0], "#").replace(prefixes[37][0], "#");
                String[] dialogLines = dialogContent.split("#");
                // String.split drops trailing empty fields, so Hi#OK# yields only two parts and is
                // reported as a parse error. Three parts (no id) and four parts (with id) go to
                // handleDialogLines.
                if (dialogLines.length >= 3) {
                    handleDialogLines(dialogLines);
                } else if (!dialogContent.equals("##") && !dialogContent.equals("###")) {
                    // The raw line is appended to the localized error so the driver can see what
                    // failed to parse.
                    String errorDialog = session.app.getStr(R.string.error_parsing_the_output_of_the_dialog_box);
                    showDriverText(errorDialog + ":" + message);
                } else {
                    // When every field is empty, ## or ### splits to nothing. The empty call
                    // clears the pending flag and the loader, and if any dialog texts are stored
                    // it wipes them.
                    handleDialogMessage("", "", "", "", "");
                }
            } else if (message.startsWith("move_money_status:")) {
                String resultText;
                // The payload must be a JSON object whose move_money_to_client field is t on
                // success. Any other value, or text not starting with {, shows the failure string
                // followed by the raw payload. A missing field throws into the outer catch, so no
                // toast appears.
                String statusJson = message.replaceFirst("move_money_status:", "");
                if (statusJson.startsWith("{")) {
                    JSONObject statusObj = new JSONObject(statusJson);
                    String success = statusObj.getString("move_money_to_client");
                    if (success.equals("t")) {
                        resultText = session.app.getStr(R.string.money_transfer_succes);
                    } else {
                        resultText = session.app.getStr(R.string.money_transfer_fail) + ":" + statusJson;
                    }
                } else {
                    resultText = session.app.getStr(R.string.money_transfer_fail) + ":" + statusJson;
                }
                showToast(resultText);
            } else if (message.startsWith("gorod:")) {
                // Stores the city name exactly as received, with no validation.
                String city = message.replaceFirst("gorod:", "");
                session.app.city = city;
            } else if (message.startsWith("order_bort:")) {
                // The order_bort: payload must be a JSON array; validateJson passes the parsed
                // array to setOrders.
                String jsonPayload = message.replaceFirst("order_bort:", "");
                validateJson(jsonPayload);
            } else if (message.startsWith(prefixes[36][0])) {
                // The orders: prefix (index 36) feeds showRoutes, which builds a RoutesScreen. The
                // routes: prefix (index 35) below carries the routes table that applyRoutes
                // stores.
                String routesPayload = message.replaceFirst(prefixes[36][0], "");
                showRoutes(routesPayload);
            } else if (message.startsWith(prefixes[38][0])) {
                // list_orders: carries a JSON array of map order commands, handled by
                // handleOrderJson.
                String orderPayload = message.replaceFirst(prefixes[38][0], "");
                handleOrderJson(orderPayload);
            } else if (message.startsWith(prefixes[33][0])) {
                String settingsPayload = message.replaceFirst(prefixes[33][0], "");
                applySettings(settingsPayload);
            } else if (message.startsWith(prefixes[35][0])) {
                String routesPayload = message.replaceFirst(prefixes[35][0], "");
                applyRoutes(routesPayload);
            } else if (message.startsWith(prefixes[2][0])) {
                // Free text for the worksheet message area; showDriverText also hides the loader
                // and logs the text.
                String screenText = message.replaceFirst(prefixes[2][0], "");
                showDriverText(screenText);
            } else if (message.startsWith(prefixes[3][0])) {
                // The button text drives setDriverStatus, which also derives the numeric driver
                // status from the words in it.
                String text = message.replaceFirst(prefixes[3][0], "");
                setDriverStatus(text);
            } else if (message.startsWith(prefixes[4][0])) {
                String text = message.replaceFirst(prefixes[4][0], "");
                setScreenMenu(text);
            } else if (message.startsWith(prefixes[10][0])) {
                // Carries a target point as (x,y), or the word clear.
                String payload = message.replaceFirst(prefixes[10][0], "");
                handleGoToPoints(payload);
            } else if (message.startsWith(prefixes[11][0])) {
                // Pickup time for the countdown; an empty payload stops it.
                String payload = message.replaceFirst(prefixes[11][0], "");
                handleDeadline(payload);
            } else if (message.startsWith(prefixes[12][0])) {
                String payload = message.replaceFirst(prefixes[12][0], "");
                storeBortId(payload);
            } else if (message.startsWith(prefixes[9][0])) {
                // An encoded key:value list, decoded by applyServerParams.
                String paramsText = message.replaceFirst(prefixes[9][0], "");
                applyServerParams(paramsText);
            } else if (message.startsWith(prefixes[5][0])) {
                // The balance as a decimal string; setPrice also marks the driver online.
                String balanceText = message.replaceFirst(prefixes[5][0], "");
                setPrice(balanceText);
            }else if (message.startsWith(prefixes[13][0])) {
                String payload = message.replaceFirst(prefixes[13][0], "");
            }else if (message.startsWith(prefixes[14][0])) {
                String payload = message.replaceFirst(prefixes[14][0], "");
            }else if (message.startsWith(prefixes[15][0])) {
                String payload = message.replaceFirst(prefixes[15][0], "");
            }else if (message.startsWith(prefixes[16][0])) {
                String payload = message.replaceFirst(prefixes[16][0], "");
            }else if (message.startsWith(prefixes[17][0])) {
                String payload = message.replaceFirst(prefixes[17][0], "");
                // text_mypredz: adds or replaces one of the driver's own pre-orders; delmy: below
                // removes one by numeric id.
                handleOrderDetails(payload);
            }else if (message.startsWith(prefixes[18][0])) {
                String payload = message.replaceFirst(prefixes[18][0], "");
                deleteOrder(payload);
            }else if (message.startsWith(prefixes[19][0])) {
                String payload = message.replaceFirst(prefixes[19][0], "");
                // admin: can only switch admin mode on; see setFlagT.
                setFlagT(payload);
            }else if (message.startsWith(prefixes[20][0])) {
                String payload = message.replaceFirst(prefixes[20][0], "");
                // Six phone fields, stored together with the current driver and car details.
                savePhoneRecord(payload);
            }else if (message.startsWith(prefixes[21][0])) {
                String payload = message.replaceFirst(prefixes[21][0], "");
                setDriverNote(payload);
            }else if (message.startsWith(prefixes[22][0])) {
                String payload = message.replaceFirst(prefixes[22][0], "");
                // The status text kept in statusText; containsInMap compares it with the
                // ready-status string.
                setOrderStatus(payload);
            }else if (message.startsWith(prefixes[23][0])) {
                String payload = message.replaceFirst(prefixes[23][0], "");
                // The call sign, used by the chat handlers to skip SOS and alarm-end messages sent
                // by this driver.
                setCallSign(payload);
            }else if (message.startsWith(prefixes[24][0])) {
                String payload = message.replaceFirst(prefixes[24][0], "");
                // getlog: switches track recording on or off; see setSoundFlag.
                setSoundFlag(payload);
            }else if (message.startsWith(prefixes[25][0])) {
               String payload = message.replaceFirst(prefixes[25][0], "");
                // lmsg: clears the stored taxometer point flag, but only for one specific payload.
                clearTaxometerFlags(payload);
            }else if (message.startsWith(prefixes[26][0])) {
                String payload = message.replaceFirst(prefixes[26][0], "");
            }else if (message.startsWith(prefixes[27][0])) {
                String payload = message.replaceFirst(prefixes[27][0], "");
                // Zone text for the square screen.
                setSquareText(payload);
            }else if (message.startsWith(prefixes[28][0])) {
                String payload = message.replaceFirst(prefixes[28][0], "");
                // A comma list of taxometer settings; see applyTaxometerStatus for the field
                // order.
                applyTaxometerStatus(payload);
            }else if (message.startsWith(prefixes[29][0])) {
                String payload = message.replaceFirst(prefixes[29][0], "");
                // sborlog: switches log collection from an integer flag.
                applyChatFlag(payload);
            }else if (message.startsWith(prefixes[30][0])) {
                String payload = message.replaceFirst(prefixes[30][0], "");
                // md5zone: and pricezones: work as a pair. The first checks the local zone cache
                // and requests zones when they are missing; the second stores the zones the server
                // sends back.
                handlePriceZones(payload);
            }else if (message.startsWith(prefixes[31][0])) {
                String payload = message.replaceFirst(prefixes[31][0], "");
                saveZones(payload);
            }else if (message.startsWith(prefixes[32][0])) {
                String payload = message.replaceFirst(prefixes[32][0], "");
                // chat: payloads carry their own sub-prefixes (r:, pers:, w:, upd:) or a bare JSON
                // array.
                handlePersonalOrders(payload);
            }else if (message.startsWith(prefixes[34][0])) {
                String payload = message.replaceFirst(prefixes[34][0], "");
                // pricezonesmg: is applied directly, with no caching.
                session.app.applyMgPriceZones(payload);
            } else if (message.startsWith("do_start_working:")) {
                // The payload is the work start time in milliseconds, as text.
                String payload = message.replaceFirst("do_start_working:", "");
                startWorking(payload);
            } else if (message.startsWith("pol_hochu_domoi:")) {
                String payload = message.replaceFirst("pol_hochu_domoi:", "");
                // The payload is stored before the screen opens. The screen is started from the
                // main activity, so a missing main activity throws and the outer catch only logs
                // it.
                session.app.setGoHomeInfo(payload);

                Intent intent = new Intent();
                intent.setClass(session.app.mainActivity, goHomeActivity.class);
                session.app.mainActivity.startActivity(intent);

            } else if (message.equals("dismiss_loader")) {
                // Exact match, with no colon and no payload.
                session.app.hideLoader();
            } else if (message.startsWith("chat_client:")) {
                // chat_client: payloads start with upd: or add:; handleChatClient ignores anything
                // else.
                String clientPayload = message.replaceFirst("chat_client:", "");
                handleChatClient(clientPayload);
            } else if (message.startsWith("info_order:")) {
                // info_order: opens the order info screen with the raw JSON. info_order2: shows an
                // order by id on the map list screen. info_order3: opens the second map list
                // screen with the raw JSON.
                String payload = message.replaceFirst("info_order:", "");
                openInfoOrder(payload);
            } else if (message.startsWith("info_order2:")) {
                String payload = message.replaceFirst("info_order2:", "");
                openMapInfoOrder(payload);
            } else if (message.startsWith("info_order3:")) {
                String payload = message.replaceFirst("info_order3:", "");
                openInfoOrder2(payload);
            } else if (message.startsWith("cars:")) {
                String carsPayload = message.replaceFirst("cars:", "");
                // An empty list returns here and leaves the stored cars setting unchanged.
                if (carsPayload.length() <= 0) {
                    return;
                }
                try {
                    // The array is parsed and then saved in re-serialized form, so only
                    // well-formed JSON is stored and its formatting may differ from what was
                    // received. A parse failure is logged and nothing is saved.
                    JSONArray array = new JSONArray(carsPayload);
                    session.app.saveSetting("cars", array.toString());
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            } else if (message.startsWith("cur_car:")) {
                // Same rule as cars:, except the payload must be a single JSON object.
                String carPayload = message.replaceFirst("cur_car:", "");
                if (carPayload.length() <= 0) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(carPayload);
                    session.app.saveSetting("cur_car", object.toString());
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }
            else if (message.startsWith("list_orders:")) {
                String payload = message.replaceFirst("list_orders:", "");
            } else if (message.startsWith("del_square")) {
                // Matched by prefix without a colon. Clears the squares on the open square screen,
                // or in the stored state when that screen is not open.
                if (session.app.squareActivity != null) {
                    session.app.squareActivity.resetSquares();
                }else{
                    session.app.clearSquares();
                }
            }
        } catch (Exception ex) {
            // Handler failures end up here and are only logged, so one bad line does not end
            // readLoop.
            session.app.logError(ex);
        }
    }

    /**
     * Stores the routes table from routes: payloads; text not starting with { is ignored. Parsing
     * happens before either assignment, so a malformed object leaves both routesTable and the
     * tableRoutes setting as they were. A valid object replaces the in-memory table and the raw
     * text is persisted.
     */
    public final void applyRoutes(String routesPayload) {
        try {
            if(routesPayload.startsWith("{")){
                session.app.routesTable = new JSONObject(routesPayload);
                session.app.saveSetting("tableRoutes", routesPayload);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Turns log collection on for a positive integer and off for zero or a negative one. A blank
     * payload changes nothing. The payload is parsed without trimming, so surrounding spaces raise
     * NumberFormatException, which is logged and leaves the flag as it was.
     */
    public final void applyChatFlag(String flagPayload) {
        try {
            if(flagPayload.trim().length() > 0){
                int ps = Integer.parseInt(flagPayload);
                if (ps > 0) {
                    session.app.collectLogs = true;
                } else {
                    session.app.collectLogs = false;
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Passes the raw settings: payload to loadSettings without any checks.
     */
    public final void applySettings(String settingsPayload) {
        session.app.loadSettings(settingsPayload);
    }

    /**
     * Applies server parameters of the form key:value;key:value after decoding. The recognised
     * keys are ph_client, predv, t2 and t; other keys are skipped. Example: ph_client:X;t:5 sets
     * clientPhone to X and calls setTariff with 5. Each value is only the second colon-separated
     * piece, so a value containing a colon is cut there. A recognised key with no colon throws,
     * which stops the remaining pairs.
     */
    public void applyServerParams(String params) {
        try {
            // A decode failure is logged and the loop below then runs on the undecoded text. The
            // return is reached only if logging itself throws.
            params = session.app.decodeParams(params);
        } catch (Exception ex) {
            try {
                session.app.logError(ex);
            } catch (Exception ex2) {
                session.app.logError(ex2);
                return;
            }
        }
        try {
            String[] pairs = params.split(";");
            for (String pair : pairs) {
                String[] parts = pair.split(":");
                if (parts[0].equals("ph_client")) {
                    session.app.clientPhone = parts[1];
                } else if (parts[0].equals("predv")) {
                    // predv starts a shift only once. When timeStartShift already holds a non-zero
                    // time, only the free-time counter is reset; otherwise the current time
                    // becomes the shift start.
                    String startShift = session.app.getSetting("timeStartShift");
                    if (!startShift.equals("") && !startShift.equals("0")) {
                        session.app.timeShiftFree = 0;
                        session.app.saveSetting("timeShiftFree", String.valueOf(session.app.timeShiftFree));
                    } else {
                        long now = System.currentTimeMillis();
                        session.app.saveSetting("timeStartShift", String.valueOf(now));
                        session.app.timeShiftFree = 0;
                        session.app.saveSetting("timeShiftFree", String.valueOf(session.app.timeShiftFree));
                        // The countdown starts on the main activity's handler. Without both the
                        // worksheet and the main activity, only the settings are written.
                        if (session.app.worksheet != null && session.app.mainActivity != null) {
                            session.app.mainActivity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        session.app.worksheet.startCountdown(now, 0);
                                    } catch (Exception ex) {
                                        session.app.logError(ex);
                                    }
                                }
                            });
                        }
                    }
                } else if (parts[0].equals("t2")) {
                    // t2 is saved raw as tax_var, while t is passed to setTariff.
                    session.app.saveSetting("tax_var", parts[1]);
                } else if (parts[0].equals("t")) {
                    session.app.setTariff(parts[1]);
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Decides from a firm@date payload whether the cached zones are current. If a cached row
     * exists for that firm and date, its fourth column is applied. With no row, the server is
     * asked for zones with getzone and the firm's older rows are deleted; the later pricezones:
     * reply is stored by saveZones under the same firm and date. A payload that does not split
     * into two parts only overwrites zoneParts.
     */
    public final void handlePriceZones(String payload) {
        Cursor mCursor = null;
        try {
            zoneParts = payload.split("@");
            if (zoneParts.length == 2) {
                ZoneDatabase mDB = session.app.getZoneDatabase();
                mCursor = mDB.queryByFirmAndDate(zoneParts[0], zoneParts[1]);
                int count = mCursor.getCount();
                // getzone is sent before the delete, so the request goes out even if the delete
                // then throws.
                if (count == 0) {
                    session.app.sendCommand("getzone");
                    mDB.deleteByFirm(zoneParts[0]);
                } else {
                    mCursor.moveToFirst();
                    String zoneText = mCursor.getString(3);
                    session.app.applyPriceZones(zoneText);
                }
                mCursor.close();
                // The log records the payload and the number of matching rows; 0 means zones were
                // requested.
                session.app.log("doPriceZones message:" + payload + " size:" + count);
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }

    /**
     * Applies the zones from a pricezones: payload and caches them under the firm and date held in
     * zoneParts. applyPriceZones runs first, so the zones take effect even when zoneParts is null
     * or short and the insert then fails and is logged.
     */
    public final void saveZones(String payload) {
        try {
            session.app.applyPriceZones(payload);
            ZoneDatabase mDB = session.app.getZoneDatabase();
            String firm = zoneParts[0];
            String date = zoneParts[1];
            ContentValues values = new ContentValues();
            values.put("namefirm", firm);
            values.put("date", date);
            values.put("zones", payload);
            mDB.database.insert("zones", null, values);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Handles chat payloads by sub-prefix. r: sets chatState. pers: appends personal messages and
     * may play the chat sound. w: sets chatState, empties chatMessages and returns. upd: replaces
     * existing chat messages by id. Any other text is a JSON array of new chat messages: it
     * becomes the whole list when chatMessages is null and is appended otherwise.
     */
    public final void handlePersonalOrders(String request) {
        String sosCoord = "";
        try {
            if (request.startsWith("r:")) {
                // replace removes every occurrence of r:, not only the prefix, before the rest is
                // stored as chatState.
                String orderInfo = request.replace("r:", "");
                session.app.chatState = orderInfo;
            } else {
                if (request.startsWith("pers:")) {
                    String orderInfo = request.replace("pers:", "");
                    // Each element must itself be an array. Each one is appended to
                    // personalMessages without checking for duplicates.
                    JSONArray jorders = new JSONArray(orderInfo);
                    for (int i = 0; i < jorders.length(); i++) {
                        JSONArray orders = jorders.getJSONArray(i);
                        session.app.personalMessages.put(orders);
                    }
                    // Unread messages are counted over the whole personalMessages list, not just
                    // this batch; an entry is unread when its fifth element is not t. If reading
                    // fails part way, the error is logged and the partial count is used.
                    int unreadNum = 0;
                    try {
                        for (int i = 0; i < session.app.personalMessages.length(); i++) {
                            JSONArray jsonArray = session.app.personalMessages.getJSONArray(i);
                            if (!jsonArray.getString(4).equals("t")) {
                                unreadNum = unreadNum + 1;
                            }
                        }
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                    // The chat sound plays only when something is unread, the show_chat_tab
                    // setting is 1 and chat sounds are enabled.
                    if (unreadNum > 0) {
                        if (session.app.getIntSetting("show_chat_tab") == 1) {
                            if (session.app.chatSoundEnabled) {
                                session.app.playSound("chat_msg", session.app.getSoundVolume());
                            }
                        }
                    }
                    String txtUnread = String.valueOf(unreadNum);
                } else {
                    // Both w:unlock and other w: payloads store the text after w: as chatState and
                    // start an empty chat list. Returning here skips refreshMap.
                    if (request.startsWith("w:")) {
                        if (request.startsWith("w:unlock")) {
                            String orderInfo = request.replace("w:", "");
                            session.app.chatState = orderInfo;
                            session.app.chatMessages = new JSONArray();
                        } else {
                            String orderInfo = request.replace("w:", "");
                            session.app.chatState = orderInfo;
                            session.app.chatMessages = new JSONArray();
                        }
                        return;
                    }
                    // upd: applies only when a chat list already exists.
                    if (request.startsWith("upd:") && session.app.chatMessages != null) {
                        String orderInfo = request.replace("upd:", "");

                        JSONArray jorders = new JSONArray(orderInfo);
                        if (jorders.length() == 1) {
                            try {
                                String text = jorders.getJSONArray(0).getString(3);
                                // For a single update, the last (...) group in the third element
                                // is taken as the sender tag. If the fourth element contains the
                                // localized alarm-end text and the tag is not this driver's call
                                // sign, the trev_otboi sound plays.
                                Pattern r = Pattern.compile("\\((.*?)\\)");
                                r.matcher(text);
                                Matcher matcher = r.matcher(jorders.getJSONArray(0).getString(2));
                                while (matcher.find()) {
                                    sosCoord = matcher.group(1);
                                }
                                if (text.contains(session.app.getStr(R.string.key_end_alarm)) && !session.app.callSign.equals(sosCoord)) {
                                    session.app.playSound("trev_otboi", session.app.getSoundVolume());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Each stored message whose first element equals an update's first element
                        // is replaced in place. Updates with no matching id are not added.
                        for (int i = 0; i < session.app.chatMessages.length(); i++) {
                            for (int j = 0; j < jorders.length(); j++) {
                                if (session.app.chatMessages.getJSONArray(i).get(0).equals(jorders.getJSONArray(j).get(0))) {
                                    session.app.chatMessages.put(i, jorders.getJSONArray(j));
                                }
                            }
                        }
                    } else if (session.app.chatMessages == null) {
                        // With no list yet, the whole payload becomes the chat list, and no sound
                        // or SOS check runs.
                        session.app.chatMessages = new JSONArray(request);
                    } else {
                        // Remembers whether the list was empty before this batch. For an empty
                        // list, no refresh task is posted after the append.
                        boolean lempty = false;
                        if (session.app.chatMessages.length() == 0) {
                            lempty = true;
                        }
                        JSONArray jorders = new JSONArray(request);
                        if (jorders.length() == 1) {
                            try {
                                // A single new message is checked for SOS. id gets the last (...)
                                // group of its text, used as coordinates, and smsphoneCoord gets
                                // the last (...) group of its third element, which is compared
                                // with the call sign.
                                String text = jorders.getJSONArray(0).getString(3);
                                Pattern r = Pattern.compile("\\((.*?)\\)");
                                Matcher m2 = r.matcher(text);
                                String id = "";
                                while (m2.find()) {
                                    id = m2.group(1);
                                }
                                Matcher matcher = r.matcher(jorders.getJSONArray(0).getString(2));
                                String smsphoneCoord = "";
                                while (matcher.find()) {
                                    smsphoneCoord = matcher.group(1);
                                }
                                // SOS handling needs the word SOS in the text, a non-empty
                                // coordinate group and a sender tag other than this driver's call
                                // sign. Otherwise the normal chat sound may play.
                                if (text.contains("SOS") && id.length() > 0 && !session.app.callSign.equals(smsphoneCoord)) {
                                    try {
                                        String coord = jorders.getJSONArray(0).get(2).toString();

                                        if (session.app.worksheet != null && session.app.mainActivity != null) {
                                            Location lm = session.app.getLastLocation();
                                            // The coordinate group is x,y. y is passed to distance
                                            // as the latitude and x as the longitude. Example:
                                            // text SOS (10.5,20.25) gives x 10.5 and y 20.25,
                                            // measured against the last known location.
                                            String[] cid = id.split(",");
                                            Double x = Double.valueOf(cid[0]);
                                            Double y = Double.valueOf(cid[1]);
                                            if (lm != null) {
                                                double dist = session.app.distance(y, lm.getLatitude(), x, lm.getLongitude());

                                                String d = session.app.screenButtons;
                                                // The navigation dialog opens only when distance
                                                // returns at most 500 and no screen buttons are
                                                // active. The rounded distance and the localized
                                                // meters word are appended to the message text
                                                // first.
                                                if (dist <= 500 && session.app.screenButtons.equals("")) {
                                                    String distLoc = session.app.getStr(R.string.distance_to_the_driver);
                                                    String metr = session.app.getStr(R.string.metrov);
                                                    jorders.getJSONArray(0).put(3, text + " " + distLoc + " " + String.valueOf(Math.round(dist)) + " " + metr);
                                                    session.app.worksheet.showNavigateDialog(jorders.getJSONArray(0));
                                                }
                                            }
                                        }
                                        // The alarm sound plays at alarmVolume for every
                                        // qualifying SOS, whether or not a location was known or
                                        // the dialog was shown, unless something earlier in this
                                        // block throws.
                                        session.app.playSound("trev", session.app.alarmVolume);
                                    } catch (Exception ex) {
                                        session.app.logError(ex);
                                    }
                                } else if (session.app.chatSoundEnabled && session.app.getIntSetting("show_chat_tab") == 1) {
                                    // An ordinary single message plays the chat sound only with
                                    // chat sounds enabled and the show_chat_tab setting at 1. A
                                    // batch of several messages plays nothing.
                                    session.app.playSound("chat_msg", session.app.getSoundVolume());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // After the loop, j equals the number of appended messages, which is
                        // passed to ChatRefreshTask as the count.
                        int j = 0;
                        for (j = 0; j < jorders.length(); j++) {
                            session.app.chatMessages.put(jorders.getJSONArray(j));
                        }
                        if (!lempty) {
                            String countText = String.valueOf(j);
                            try {
                                if (session.app.mainActivity != null) {
                                    session.app.mainActivity.handler.post(new ChatRefreshTask(this, countText));
                                }
                            } catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    }
                }
                // Runs for pers:, upd: and plain-array payloads; r: and w: do not reach it.
                refreshMap();
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Removes one pre-order by id and recomputes the pre-order badge. The payload must be a
     * decimal id; otherwise Long.parseLong throws before anything is removed, though the loader is
     * already hidden. The id is removed from both the pre-order store and deliveryOrders, and the
     * count and color then come from rescanning all remaining rows.
     */
    public void deleteOrder(String payload) {
        Cursor cursorPhone = null;
        try {
            session.app.hideLoader();
            String idorder = payload;
            session.app.getPredzDao().deleteById(Long.parseLong(idorder));
            session.app.deliveryOrders.remove(idorder);
            cursorPhone = session.app.getPredzDao().queryAll();
            int count = cursorPhone.getCount();
            // The color is reset first and set to red when any remaining row has red in its third
            // column, so deleting the last red pre-order clears it. Example: rows red and green
            // remain, giving count 2 and color red.
            session.app.preOrderColor = "";
            while (cursorPhone.moveToNext()) {
                String ord = cursorPhone.getString(2);
                if (ord.equals("red")) {
                    session.app.preOrderColor = "red";
                }
            }
            cursorPhone.close();
            session.app.preOrderCount = String.valueOf(count);

            if (session.app.mainActivity != null) {
                // View updates run on the main activity's handler. The list screen refreshes only
                // when it is open, and markers are removed only when the worksheet exists.
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.updatePredzakazIcon(session.app.preOrderColor);

                            if (myPredzakazActivity.instance != null) {
                                myPredzakazActivity.instance.refreshList();
                            }
                            if (session.app.worksheet != null) {
                                session.app.worksheet.refreshOrderMarkers("del", idorder);
                            }
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        } finally {
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }
    }

    /**
     * Only the exact value t has an effect, turning admin mode on; no value turns it off here.
     */
    public void setFlagT(String request) {
        try {
            if (request.equals("t")) {
                session.app.adminMode = true;
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Stores exactly six name:value phone items together with the current driver, car and firm
     * fields; any other count returns at once. An empty table gets an insert, a single row is
     * updated by its id, and two or more rows leave the table untouched. Each value is the second
     * colon-separated piece, so Main:X gives X, and a missing colon throws before anything is
     * written.
     */
    public final void savePhoneRecord(String payload) {
        Cursor cursorOrder = null;
        try {
            String[] phones = payload.split(";");
            if (phones.length != 6) {
                return;
            }
            OrderDatabase mDB = session.app.getPhoneDatabase();
            cursorOrder = mDB.queryAll();
            int count = cursorOrder.getCount();
            if (count == 0) {
                ContentValues values = mDB.buildValues(phones[0].split(":")[1],
                        phones[1].split(":")[1],
                        phones[2].split(":")[1],
                        phones[3].split(":")[1],
                        phones[4].split(":")[1],
                        phones[5].split(":")[1],
                        session.app.driverName,
                        session.app.carNumber,
                        session.app.carModel,
                        session.app.carColor,
                        session.app.driverPhone,
                        session.app.firmName,
                        session.app.firmPhone,
                        session.app.districtName,
                        String.valueOf(session.app.taxometerStatus));
                mDB.db.insert("phone", null, values);
            } else if (count == 1) {
                if (cursorOrder.moveToFirst()) {
                    long idrec = cursorOrder.getLong(0);
                    mDB.updatePhone(idrec,
                            phones[0].split(":")[1],
                            phones[1].split(":")[1],
                            phones[2].split(":")[1],
                            phones[3].split(":")[1],
                            phones[4].split(":")[1],
                            phones[5].split(":")[1],
                            session.app.driverName,
                            session.app.carNumber,
                            session.app.carModel,
                            session.app.carColor,
                            session.app.driverPhone,
                            session.app.firmName,
                            session.app.firmPhone,
                            session.app.districtName,
                            String.valueOf(session.app.taxometerStatus));
                }
            }
            cursorOrder.close();
        } catch (Exception ex) {
            session.app.logError(ex);
        } finally {
            if (cursorOrder != null) {
                cursorOrder.close();
            }
        }
    }

    /**
     * Handles a dialog whose button text carries js={...}. It reads the optional fname, voice,
     * bonus_voice and dop_adres from the JSON, schedules the spoken announcements on a new thread
     * and sends the 02: acknowledgement. The JSON is the last non-greedy {...} match, so nested
     * braces cut it short, and a failed parse also skips the acknowledgement.
     */
    public void handleVoiceMessage(String request, String firm) {
        try {
            String s = "";
            Pattern r = Pattern.compile("\\{.*?\\}");
            Matcher m = r.matcher(request);
            while (m.find()) {
                s = m.group();
            }
            // With no match, s stays empty and the parse throws into the outer catch.
            JSONObject rst = new JSONObject(s);

            String fname = getStringOrEmpty(rst, "fname");
            if (!fname.equals("")) {
                session.app.saveSetting("fname", fname);
            }

            String voice = getStringOrEmpty(rst, "voice");
            String path = getStringOrEmpty(rst, "path");
            String bonusVoice = getStringOrEmpty(rst, "bonus_voice");
            boolean dopAdres = session.app.getBoolean(rst, "dop_adres");

            // Announcements are scheduled only when there is something to say; dop_adres alone
            // does not start the thread.
            if (!voice.equals("") || !bonusVoice.equals("")) {
                int delay;
                try {
                    // The delay is the first colon-separated piece of the dialog's time field,
                    // used as milliseconds for Thread.sleep. For example 1500:x waits 1.5 s; a
                    // non-numeric value gives no delay.
                    delay = Integer.valueOf(firm.split(":")[0]);
                } catch (Exception ex) {
                    session.app.logError(ex);
                    delay = 0;
                }
                final int delayMillis = delay;
                // The sleeps run on this separate thread, not the reading thread. After the delay,
                // a bonus text plays the bonus_voice sound, waits 2 s and is then spoken with the
                // currency removed. A voice text is spoken after a further 10 s. The extra address
                // is shown last.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delayMillis);
                            if (!bonusVoice.equals("")) {
                                session.app.playSound("bonus_voice");
                                Thread.sleep(2000);
                                new VoicePlayer(bonusVoice.replace(session.app.currency, "").trim(), session.app, false);
                            }
                            if (!voice.equals("")) {
                                Thread.sleep(10000);
                                new VoicePlayer(voice.trim(), session.app, false, true);
                            }
                            if (dopAdres) {
                                session.app.showExtraAddress();
                            }

                        } catch (InterruptedException ex) {
                            session.app.logError(ex);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                };
                t.start();
            }
            path.equals("");
            String orderId = "ok";
            try {
                // The order id is the part after the first colon of the first ;-separated piece.
                // Example: button text 02:123;js={...} sends 02:123. If parsing fails, the
                // acknowledgement is 02:ok.
                orderId = request.split(";")[0].split(":")[1];
            } catch (Exception ex) {
                session.app.logError(ex);
            }
            session.app.sendCommand("02:" + orderId);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Applies one parsed dialog. The pending flag is cleared and the loader hidden before anything
     * else, so even empty or failing dialogs end the waiting state. js={ dialogs go to
     * handleVoiceMessage. The ok snyat and ok otmenen markers and the alarm-cancelled text each
     * have their own side effects. The texts are then stored and shown through showOrderDialog.
     */
    public void handleDialogMessage(String screenText, String buttonText,
                                     String menuText, String messageType,
                                     String imagePath) {
        try {
            session.app.dialogPending = false;
            session.app.hideLoader();

            if (buttonText.contains("js={")) {
                handleVoiceMessage(buttonText, menuText);
                refreshWorksheet();
                return;
            }
            String msg_alarm_canceled_manager = session.app.getStr(R.string.key_alarm_canceled_manager);
            // A button text containing ok snyat stops the open order screen's countdown and
            // timeout timers and marks that screen finished, whatever the rest of the text says.
            if (ViewOrderActivityOSM.instance != null && buttonText.contains("ok snyat")) {
                if (ViewOrderActivityOSM.instance.countdownTimer != null) {
                    ViewOrderActivityOSM.instance.countdownTimer.cancel();
                }
                if (ViewOrderActivityOSM.instance.timeoutTimer != null) {
                    ViewOrderActivityOSM.instance.timeoutTimer.cancel();
                }
                ViewOrderActivityOSM.instance.playSoundCount = 0;
                ViewOrderActivityOSM.instance.finished = true;
            }
            // ok otmenen resets the taxometer and order state through cancelOrder. Only when it is
            // absent is the screen text checked for the alarm-cancelled message, which restores
            // the SOS command and the menu title.
            if (buttonText.contains("ok otmenen")) {
                cancelOrder();
            } else if (screenText.contains(msg_alarm_canceled_manager)) {
                session.app.saveSetting("sosCommand", "sos");
                if (session.app.menu != null) {
                    session.app.menu.findItem(SidemenuSampleActivity.MENU_SOS).setTitle("SOS");
                }
            }
            // Returns when the incoming screen and button texts are empty and nothing is stored;
            // the incoming menu text is not part of this test. An empty dialog arriving while
            // texts are stored continues and overwrites them with empties.
            if (screenText.equals("") && session.app.screenText.equals("") && session.app.buttonText.equals("") && buttonText.equals("") && session.app.menuText.equals("") && session.app.menuText.equals(""))
                return;
            session.app.screenText = screenText;
            session.app.buttonText = buttonText;
            session.app.menuText = menuText;
            // The phrase is matched with a trailing space. The text after it is saved both as the
            // login setting and in the login field.
            String text_number_successfully_changed = session.app.getStr(R.string.key_phone_number_successfully_changed_to) + " ";
            if (screenText.contains(text_number_successfully_changed)) {
                try {
                    String phone = screenText.split(text_number_successfully_changed)[1].trim();
                    session.app.saveSetting(session.app.getString(R.string.pr_login), phone);
                    session.app.login = phone;
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }

            // With no main activity or worksheet, a plain dialog that has screen text opens the
            // main screen. Notification dialogs, which have a messageType, do not.
            if ((session.app.mainActivity == null || session.app.worksheet == null) && screenText.length() > 0 && messageType.equals("")) {
                session.app.openActivity(SidemenuSampleActivity.class);
                session.app.log("c.app.mgprsa==null||c.app.ws==null startActivity(SidemenuSampleActivity.class) " + screenText);
            }
            // Without a worksheet the dialog is only logged; the stored texts remain.
            if (session.app.worksheet != null) {
                showOrderDialog(screenText, buttonText, menuText, messageType, imagePath);
            } else {
                session.app.log("c.app.ws==null " + screenText);
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Shows a dialog in one of two ways. With an empty messageType, the worksheet's handleMessage
     * runs on its handler. With a messageType, which handleDialogLines fills from a not_top button
     * item, the dialog becomes a notification: an optional sound, an upper-case toast, a worksheet
     * reset and an automatic acknowledgement.
     */
    public final void showOrderDialog(String screenText, String buttonText,
                                      String menuText, String messageType,
                                      String imagePath) {
        try {
            if (messageType.equals("")) {
                if (session.app.worksheet != null) {
                    session.app.worksheet.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.app.worksheet.handleMessage(screenText, buttonText, menuText, messageType, imagePath);
                        }
                    });
                }
            } else {
                OsmandApplication app = session.app;
                try {
                    if (!imagePath.equals("")) {
                        // imagePath carries the music item, and its second colon-separated piece
                        // names the sound, as in music:ding. Without a colon the default sound
                        // plays; an empty value means no sound.
                        String[] soundParts = imagePath.split(":");
                        if (soundParts.length > 1) {
                            app.playSound(soundParts[1], app.getSoundVolume());
                        } else {
                            app.playDefaultSound(app.getSoundVolume());
                        }
                    }
                } catch (Exception ex) {
                    app.logError(ex);
                }
                showToast(screenText);
                refreshWorksheet();
                try {
                    // Acknowledges automatically when the buttons split into exactly two ;-pieces
                    // and the first piece's value contains ok. Example: 02:ok5;x sends 02:ok5,
                    // while three pieces send nothing.
                    String[] buttonParts = buttonText.split(";");
                    if (buttonParts.length == 2 && buttonParts[0].split(":")[1].contains("ok")) {
                        session.app.sendCommand("02:" + buttonParts[0].split(":")[1]);
                    }
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }
        } catch (Exception ex) {
            try {
                session.app.logError(ex);
            } catch (Exception ex2) {
                session.app.logError(ex2);
            }
        }
    }

    /**
     * Brings the main screen forward on the square tab when the app is hidden, and does nothing
     * otherwise. The toast here shows only when showToasts is off; containsInMap shows its own
     * toast when it is on, so each entry is toasted once.
     */
    public void bringAppToFront(String text) {
        try {
            if (session.app.isAppHidden()) {
                session.app.openActivity(SidemenuSampleActivity.class);
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.selectTab("TabSquare");
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
                if(!session.app.showToasts){
                    showToast(text);
                }
                session.app.log("вывели приложение вверх");
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Rounds the minutes left until deadline upward. Example: 90 s ahead gives 1.5, rounded to 2;
     * 30 s past gives -0.5, rounded to 0; 90 s past gives -1. A null deadline is logged and 0 is
     * returned.
     */
    public int minutesUntil(Date deadline) {
        int minutes = 0;
        try {
            long deadlineMillis = deadline.getTime();
            long currentMillis = System.currentTimeMillis();
            double diffMinutes = (deadlineMillis - currentMillis) / (1000.0 * 60);
            minutes = (int) Math.ceil(diffMinutes);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
        return minutes;
    }

    /**
     * Refreshes the open client chat list on the main activity's handler. Nothing happens unless
     * both the chat screen and the main activity exist.
     */
    public void updateChatClient() {
        if (ChatClientActivity.instance != null) {
            SidemenuSampleActivity activity = session.app.mainActivity;
            if(activity!=null) {
                try {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChatClientActivity.instance.refreshChatList();
                        }
                    });
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }
        }
    }

    /**
     * Sets or clears the pickup countdown from a yyyy-MM-dd HH:mm:ss payload, but only while the
     * main activity exists. Parsing is strict; a bad value leaves result null, minutesUntil then
     * returns 0, and the new CountdownThread is created with 0 minutes. Any existing countdown has
     * its counters reset and is stopped if alive before being replaced. An empty payload marks the
     * countdown stopped, zeroes it, clears its text and clears pickupDate.
     */
    public void handleDeadline(String payload){
        try {
            if (session.app.mainActivity != null) {
                if (payload.length() > 0) {
                    java.util.Date result = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setLenient(false);
                    try {
                        result = sdf.parse(payload);
                    } catch ( android.net.ParseException e1) {
                        e1.printStackTrace();
                    }catch ( ParseException e2) {
                        e2.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (session.app.pickupDate == null || result != session.app.pickupDate) {
                        session.app.pickupDate = result;
                        if(session.app.countdown != null) {
                            session.app.countdownStopped = false;
                            session.app.countdown.seconds = 0;
                            session.app.countdown.minutes = minutesUntil(result);
                            if (session.app.countdown.isAlive())
                                session.app.countdown.stop();
                            session.app.countdown = new CountdownThread(minutesUntil(result), session.app);
                        }else{
                            session.app.countdown = new CountdownThread(minutesUntil(result), session.app);
                        }
                    }

                } else {
                    if (session.app.countdown != null) {
                        session.app.countdownStopped = true;
                        session.app.countdown.seconds = 0;
                        session.app.countdown.minutes = 0;
                        session.app.countdownText = "";
                    }
                    session.app.pickupDate = null;
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }


    /**
     * Applies a batch of map order commands to mapOrders. Each element has command, id_order,
     * addresses and info. del removes the id, new caches it and raises an alert through
     * handleChatText, and upd replaces it. A malformed element is skipped on its own. After the
     * batch, the square list filter is reapplied and the map list is refreshed if that screen is
     * not paused. Non-array payloads are ignored.
     */
    public final void handleOrderJson(String json) {
        if (json.startsWith("[")) {
            MapInfoListOrderActivityOSM mapActivity = MapInfoListOrderActivityOSM.instance;
            try {
                // Reset once per batch, so at most one alert sound plays for all the new orders in
                // it.
                soundPlayed = false;
                JSONArray ja = new JSONArray(json);
                for (int i = 0; i < ja.length(); i++) {
                    try {
                        JSONObject jo = ja.getJSONObject(i);
                        String command = jo.getString("command");
                        String idorder = jo.getString("id_order");
                        if (command.equals("del")) {
                            int sliceOrder = session.app.mapOrders.size();
                            session.app.mapOrders.remove(idorder);
                            sliceOrder = session.app.mapOrders.size();
                        } else {
                            JSONArray addresses = new JSONArray(jo.getString("addresses"));
                            String coord_y = addresses.getJSONObject(0).getString("coord_y");
                            // Orders without a usable position are skipped, upd included, so an
                            // update that loses its coordinates leaves the old entry in place.
                            // continue also skips the badge refresh for that element.
                            if (coord_y.equals("") || coord_y.equals("0") || coord_y.equals("0.0")) {
                                continue;
                            }
                            if (command.equals("new")) {
                                cacheOrder(idorder, jo);
                                handleChatText(jo.getString("info"), idorder);
                            } else if (command.equals("upd")) {
                                // cacheOrder keeps the first entry for an id, so the old entry is
                                // removed before the update is cached.
                                session.app.mapOrders.remove(idorder);
                                cacheOrder(idorder, jo);
                            }
                        }
                        // Posts one badge refresh per processed element; each reads the map size
                        // when it runs.
                        refreshMainScreen();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // The square list screen reapplies its current filter on its own handler so its list
            // reflects the new orders.
            OrdersSquareActivity3 osm = OrdersSquareActivity3.instance;
            if (osm != null) {
                try {
                    osm.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                osm.applyFilter(osm.currentFilter);
                            } catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }
            try {
                if (mapActivity != null) {
                    // A paused map screen is not refreshed here.
                    if (!mapActivity.paused) {
                        mapActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mapActivity.refreshOrders();
                                } catch (Exception ex) {
                                    session.app.logError(ex);
                                }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                session.app.logError(ex);
            }
        }
    }

    /**
     * Parses an array and passes it to setOrders. Malformed JSON only prints a stack trace, and
     * setOrders is not called.
     */
    public final void validateJson(String input) {
        try {
            JSONArray jresults = new JSONArray(input);
            session.app.setOrders(jresults);
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }


    /**
     * Adds an order only when the id is non-empty and not already present, so this method does not
     * overwrite existing entries.
     */
    public final void cacheOrder(String idorder, JSONObject info) {
        try {
            if (!idorder.equals("") && !session.app.mapOrders.containsKey(idorder)) {
                session.app.mapOrders.put(idorder, info);
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Returns the value for key, or an empty string when the key is missing. The JSONException is
     * swallowed without logging; other exceptions are logged.
     */
    public String getStringOrEmpty(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException je) {

        } catch (Exception ex) {
            session.app.logError(ex);
        }
        return "";
    }


    /**
     * Applies an opt: list status,shiftFree,freeWait,waitInterval[,hideTab]. Example: 1,60,5,3,0
     * sets taxometerStatus to 1, timeShiftFree to 60000 (seconds times 1000), freeWaitTime to 5,
     * waitInterval to 3 and hideTaxometerTab to 0. Fewer than four fields are ignored. A
     * non-numeric field throws part way, so the fields before it stay applied. timeShiftFree is an
     * int, so more than 2147483 seconds overflows.
     */
    public final void applyTaxometerStatus(String tax) {
        try {
            String[] parts = tax.split(",");
            if (parts.length >= 4) {
                session.app.taxometerStatus = Integer.parseInt(parts[0]);
                session.app.saveSetting("taxometrStatus", parts[0]);
                session.app.timeShiftFree = Integer.parseInt(parts[1]) * 1000;
                session.app.freeWaitTime = Integer.parseInt(parts[2]);
                session.app.waitInterval = Integer.parseInt(parts[3]);
                session.app.saveSetting("timeShiftFree", String.valueOf(session.app.timeShiftFree));
                int shiftFree = session.app.timeShiftFree;
                // The stored value is read back only for the log line, which shows both figures.
                int storedShiftFree = session.app.getIntSetting("timeShiftFree");
                session.app.log("doOpt timeShiftFree:" + session.app.timeShiftFree + "timeShiftFree2:" + storedShiftFree);
                if (parts.length >= 5) {
                    session.app.hideTaxometerTab = Integer.parseInt(parts[4]);
                    session.app.saveSetting("skrit_vkladku_taxometra", parts[4]);
                }
            }

        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    /**
     * Passes a routes payload to a new RoutesScreen; the exact text [];# also hides the loader
     * first.
     */
    public final void showRoutes(String parts) {
        if(parts.equals("[];#")){
            session.app.hideLoader();
        }
        new RoutesScreen(session.app, parts);
    }
    /**
     * Clears the current order: the taxometer, calculator state, GPS points, go-to points and
     * order id. It then stops the worksheet timers and refreshes the address panel. All steps run
     * in one try, so a failure such as a missing additionService skips the rest.
     */
    public void cancelOrder() {
        try {
            session.app.resetTaxometer();

            session.app.additionService.resetCalc();
            session.app.additionService.initVar();
            session.app.additionService.resetGpsPoints();
            session.app.clearGoToPoints();
            session.app.additionService.idorder = 0;
            session.app.log("otmenaZakakza idorder=0");

            if (session.app.worksheet != null) {
                session.app.worksheet.stopShiftTimers();
                session.app.worksheet.stopDriverTimers();
                session.app.worksheet.postUpdateAddressPanel();
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Starts the work timer from a millisecond time string, on the main activity's handler, only
     * when both the worksheet and the main activity exist. The setting is saved before parsing, so
     * a non-numeric value is still stored while the timer fails and the error is logged.
     */
    public void startWorking(String timestart) {
        if (!(session.app.worksheet == null)) {
            SidemenuSampleActivity activity = session.app.mainActivity;
            if (activity != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.saveSetting("timeStartWorking", timestart);
                            session.app.worksheet.startWorkTimer(Long.valueOf(timestart).longValue());
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only a payload beginning with 01:taxometr tochka= clears the taxometr_tochka flag and the
     * command buffer; anything else is ignored.
     */
    public void clearTaxometerFlags(String payload) {
        if (payload.startsWith("01:taxometr tochka=")) {
            session.app.saveSetting("taxometr_tochka", "false");
            session.app.saveSetting("command_buffer","");
        }
    }


    /**
     * Appends one map, from entry text to the time it was first seen, for a new square. This keeps
     * squareEntries index-aligned with squareNames. Duplicates in the comma list keep a single
     * key. An empty string still appends an empty map, so the alignment holds.
     */
    public final void addEntryMap(String sum) {
        try {
            HashMap<String, Long> newentry = new HashMap<>();
            if (!sum.equals("")) {
                String[] ss = sum.split(",");
                for (int i = 0; i < ss.length; i++) {
                    if (!newentry.containsKey(ss[i])) {
                        newentry.put(ss[i], System.currentTimeMillis());
                    }
                }
            }
            session.app.squareEntries.add(newentry);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Puts text in the worksheet's order area through the main activity's handler; both must
     * exist.
     */
    public void updateOrderScreen(String text) {
        try {
            if (session.app.worksheet != null) {
                if (session.app.mainActivity != null) {
                    session.app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                session.app.worksheet.setOrderText(text);
                            } catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * statusText is stored even when no screen is shown, because containsInMap compares it with
     * the ready status when deciding whether to open the app.
     */
    public final void setOrderStatus(String status) {
        try {
            session.app.statusText = status;
            if (session.app.mainActivity != null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.setStatusText(status);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * The call sign is stored trimmed, but the main screen shows the raw payload. An empty payload
     * clears the stored sign and leaves the screen unchanged.
     */
    public void setCallSign(String payload) {
        try {
            session.app.callSign = payload.trim();
            if (payload.length() != 0){
                if(session.app.mainActivity!=null) {
                    session.app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                session.app.mainActivity.setIdText(payload);
                            } catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Decrypts one raw line and returns the plain text, or an empty string on failure. An empty
     * result matches no handler in dispatchMessage and no login check in readLoop. Calls slower
     * than 100 ms are logged together with the decrypted text.
     */
    public String decryptMessage (String request){
        String ret = "";
        try {
            long startTime = System.currentTimeMillis();
            ret = session.app.getCipher().decrypt(request);
            long endTime = System.currentTimeMillis();
            long duration = (endTime - startTime);
            String message = "timing:" + duration + " decrypt:" + ret;
            if (duration > 100) {
                session.app.log(message);
            }
        } catch (SocketTimeoutException ste) {
            session.app.logError(ste);
        } catch (NullPointerException npe) {
            // A NullPointerException from decryption is taken as a wrong password while
            // decryptFailed is off. The session is removed and closed, the password cleared, the
            // login marked failed and an error shown.
            if (!session.app.decryptFailed) {
                session.app.removeSession(session);
                showLoader(false);
                session.app.decryptFailed = false;
                session.app.setConnectedState(false);
                session.app.loginFailed = true;
                session.app.password = null;
                String wrong_password = session.app.getStr(R.string.wrong_password_change_the_settings);
                showError(wrong_password);
                session.closeConnection();
            } else {
                // When decryptFailed is set, only a short toast with the raw line is shown.
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String mesreceived = session.app.getStr(R.string.could_not_decrypt);
                            Toast.makeText(session.app.mainActivity, mesreceived + " " + request, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
            session.app.logError(npe);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
        return ret;
    }

    /**
     * Announces a new or changed order text, deduplicated by order id through memListOrders. An
     * unknown id is recorded with its text and time and persisted before the alert. A known id
     * with the same text returns without an alert. A known id with a different text is announced,
     * but its stored text is not updated here.
     */
    public void handleChatText(String text,String idorder){
        try {
            JSONObject memList = session.app.memListOrders;
            JSONObject order = null;
            try {
                order = memList.getJSONObject(idorder);
            } catch (Exception ex) {
                ex.getMessage();
            }
            if(order == null){
                order = new JSONObject();
                order.put("text",text);
                order.put("time",System.currentTimeMillis());
                session.app.memListOrders.put(idorder,order);
                session.app.saveSetting("memListOrders",session.app.memListOrders.toString());
            }else{
                if(order.getString("text").equals(text)){
                    return;
                }
            }
            if(text!=null){
                text = text.split("&")[0].replace("\u278a","").replace("(1)","");
            }
            if(session.app.showToasts){
                showToast(text);
            }
            // Hidden orders or muted sound suppress the alert. In voice mode without
            // soundWithVoice the text is spoken instead, and soundPlayed is left unset. Otherwise
            // startAlert plays at most once per batch.
            if(!session.app.ordersHidden && !session.app.soundMuted){
                if(!session.app.voiceMode){
                    startAlert(soundPlayed);
                } else {
                    if(!session.app.soundWithVoice){
                        session.app.log("mute 4");
                        session.app.speakMuted(text);
                        return;
                    }
                    startAlert(soundPlayed);
                }
                soundPlayed = true;
            }

        }catch (Exception ex){
            session.app.logError(ex);
        }
    }

    /**
     * Adds a square from a ;-separated line with id in field 0, counts in field 1, state in field
     * 5 and entries in field 7, skipping ids already known. squareNames and squareInfo get the id
     * and the line, squareCounts the first count, squareTotals the total, and squareEntries a map
     * built from field 7 with # removed. Example: counts 3/2/1 store 3 and total 6; 3/2 stores 3
     * and 5; 4 stores 4 and 4; empty stores 0 and 0.
     */
    public final void addOrder(String info){
        try {
            String order = info.replaceFirst("add:", "");
            String[] orders = order.split(";");
            String idorder = orders[0];
            if(!session.app.squareNames.contains(idorder)){
                session.app.squareNames.add(idorder);
                session.app.squareInfo.add(order);
                String[] infoMas = order.split(";");
                int sum = 0;
                session.app.setSquareState(orders[5]);
                if (infoMas.length > 2) {
                    // Slash forms with other than two or three parts give a total of 0, but the
                    // first part is still stored as the count.
                    if (infoMas[1].contains("/")) {
                        String[] sumsp = infoMas[1].split("/");
                        if (sumsp.length == 2) {
                            sum = Integer.parseInt(infoMas[1].split("/")[0]) + Integer.parseInt(infoMas[1].split("/")[1]);
                        } else if (sumsp.length == 3) {
                            sum = Integer.parseInt(infoMas[1].split("/")[0]) + Integer.parseInt(infoMas[1].split("/")[1]) + Integer.parseInt(infoMas[1].split("/")[2]);
                        } else {
                            sum = 0;
                        }
                        session.app.squareCounts.add(Integer.parseInt(infoMas[1].split("/")[0]));
                    } else {
                        if (!infoMas[1].equals("")) {
                            sum = Integer.parseInt(infoMas[1]);
                        } else {
                            sum = 0;
                        }
                        session.app.squareCounts.add((infoMas[1].equals("") ? 0 : Integer.parseInt(infoMas[1])));
                    }
                    session.app.squareTotals.add(sum);
                }
                if (orders.length > 7) {
                    addEntryMap(orders[7].replace("#", ""));
                }else{
                    addEntryMap("");
                }
            }

        }catch (Exception ex){
            session.app.logError(ex);
        }
    }

    // drops entries of the square that are older than an hour
    public final void removeExpiredEntries(int ind) {
        // 3600000 ms is one hour. Example: an entry stamped 61 minutes ago is removed, while one
        // stamped 59 minutes ago stays. Removal goes through the iterator to avoid
        // ConcurrentModificationException. An index outside squareEntries throws and is logged.
        try {
            HashMap<String, Long> mapname = session.app.squareEntries.get(ind);
            long currentTime = System.currentTimeMillis();
            if (mapname.size() > 0) {
                Iterator<Map.Entry<String, Long>> iterator = mapname.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> entry = iterator.next();
                    System.out.println("Key: " + entry.getKey() + " Value: " + entry.getValue());
                    if (currentTime - entry.getValue() > 3600000L) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Stamps each comma-separated entry with the current time, adding new entries and restamping
     * existing ones, which restarts their one-hour expiry. An empty sum changes nothing. Existing
     * keys are removed through the iterator and put again with the new time, and the final set
     * stores the same map object back.
     */
    public final void updateEntries(String sum,int ind) {
        try {
            if (!sum.equals("")) {
                HashMap<String, Long> mapname = session.app.squareEntries.get(ind);
                String[] ss = sum.split(",");
                for (int i = 0; i < ss.length; i++) {
                    if (!mapname.containsKey(ss[i])) {
                        mapname.put(ss[i], System.currentTimeMillis());
                    } else {
                        Iterator<Map.Entry<String, Long>> iterator = mapname.entrySet().iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getKey().equals(ss[i])) {
                                iterator.remove();
                            }
                        }
                        mapname.put(ss[i], System.currentTimeMillis());
                    }
                }
                session.app.squareEntries.set(ind, mapname);
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Applies one hot-order line starting with add: or upd:; anything else is ignored, including
     * for the hot order count. Field 5 is the hot order count. An upd: for an unknown id is handed
     * to addOrder and returns before the count is updated, and an upd: while no squares exist is
     * dropped. For known ids the info, count and total are replaced, old entries expired and new
     * entries announced through containsInMap.
     */
    public final void updateOrder(String info){
        try {
            if (info.startsWith("add:") || info.startsWith("upd:")) {
                int ord = 0;
                if (info.startsWith("add:")) {
                    String order = info.replaceFirst("add:", "");
                    String[] orders = order.split(";");
                    try {
                        if (orders.length > 5) {
                            ord = Integer.parseInt(orders[5]);
                        }
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                    addOrder(order);
                } else if (info.startsWith("upd:")) {
                    String order = null;
                    String[] orders = null;
                    String idorder = null;
                    boolean parsed = false;
                    try {
                        order = info.replaceFirst("upd:", "");
                        orders = order.split(";");
                        idorder = orders[0];
                        if (orders.length > 5) {
                            try {
                                ord = Integer.parseInt(orders[5]);
                            } catch (Exception ex) {
                                session.app.logError(ex);
                                ord = 0;
                            }
                        } else {
                            ord = 0;
                        }
                        parsed = true;
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                    if (parsed) {
                        try {
                            String[] infoMas = order.split(";");
                            // An update needs more than two fields and at least one known square.
                            if (infoMas.length > 2 && session.app.squareNames.size() > 0) {
                                int ind = session.app.squareNames.indexOf(idorder);
                                try {
                                    if (ind == -1) {
                                        session.app.log("name=" + idorder + "location=" + ind);
                                        addOrder(order);
                                        return;
                                    }
                                    session.app.squareInfo.set(ind, order);
                                } catch (Exception ex) {
                                    session.app.logError(ex);
                                }
                                int sum;
                                Integer prev_sum, prev_sum_full;
                                // Counts are parsed as in addOrder: the first slash part, or the
                                // plain number, goes to squareCounts, and the sum goes to
                                // squareTotals.
                                if (infoMas[1].contains("/")) {
                                    String[] sumsp = infoMas[1].split("/");
                                    if (sumsp.length == 2) {
                                        sum = Integer.parseInt(infoMas[1].split("/")[0]) + Integer.parseInt(infoMas[1].split("/")[1]);
                                    } else if (sumsp.length != 3) {
                                        sum = 0;
                                    } else {
                                        sum = Integer.parseInt(infoMas[1].split("/")[0]) + Integer.parseInt(infoMas[1].split("/")[1]) + Integer.parseInt(infoMas[1].split("/")[2]);
                                    }
                                    prev_sum_full = session.app.squareCounts.get(ind);
                                    prev_sum = Integer.parseInt(infoMas[1].split("/")[0]);
                                } else {
                                    sum = !infoMas[1].equals("") ? Integer.parseInt(infoMas[1]) : 0;
                                    prev_sum_full = session.app.squareCounts.get(ind);
                                    prev_sum = (infoMas[1].equals("") ? 0 : Integer.parseInt(infoMas[1]));
                                }

                                session.app.squareCounts.set(ind, prev_sum);
                                session.app.squareTotals.set(ind, sum);
                                // Expiry runs before the entries are compared, so an entry older
                                // than an hour counts as new and alerts again.
                                removeExpiredEntries(ind);
                                if (orders.length > 7) {
                                    // containsInMap is called here for its alerts and entry
                                    // updates. When the square screen is open, neither
                                    // containsInMap nor the branch below records entries.
                                    if (!containsInMap(orders[7].replace("#", ""), ind, orders[0])) {
                                        prev_sum.intValue();
                                        prev_sum_full.intValue();
                                    }
                                    if (session.app.squareActivity == null) {
                                        updateEntries(orders[7].replace("#", ""), ind);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                }
                OsmandApplication app = session.app;
                // The notifier is posted only when the count changes. With no main activity the
                // new count is still stored.
                if(app.hotOrderCount != ord) {
                    app.hotOrderCount = ord;
                    SidemenuSampleActivity activity = app.mainActivity;
                    if(activity!=null){
                        activity.handler.post(new HotOrdersNotifier(app));
                    }
                }
            }
        }catch (Exception ex){
            session.app.logError(ex);
        }
    }
    /**
     * Returns true when every comma entry in sum is already recorded for square ind. At the first
     * unseen entry it may announce that entry and, when the square screen is closed, records all
     * entries of sum before returning false, so other unseen entries in the same sum are recorded
     * without their own alert. Example: with A,B recorded, sum A,C announces C and records A and
     * C, while sum A,B returns true. An empty sum gives one blank entry, so false with no alert.
     * Errors are logged and true returned.
     */
    public final boolean containsInMap(String sum, int ind,String per) {
        try {
            long startTime = System.currentTimeMillis();
            HashMap<String, Long> mapname = session.app.squareEntries.get(ind);
            String[] ss = sum.split(",");
            for (int i = 0; i < ss.length; i++) {
                if (!mapname.containsKey(ss[i])) {
                    // When a mute list exists, a muted square returns false without announcing or
                    // recording anything.
                    if (session.app.squareMuted != null && session.app.squareMuted.size() > 0) {
                        if (session.app.squareMuted.get(ind).booleanValue()) {
                            return false;
                        }
                        if(!ss[i].trim().equals("")) {
                            String entry = ss[i];
                            String mg = session.app.getStr(R.string.key_blig_square);
                            String gotov = session.app.getStr(R.string.key_gotov);
                            // The app is brought forward only when no screen buttons are active,
                            // auto-open is 1, the square is the one named by key_blig_square and
                            // the lower-cased status equals key_gotov.
                            if(session.app.screenButtons.equals("") && session.app.autoOpenSquare == 1 && session.app.squareNames.get(ind).equals(mg) && session.app.statusText.toLowerCase().equals(gotov)) {
                                bringAppToFront(entry);
                            }
                            if (session.app.showToasts){
                                    showToast(entry);
                            }
                            // The sound follows the hidden-orders and mute settings. In voice mode
                            // without soundWithVoice the entry is spoken instead of the alert.
                            if((!session.app.ordersHidden || session.app.showHiddenOrders ==1) && !session.app.soundMuted){
                                if(!session.app.voiceMode){
                                    startAlert(soundPlayed);
                                    soundPlayed = true;
                                } else if(!session.app.soundWithVoice){
                                    session.app.log("mute 4");
                                    session.app.speakMuted(entry);
                                } else {
                                    startAlert(soundPlayed);
                                    soundPlayed = true;
                                }
                            }
                        }
                        // With the square screen open, nothing is recorded here.
                        if (session.app.squareActivity != null) {
                            return false;
                        }
                    } else {
                        // Without a mute list, an order id whose setting is set and not false
                        // counts as hidden. It is skipped unless showHiddenOrders is 1.
                        if (!session.app.getSetting(per).equals("") && !session.app.getSetting(per).equals("false") && session.app.showHiddenOrders != 1) {
                            return false;
                        }
                        if(!ss[i].trim().equals("")) {
                            String entry = ss[i];
                            String mg = session.app.getStr(R.string.key_blig_square);
                            String gotov = session.app.getStr(R.string.key_gotov);
                            // This branch does not require empty screen buttons for auto-open, and
                            // in voice mode it speaks the entry whatever soundWithVoice says.
                            if(session.app.autoOpenSquare==1 && session.app.squareNames.get(ind).equals(mg) && session.app.statusText.toLowerCase().equals(gotov)){
                                bringAppToFront(entry);
                            }
                            if (session.app.showToasts){
                                showToast(entry);
                            }
                            if((!session.app.ordersHidden || session.app.showHiddenOrders ==1) && !session.app.soundMuted){
                                if(!session.app.voiceMode){
                                    startAlert(soundPlayed);
                                    soundPlayed = true;
                                } else if(!ss[i].trim().equals("")) {
                                    session.app.speakMuted(ss[i]);
                                }
                            }
                        }
                        if (session.app.squareActivity != null) {
                            return false;
                        }
                    }
                    // Records every entry of sum, not only the new one, so each sum triggers at
                    // most one announcement.
                    updateEntries(sum, ind);
                    return false;
                }
            }
            long endTime = System.currentTimeMillis();
            long duration = (endTime - startTime);
            String message = "timing:" + duration + " reader containInMap: sum:" + sum + " ind:" + ind + " per:" + per;
            if (duration > 100) {
                session.app.log(message);
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
        // Reached when no entry was new or an error occurred.
        return true;
    }
    /**
     * Stores the zone text and pushes it to the open square screen on its handler.
     */
    public final void setSquareText(String textSquare) {
        try{
            session.app.zonesText = textSquare;
            if (session.app.squareActivity != null) {
                session.app.squareActivity.handler.post(new Runnable() {
                   @Override
                   public void run() {
                       try {
                           session.app.squareActivity.setZonesText(textSquare);
                       } catch (Exception ex) {
                           session.app.logError(ex);
                       }
                   }
               });
            }
        }catch(Exception ex){
            session.app.logError(ex);
        }
    }
    /**
     * The menu is stored before showMenu, so the value is kept even when showing it fails.
     */
    public void setScreenMenu(String menuLine) {
        try {
            session.app.screenMenu = menuLine;
            session.app.showMenu(menuLine);
        }catch (Exception ex){
            session.app.logError(ex);
        }
    }
    /**
     * Adds a target from (x,y), or clears the targets on the exact text clear; forms with other
     * than two parts are ignored. Example: (10.5,20.25) appends x 10.5 and y 20.25 as strings to
     * goToPoints, saves the list, and sets targetLon to 10.5 and targetLat to 20.25. The
     * coordinates are saved as text before parsing, so non-numeric values are still stored while
     * the target is not updated.
     */
    public void handleGoToPoints(String message) {
        try {
            if (message.length() > 0 && message.startsWith("(") ) {
                String cid = message;
                String[] cidParts = cid.replace("(","").replace(")","").split(",");
                if(cidParts.length == 2) {
                    JSONObject current = new JSONObject();
                    current.put("x",cidParts[0]);
                    current.put("y",cidParts[1]);
                    session.app.goToPoints.put(current);
                    session.app.saveSetting("goToPoints",session.app.goToPoints.toString());
                    session.app.saveSetting("p", cid);   // the order's point: an offer with it opens on the map
                    session.app.targetLat =  Double.parseDouble(cidParts[1]);
                    session.app.targetLon = Double.parseDouble(cidParts[0]);
                    if(session.app.worksheet != null) {
                        // The map recentres only for a non-zero latitude, and only while the
                        // worksheet is not waiting, which is checked on its handler when the task
                        // runs.
                        if (session.app.targetLat != 0 && session.app.worksheet != null) {
                            session.app.worksheet.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!session.app.worksheet.isWaiting) {
                                        try {
                                            session.app.worksheet.updateMapPosition(session.app.targetLat,session.app.targetLon);
                                        } catch (Exception ex) {
                                            session.app.logError(ex);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }else if(message.equals("clear")){
                session.app.clearGoToPoints();
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    /**
     * Puts each &-separated part on its own line. Example: A&B gives A\nB\n with a trailing
     * newline, and text with no & is returned unchanged. split drops trailing empty parts, so A&
     * yields one part and is returned as A&.
     */
    public String splitAmpersand(String text){
        String result = "";
        try {
            String[] adr = text.split("&");
            if (adr.length <= 1) {
                return text;
            }
            for (int i = 0; i < adr.length; i++) {
                result = result.concat(adr[i] + "\n");
            }
        }catch (Exception ex){
            session.app.logError(ex);
        }
        return result;
    }

    /**
     * t turns tracking on, creates the recorder if absent, starts it and starts a TrekUploader. f
     * turns tracking off and stops the recorder, creating one first if needed. Any other value
     * clears the flag without stopping the recorder.
     */
    public final void setSoundFlag(String textSound) {
        try{
            if(textSound.trim().equals("t")){
                session.app.trackingEnabled = true;
                if(session.app.trackRecorder==null) {
                    session.app.trackRecorder = session.app.createTrackRecorder();
                }
                session.app.trackRecorder.start();
                new TrekUploader(session.app);
            }else if(textSound.trim().equals("f")){
                session.app.trackingEnabled = false;
                if(session.app.trackRecorder==null) {
                    session.app.trackRecorder = session.app.createTrackRecorder();
                }
                session.app.trackRecorder.stop();
            }else{
                session.app.trackingEnabled = false;
            }
        }catch(Exception ex){
            session.app.logError(ex);
        }
    }
    /**
     * Opens the order info screen with the raw JSON as info_order_json. REORDER_TO_FRONT brings an
     * existing instance forward and SINGLE_TOP avoids a second copy on top; NEW_TASK is added as
     * well. A missing main activity throws and is logged.
     */
    public final void openInfoOrder(String info){
        try {
            Intent intent = new Intent(session.app.mainActivity, InfoOrderActivityOSM.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("info_order_json",info);
            session.app.mainActivity.startActivity(intent);

        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    /**
     * Shows an order by id on the map list screen, but only when that screen exists and is not
     * paused; otherwise the request is dropped. Switching to the map tab and showing the order
     * both run on that screen's handler.
     */
    public final void openMapInfoOrder(String idorder){
        try {
            if (session.app.mainActivity != null) {
                try {
                    MapInfoListOrderActivityOSM mapActivity = MapInfoListOrderActivityOSM.instance;
                    if (mapActivity != null) {
                        if (!mapActivity.paused) {
                            mapActivity.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        session.app.mainActivity.selectTab("map");
                                        mapActivity.showOrderInfo(idorder);
                                    } catch (Exception ex) {
                                        session.app.logError(ex);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }

        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Same as openInfoOrder, but for the second map list screen, and it checks for a main activity
     * first.
     */
    public final void openInfoOrder2(String info){
        try {
            if (session.app.mainActivity != null) {
                try {
                    Intent intent = new Intent(session.app.mainActivity, MapInfoListOrderActivityOSM2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("info_order_json",info);
                    session.app.mainActivity.startActivity(intent);
                } catch (Exception ex) {
                    session.app.logError(ex);
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    /**
     * Stores the button text and derives the numeric driver status from it, saving it as
     * driver_status. The checks run in order: text with tochka gdu gives 2 even though it also
     * contains tochka, klient v mashine na 1 tochke gives 3, taxometr tochka or tochka gives 4,
     * other non-empty text gives 1 and empty text gives 0. The worksheet then rebuilds its buttons
     * from screenButtons.
     */
    public void setDriverStatus(String status) {
        try {
            session.app.hideLoader();
            session.app.screenButtons = status;

            // Status 2 also zeroes the last position and the point distance.
            if (status.contains("tochka gdu")) {
                session.app.additionService.lastLat = 0.0;
                session.app.additionService.lastLon = 0.0;
                session.app.pointDistance = 0.0;
                session.app.driverStatus = 2;
                session.app.saveSetting("driver_status", String.valueOf(session.app.driverStatus));
                session.app.log("driver_status=" + session.app.driverStatus);
            }else if (status.contains("klient v mashine na 1 tochke")) {
                session.app.driverStatus = 3;
                session.app.saveSetting("driver_status", String.valueOf(session.app.driverStatus));
                session.app.log("driver_status=" + session.app.driverStatus);
            } else if (status.contains("taxometr tochka") || status.contains("tochka")) {
                session.app.driverStatus = 4;
                session.app.saveSetting("driver_status", String.valueOf(session.app.driverStatus));
                session.app.log("driver_status=" + session.app.driverStatus);
                // When the taxometr_tochka setting is true and the connection is live, status 4
                // clears the buttons, the session point and the driver text, so the rebuilt button
                // set is empty.
                if (session.app.getSetting("taxometr_tochka").equals("true")) {
                    if (session.app.isConnected()) {
                        session.app.log("стерли buttonNaEkrane");
                        session.app.screenButtons = "";
                        session.clearPoint();
                        showDriverText("");
                    }
                }
            } else if (status.length() > 0) {
                session.app.driverStatus = 1;
                session.app.saveSetting("driver_status", String.valueOf(session.app.driverStatus));
                session.app.log("driver_status=" + session.app.driverStatus);
            } else if (status.length() == 0) {
                session.app.driverStatus = 0;
                session.app.saveSetting("driver_status", String.valueOf(session.app.driverStatus));
                session.app.log("driver_status=" + session.app.driverStatus);
            }
            if (session.app.worksheet != null) {
                session.app.worksheet.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.worksheet.createButtons(session.app.screenButtons);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * queueText is always stored, but the screen is updated only for non-empty text, so an empty
     * note leaves the old one shown.
     */
    public final void setDriverNote(String note) {
        try {
            session.app.queueText = note;
            if (note.length() > 0) {
                if (session.app.mainActivity != null) {
                    session.app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.app.mainActivity.setQueueText(note);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    /**
     * The worksheet is checked again inside the task because it can be cleared between posting and
     * running.
     */
    public void refreshWorksheet() {
        if(session.app.worksheet != null) {
            try{
                session.app.worksheet.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session.app.worksheet != null) {
                            session.app.worksheet.resetState();
                        }
                    }
                });
            }catch (Exception e2) {
                session.app.logError(e2);
            }
        }
    }

    /**
     * Plays the alert only when the passed flag is false, and always returns true; callers set
     * soundPlayed themselves afterwards.
     */
    public final boolean startAlert(boolean soundPlayed){
        if (!soundPlayed) {
            new AlertSoundPlayer(session.app);
        }
        return true;
    }

    /**
     * An empty payload is ignored. Otherwise the trimmed id is stored, saved as idbort and passed
     * on through session.updateBortId.
     */
    public void storeBortId(String payload) {
        try {
            if (payload.length() == 0) {
                return;
            }
            String str = payload.trim();
            session.app.boardId = str;
            session.app.saveSetting("idbort", str);
            session.updateBortId();
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Marks the app online, then stores the balance. balanceText is set before parsing, so a
     * non-numeric value is kept as text while balance keeps its old number and the screen is not
     * updated.
     */
    public final void setPrice(String price) {
        try {
            updateOrderCount();
            session.app.balanceText = price;
            // An empty string also fails to parse here.
            session.app.balance = Double.parseDouble(price);
            if (price.length() > 0 && price != "null") {
                if (session.app.mainActivity != null) {
                    session.app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                session.app.mainActivity.updateBalance(price, true);
                            } catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Posts an orders badge update using the size of mapOrders at the time the task runs.
     */
    public void refreshMainScreen() {
        try{
            if(session.app.mainActivity != null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.updateOrdersBadge(session.app.mapOrders.size());
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * upd: payloads update the text (index 6) and status (index 7) of stored client chat messages
     * whose id (index 0) matches. add: payloads append messages and acknowledge those not sent by
     * the driver (index 5 not t) with a status below 2. Example: new messages 1 and 2 send
     * chat_client_driver_status={"status":2,"ids":"1,2"}. If something was acknowledged and the
     * chat screen is closed or paused, it is opened and the list refresh is skipped.
     */
    public final void handleChatClient(String payload){
        try{
            if(payload.startsWith("upd:")){
                String orderInfo = payload.replace("upd:", "");
                JSONArray chatmess = new JSONArray(orderInfo);
                for (int i = 0; i < chatmess.length(); i++) {
                    JSONArray mess = chatmess.getJSONArray(i);
                    int id = session.app.getInt(mess, 0);
                    String text = mess.getString(6);
                    int status = session.app.getInt(mess, 7);
                    for (int k = 0; k < session.app.clientChat.length(); k++) {
                        JSONArray presenttext = session.app.clientChat.getJSONArray(k);
                        if(session.app.getInt(presenttext, 0) == id) {
                            presenttext.put(6,text);
                            presenttext.put(7,status);
                        }
                    }
                }
            } else {
                if(!payload.startsWith("add:")){
                    return;
                }
                String orderInfo = payload.replace("add:", "");
                JSONArray chatmess = new JSONArray(orderInfo);
                JSONObject response = new JSONObject();
                response.put("status",2);

                String textresponse = "";
                boolean send = false;
                for (int i = 0; i < chatmess.length(); i++) {
                    JSONArray mess = chatmess.getJSONArray(i);
                    session.app.clientChat.put(mess);
                    int status = session.app.getInt(mess, 7);
                    int iddeal = session.app.getInt(mess, 0);
                    if(!mess.getString(5).equals("t") && status < 2){
                        textresponse += "," + iddeal;
                        send = true;
                    }
                }
                // The ids are joined with a leading comma, which replaceFirst removes.
                response.put("ids",textresponse.replaceFirst(",",""));
                if(send){
                    session.app.playSound("chat_msg",session.app.getSoundVolume());
                    session.app.sendCommand("chat_client_driver_status="+response.toString());
                    if(ChatClientActivity.instance==null || ChatClientActivity.instance.paused){
                        Intent intent = new Intent(session.app.mainActivity, ChatClientActivity.class);
                        session.app.mainActivity.startActivity(intent);
                        return;
                    }
                }
            }
            updateChatClient();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Closes dialogs, signals an error and writes the text to the worksheet order area, all on the
     * main activity's handler. Without a main activity nothing is shown.
     */
    public void showError(String payload) {
        try {
            if(session.app.mainActivity!=null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.dismissDialogs();
                            session.app.getStr(R.string.error);
                            session.app.notifyError();
                            updateOrderScreen(payload);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }
    public void showToast(final String message) {
        try{
            // Null messages, and any message containing random, are not shown.
            if(message==null || message.contains("random")) return;
            session.app.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shown upper-cased, with the application as context, for the long
                        // duration.
                        Toast.makeText(session.app, message.toUpperCase(), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                }
            });
        }catch(Exception ex){
            session.app.logError(ex);
        }
    }
    /**
     * Hides the loader, stores the text and appends it on the worksheet's handler when both the
     * worksheet and the main activity exist. The text is logged in every case, with two localized
     * labels.
     */
    public void showDriverText(String text) {
        try {
            session.app.hideLoader();
            session.app.driverText = text;
            if (session.app.worksheet != null) {
                if (session.app.mainActivity != null) {
                    session.app.worksheet.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            session.app.worksheet.appendMessages(text);
                        }
                    });
                }
            }
            String textOnScreen = session.app.getStr(R.string.text_on_the_screen);
            String journal = session.app.getStr(R.string.driver_log);
            session.app.log(journal + ": " + textOnScreen + ": " + text);
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Adds or replaces one of the driver's own pre-orders from a JSON object with more than four
     * keys and the fields id_order, dt_pre_order, get_info_order, color and firma. A missing field
     * throws and skips both the store and the screen refresh. With dostavka set to t, the whole
     * object is kept in deliveryOrders and the raw JSON is passed on. dt_pre_order is parsed as
     * yyyy-MM-dd HH:mm into epoch milliseconds, or 0 when empty or unparsable. addPreOrder returns
     * the new badge color.
     */
    public void handleOrderDetails(String request) {
        try {
            session.app.hideLoader();
            String order_id = "";
            if (request.startsWith("{"))
            {
                JSONObject jorders = new JSONObject(request);
                if (jorders.length() > 4) {
                    order_id = jorders.getString("id_order");
                    String dt_pre_order = jorders.getString("dt_pre_order");
                    String info_order = jorders.getString("get_info_order");
                    String color = jorders.getString("color");
                    String firma = jorders.getString("firma");
                    String deliveryJson = "";
                    try {
                        if (jorders.getString("dostavka").equals("t")) {
                            deliveryJson = request;
                            if (!session.app.deliveryOrders.containsKey(order_id)) {
                                session.app.deliveryOrders.put(order_id, jorders);
                            } else {
                                session.app.deliveryOrders.remove(order_id);
                                session.app.deliveryOrders.put(order_id, jorders);
                            }
                        }
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                    long datefuture = 0;
                    try {
                        if (dt_pre_order.length() > 0) {
                            String dateformat = "yyyy-MM-dd HH:mm";
                            SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                            java.util.Date dFuture = sdf.parse(dt_pre_order);
                            datefuture = dFuture.getTime();
                        }
                    } catch (Exception ex) {
                        session.app.logError(ex);
                    }
                    session.app.preOrderColor = session.app.addPreOrder(dt_pre_order, order_id, splitAmpersand(info_order), color, firma, String.valueOf(datefuture), "", deliveryJson);
                }
            }
            // Runs for any payload that got this far, even when no order was added, in which case
            // the marker refresh gets an empty id. The icon and list are updated before the
            // markers, so a missing worksheet fails only after them.
            if (session.app.mainActivity != null) {
                final String idorder = order_id;
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.updatePredzakazIcon(session.app.preOrderColor);

                            if (myPredzakazActivity.instance != null) {
                                myPredzakazActivity.instance.refreshList();
                            }
                            session.app.worksheet.refreshOrderMarkers("add", idorder);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }

    }

    /**
     * Refreshes the map list screen on its own handler when both it and the main activity exist.
     */
    public void refreshMap() {
        try{
            if(session.app.mainActivity!=null){
                if(MapInfoListOrderActivityOSM.instance!=null){
                    MapInfoListOrderActivityOSM.instance.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MapInfoListOrderActivityOSM.instance.refreshOrders();
                            }catch (Exception ex) {
                                session.app.logError(ex);
                            }
                        }
                    });
                }
            }
        }catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Marks the app online. With a main activity it posts setOnlineState(true) unless offlineMode
     * is set; otherwise it calls setOnline(true) directly.
     */
    public void updateOrderCount() {
        try {
            if (session.app.mainActivity != null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!session.app.offlineMode) {
                                session.app.mainActivity.setOnlineState(true);
                            }
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            } else {
                session.app.setOnline(true);
            }

        }catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Passes the flag to setOnlineState on the main activity's handler; nothing happens without a
     * main activity.
     */
    public void showLoader(boolean isShow) {
        try {
            if (session.app.mainActivity != null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.mainActivity.setOnlineState(isShow);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        }catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Cleans the dialog screen text, reports the dialog id and routes the dialog. Tags {<...>} are
     * replaced by [tv], the text is split on that marker, and plain parts and tag bodies are
     * interleaved, each trimmed, with blank parts dropped. A tag containing ,text= contributes
     * only what follows it. Example: Go {<id=5,text=Main st>} now becomes GoMain stnow, because
     * the parts are joined without separators. A final-cost dialog resets the taxometer and opens
     * the price screen; other dialogs go to handleDialogMessage.
     */
    public final void handleDialogLines(String[] respmas) {
        String screen = respmas[0];
        try {
            ArrayList<String> string_list = new ArrayList<>();
            Matcher m = Pattern.compile("\\{<(.*?)>\\}").matcher(screen);
            while (m.find()) {
                string_list.add(m.group(1));
                // replace swaps every copy of the tag, while the matcher keeps scanning the
                // unchanged original, so repeated tags are still collected once per occurrence.
                screen = screen.replace(m.group(), "[tv]");
            }

            int count_text = string_list.size();
            if (!string_list.isEmpty()) {
                String[] array_text = screen.split("\\[tv\\]");
                ArrayList<String> location_list = new ArrayList<>();

                boolean array_text_flag = false, array_name_flag = false;

                // interleave the plain text parts with the tagged parts
                for (int i = 0, j = 0; !array_text_flag || !array_name_flag; i++, j++) {
                    // The loop ends when both lists are exhausted; plain part i is added before
                    // tag i.
                    if (i < array_text.length) {
                        if (array_text[i] != null && !array_text[i].trim().equals("")) {
                            location_list.add(array_text[i].trim());
                        }
                    } else {
                        array_text_flag = true;
                    }

                    if (j < count_text) {
                        location_list.add(string_list.get(j).trim());
                    } else {
                        array_name_flag = true;
                    }
                }

                String result = "";
                int count = location_list.size();
                for (int i = 0; i < count; i++) {

                    String metka = (String) location_list.get(i);
                    if(metka.contains(",text=")){
                        try{
                            String[] dostsigma = metka.split(",text=");
                            dostsigma[0].split(",");
                            result += dostsigma[1];
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }else{
                        result += metka;
                    }
                }
                screen = result;
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
        // The cleaned text is set before routing, even when cleaning failed and screen still holds
        // the raw text.
        session.app.setDialogText("", screen);
        // Four fields means the dialog has an id. A dialog_info report is sent with that id, the
        // current time, and the previous dialog's id and time when there is one.
        if (respmas.length == 4) {
            try {
                SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss");
                String currentDate = date_format.format(new Date());
                JSONObject dialog_info = new JSONObject();
                dialog_info.put("id_dialoga", respmas[3]);
                dialog_info.put("date_dialoga", currentDate);
                if (lastDialogInfo != null) {
                    dialog_info.put("id_dialoga_prev", lastDialogInfo.getString("id_dialoga"));
                    dialog_info.put("date_dialoga_prev", lastDialogInfo.getString("date_dialoga"));
                }
                session.app.sendCommand("dialog_info:" + dialog_info.toString());
                lastDialogInfo = dialog_info;
            } catch (Exception ex) {
                session.app.logError(ex);
            }
        }
        String it_znach = session.app.getStr(R.string.the_final_cost_of_the_trip);
        // The final-cost check looks for the localized phrase or the literal marker in the
        // lower-cased original screen field.
        if (!respmas[0].toLowerCase().contains(it_znach.toLowerCase()) && !respmas[0].toLowerCase().contains("итого:")) {
            String topnot;
            // A not_top item is removed from the button list and becomes messageType, so the
            // dialog is shown as a notification. A music item is removed the same way and becomes
            // the sound. Example: 02:ok;not_top;music:ding leaves 02:ok; with not_top and
            // music:ding. The rebuilt lists end with ;, and when several items match, the last one
            // wins.
            if(respmas[1].contains("not_top")){
                String[] respz = respmas[1].split(";");
                String requiredText = "";
                topnot = "";
                for (int i = 0; i < respz.length; i++) {
                    if (!respz[i].contains("not_top")) {
                        requiredText = requiredText + respz[i] + ";";
                    }else{
                        topnot = respz[i];
                    }
                }
                respmas[1] = requiredText;
            } else {
                topnot = "";
            }
            String music;
            if(respmas[1].contains("music")){
                String[] respz = respmas[1].split(";");
                String requiredText = "";
                music = "";
                for (int i = 0; i < respz.length; i++) {
                    if (!respz[i].contains("music")) {
                        requiredText = requiredText + respz[i] + ";";
                    }else{
                        music = respz[i];
                    }
                }
                respmas[1] = requiredText;
            } else {
                music = "";
            }
            // The time field is passed as menuText.
            handleDialogMessage(respmas[0], respmas[1], respmas[2], topnot, music);
        } else {
            try {
                if (session.app.additionService != null) {
                    double deviceViewDistanceSumm = session.app.additionService.distanceSumm;
                    long deviceViewTimeSumm = session.app.additionService.timeSumm;
                    String.valueOf(session.app.additionService.verticalWay);
                    String.valueOf(session.app.additionService.verticalWayFull);
                    String.valueOf(session.app.additionService.getStaticCost());
                }
            }catch (Exception ex){
                session.app.logError(ex);
            }
            // For a final cost, all trip state is reset and the fname setting removed before the
            // price screen.
            try{
                session.app.log("итого resetTaxometr");
                session.app.resetTaxometer();

                session.app.additionService.resetCalc();
                session.app.additionService.initVar();
                session.app.clearGoToPoints();
                session.app.additionService.resetGpsPoints();
                session.app.removeSetting("fname");
            }catch (Exception ex){
                session.app.logError(ex);
            }
            try{
                // When the taxometr_tochka flag is true, the price screen is skipped; the driver
                // text is cleared and the flag reset.
                if(!session.app.getSetting("taxometr_tochka").equals("true")) {
                    startPriceActivity(respmas);
                }else{
                    showDriverText("");
                    session.app.saveSetting("taxometr_tochka","false");
                }
            }catch (Exception ex){
                session.app.logError(ex);
            }
        }
    }

    /**
     * Shows the final price screen. Idle time is stopped if running and the idle position settings
     * reset. The amount is taken from the screen text and may be spoken, the dialog is kept as
     * finalDialog, PriceActivity is started with sum, and the worksheet timers and work time are
     * stopped. Without a main activity, only the worksheet reset happens.
     */
    public final void startPriceActivity(String[] respmas) {
        try {
            refreshWorksheet();

            if (session.app.mainActivity != null) {

                if (session.app.additionService.timestartProstoi != 0L) {
                    int freeTime = session.app.getIntSetting("prostoi_t_free");
                    session.app.additionService.stopProstoi(true, freeTime);
                    if (session.app.worksheet != null) {
                        session.app.worksheet.dialogShown = false;
                    }
                }
                session.app.saveSetting("last_point_prostoi_lat", "0");
                session.app.saveSetting("last_point_prostoi_lot", "0");

                String num;
                if (respmas.length > 0) {
                    String itogoWord = session.app.getStr(R.string.the_final_cost_of_the_trip).toLowerCase();
                    // The amount is what follows the total phrase. With no currency set, the first
                    // word is taken, for example 350 from a text ending 350 x. Otherwise the
                    // currency text is removed, so 350 rub with currency rub gives 350.
                    String[] split = respmas[0].toLowerCase().contains(itogoWord) ? respmas[0].toLowerCase().split(itogoWord) : respmas[0].toLowerCase().split("итого:");
                    if (session.app.currency.equals("")) {
                        num = split[1].trim().split(" ")[0];
                        new CostParser(session.app);
                    } else {
                        num = split[1].replace(session.app.currency.toLowerCase(), "").trim();
                    }
                    String trimmed = num.trim();
                    // The amount is spoken unless the id_tarifa setting is 37 or 318 and the
                    // amount is exactly 0.
                    if (!session.app.getSetting("id_tarifa").equals("37") && !session.app.getSetting("id_tarifa").equals("318") || !trimmed.equals("0")) {
                        session.app.priceSpeaker = new VoicePlayer(true, trimmed, session.app);
                    }
                } else {
                    num = "0";
                }

                session.app.finalDialog = respmas;
                Intent intent= new Intent();
                intent.setClass(session.app.mainActivity,  PriceActivity.class);
                intent.putExtra("sum",num);
                session.app.mainActivity.startActivity(intent);

                if (session.app.worksheet != null) {
                    session.app.worksheet.stopShiftTimers();
                    session.app.worksheet.stopDriverTimers();
                    session.app.worksheet.postUpdateAddressPanel();

                    Worksheet ws = session.app.worksheet;
                    try {
                        // Work time is reset to 0 and the GPS and clock timers are cancelled
                        // before the displayed work time is updated.
                        ws.app.saveSetting("timeStartWorking", "0");
                        if (ws.gpsTimer != null) {
                            ws.gpsTimer.cancel();
                        }
                        if (ws.clockTask != null) {
                            ws.clockTask.cancel();
                        }
                        ws.updateWorkTime();
                    } catch (Exception ex) {
                        ws.app.logError(ex);
                    }
                }
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

    /**
     * Reads lines from the session until it stops. Each pass first checks running, closing and
     * shouldConnect, then blocks on readLine; null means the stream has ended. Plain-text control
     * lines are handled before decryption: the 1 keep-alive, the tc echo, token_ws:, error:,
     * hotorders: and the login failure markers. Every other line is decrypted, may complete login
     * and one-time start-up, and is then dispatched.
     */
    public void readLoop(){
        String message = null;
        while (true) {
            try {
                if (!running) {
                    break;
                }
                if (session.isClosing()) {
                    break;
                }
                if (!session.app.shouldConnect()) {
                    break;
                }
                message = session.bufferedReader.readLine();
                if (message == null) {
                    break;
                }
                if (session.app.offlineMode) {
                    message.equals("1");
                }
                // Every received line counts as activity for the heartbeat.
                if (heartbeat != null) {
                    heartbeat.setLastTime(new Date());
                }
                // 1 is a keep-alive and goes no further.
                if (message.equals("1")) {
                    if (heartbeat != null) {
                        heartbeat.setLastTime(new Date());
                    }
                    continue;
                }
                // tc is echoed back only while connected; otherwise it falls through and is
                // decrypted like any other line.
                if (message.equals("tc") && session.app.isConnected()) {
                    session.send("tc");
                    continue;
                }
                // The token arrives unencrypted. It is saved and passed to coordParser unless
                // disable_coord_parser is set, and any Throwable from that call is only printed.
                if (message.startsWith("token_ws:")) {
                    String result = message.replace("token_ws:", "");
                    session.app.saveSetting("token_ws", result);
                    int disableParser = session.app.getIntSetting("disable_coord_parser");
                    if (disableParser == 0) {
                        try{
                            session.app.coordParser.setToken(result);
                        }catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    continue;
                }
                // error: lines are shown to the driver using their second colon-separated piece.
                if (message.startsWith("error:")) {
                    showLastActionError(message);
                    continue;
                }
                // Hot orders are handled in plain text and never reach decryption or
                // dispatchMessage.
                if (message.startsWith("hotorders:")) {
                    String hotorders = message.replaceFirst("hotorders:", "");
                    processCommands(hotorders);
                    continue;
                }
                // Login failure markers are matched anywhere in the raw line. Each one removes
                // this session, marks it unauthorized and disconnected, flags the login failure,
                // schedules a reconnect, shows a message and closes the connection; nonumber and
                // db_connect_error also shut the session down.
                if (message.contains("nonumber: ")) {
                    session.app.removeSession(session);
                    showLoader(false);
                    session.app.setAuthorized(false);
                    session.app.setConnectedState(false);
                    session.app.loginFailed = true;
                    session.app.scheduleReconnect();
                    showError(String.format(session.app.getStr(R.string.login_is_incorrect_or_not_found), session.app.login));
                    session.shutdown();
                    session.closeConnection();
                    continue;
                }
                if (message.contains("db_connect_error: ")) {
                    session.app.removeSession(session);
                    showLoader(false);
                    session.app.setAuthorized(false);
                    session.app.setConnectedState(false);
                    session.app.loginFailed = true;
                    session.app.scheduleReconnect();
                    showError("ошибка при подключении к базе данных");
                    session.shutdown();
                    session.closeConnection();
                    continue;
                }
                if (message.contains("wrong l: ")) {
                    session.app.removeSession(session);
                    showLoader(false);
                    session.app.setAuthorized(false);
                    session.app.setConnectedState(false);
                    session.app.loginFailed = true;
                    session.app.scheduleReconnect();
                    showError(session.app.getStr(R.string.credentials_are_not_valid_change_the_settings));
                    session.closeConnection();
                    continue;
                }
                if (message.contains("double")) {
                    session.app.removeSession(session);
                    showLoader(false);
                    session.app.setAuthorized(false);
                    session.app.setConnectedState(false);
                    session.app.loginFailed = true;
                    session.app.scheduleReconnect();
                    session.closeConnection();
                    showError(session.app.getStr(R.string.user_with_this_login_already_connected_to_the_server));
                    continue;
                }
                // These two literal markers only schedule a reconnect, and reading continues.
                if (message.contains("eboshit") || message.contains("umri gondon")) {
                    String.valueOf(session.reconnectAttempts);
                    session.app.scheduleReconnect();
                    continue;
                }
                String screen = decryptMessage(message);
                // Start-up runs on the first line after login, not on the line that completes
                // login, because this check comes before the login match below. Other sessions are
                // marked stopped and the list is reduced to this one. Example: with sessions A, B
                // and C and this one being B, A and C are stopped and only B remains; if this
                // session is not in the list, all are stopped and the list is emptied.
                if (session.app.isAuthorized()) {
                    if (pendingStart && session.app.sessions.size() > 0) {
                        session.onSessionStarted();
                        pendingStart = false;
                        if (session.app.autoStartShift && session.app.mainActivity != null) {
                            session.app.saveSetting("smenastate", "start_smena");
                            session.send(session.app.getCipher().encrypt("04:start_smena"));
                        }
                        heartbeat = new HeartbeatTimer(this);
                        new ChatClientSession(this);
                        session.app.startServices();
                        int index = session.app.sessions.indexOf(session);
                        for (int i = 0; i < session.app.sessions.size(); i++) {
                            if (i != index) {
                                session.app.sessions.get(i).stopped = true;
                            }
                        }
                        session.app.sessions.clear();
                        if (index >= 0) {
                            session.app.sessions.add(session);
                        }
                        session.app.onSessionActive();
                    }
                }
                // Without the main screen, the online state is inferred from localized phrases in
                // the decrypted text.
                if (session.app.isAuthorized()) {
                    if (session.app.mainActivity == null) {
                        String thankYou = session.app.getStr(R.string.key_thank_you_for_your_work);
                        String wantOff = session.app.getStr(R.string.key_i_want_to_get_off_the_line);
                        String onLine = session.app.getStr(R.string.key_on_line);
                        if (screen.contains(thankYou)) {
                            session.app.setOnline(false);
                        } else if (screen.contains(wantOff)) {
                            session.app.setOnline(true);
                        } else if (screen.contains(onLine)) {
                            session.app.setOnline(true);
                        }
                    }
                }
                if (!session.app.isAuthorized()) {
                    // Login succeeds when the text contains login:token:threadName:sessionKey. The
                    // reply is 04:reconnect, with the client chat cleared, when reconnecting or
                    // when the reconnect setting is true, and connected otherwise.
                    if (screen.contains(session.app.login + ":" + session.token + ":" + session.thread.getName() + ":" + session.app.sessionKey)) {
                        session.app.setAuthorized(true);
                        session.app.loginFailed = false;
                        if (session.app.reconnecting) {
                            try {
                                session.app.clientChat = new JSONArray();
                                session.send(session.app.getCipher().encrypt("04:reconnect"));
                            } catch(Exception ex){
                                ex.getMessage();
                                session.app.logError(ex);
                            }
                        } else {
                            try {
                                String s0;
                                if (session.app.getSetting("reconnect").equals("true")) {
                                    session.app.clientChat = new JSONArray();
                                    s0 = session.app.getCipher().encrypt("04:reconnect");
                                } else {
                                    s0 = session.app.getCipher().encrypt("connected");
                                }
                                session.send(s0);
                            } catch(Exception ex){
                                session.app.logError(ex);
                            }
                        }
                    }
                }
                // Until login succeeds, decrypted lines go no further.
                if (!session.app.isAuthorized()) {
                    continue;
                }
                // Runs once per session after login. It sends the push token, then one 05: device
                // report with version, token, device info, debug flag, root and container checks
                // and the previous online time. It then sends the GPS state, the forbidden package
                // setting, optionally the installed packages, the signature setting and, once
                // only, the referrer.
                if (session.firstConnect) {
                    session.send(session.app.getCipher().encrypt("04:set_token=" + session.app.fcmToken));
                    boolean rooted = session.app.isRooted();
                    Context context = session.app;
                    // look for VirtualApp hooks on the main thread stack
                    StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
                    // A match on any of the three listed class names in the main thread's current
                    // stack sets virtualLoaded; the package lookup below sets virtualInstalled
                    // when that package exists.
                    boolean virtualLoaded = false;
                    for (int i = 0; i < stackTrace.length; i++) {
                        String className = stackTrace[i].getClassName().trim();
                        if (className.equals("com.lody.virtual.client.hook.delegate.InstrumentationDelegate")
                                || className.equals("com.lody.virtual.client.hook.delegate.AppInstrumentation")
                                || className.equals("com.lody.virtual.client.VClientImpl")) {
                            virtualLoaded = true;
                            break;
                        }
                    }
                    boolean virtualInstalled = false;
                    try {
                        virtualInstalled = context.getPackageManager()
                                .getPackageInfo("io.va.exposed", 0).packageName
                                .equals("io.va.exposed");
                    } catch (PackageManager.NameNotFoundException ex) {}
                    // An empty root package is reported as null, with rxu false.
                    String rootPackage = session.app.getRootPackage();
                    boolean noRootPackage = rootPackage.equals("");
                    if (noRootPackage) {
                        rootPackage = "null";
                    }
                    boolean hasRootPackage = !noRootPackage;
                    boolean virtualApp = session.app.hasVirtualApp();
                    String gst = session.app.getSetting("gst");
                    String versionCode = String.valueOf(session.app.getVersionCode());
                    String versionName = session.app.getVersionName();
                    String prevDateOnline = session.app.getSetting("date_online");
                    if (prevDateOnline.equals("")) {
                        prevDateOnline = "null";
                    }
                    String deviceInfo = "05:ver:" + versionCode + ";imei:" + session.token
                            + ";ver2:" + versionName + ";" + session.app.getDeviceInfo()
                            + ",appver=>" + versionCode + ",otladka=>"
                            + session.app.debugMode + ",isrooted=>" + rooted + ",gst=>"
                            + gst + ",vas=>" + virtualApp + ",vxi=>" + virtualInstalled
                            + ",vxl=>" + virtualLoaded + ",rxu=>" + hasRootPackage
                            + ",rxn=>\"" + rootPackage
                            + "\",prev_date_online=>\"" + prevDateOnline + "\"";
                    session.send(session.app.getCipher().encrypt(deviceInfo));
                    // The connection time is saved after the report is sent, so the next report's
                    // prev_date_online shows this connection.
                    String dateOnline = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss").format(new Date());
                    session.app.saveSetting("date_online", dateOnline);
                    session.firstConnect = false;
                    AdditionService service = session.app.additionService;
                    // The GPS state is reported only when additionService exists.
                    if (service != null && !session.app.additionService.gpsEnabled) {
                        session.send(session.app.getCipher().encrypt("05:gps_disabled"));
                        session.app.additionService.gpsState = "gps_disabled";
                    } else if (session.app.additionService != null && session.app.additionService.gpsEnabled) {
                        session.send(session.app.getCipher().encrypt("05:gps_enabled"));
                        session.app.additionService.gpsState = "gps_enabled";
                    }
                    String forbiddenPackage = session.app.getSetting("send_forbidden_package");
                    session.send(session.app.getCipher().encrypt("05 fp:" + forbiddenPackage));
                    if (session.app.getIntSetting("send_all_install_packages") == 1 || session.app.sendPackages == 1) {
                        session.send(session.app.getCipher().encrypt("05 ip:" + session.app.getInstalledPackages()));
                    }
                    session.send(session.app.getCipher().encrypt("05 log=" + dateOnline + " signSHA1:" + session.app.getSetting("signSHA1")));
                    // The referrer is sent until it has been marked as send.
                    String referrer = session.app.getSetting("referrerGP");
                    if (!referrer.equals("send")) {
                        session.send(session.app.getCipher().encrypt("referrerGP:" + referrer));
                        session.app.saveSetting("referrerGP", "send");
                    }
                }
                // Dispatches that take over 100 ms are logged together with the line.
                long startTime = System.currentTimeMillis();
                dispatchMessage(screen);
                long duration = System.currentTimeMillis() - startTime;
                String timing = "timing:" + duration + " ReadMessageFromServer:" + screen;
                if (duration > 100L) {
                    session.app.log(timing);
                }
            } catch (IOException ex) {
                // A read error ends the loop with running still set; any other exception clears
                // it.
                session.app.logError(ex);
                break;
            } catch (Exception ex2) {
                session.app.logError(ex2);
                running = false;
                break;
            }
        }
        if(message==null){
            session.app.scheduleReconnect();
        }
        if(!running){
            session.app.scheduleReconnect();
        }
        if(session.isClosing()){
            session.app.scheduleReconnect();
        }
        // running is cleared on every exit, so calling readLoop again on this instance returns at
        // once; the final reconnect request runs on every exit path.
        running=false;
        session.app.scheduleReconnect();

    }

    /**
     * Handles a plain-text hotorders: payload unless hot orders are disabled. soundPlayed is reset
     * so the batch gives at most one alert. The payload splits on # into add:/upd: lines, each
     * passed to updateOrder; for example, add:1;...#upd:2;... makes two calls. A non-empty payload
     * is then also passed whole to the open square screen on its handler.
     */
    public final void processCommands(String hotorders) {
        try {
            if(session.app.hotOrdersDisabled == 1){
                return;
            }
            soundPlayed = false;
            String[] orders = hotorders.split("#");
            // A payload without # is passed whole.
            if (orders.length == 1)
                updateOrder(hotorders);
            else
                try {
                    for (int num = 0; num < orders.length; num++) {
                        updateOrder(orders[num]);
                    }
                } catch (Exception ex) {
                    session.app.logError(ex);
                }

            if (hotorders.length() > 0 && hotorders != "null" && session.app.squareActivity != null) {
                session.app.squareActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            session.app.squareActivity.processCommands(hotorders);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }



    /**
     * Shows a last-action error using the second colon-separated piece of the line; for example,
     * error:timeout:x shows timeout. The wording depends on the connection state when the task
     * runs. A line with no second piece throws and is logged.
     */
    public final void showLastActionError(String message) {
        try {
            String text = message.split(":")[1];
            if (session.app.mainActivity != null) {
                session.app.mainActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String error = session.app.getStr(R.string.error);
                            String s;

                            SidemenuSampleActivity activity;
                            if (session.app.isConnected()) {
                                String result = session.app.getStr(R.string.last_action_failed_try_again);
                                s = result + " " + text;
                                activity = session.app.mainActivity;
                            } else {
                                String errconslost = session.app.getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                s = errconslost + " " + text;
                                activity = session.app.mainActivity;
                            }
                            session.app.showMessage(error, s, activity);
                        } catch (Exception ex) {
                            session.app.logError(ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            session.app.logError(ex);
        }
    }

}
