/*
 * Receives push messages and routes them by the value of "type" in their data. handleIntent turns
 * any intent that carries extras into a RemoteMessage of its own, copying every extra as a string
 * and adding "google.to", and passes it straight to onMessageReceived. Intents without extras, or
 * whose copying throws, go to the library's default handling instead. onMessageReceived then does
 * one of three things: it answers a token check through the application, asks the open driver
 * screen for a password, or hands the text to showNotification. showNotification strips {...}
 * fragments, stores, logs and sounds the message, and shows a dialog through the main activity's
 * handler when that activity exists.
 */
package telsanix.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import androidx.collection.ArrayMap;

import telsanix.activity.driverActivity;
import telsanix.isq.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // A data-only push that NotificationParams recognises gets a notification built from its
            // data, so both kinds take the same path below.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // If there is still no notification part, the message is dropped, even when it carries
            // a type.
            if (notification == null) {
                return;
            }
            String string = notification.getBody();
            String title = notification.getTitle();
            String type = remoteMessage.getData().get("type");
            OsmandApplication osmandApplication = (OsmandApplication) getApplication();
            // "check_token" pushes are answered to the server, "GET_PASS" pushes open the password prompt,
            // and everything else is shown to the user.
            if (type == null || !type.equals("check_token")) {
                if (type == null || !type.equals("GET_PASS")) {
                    if (string != null) {
                        String payload = remoteMessage.getData().get("payload");
                        // сообщение с данными другой фирмы не показываем
                        if (payload == null || payload.equals("")
                                || payload.startsWith("{") && osmandApplication.getSetting("numfirm").equals(new JSONObject(payload).getString("id_firm"))) {
                            showNotification(string, title, osmandApplication);
                        }
                    }
                } else if (!(string == null || title == null || driverActivity.instance == null)) {
                    driverActivity.instance.requestPassword("slushat", title, "2", string);
                }
            } else {
                // The body is sent back after the "04:check_rnd=" prefix, so body "abc" sends
                // "04:check_rnd=abc".
                osmandApplication.sendCommand("04:check_rnd=" + string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {
                Bundle bundle = new Bundle();
                Map arrayMap = new ArrayMap();
                String myFirebaseMessagingService = "MyFirebaseMessagingService";
                if (TextUtils.isEmpty(myFirebaseMessagingService)) {
                    throw new IllegalArgumentException(myFirebaseMessagingService.length() != 0 ? "Invalid to: ".concat(myFirebaseMessagingService) : new String("Invalid to: "));
                }
                bundle.putString("google.to", myFirebaseMessagingService);
                for (String str2 : intent.getExtras().keySet()) {
                    // Each extra is stored through toString, so non-string extras arrive as text.
                    // A null extra value throws, and the catch below falls back to default
                    // handling.
                    arrayMap.put(str2, intent.getExtras().get(str2).toString());
                }
                Bundle bundle2 = new Bundle();
                for (Map.Entry entry : (Set<Map.Entry>) arrayMap.entrySet()) {
                    bundle2.putString((String) entry.getKey(), (String) entry.getValue());
                }
                // The "google.to" entry is added last, so it overwrites an extra of the same name.
                bundle2.putAll(bundle);
                String str4 = "from";
                bundle.remove(str4);
                RemoteMessage remoteMessage = new RemoteMessage(bundle2);
                onMessageReceived(remoteMessage);
            } else {
                super.handleIntent(intent);
            }
        } catch (Exception unused) {
            super.handleIntent(intent);
        }
    }

    @Override
    public void onNewToken(String str) {
    }

    public final void showNotification(String body, final String title, final OsmandApplication uapp) {
        // The lazy pattern cuts each brace group at its first closing brace, so "Go {a} now {b}"
        // becomes "Go  now ". The matcher keeps scanning the original text while body shrinks, and
        // replace drops every copy of each match.
        Pattern compile = Pattern.compile("\\{.*?\\}");
        Matcher matcher = compile.matcher(body);
        while (matcher.find()) {
            body = body.replace(matcher.group(), "");
        }
        if (uapp != null) {
            uapp.saveMessage(title, body);
            uapp.playSound(R.raw.sms_echo);
            uapp.logAction("push сообщение", body);
            SidemenuSampleActivity sidemenuSampleActivity = uapp.mainActivity;
            // Without a main activity the message is still saved, logged and sounded, but no
            // dialog appears.
            if (sidemenuSampleActivity != null) {
                final String message = body;
                // Posting through the activity's handler runs the dialog code on that handler's
                // thread, not on the thread that delivered the push.
                sidemenuSampleActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String str = title;
                        if (str == null) {
                            str = MyFirebaseMessagingService.this.getResources().getString(R.string.app_name2);
                        }
                        uapp.showMessage(str, message, uapp.mainActivity);
                    }
                });
            }
        }
    }
}
