/*
 * Handles a worksheet button press by sending its action to the server as a "02:" command and
 * running follow-up steps chosen by the action text. When offline it shows an error, requests a
 * reconnect and returns. Otherwise it logs the press and sends the command, adding the dialog's
 * input text when a status text is set. It then stores start data or opens a photo, permission,
 * chat or web page flow as the action requires. Last it wakes the command thread, stops the timer
 * and dismisses the current dialog.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import telsanix.activity.WebViewActivity;
import telsanix.activity.Worksheet;
import telsanix.isq.R;

public class WorksheetButtonListener implements View.OnClickListener {
    public final String action;
    public final Worksheet worksheet;
    public final String tag;

    public WorksheetButtonListener(Worksheet worksheet, String action, String tag) {
        this.worksheet = worksheet;
        this.action = action;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        try {
            // The pending message is shown before the connection check, so it also appears when
            // the offline branch returns.
            worksheet.showPendingMessage();

            System.out.println(this.action);
            if (!worksheet.app.isConnected()) {
                String errorCaption = this.worksheet.app
                        .getStr(R.string.error);
                String errorMessage = this.worksheet.app
                        .getStr(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                this.worksheet.showAlert(errorCaption, errorMessage);

                worksheet.app.reconnect();
                return;
            }

            final String pressedMessage = worksheet.app.getStr(R.string.pressed_button);
            worksheet.app.logAction(pressedMessage, tag);

            // An "ok" prefix always sends the bare action. With an empty statusText, chat_otvet
            // actions send nothing and others send the bare action. With a statusText, the escaped
            // editInput text follows "=". A missing field sends "=null" and empty text sends the
            // bare action.
            if (action.startsWith("ok")) {
                this.worksheet.app.sendCommand("02:" + action);
            } else if (this.worksheet.statusText.equals("")) {
                if (!action.startsWith("chat_otvet")) {
                    this.worksheet.app.sendCommand("02:" + action);
                }
            } else if (!this.worksheet.statusText.equals("")) {
                // The field is looked up in the app's current dialog, so a null currentDialog
                // throws here and the outer catch logs it.
                final View rootView = worksheet.app.currentDialog.findViewById(R.id.editInput);
                TextView editInput = (TextView) rootView;
                if (editInput != null && !editInput.getText().toString().equals("")) {
                    String escapedText = this.worksheet
                            .escapeForJs(editInput.getText().toString());
                    this.worksheet.app.sendCommand("02:" + action + "="
                            + escapedText);
                } else {
                    if (editInput == null) {
                        this.worksheet.app.sendCommand("02:" + action + "=null");
                    } else {
                        this.worksheet.app.sendCommand("02:" + action);
                    }
                }
            }

            // Saves the order id after the first "=" and the current time as JSON under the
            // beru_na_gorb setting; for example "beru_na_gorb=42" stores id_order "42". Without an
            // "=", parameters[1] throws, and the inner catch logs it and lets the later steps run.
            if (action.contains("beru_na_gorb")) {
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    String[] parameters = action.split("=");
                    String orderId = parameters[1];

                    JSONObject json = new JSONObject();
                    json.put("id_order", orderId);
                    json.put("timestart", currentTimeMillis);

                    this.worksheet.app.saveSetting("beru_na_gorb", json.toString());
                } catch (Exception e) {
                    this.worksheet.app.logError(e);
                }
            }

            if (action.equals("foto")) {
                // Only the exact action "foto" starts the photo flow.
                this.worksheet.takePhoto(this.worksheet.photoRequestCode);
            }

            // An answered video call opens its page once the camera and microphone are allowed.
            if (action.startsWith("call_prinyat")) {
                this.worksheet.requestCameraPermission();
            }

            // This check and the news/rules check ignore case; all the other action checks are
            // case-sensitive.
            if (action.toLowerCase().contains("chat_otvet")) {
                String loadingMessage = this.worksheet.app
                        .getStr(R.string.download_the_list_of_messages);
                this.worksheet.app
                        .showProgress(loadingMessage, this.worksheet.app.currentActivity);
                // The progress message is shown before the loader is constructed.
                new ChatMessagesLoader(action, this.worksheet.app);
            } else if (action.toLowerCase().contains("news")
                    || action.toLowerCase().contains("rules")) {
                // "news=5" passes "5" as the id extra, and without "=" the whole action goes in
                // the action extra. "news=" splits to one part, so parts[1] throws into the outer
                // catch.
                if (action.contains("=")) {
                    String[] parts = action.split("=");
                    String newsId = parts[1];

                    Intent intent = new Intent(Worksheet.instance,
                            WebViewActivity.class);
                    intent.putExtra("id", newsId);
                    this.worksheet.startActivity(intent);
                } else {
                    Intent intent = new Intent(Worksheet.instance,
                            WebViewActivity.class);
                    intent.putExtra("action", action);
                    this.worksheet.startActivity(intent);
                }
            } else if (action.contains("prinyat")
                    || action.contains("beru predv")) {
                // Any unmatched action containing "prinyat", call_prinyat ones included, or "beru
                // predv" starts the elapsed timer. The start time from getOrderStartTime is also
                // saved as timeStartDriver.
                long currentTimeMillis = System.currentTimeMillis();
                long startTime = this.worksheet.getOrderStartTime(action,
                        currentTimeMillis);

                this.worksheet.startElapsedTimer(startTime);
                this.worksheet.app.saveSetting("timeStartDriver",
                        String.valueOf(startTime));
            }
        } catch (Exception ex) {
            this.worksheet.app.logError(ex);
        }

        // Runs even when the steps above threw, so the dialog's countdown always stops and the
        // answered dialog closes, unless the offline return was taken.
        try {
            // Wake the request thread with an empty pending request.
            if (this.worksheet.app.commandThread != null) {
                // notify requires holding the thread object's monitor. Calling both interrupt and
                // notify wakes the thread whether it is sleeping or waiting on that monitor.
                synchronized (this.worksheet.app.commandThread) {
                    this.worksheet.app.commandThread.command = "";
                    this.worksheet.app.commandThread.interrupt();
                    this.worksheet.app.commandThread.notify();
                }
            }

            // timerRunning is cleared even when no dialog is open to dismiss.
            this.worksheet.app.timerRunning = false;
            if (this.worksheet.app.currentDialog != null) {
                this.worksheet.app.currentDialog.dismiss();
            }
        } catch (Exception ex) {
            this.worksheet.app.logError(ex);
        }
    }
}
