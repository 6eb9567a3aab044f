package telsanix.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import unnamed.GeoPoint2;
import unnamed.MapController2;
import unnamed.CompassMapBinder;
import unnamed.ActivityCallbacks;
import unnamed.CountdownThread2;
import unnamed.CompassOverlay;
import unnamed.BaseActivity;
import unnamed.PhoneClickListener;
import unnamed.WorksheetButtonListener;
import unnamed.CommandThread;
import unnamed.KeyPressListener;
import unnamed.LocationOverlay;
import unnamed.MapOverlayManager;
import unnamed.MapController3;
import unnamed.AppConfig;
import unnamed.AppConfigProvider;
import unnamed.ZoomControllerMode;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class Worksheet extends BaseActivity
  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, ActivityCallbacks
{
    public LocationOverlay locationOverlay;
    public String mapType;
    public boolean compassEnabled;
    public Button[] buttons;
    public OsmandApplication app;
    public TimerTask refreshTask;
    public TextView statusText;
    public Timer timer;
    public Timer refreshTimer;
    public String typeDialog;
    public SharedPreferences preferences;
    public Button[] actionButtons;
    public Handler handler = new Handler();

    public boolean isConfirmed = false;
    public volatile boolean controllerLocked = false;
    public CompassOverlay compassOverlay = null;

    public void encodePhoto() {
        Uri imageUri = app.photoUri;
        int orW = 0;
        int orH = 0;
        Bitmap bitmap = null;
        int newWidth = 0;
        int newHeight = 0;
        String outFileAsBase64 = "";
        String outFileMiniAsBase64 = "";
        int maxImageSize = 1024;
        try	{
            bitmap = loadBitmap(imageUri.getPath());
            orW = bitmap.getWidth();
            orH = bitmap.getHeight();
            float koeff = 1;
            if (orW > orH && orW > maxImageSize) {
                koeff = (float) (orW/(maxImageSize*1.0));
            } else if (orH > orW && orH > maxImageSize) {
                koeff = (float) (orH/(maxImageSize*1.0));
            }
            newWidth = (int)(orW/koeff);
            newHeight = (int)(orH/koeff);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,  newWidth, newHeight, false);
            ByteArrayOutputStream   bao = new ByteArrayOutputStream ();
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);
            byte [] ba = bao.toByteArray();
            outFileAsBase64 = Base64.encodeToString(ba, Base64.DEFAULT);

            // Thumbnail at a quarter of the scaled size
            Bitmap scaledBitmapMini = Bitmap.createScaledBitmap(scaledBitmap,  (int)(newWidth/4), (int)(newHeight/4), false);
            ByteArrayOutputStream   baoMini = new ByteArrayOutputStream ();
            scaledBitmapMini.compress(Bitmap.CompressFormat.PNG, 0, baoMini);
            byte [] baMini = baoMini.toByteArray();
            outFileMiniAsBase64 = Base64.encodeToString(baMini, Base64.DEFAULT);
            app.photoBase64 = outFileAsBase64;
            app.photoThumbBase64 = outFileMiniAsBase64;

        } catch (Exception e) {
            Toast.makeText(this, app.getResString(R.string.error_loading) + " " + e.getMessage(),Toast.LENGTH_SHORT).show();
            Log.e("Camera", e.toString());
        }
    }

    public void showDialog(String text, final String[] removeArr,
                            final String orderId, final int sound, String currCoord, String currAddress,
                            String typeOrder) {


        try{
            app.prepareDialog();

            String str_random = "=random";
            if(text.contains(str_random)){
                final String[] arrPart = text.split(str_random);
                text = arrPart[1];
            }

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            final int screenWidth = metrics.widthPixels;
            final int screenHeight = metrics.heightPixels;


            final String [] paramsQ = orderId.split(":");

            String keyOrder = "";
            String state = "";
            if (paramsQ.length > 1) {
                keyOrder = paramsQ[0];
                state = paramsQ[1];
            }

            if(!keyOrder.equals("") && !keyOrder.equals("-1")) {
                if(app.commandThread == null){
                    System.out.println("sl=null");
                    app.commandThread = new CommandThread(orderId, app);
                } else if(!app.commandThread.isAlive()){
                    app.commandThread = new CommandThread(orderId, app);
                }
            }

            final String ButText = app.getResString(R.string.message);


            app.orderDialog = new Dialog(this);
            typeDialog = "";
            if(text.contains("id_foto=")){
                String[] arrText = text.split("@");
                String[] arrvalPtione = arrText[0].split("=");
                final String id_foto = arrvalPtione[1];
                app.putPref("id_foto", id_foto);


                text = arrText[1];
                RelativeLayout RelativeLayoutFoto = findViewById(R.id.RelativeLayoutFoto);
                RelativeLayoutFoto.setVisibility(View.VISIBLE);
                app.connection.switchChannel("GPRS");

                startPhotoTimer(orderId);

            }
            if(text.contains("inputdigit=")){
                text = text.replace("inputdigit=", "");
                app.orderDialog.setContentView(R.layout.customdialog3);
                typeDialog = "input";
            }else if(text.contains("inputchar=")){
                text = text.replace("inputchar=", "");
                app.orderDialog.setContentView(R.layout.customdialog4);
                typeDialog = "input";
            }else if(text.contains("inputsms=")){
                text = text.replace("inputsms=", "");
                String [] stArr = text.split(";");
                if(stArr!= null && stArr.length == 3) {
                    sendSmsWithStatus(stArr[0], stArr[1], stArr[2]);
                }
                return;
            }else{
                app.orderDialog.setContentView(R.layout.customdialog2);
            }

            app.orderDialog.setTitle(ButText);

            final String arrTextDist[] = app.splitDistance(text);


            String dialogText = arrTextDist[0];
            String distance = arrTextDist[1];

            LinearLayout mainLayout = (LinearLayout)app.orderDialog.findViewById(R.id.mainLayout);
            LinearLayout contentPanel2 = app.orderDialog.findViewById(R.id.contentPanel2);

            ViewGroup.LayoutParams mainParams = mainLayout.getLayoutParams();
            int newDialogWidth = 0;

            if(screenWidth > screenHeight){
                newDialogWidth = screenWidth * 98 / 100;
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    newDialogWidth = screenWidth * 96 / 100;
                } else {
                    newDialogWidth = screenWidth * 90 / 100;
                }
            }
            mainParams.width = newDialogWidth;



            String[] mArray = dialogText.split(app.getResString(R.string.podacha));

            if (!distance.equals("")) {
                contentPanel2.setVisibility(View.VISIBLE);
                TextView textDistance = app.orderDialog.findViewById(R.id.distance);
                textDistance.setText(distance);
                if(distance.length() < 150){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }else if(distance.length() < 255){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                }else if(distance.length() < 500){
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }else{
                    textDistance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }
                textDistance.setWidth(newDialogWidth);


            }else{
                contentPanel2.setVisibility(View.GONE);
            }


            TextView textRa2 = app.orderDialog.findViewById(R.id.text);

            final String phoneSt = app.extractPhone(mArray[0]);
            if (mArray[0].contains(phoneSt)) {
                try {
                    String[] nPhoneArray = mArray[0].split(phoneSt);
                    LinearLayout TableLayouttelDialog = app.orderDialog.findViewById(R.id.TableLayouttelDialog);
                    final Button buttontelDialog = app.orderDialog.findViewById(R.id.buttontelDialog);
                    TableLayouttelDialog.setVisibility(View.VISIBLE);
                    final String notCliUnClickTeltext = nPhoneArray[1];
                    buttontelDialog.setText(nPhoneArray[1]);
                    buttontelDialog.setTextSize(22);
                    buttontelDialog.setOnClickListener(new PhoneClickListener(this, notCliUnClickTeltext));
                    final String cliClickTeltext = nPhoneArray[0].replace(phoneSt, "").trim();
                    textRa2.setText(cliClickTeltext);

                } catch (Exception e) {
                    app.logError(e);
                }
            } else {
                String strForSetText = mArray[0].trim();
                setFormattedText(strForSetText, textRa2);
            }
            textRa2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textRa2.setWidth(newDialogWidth);


            final int numButton = removeArr.length;
            final String prinyatButtons = app.getResString(R.string.buttons);
            final String prinyatSlider = app.getResString(R.string.slider);
            final String defaultSettings = prinyatButtons;
            final String pref_beru = preferences.getString("pref_beru",
                    defaultSettings);
            Button imButton = null;
            boolean button1 = pref_beru.equals(prinyatSlider);
            if(button1) {
                setupSliderDialog(removeArr, app.orderDialog);
            }else{
                String [] mO = removeArr;
                buttons = new Button[numButton];
                for (int i = 0; i < numButton; i++) {
                    String[] mArrayR = mO[i].split(":");
                    final String textButton = mArrayR[0];
                    final String textOrder = mArrayR[1];
                    String param = orderId.split(":")[1].toString();
                    final Button ib = new Button(this);
                    ib.setText(textButton);
                    ib.setBackgroundResource(R.drawable.button_background);
                    ib.setTextColor(Color.WHITE);
                    final int heightButton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            80,
                            getResources().getDisplayMetrics());
                    ib.setHeight(heightButton);
                    // The button matching the order key (or a refusal) is the one the countdown presses
                    if(textOrder.contains(param) || textOrder.contains("otkaz=")){
                        imButton = ib;
                    }
                    RelativeLayout.LayoutParams lParamsIb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            2,
                            getResources().getDisplayMetrics());


                    if(numButton > 1){
                        ib.setWidth(newDialogWidth / numButton - margin);
                        if(textButton.length() > 20){
                            ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        }else{
                            ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                    }else{
                        ib.setWidth(newDialogWidth);
                        ib.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    ib.setOnClickListener(new WorksheetButtonListener(this, textOrder, textButton));
                    try{
                        buttons[i] = ib;
                        if(typeOrder.equals("")) {
                            LinearLayout buttonLayout = app.orderDialog.findViewById(R.id.buttonLayout);
                            buttonLayout.addView(ib);
                            buttonLayout.invalidate();
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
                buildButtonGrid(typeOrder, screenWidth, screenHeight);
            }
            String [] mOStart = removeArr;
            app.orderDialog.setOnKeyListener(new KeyPressListener(this, orderId, mOStart));
            app.orderDialog.setCancelable(false);

            int delay;
            if(!keyOrder.equals("") && !keyOrder.equals("-1")){
                String str2 = orderId.split(":")[0].toString();
                delay = Integer.parseInt(str2);
                if(app.countdownRunning){
                    return;
                }
                String str = String.valueOf(app.countdownRunning);
                if (app != null) {
                    app.countdownRunning = true;
                    if(!pref_beru.equals(prinyatSlider)) {
                        Button buttonPrin = imButton;
                        app.countdownThread = new CountdownThread2(app, buttonPrin, delay, ButText, sound, currCoord, currAddress, text);
                    }else{
                        app.countdownThread = new CountdownThread2(app, null, delay, ButText, sound, currCoord, currAddress, text);
                    }



                } else {
                    throw new NullPointerException();
                }
            }else{
                if(!keyOrder.equals("-1")) {
                    app.orderDialog.show();
                }else{
                    if(app.countdownRunning){
                        return;
                    }
                    String str = String.valueOf(app.countdownRunning);
                    if (app != null) {
                        app.countdownRunning = true;
                        app.countdownThread = new CountdownThread2(app, null, -1, ButText, sound, currCoord, currAddress, text);
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    public synchronized void handleMessage(String ot, String sms, String currCoord, String currAddress, String typeOrder){
        try {
            String prinyat = app.getResString(R.string.key_adress_accepted);
            String otkaz = app.getResString(R.string.key_order_cancel);
            String otkaztim = app.getResString(R.string.key_order_cancel);

            if(ot.contains(prinyat) || sms.contains("po_adresu_prinyato")) {
                resetTaxometerPoints();
                startShiftOrPreOrder();
                if(app.getIntPref("show_po_adresu_prinyato") == 0){
                    try{
                        Toast.makeText(app, ot.toUpperCase(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    try {
                        String sParam = null;
                        String[] mArrLen = sms.split(";");
                        int length = mArrLen.length;

                        for (int i = 0; i < length - 1; i++) {
                            if(mArrLen[i].contains(prinyat) || mArrLen[i].contains("po_adresu_prinyato")) {
                                sParam = mArrLen[i].split(":")[1];
                                sParam = "02:" + sParam;
                                app.sendCommand(sParam);
                            }
                        }
                        resetState();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    return;
                }
            } else if (ot.contains(otkaz) || ot.contains(otkaztim) || sms.contains("ok snyat") || sms.contains("ok otmenen")) {
                if (currAddress == "") {
                    app.connection.restoreChannel("gprs");
                }
                handleOrderRemoved();
                if (sms.contains("ok otmenen")) {
                    handleOrderCancelled();
                    if (app.orderListener != null) {
                        app.orderListener.setActive(false);
                    }
                }
            }
            String[] orderButtons = sms.split(";");
            if(ot.equals("")){
                resetState();
                return;
            }else{
                app.onOrderReceived();
            }

            String razmer = "";
            if(sms.contains("razmer")) {
                int lengthR = orderButtons.length;
                String[] orderButtonsR = new String[lengthR - 1];
                int placeIndex = 0;
                for (int i = 0; i < lengthR; i++) {
                    if (!orderButtons[i].contains("razmer")) {
                        orderButtonsR[placeIndex] = orderButtons[i];
                        placeIndex++;
                    } else {
                        String[] interim = orderButtons[i].split("=");
                        razmer = interim[1];
                    }
                }
                orderButtons = orderButtonsR;
            }

            String typeOrder1 = "";
            String id_order = "";
            String[] starsButtons = null;
            int interval = 999;
            try{
                if(sms.startsWith("{")){
                    JSONObject json = new JSONObject(sms);

                    JSONArray stars = json.getJSONArray("buttons_stars");
                    JSONArray jbuttons = json.getJSONArray("buttons");
                    starsButtons = new String[jbuttons.length()];

                    for (int i = 0; i < jbuttons.length(); i++) {
                        String str = jbuttons.getString(i);
                        if(str.contains(":")) {
                            starsButtons[i] = str;
                        }
                    }


                    int lengthS = stars.length();
                    String[] starsButtons_ = new String[lengthS];

                    for (int i = 0; i < lengthS; i++) {
                        String str = stars.getString(i);
                        if(str.contains(":")) {
                            starsButtons_[i] = str;
                        }
                    }

                    orderButtons = starsButtons_;
                    typeOrder1 = json.getString("type");
                    id_order = json.getString("id_order");
                    interval = json.getInt("sound");

                }
            } catch (Exception e) {
                app.logError(e);
            }


            // A trailing "sound:<n>" entry carries the sound interval and is not a button
            final String siInter = orderButtons[orderButtons.length - 1];
            if(orderButtons.length > 1 && siInter.contains("sound:")){
                interval = Integer.parseInt(siInter.split(":")[1]);
                int lengthSI = orderButtons.length - 1;
                String[] orderButtonsSi = new String[lengthSI];
                for(int si = 0; si < orderButtons.length - 1; si++) {
                    orderButtonsSi[si] = orderButtons[si];
                }
                String[] orderButtonsSiCopy = new String[lengthSI];
                orderButtons = orderButtonsSi;
            }

            String pref_p = app.getPref("p");
            String[] s0Array;
            s0Array = ot.split(";");
            if(typeOrder1.equals("stars")) {
                openRatingActivity(ot, orderButtons, starsButtons, currCoord, interval, id_order);
            }else if (s0Array.length > 1 && orderButtons.length == 1) {
                showChoiceDialog(s0Array, orderButtons[0], currCoord, interval);
            }else if (orderButtons[0].contains("call_prinyat")) {
                showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (  app.coordCheckEnabled &&
                    !pref_p.equals("") && (orderButtons[0].contains("prinyat") ||
                    orderButtons[0].contains("beru_predv") ||
                    orderButtons[0].contains("dau=") ||
                    orderButtons[0].contains("dau_gorb="))) {
                    app.lastOrderCoord = "";
                    String trimCoords = app.getPref("p").replace("(", "").replace(")", "");
                    String [] coordP = trimCoords.split(",");
                    if(coordP != null && coordP.length == 2){
                        app.showOrderWithCoords(this, ot, orderButtons, currCoord, interval, "", "", razmer);
                        return;
                    } else {
                        app.setLastMessage(ot);
                        showDialog(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                    }
            }else if (orderButtons.length == 2 && (orderButtons[0].contains("prinyat") || orderButtons[0].contains("beru_predv"))) {
                app.setLastMessage(ot);
                showDialog(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 2) {
                showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 3) {
                showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length == 1) {
                showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
            }else if (orderButtons.length > 3) {
                app.setLastMessage(ot);
                if(razmer.equals("")) {
                    showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                } else {
                    showDialog2(ot, orderButtons, currCoord, interval, currAddress, typeOrder, razmer);
                }
            }



        } catch (Exception e) {
            app.logError(e);
        }
    }





    public static void refreshView(Worksheet obj){
        obj.updateMapView();
    }

    public MapView mapView;
    public void initMap() {
        try	{
            ((AppConfig) AppConfigProvider.getInstance()).setUserAgent("telsanix.isq");
            mapView = (MapView) findViewById(R.id.mapview);
            mapView.getZoomController().setVisibility(ZoomControllerMode.Visibility.NEVER);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            mapView.setUseDataConnection(true);
            mapView.setTileSource(app.tileSourceProvider.getTileSource());

            final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
            final TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
            final RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
            // Hide the panels while the map is being dragged
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            relativeLayout.setVisibility(View.GONE);
                            tableLayout.setVisibility(View.GONE);
                            controllerLocked = true;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            controllerLocked = false;
                            if(arrowLayout.getVisibility() == View.GONE) {
                                relativeLayout.setVisibility(View.VISIBLE);
                                tableLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
            mapType = app.getPref("mapType");

            MapController3 mapController = mapView.getController();
            ((MapController2)mapController).setZoom(15.0);
            Location l = app.getLastLocation();
            if (l != null) {
                ((MapController2)mapView.getController()).setCenter(new GeoPoint2(
                        l.getLatitude(),
                        l.getLongitude()));
            }

            compassOverlay = new CompassOverlay(this);
            if (compassEnabled) {
                compassOverlay.startListening(this);
            }
            new CompassMapBinder(this, compassOverlay, mapView).bind();
            updateMapVisibility();
            refreshMapMode();
            addMapOverlay(mapView);

        } catch (Exception e) {
            app.logError(e);
        }
    }

    public MapOverlayManager clientMarker;
    public MapOverlayManager addressMarker;

    public synchronized void  updateMarkers() {
        try	{
            if (mapView == null) return;
            if (clientMarker != null) {
                return;
            }
            if(locationOverlay == null || locationOverlay.getLocation() == null) {
                if(locationOverlay == null) {
                    addMapOverlay(mapView);
                }
            } else {
                locationOverlay.enableLocation();
                locationOverlay.enableFollow();
            }
            String client_coord = app.getPref("client_coord");
            double addressLat = app.addressLat;
            double addressLon = app.addressLon;

            if (app.addressLat != 0) {
                GeoPoint2 pointAddress = new GeoPoint2(app.addressLat, app.addressLon);
                if (mapView != null && mapView.getRepository() != null && mapView.getRepository().a() != null) {
                    if(clientMarker == null) {
                        clientMarker = new MapOverlayManager(mapView);
                        clientMarker.setIcon(this.getResources().getDrawable(R.mipmap.marker_red3));
                        clientMarker.setPosition(pointAddress);
                        clientMarker.setTitle("Address");
                    } else {
                        clientMarker.setPosition(pointAddress);
                    }
                }
            }
            double longitude = 0;
            double latitude = 0;
            if(app.orderState != 4 && !client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")) {
                String[] array = client_coord.replace("(", "").replace(")", "").split(",");
                String str = Arrays.toString(array);

                longitude = Double.parseDouble(array[1]);
                latitude = Double.parseDouble(array[0]);

                if (longitude != 0 && latitude != 0) {
                    GeoPoint2 pointClient = new GeoPoint2 (longitude, latitude);
                    clientMarker = new MapOverlayManager(mapView);
                    clientMarker.setIcon(this.getResources().getDrawable(R.mipmap.pass2));
                    clientMarker.setTitle("Client");
                    clientMarker.setPosition(pointClient);
                }

                // Show the order address separately when it is far from the client
                if (app.addressLat != 0) {
                    double dis = app.distance(app.addressLat, longitude, app.addressLon, latitude);
                    if (dis > 100) {
                        GeoPoint2 pointAddress = new GeoPoint2(app.addressLat, app.addressLon);
                        if (mapView != null && mapView.getRepository() != null) {
                            addressMarker = new MapOverlayManager(mapView);
                            addressMarker.setIcon(this.getResources().getDrawable(R.mipmap.marker_red3));
                            addressMarker.setPosition(pointAddress);
                            addressMarker.setTitle("Address");
                        }
                        addressMarker.setAnchor(0.5f, 1);
                        mapView.getOverlays().add(addressMarker);
                    }
                }
            }
            if(clientMarker != null) {
                clientMarker.setAnchor(0.5f, 1);
                mapView.getOverlays().add(clientMarker);
                updateMapView();
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }


    }

}
