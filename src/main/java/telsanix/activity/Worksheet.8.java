package telsanix.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

import unnamed.ActivityCallbacks;
import unnamed.BaseActivity;
import unnamed.ChatMessagesLoader;
import unnamed.CompassOverlay;
import unnamed.GeoPoint2;
import unnamed.LocationOverlay;
import unnamed.MapColors;
import unnamed.MapController3;
import unnamed.MapOverlayManager;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,  LocationListener, ActivityCallbacks {
    public String currentTariff = "";
    public Handler handler = new Handler();
    public static Worksheet instance;
    public TextView statusView;


    public void startPhotoTimer(final String command) {
        try {
            final Timer timerPhoto = new Timer();

            buttonCount = 0;

            String CalcTime = command.split(":")[0].toString();
            int seconds = Integer.parseInt(CalcTime) / 1000;

            app.saveValue("timeFoto", String.valueOf(System.currentTimeMillis()));
            app.saveValue("timeFotoCommandTime", CalcTime);


            if (seconds != -1000) {
                timerPhoto.schedule(new PhotoTimerTask(seconds, timerPhoto), 1000, 1000);
            }

        } catch (Exception e) {
            app.logException(e);
        }
    }


    public int buttonCount;

    public Dialog currentDialog;

    public int photoRequestCode = 1888;

    public TimerTask task2;


    public AppCompatButton priceButton;

    public String[] buttons;


    public Runnable invalidateTask;

    public void sendPhoto() {
        try {
            String message;
            String status;
            if (app.getServerHost() != null) {
                String url = "http://" + app.getServerHost() + "/driverService2/sendFoto2.php";
                String scan = app.photoScan;
                String scanName = app.photoScanMini;
                String phone = app.phone;
                String id = app.getStringValue("id_foto");

                String code_remote_addres = app.remoteAddr;
                int code_db_port = app.dbPort;
                String code_dbname = app.dbName;

                Uri.Builder builder = new Uri.Builder();

                builder.appendQueryParameter("phone", urlEncode(phone));
                builder.appendQueryParameter("id", urlEncode(id));
                builder.appendQueryParameter("scan", scan);
                builder.appendQueryParameter("scanMini", scanName);

                builder.appendQueryParameter("REMOTE_ADDR", urlEncode(code_remote_addres));
                builder.appendQueryParameter("DB_PORT", urlEncode(String.valueOf(code_db_port)));
                builder.appendQueryParameter("DBNAME", urlEncode(code_dbname));


                String result = app.postRequest(url, builder);
                String error = app.getResString(R.string.error);

                if (result.contains("ok")) {
                    app.photoScan = "";
                    app.photoScanMini = "";
                    message = app.getResString(R.string.message);
                    status = app.getResString(R.string.key_photo_sent);
                } else {
                    message = error;
                    if (result.contains("error") || result.contains("norecord")) {
                        status = app.getResString(R.string.database_error_when_sending);
                    } else if (result.contains("connectionerror")) {
                        status = app.getResString(R.string.connection_error_check_the_internet);
                    } else {
                        status = error + " " + result;
                    }
                }
            } else {
                message = app.getResString(R.string.error);
                status = app.getResString(R.string.select_a_company_in_the_settings);
            }


            final String text = status;

            final String mes = message;

            showMessage(mes, text);


        } catch (Exception e) {

            app.logException(e);
        }
    }


    public boolean dialogShown = false;

    public void startDowntime(String source) {
        try {
            if (!app.isDowntimeEnabled() && !source.contains("gdu klienta taxometr temp")) {
                String error = app.getResString(R.string.early);
                String message = app.getResString(R.string.calculation_of_downtime_is_not_running);
                app.showAlertDialog(error, message, instance);
                app.log(error + " " + message);
                return;
            }

            if (dialogShown) {
                if (currentDialog != null)
                    currentDialog.show();
                return;
            }


            if (app.additionService.calcState == 1) {
                if (app.additionService.gpsRecent) {
                    if (app.additionService.gpsEnabled) {
                        app.additionService.startDowntime();
                    } else {
                        String error2 = app.getResString(R.string.gps_disable);
                        String mes2 = app.getResString(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                        app.showAlertDialog(error2, mes2, instance);
                        app.log("!app.ads.gpsenable " + error2 + " " + mes2);
                        return;
                    }
                } else {
                    String mes2 = app.getResString(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                    String error2 = app.getResString(R.string.key_no_gps);
                    app.showAlertDialog(error2, mes2, instance);
                    app.log(" !app.ads.isGPSFix " + error2 + " " + mes2);
                    return;
                }
                String command = "01:prostoi_start;" + app.lastLocation.coordinates;
                app.log(command);

                if (app.isConnected()) {

                    app.sendToServer(command);
                }

                if (app.isTrackingEnabled()) {
                    app.saveValue("last_point_prostoi_lat", app.lastLocation.latitude);
                    app.saveValue("last_point_prostoi_lot", app.lastLocation.longitude);
                }

            } else {
                String error = app.getResString(R.string.early);
                String message = app.getResString(R.string.taximeter_is_not_running_try_later);
                app.showAlertDialog(error, message, instance);
                app.log(" app.ads.startcalcprice==0 " + error + " " + message);
            }

        } catch (Exception e) {
            app.logException(e);
        }
    }


    public LocationOverlay locationOverlay;


    public MapView mapView;


    public void showPhotoButton(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout layoutFoto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                    if (!text.equals("")) {
                        layoutFoto.setVisibility(View.VISIBLE);
                        AppCompatButton foto = (AppCompatButton) findViewById(R.id.buttonfoto);
                        foto.setText(text);
                    } else {
                        layoutFoto.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    app.logException(e);
                }
            }
        });
    }

    public MapOverlayManager clientMarker;
    public MapOverlayManager addressMarker;

    public void updateClientMarker(String text) {
        synchronized (this) {
            try {
                if (mapView == null) {
                    return;
                }
                if (clientMarker == null) {
                    updateMarkers();
                    return;
                }
                if (app.orderState != 4) {

                    if (text.equals("") || text.equals("null") || !text.contains(",")) {
                        return;
                    }

                    String[] coords = text.replace("(", "").replace(")", "").split(",");
                    double longti = Double.parseDouble(coords[1]);
                    double latt = Double.parseDouble(coords[0]);


                    if (longti != 0.0 && latt != 0.0) {
                        GeoPoint2 mGeoPoint = new GeoPoint2(longti, latt);

                        clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.setPosition(mGeoPoint);
                        clientMarker.setTitle("Client");

                        //Метка адреса
                        if (app.addressLat != 0) {
                            double result = app.distance(app.addressLat, longti, app.addressLon, latt);
                            if (result > 100.0) {
                                GeoPoint2 mGeoPoint2 = new GeoPoint2(app.addressLat, app.addressLon);
                                if (addressMarker == null) {

                                    if (mapView != null && mapView.getRepository() != null) {
                                        addressMarker = new MapOverlayManager(mapView);
                                        addressMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                                        addressMarker.setPosition(mGeoPoint2);
                                        addressMarker.setTitle("Address");
                                    }
                                    addressMarker.setAnchor(0.5F, 1.0F);
                                    //Добавляем на карту метку адреса
                                    mapView.getOverlays().add(addressMarker);
                                } else {
                                    addressMarker.setPosition(mGeoPoint2);
                                }
                            }
                        }

                        if (!controllerLocked) {
                            ((MapController3) mapView.getController()).setCenter(mGeoPoint);
                            ((MapController3) mapView.getController()).scrollBy(mapView.getScrollX(), mapView.getScrollY());
                        }

                        invalidateTask = new Runnable() {
                            @Override
                            public void run() {
                                refreshView(Worksheet.this);
                            }
                        };

                        mapView.postInvalidate();

                    }

                } else {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address");
                    mapView.postInvalidate();


                }

            } catch (Exception e) {

                app.logException(e);
            }
        }
    }

    public OsmandApplication app;

    public boolean compassEnabled;


    public void onClickOrient(View v) {

        ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);

        if (!compassEnabled) {
            compassEnabled = true;
            app.setPref("orient", "true");

            orient.setColorFilter(null);
            orient.setImageResource(R.drawable.compass1);

        } else {
            compassEnabled = false;
            app.setPref("orient", "false");

            orient.setImageResource(R.drawable.compass2);
            if (app.getPref("map_view_mode").equals("night_map")) {
                orient.setColorFilter(MapColors.nightFilter);
            }
            mapView.setMapOrientation(0.0f);
        }

    }


    public volatile boolean controllerLocked = false;
    public CompassOverlay compassOverlay = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        app.waitingForResult = false;

        if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {

                try {

                    ArrayList result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);


                    currentTariff = (String) result.get(0);

                    if (app.inputDialog != null) {
                        app.inputDialog.show();

                        TextView tariffString = (TextView) app.inputDialog.findViewById(R.id.editInput);
                        tariffString.setText(currentTariff);
                    }


                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
                    app.logException(e);
                }
            }
        }


        try {
            if (requestCode == photoRequestCode) {
                Toast.makeText(getApplicationContext(), "onActivityResult", Toast.LENGTH_SHORT).show();

                if (resultCode == RESULT_OK) {

                    Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();


                    long now = System.currentTimeMillis();
                    long timeFoto = app.getLongValue("timeFoto");
                    long timeFotoCommandTime = app.getLongValue("timeFotoCommandTime");


                    long between = now - timeFoto;


                    // the photo came too late unless a photo was already requested again
                    if (between > timeFotoCommandTime && app.getPref("photoset").equals("")) {
                        String error = app.getResString(R.string.attention);
                        String mes = app.getResString(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
                        showAlert(error, mes);
                    } else {
                        encodePhoto();

                        showProgressDialog(app.getResString(R.string.sending_photos) + "...");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendPhoto();
                                } catch (Exception e) {
                                    app.logException(e);

                                }
                            }
                        });
                        thread.start();
                    }
                }
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
            app.logException(e);
        }
    }


    public String infoText;
    public String lastText = "";


    @Override
    public void onDateSet(DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {

    }


    public void setStatusText(final String status) {
        try {
            final String text;
            if (status.endsWith(".00") || status.endsWith(".0"))
                text = status.replace(".00", "").replace(".0", "");
            else
                text = status;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            int lineCount = priceButton.getLineCount();
                            if (lineCount > 1) {
                                float v = priceButton.getTextSize();
                                priceButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, v - 20);
                                priceButton.setText(text);
                            } else {
                                priceButton.setText(text);
                            }
                        } catch (Exception e) {
                            app.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logException(e);
        }
    }


    @Override
    public void onBackPressed() {
        try {
            if (app.sidePanel.isOpen()) {
                app.sidePanel.close();
            } else {
                app.handleBack();
            }
            return;
        } catch (Exception e) {
            app.logException(e);
        }

    }

    public void onClickTaxometrPrice(View v) {
        try {
            Intent intent = new Intent(this, TaxometrActivity.class);
            intent.putExtra("back", true);
            startActivity(intent);
        } catch (Exception e) {
            app.logException(e);
        }
    }

    public void resetState() {
        dismissAlert();
        app.releaseResources();
        app.resetOrder();
        app.orderInProgress = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissAlert();
        app.releaseResources();
        mapView = null;
        locationOverlay = null;
        compassOverlay = null;
    }


    public int seconds = 0;


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // создаем меню
            String createOrderSTR = app.getResString(R.string.action_order);

            String nightMapStr = app.getResString(R.string.nigth_map);
            String dayMapStr = app.getResString(R.string.day_map);

            String hideMapStr = app.getResString(R.string.hide_map);
            String viewMapStr = app.getResString(R.string.view_map);

            String changeTime = app.getResString(R.string.change_the_time);

            String editAdress = app.getResString(R.string.edit_adress);


            String chatMessag = app.getResString(R.string.menu_listen_to_the_order);
            String operator = app.getResString(R.string.message_operator);

            String pause = app.getResString(R.string.pause_taxometr);

            String addBlack = app.getResString(R.string.add_client_to_black_list);
            String WhatsAppStr = app.getResString(R.string.invite_client_whatsapp);


            menu.setHeaderTitle(createOrderSTR); // заголовок меню

            //метка адрес
            if (app.orderState == 4) {
                menu.add(0, 1, 1, editAdress);
            }

            if (app.getIntPref("proslushivat_zakaz") == 1 && !app.getPref("fname").equals("") && !app.activeOrder.equals(""))
                menu.add(0, 2, 3, chatMessag);

            if (app.getIntPref("show_button_change_time") == 1)
                menu.add(0, 3, 4, changeTime);

            menu.add(0, 4, 2, operator);

            if (app.orderState == 4 && app.getIntPref("razreshit_ispolzovat_taxometr") == 1) {

                String pausetaxometr;

                if (app.additionService != null && app.additionService.calcState == 0 && !app.activeOrder.equals("")) {
                    pausetaxometr = app.getResString(R.string.next);

                    menu.add(0, 5, 5, pausetaxometr);
                } else if (!app.activeOrder.equals("")) {
                    pausetaxometr = app.getResString(R.string.menu_pause_taxometr);
                    menu.add(0, 5, 5, pausetaxometr);
                }

            }


            //Информация о заказе
            if (app.getBoolPref("show_button_info_order"))
                menu.add(0, 6, 6, app.getResString(R.string.info_order));

            //Черный список
            if (app.getBoolPref("show_button_black_list"))
                menu.add(0, 7, 7, addBlack);

            //Whatsapp
            if ((app.clientPhone.length() > 8) && app.getBoolPref("otpravlyat_tel_klienta_driveru")) {
                menu.add(0, 8, 8, WhatsAppStr);
            }

            String theme = app.getPref("map_view_mode");

            if (!theme.equals("") && !theme.equals("day_map")) {
                menu.add(0, 9, 9, dayMapStr);
            } else {
                menu.add(0, 9, 9, nightMapStr);
            }

            String visible = app.getPref("map_view_visible");
            if (!visible.equals("") && !visible.equals("visible")) {
                menu.add(0, 10, 10, viewMapStr);
            } else {
                menu.add(0, 10, 10, hideMapStr);

            }

            if (app.orderState == 2 && app.arrivalCount > 0) {
                menu.add(0, 11, 11, "Клиент уже в машине");

            }

        } catch (Exception e) {
            app.logException(e);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 1) {

                openAddressActivity();

            } else if (item.getItemId() == 2) {

                app.playOrder();
            } else if (item.getItemId() == 3) {

                showDatePicker();

            } else if (item.getItemId() == 4) {
                String text = app.getResString(R.string.download_the_list_of_messages);
                app.showProgress(text, app.sidePanel);

                new ChatMessagesLoader(app);
            } else if (item.getItemId() == 5) {

                if (app.additionService.calcState == 0 && !app.activeOrder.equals("")) {
                    app.additionService.lastTickMs = System.currentTimeMillis();
                    app.additionService.calcState=1;
                    if (app.additionService.calcHelper != null) {
                        app.additionService.calcHelper.setState(1);
                    }
                    String title = app.getResString(R.string.pause_str);
                    item.setTitle(title);

                    app.taximeterPaused = false;
                    app.setPref("taxometr_pausa", "false");
                    app.additionService.saveState();
                } else if (!app.activeOrder.equals("")) {
                    String title = app.getResString(R.string.next);
                    item.setTitle(title);
                    app.taximeterPaused = true;
                    app.additionService.calcState=0;
                    if (app.additionService.calcHelper != null) {
                        app.additionService.calcHelper.setState(0);
                    }
                    app.setPref("taxometr_pausa", "true");
                    app.additionService.saveState();
                } else {
                    return false;
                }


            } else if (item.getItemId() == 6) {

                if (app.hasPermission(app.currentActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String id = app.getStringValue("id_order_tek");
                    String command = "get_info_order:" + id;
                    app.sendCommand(command);
                }

            } else if (item.getItemId() == 7) {

                //Вывести диалог с подтверждением добавленеия в черный список
                String title = app.getResString(R.string.attention);
                String mes = app.getResString(R.string.are_you_sure);
                showBlacklistDialog(title, mes);


            } else if (item.getItemId() == 8) {


                String phoneNumber = app.clientPhone;
                app.openWhatsApp(phoneNumber,true);


            } else if (item.getItemId() == 9) {

                String type = app.getPref("map_view_mode");


                if (!type.equals("") && !type.equals("day_map")) {

                    applyMapTheme();

                    app.setPref("map_view_mode", "day_map");
                    updateNavigationIcon(mapView);
                    mapView.postInvalidate();

                } else {
                    updateMapOverlay();
                    app.setPref("map_view_mode", "night_map");
                    updateNavigationIcon(mapView);
                    mapView.postInvalidate();
                }
            } else if (item.getItemId() == 10) {

                final String visible = app.getPref("map_view_visible");

                String hideMapStr = app.getResString(R.string.hide_map);

                String viewMapStr = app.getResString(R.string.view_map);

                RelativeLayout arrowLayout1 = (RelativeLayout) findViewById(R.id.arrowLayout1);
                RelativeLayout tv2 = (RelativeLayout) findViewById(R.id.LayoutTextView2);

                if (visible.equals("") || visible.equals("visible")) {

                    mapView.setVisibility(View.INVISIBLE);
                    arrowLayout1.setVisibility(View.INVISIBLE);
                    app.setPref("map_view_visible", "hide");

                    mapView.postInvalidate();
                    ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    orient.setVisibility(View.INVISIBLE);
                } else {
                    app.setPref("map_view_visible", "visible");
                    mapView.setVisibility(View.VISIBLE);
                    arrowLayout1.setVisibility(View.VISIBLE);

                    ImageButton orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    orient.setVisibility(View.VISIBLE);

                    mapView.postInvalidate();

                }

            } else if (item.getItemId() == 11) {

                //Notify - клиент в машине

                if (app.isConnected()) {

                    app.sendEvent("klient_v_mashine_srazu");
                    String text = app.getResString(R.string.pressed_button);
                    app.showNotice(text, "klient_v_mashine_srazu");
                    return false;
                } else {
                    String error = app.getResString(R.string.error);
                    String mes = app.getResString(R.string.first_establish_a_connection_with_the_server);
                    app.showAlertDialog(error, mes, this);
                }


            }
        } catch (Exception e) {
            app.logException(e);
        }

        return false;

    }
}
