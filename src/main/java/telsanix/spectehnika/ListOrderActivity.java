/*
 * Shows the driver's current orders from app.orders as a list and lets the driver call the
 * dispatcher, call a phone number found in an order, or cancel an order. loadOrders turns each
 * order row into a map of named strings. Field 0 is the id, field 1 is an '&'-separated list of
 * route points followed by order details and phone, and field 2 is the status text. A
 * SimpleAdapter binds those maps to the orderitem layout, and its getView override adds extra
 * points, buttons and click handlers for each row. Cancelling goes through OrderCommand, either
 * from a row button (after a confirm dialog or a reason list) or straight from the long-press
 * menu. Back, from the key or backOnClick, also calls app.exitApp.
 */
package telsanix.spectehnika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import unnamed.CancelReasonListener;
import unnamed.OrderCommand;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class ListOrderActivity extends Activity {
    public OsmandApplication app;
    /**
     * Set in onCreate; the row listeners use it as the Activity for dialogs, messages and
     * permission checks.
     */
    public static ListOrderActivity instance ;

    public ListOrderActivity() {
        new Handler();
    }




    // отменяем заказ на сервере
    public void showCancelDialog(String title, String text, Activity activity, final int id_order) {


        // Диалог
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity ) ;
        // Builds a non-cancelable yes/no dialog whose body is a centred TextView; -1 is
        // MATCH_PARENT and gravity 17 is Gravity.CENTER.
        String yes = app.getResources().getString( R.string.yes ) ;
        String no = app.getResources().getString( R.string.no ) ;
        TextView about = new TextView( activity ) ;
        about.setText( text ) ;
        about.setLayoutParams( new ViewGroup.LayoutParams( -1, -1 ) ) ;
        about.setTextSize( 20.0f ) ;
        about.setGravity( 17 ) ;
        LinearLayout layout = new LinearLayout( activity ) ;
        layout.setLayoutParams( new ViewGroup.LayoutParams( -1, -1 ) ) ;
        layout.setGravity( 17 ) ;
        layout.setBackgroundColor( app.getApplicationContext().getResources().getColor( R.color.fon_bg ) ) ;
        layout.addView( about ) ;
        // setCancelable(false) leaves the two buttons as the only way out. Yes builds an
        // OrderCommand with "Cancel" and the order id and keeps no reference to it; No only closes
        // the dialog.
        dialogBuilder.setTitle( title ).setView( layout ).setCancelable( false ).setPositiveButton( yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new OrderCommand( app, "Cancel", id_order, true ) ;
            }
        });
        dialogBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialogBuilder.setInverseBackgroundForced(true);
        final AlertDialog alert = dialogBuilder.create();
        alert.show();
    }




    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listorderlayout);


        app =(OsmandApplication)getApplication();

        // instance is set before loadOrders so the row handlers created there can use it.
        instance = ListOrderActivity.this;

        Timer timer = new Timer();

        loadOrders();

    }


    /**
     * Rebuilds the list from app.orders. When app.orders is null nothing changes, not even the
     * empty view.
     */
    public void loadOrders(){

        ListView listView =  findViewById(R.id.list);
        // The scroll position is saved before a new adapter replaces the old one and restored at
        // the end, so a reload keeps the list where it was.
        Parcelable state = listView.onSaveInstanceState();

        if(app.orders != null){

            // The badge shows the raw array length, which also counts rows skipped below for
            // having too few fields.
            app.mainActivity.setChatBadge(String.valueOf(app.orders.length));

            final List<Map<String, String>> data = new ArrayList<Map<String, String>>();

            HashMap<String, String> m;

            for (int i = 0; i < app.orders.length; i++) {
                try {

                    // A row needs at least three fields, since index 2 is read for the status.
                    if(app.orders[i].length > 2) {

                        m = new HashMap<String, String>();
                        m.put("id", app.orders[i][0]);

                        String adress = "";
                        if (app.orders[i][1] != "") {

                            String a = "";
                            String b = "";
                            String c = "";
                            String d = "";
                            String e = "";

                            // le is the index of the first part after the route points; the
                            // default 2 covers points A and B.
                            int le = 2;

                            String[] t = app.orders[i][1].split("&");

                            // разбор адреса на части
                            if (t.length > 1) {
                                // не показываем номер точки A, B:
                                a = t[0].replace("(1)", "").trim();
                                b = t[1].replace("(2)", "").trim();

                                // Points C to E are taken only from parts 2 to 4, and only when
                                // each part carries its own marker; le ends at the last one found.
                                // Example: "(1) X&(2) Y&(3) Z&2 t" gives a=X, b=Y, c=Z and le=3,
                                // leaving "2 t" for the address.
                                if (t.length > 2 && t[2].contains("(3)")) {
                                    c = t[2].replace("(3)", "").trim();
                                    le = 3;
                                }
                                if (t.length > 3 && t[3].contains("(4)")) {
                                    d = t[3].replace("(4)", "").trim();
                                    le = 4;
                                }
                                if (t.length > 4 && t[4].contains("(5)")) {
                                    e = t[4].replace("(5)", "").trim();
                                    le = 5;
                                }
                            }


                            // разбор адреса
                            for (int j = le; j < t.length; j++) {
                                adress = adress + t[j];
                                if (j != t.length - 1) adress = adress + ", ";
                            }

                            m.put("pointa", a);
                            m.put("pointb", b);
                            m.put("pointc", c);
                            m.put("pointd", d);
                            m.put("pointe", e);

                            // параметры заказа и телефон
                            String[] info = adress.split(", " + getResources().getString(R.string.command_phone_driver));
                            if (info.length > 1) {
                                m.put("info", info[0]);
                                m.put("tel", info[1]);
                            } else {
                                m.put("info", adress);
                            }
                        }

                        // getView compares this status text with command_performed to decide
                        // whether the row can be cancelled.
                        m.put("order", app.orders[i][2]);

                        data.add(m);
                    }
                } catch (Exception ex) {
                    // A failure in one row stops the loop, so that row and every later one are
                    // left out while earlier rows stay.
                    ex.printStackTrace();
                    break;
                }
            }






            // Keys and view ids pair by position. "id" and "tel" are not bound here; tel is shown
            // on its own button.
            String[] from = new String[] {"pointa", "pointb", "pointc", "pointd", "pointe", "order", "info"};
            int[] to = new int[] { R.id.item1,R.id.item2,R.id.item2_1,R.id.item2_2,R.id.item2_3,R.id.item3, R.id.item4};
            SimpleAdapter adapter = new SimpleAdapter( this, data, R.layout.orderitem, from, to ) {


                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View v = super.getView(position, convertView, parent);
                    try {

                        ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_1)).setVisibility(View.GONE);
                        ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_2)).setVisibility(View.GONE);
                        ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_3)).setVisibility(View.GONE);
                        // Views are recycled through convertView, so the three extra point rows
                        // are hidden just above on every call. Here they are shown again only as
                        // this row needs, and D and E only when C is present.
                        if (!((String) data.get(position).get("pointc")).equals("")) {
                            ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_1)).setVisibility(View.VISIBLE);

                            if (!((String) data.get(position).get("pointd")).equals("")) {
                                ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_2)).setVisibility(View.VISIBLE);

                            }

                            if (!((String) data.get(position).get("pointe")).equals("")) {
                                ((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_3)).setVisibility(View.VISIBLE);

                            }
                        }


                        // кнопка звонка диспечеру
                        LinearLayout callTo = (LinearLayout) v.findViewById(R.id.callDisp);
                        // Dials the number in the "phone_base" setting with ACTION_CALL, only when
                        // app.hasPermission reports CALL_PHONE. When the setting is empty, an
                        // error message is shown instead.
                        callTo.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {

                                    String phone = app.getSetting("phone_base");
                                    if (phone.length() != 0) {


                                        try {
                                            if (app.hasPermission(instance, android.Manifest.permission.CALL_PHONE)) {
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + phone));
                                                startActivity(callIntent);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    } else {
                                        String title = getResources().getString(R.string.error);
                                        String text = getResources().getString(R.string.mes_phone_disp_not_set);
                                        app.showMessage(title, text, instance);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });


                        //  отменить заказ
                        final LinearLayout cancelOrder = (LinearLayout) v.findViewById(R.id.cancelOrder);

                        final LinearLayout chatSVoditelem = (LinearLayout) v.findViewById(R.id.chatSVoditelem);

                        LinearLayout buttonChatLayout = (LinearLayout) v.findViewById(R.id.buttonChatLayout);


                        final String d = data.get(position).get("order");

                        String st1 = app.getStr(R.string.command_performed);
                        String st2 = app.getStr(R.string.command_status_car_in_way);
                        String st3 = app.getStr(R.string.command_status_car_in_place);

                        // Only the command_performed status hides the cancel button; every other
                        // status, including an unknown one, shows it.
                        if (d.equals(st1)) {
                            cancelOrder.setVisibility(View.GONE);
                        } else {
                            cancelOrder.setVisibility(View.VISIBLE);
                        }


                        // запрос отмены заказа диспетчером
                        cancelOrder.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    String arr = app.getSetting("order_cancel_reason");

                                    // "order_cancel_reason" holds reasons separated by ';'. With
                                    // no ';' at all, even for a single reason, the plain confirm
                                    // dialog is used. Otherwise the driver picks from a list:
                                    // "Client absent;Wrong address" gives two items, handled by
                                    // CancelReasonListener.
                                    if (arr.equals("") || !arr.contains(";")) {
                                        final String title = getResources().getString(R.string.dialog_cancel_order);
                                        final String text = getResources().getString(R.string.mes_cancel_order);
                                        // The order id is taken from the row's own data.
                                        showCancelDialog(title, text, instance, Integer.parseInt(data.get(position).get("id")));
                                    } else {
                                        String title = getResources().getString(R.string.select_cancel_order_reasson);
                                        String[] array = arr.split(";");
                                        boolean button_no_show = false;
                                        // A non-numeric id throws here and is caught by the outer
                                        // handler, so no dialog appears.
                                        int idOrder = Integer.parseInt(data.get(position).get("id"));
                                        // выбор причины отмены
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                            builder.setTitle(title);
                                            builder.setCancelable(true);
                                            builder.setItems(array, new CancelReasonListener(ListOrderActivity.this, array, idOrder, button_no_show, instance));
                                            builder.create().show();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });



                        // кнопка вызова диспетчера (позвонить водителю по номеру телефона)

                        Button button = (Button) v.findViewById(R.id.buttonTelVodit);

                        // кнопка/show/hide
                        if (button != null) {
                            // The phone button is shown only when tel is non-blank, labelled with
                            // the command_phone_driver text followed by the number. A layout
                            // without the button skips this part through the null check above.
                            final String phoneNumber = data.get(position).get("tel");
                            if (phoneNumber != null && phoneNumber.trim().length() != 0) {

                                ((LinearLayout) v.findViewById(R.id.buttonLayout)).setVisibility(View.VISIBLE);
                                button.setText(getResources().getString(R.string.command_phone_driver) + phoneNumber);


                                button.setOnClickListener(new View.OnClickListener() {           // call to

                                    @Override
                                    public void onClick(View v) {

                                        if (!phoneNumber.equals("")) {

                                            try {

                                                // As with the dispatcher call, the call is placed
                                                // only when app.hasPermission reports CALL_PHONE.
                                                if (app.hasPermission(instance, android.Manifest.permission.CALL_PHONE)) {
                                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                                                    startActivity(callIntent);
                                                }
                                            } catch (Exception ex) {

                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });

                            } else {
                                ((LinearLayout) v.findViewById(R.id.buttonLayout)).setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while setting up a row is logged, and the partly set-up view
                        // is still returned so the list keeps drawing.
                        app.logError(ex);
                    }
                    return v;
                }
            };

            TextView emptyView = (TextView) findViewById(R.id.empty);
            // The empty-list text shows only when no row survived parsing.
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

            listView.setAdapter(adapter);
            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);


            listView.onRestoreInstanceState(state);

        }
    }

    public void backOnClick(View v) {
        // Performs the normal back action and then calls app.exitApp, the same sequence as
        // onBackPressed.
        super.onBackPressed();
        app.exitApp();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the only entry and is what onContextItemSelected checks.
        menu.add(0, 1, 0, getResources().getString(R.string.cancel_order));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // getItemAtPosition returns the row's map from data, and its "id" is parsed as the
            // order number.
            Map<String, String> row = (Map<String, String>) ((ListView) findViewById(R.id.list)).getItemAtPosition(info.position);
            // The order is cancelled at once with no confirmation. The order id is taken from
            // the row's own data.
            new OrderCommand(app, "Cancel", Integer.parseInt(row.get("id")), true);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for request code 321 stop here without reaching the superclass.
        if(requestCode == 321){
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // app.exitApp runs after the default back handling.
        app.exitApp();

    }
}
