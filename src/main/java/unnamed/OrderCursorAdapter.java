/*
 * Fills list rows from an order cursor: column 0 is the order id, 1 the title, 2 a colour name and
 * 3 an address text that may hold a client phone after the phone_client prefix. getView pulls the
 * phone out of the address, removes it from the shown text and sets up a call button, which for
 * comma-separated numbers opens a chooser dialog and for a single number dials it directly when
 * CALL_PHONE is granted and then sends a command through the app. Views are reused, so every call
 * resets the button's visibility, the texts and the title colour.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class OrderCursorAdapter extends SimpleCursorAdapter {

    public OsmandApplication app;
    public Context context;
    public int layoutRes;
    /**
     * getView reads through this reference, moving it to each requested position before reading
     * columns.
     */
    public Cursor cursor;
    public int[] toIds;
    public Activity activity;
    /**
     * Inserted unescaped at the start of the regular expressions in getView, so any regex syntax
     * in the resource acts as pattern syntax.
     */
    public final String phonePrefix;
    /**
     * Taken from the title view when a row is first inflated, and used to restore the colour on
     * reused rows that are neither red nor green.
     */
    private ColorStateList defaultTitleColors;


    public OrderCursorAdapter(Context context, int layout, Cursor c,
                              String[] from, int[] to, OsmandApplication app, Activity activity) {
        super(context, layout, c, from, to);
        this.context = context;
        this.layoutRes = layout;
        cursor = c;
        toIds = to;
        this.activity = activity;
        this.app = app;
        phonePrefix = context.getResources().getString(R.string.phone_client);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            // A new view is inflated only when no reused view is passed in; the default title
            // colours are taken again each time.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutRes, null);
                defaultTitleColors = ((TextView) v.findViewById(toIds[1])).getTextColors();
            }
            cursor.moveToPosition(position);

            String ads = cursor.getString(3);
            String phone = "";
            // With prefix "Tel:" and text "Street 1 Tel:123,456", group 1 is "123,456"; the greedy
            // pattern runs to the end of the line, and if several lines match, the last one wins.
            Pattern p = Pattern.compile(phonePrefix + "(.*)");
            Matcher m = p.matcher(ads);
            while (m.find()) {
                phone = m.group(1);
            }
            // Removes from the prefix up to the last digit on that line, so "Street 1 Tel:123 x"
            // leaves "Street 1  x" after trimming.
            ads = ads.replaceAll(phonePrefix + "(.*\\d)", "").trim();
            // поиск телефона клиента
            final String phoneClient = phone.replace(phonePrefix, "");
            final String orderId = cursor.getString(0);
            // Hidden first so a reused row never keeps the call button of an earlier order.
            v.findViewById(R.id.pozvonitLinearLayout).setVisibility(View.GONE);
            // String.replace never returns null, so the real choice is between a comma-separated
            // list, one number and an empty string.
            if (phoneClient != null) {
                if (phoneClient.contains(",")) {
                    // если несколько телефонов
                    final String[] phoneNumbers = phoneClient.split(",");
                    final String callText = app.getStr(R.string.call);
                    final Button pozvonitButton;
                    final LinearLayout pozvonit = (LinearLayout) v
                            .findViewById(R.id.pozvonitLinearLayout);
                    pozvonit.setVisibility(View.VISIBLE);
                    pozvonitButton = (Button) pozvonit
                            .findViewById(R.id.pozvonitButton);
                    pozvonitButton.setText(callText);
                    pozvonitButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            try {
                                String cancelText = app.getStr(R.string.cancel);
                                AlertDialog.Builder builder = new AlertDialog.Builder(app.currentActivity);
                                builder.setTitle(callText);
                                builder.setNegativeButton(cancelText, new DialogCancelClickListener(OrderCursorAdapter.this));
                                builder.setCancelable(true);
                                // The chosen number is handled by CallDriverClickListener, which
                                // also gets the full list and the order id.
                                builder.setItems(phoneNumbers, new CallDriverClickListener(OrderCursorAdapter.this, phoneNumbers, orderId));
                                // Any open dialog is closed first so the app tracks only this one
                                // as its active dialog.
                                app.closeActiveDialog();
                                app.activeDialog = builder.create();
                                app.activeDialog.show();
                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    });
                } else {
                    if (!phoneClient.equals("")) {
                        // звонок одному клиенту и телефона в строке
                        final String phoneButtonName = app
                                .getStr(R.string.call)
                                + " " + phoneClient;
                        final Button pozvonitButton;
                        final LinearLayout pozvonit = (LinearLayout) v
                                .findViewById(R.id.pozvonitLinearLayout);
                        pozvonit.setVisibility(View.VISIBLE);
                        pozvonitButton = (Button) pozvonit
                                .findViewById(R.id.pozvonitButton);
                        pozvonitButton.setText(phoneButtonName);
                        pozvonitButton
                                .setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        try {
                                            // Without the permission the click does nothing: no
                                            // call, no command and no message.
                                            if (app.hasPermission(app.currentActivity, Manifest.permission.CALL_PHONE)) {
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:"
                                                        + phoneClient));
                                                app.currentActivity.startActivity(callIntent);
                                                // The command goes out only after the call activity
                                                // was started, tagging the order id with the dial
                                                // event.
                                                app.sendCommand("05:" + "id_order_dial_driver_to_client_from_base=" + orderId);
                                            }
                                        } catch (Exception e) {
                                            app.logError(e);
                                        }
                                    }
                                });
                    }
                }
            }
            final TextView tv01 = (TextView) v.findViewById(toIds[0]);
            final TextView tv02 = (TextView) v.findViewById(toIds[1]);
            final TextView tv03 = (TextView) v.findViewById(toIds[2]);
            // The first text view is always cleared, whatever the cursor holds.
            tv01.setText("");
            tv02.setText(cursor.getString(1));
            tv03.setText(ads);
            // Only "red" and "green" change the color; other values get the layout's default text
            // color.
            if (cursor.getString(2).equals("red"))
                tv02.setTextColor(Color.RED);
            else if (cursor.getString(2).equals("green"))
                tv02.setTextColor(Color.GREEN);
            else if (defaultTitleColors != null)
                tv02.setTextColor(defaultTitleColors);
        } catch (Exception e) {
            // Any failure while binding is printed, and the view is returned in whatever state it
            // reached.
            e.printStackTrace();
        }
        return v;
    }
}
