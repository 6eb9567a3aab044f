package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import unnamed.MarkerOverlay;
import unnamed.StringUtils;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Показывает информацию о заказе
 */
public class InfoOrderActivityOSM extends Activity {

    public OsmandApplication osmandApp;         //объект приложения
    public TextView headerTextView;             //поле заголовка
    public MapView mapView;                     //основной виджет карты
    public OverlayItem carMarker;                 //маркер - "машина" для перемещения
    public MarkerOverlay<OverlayItem> markerOverlay;     //основной слой с маркерами
    public String text = "";                    //текст для вывода
    public ArrayList<OverlayItem> markers = new ArrayList<>();      //массив основных маркеров на карте
    public ArrayList<OverlayItem> routeMarkers = new ArrayList<>();       //массив маркеров, отображающих точки маршрута
    public ScrollView scrollLayout;               //основное поле для вывода информации о заказе
    public boolean panelVisible = true;   //панель кнопок в нижней части экрана скрывается или показывается по умолчанию, показана
    public boolean paused = false;        //если активити на паузе
    public Runnable fitRunnable;          //интерфейс для расчета вывода точек маршрута на карту

    public InfoOrderActivityOSM() {
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.view_order_activity_osm_scrool);

        osmandApp = (OsmandApplication) getApplication();    //объект приложения
        osmandApp.currentActivity = this;       //текущее активити

        new Timer();
        try {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            String str = getIntent().getStringExtra("info_order_json");  //получение строки с информацией в JSON-формате по данному заказу

            DisplayMetrics metrics = new DisplayMetrics();  //поучение размеров экрана для вывода информации о заказе
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int ew = metrics.widthPixels;   //ширина экрана
            final int eh = metrics.heightPixels;   //высота экрана

            scrollLayout =  findViewById(R.id.ScrolLayout);
            final ImageView imBack = findViewById(R.id.imageButton1);
            imBack.setVisibility(View.VISIBLE);

            final ViewTreeObserver observer = scrollLayout.getViewTreeObserver();   //обозреватель (слушатель событий) на основном слое
            // Runs once after the first layout pass, when the scroll panel's real height is known;
            // the listener removes itself afterwards so later layouts cannot shrink the panel
            // again.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {    //при глабальном изменении содержимого основного слоя

                @Override
                public void onGlobalLayout() {
                    int w = scrollLayout.getWidth();        //ширина основной панели
                    int h = scrollLayout.getHeight();      //высота основной панели

                    ViewGroup.LayoutParams lp = scrollLayout.getLayoutParams();   //поучение параметров основной панели
                    if (eh > ew) {  //если вывод информации идет в портретной ориентации экрана
                        // Portrait caps the panel at three quarters of the screen height, so on a
                        // 1920 px tall screen any height above 1440 becomes 1440. The rest of the
                        // screen stays free for the map.
                        if (h > eh - eh / 4) //если высота панели больше трех четвертей высоты экрана
                            lp.height = eh - eh / 4;   //убрать одну четвертую часть от полной высоты экрана
                    } else {   //если вывод информации идет в альбомной ориентации экрана
                        // Landscape caps the panel at two thirds of the screen height, so on a
                        // 1080 px tall screen the limit is 720.
                        if (h > eh - eh / 3) //если высота панели больше двух третей высоты экрана
                            lp.height = eh - eh / 3;     //убрать одну третью часть от полной высоты экрана
                    }
                    scrollLayout.setLayoutParams(lp);  //установка величин параметров изображения на основной панели
                    scrollLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);     //удаление обозревателя событий на изменение вида с панелью
                }
            });

            // The single-tap handler returns true, which consumes the tap; the long-press handler
            // returns false, which passes it on.
            markerOverlay = new MarkerOverlay<>(getApplicationContext(), markers, new ItemizedIconOverlay.OnItemGestureListener() {
                @Override
                public boolean onItemSingleTapUp(int index, Object marker) {  //метод обработки короткого нажатия на маркер на карте
                    return true;
                }

                @Override
                public boolean onItemLongPress(int index, Object marker) {  //метод обработки длительного нажатия на маркер на карте
                    return false;
                }
            });

            mapView = findViewById(R.id.mapview); //поучение основного виджета карты
            mapView.setBuiltInZoomControls(false);           //не использовать возможность приближения и отдаления карты при помощи кнопок
            mapView.setMultiTouchControls(true);     //разрешено устанавливать и изменять несколько точек для выбора масштаба или перемещения карты
            mapView.setTilesScaledToDpi(true);            //разрешено масштабировать тоайлы на карте под размер экрана
            // The overlay goes in at index 0 because showMarkers later replaces whatever sits at
            // index 0 with this same overlay.
            mapView.getOverlays().add(0, markerOverlay); //установка в виджет карты основного слоя с маркерами
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);     //включение видимой шкалы приближения или отдаления карты

            JSONObject currentJsonObject = new JSONObject(str);               //JSON данные по текущему заказу
            String jsonString = currentJsonObject.toString();          //данные в текстовом строковом формате
            String tariff = osmandApp.getJsonString(currentJsonObject, "tariff");   //стоимость поездки
            String length = osmandApp.getJsonString(currentJsonObject, "order_length");   //протяжонность поездки
            String addresses = osmandApp.getJsonString(currentJsonObject, "addresses");    //строка с адресами заказа
            String option = osmandApp.getJsonString(currentJsonObject, "options");    //строка с дополнительными опциями заказа
            String isDeliveryOrder = osmandApp.getJsonString(currentJsonObject, "delivery_order");    //заказ является доставкой или не является
            // Only the exact string "t" marks a delivery order; any other value, including an
            // empty one, means a passenger order.
            boolean isDelivery = isDeliveryOrder.equals("t");           //заказ является доставкой

            JSONArray jsonArray = new JSONArray(addresses);   //массив адресов заказа

            ArrayList<GeoPoint> mapPoints = new ArrayList<>();    //массив точек для указания мест в адресе
            double x1;                               //координата пункта отправления, долгота
            double y1;                               //координата пункта отправления, широта

            int i;      //номер, счетчик
            // The first address (index 0) is read without a length check, so an empty "addresses"
            // array throws here and the rest of onCreate is skipped. Code point 10122 is the
            // numbered glyph for point 1.
            String s1 = Character.toString((char) 10122) + " " + formatAddress(jsonArray, 0);   //текст с адресом пункта отправления
            x1 = jsonArray.getJSONObject(0).getDouble("coord_x");   //координата пункта отправления, долгота
            y1 = jsonArray.getJSONObject(0).getDouble("coord_y");   //координата пункта отправления, широта

            // GeoPoint takes latitude first, so y (latitude) is passed before x (longitude).
            mapPoints.add(new GeoPoint(y1, x1));   //добавление в масив точек координаты пункта отправления

            // The stored font size is read as a string; a value that is not an integer throws
            // NumberFormatException and aborts the rest of onCreate.
            String fontStr = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_fontOrderDialog), "20");
            Integer fontSize = Integer.valueOf(fontStr);  //шрифт для вывода информации на текущем устройстве

            TextView tochka1 = findViewById(R.id.tochka1);    //поле для вывода адреса заказа
            tochka1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
            tochka1.setText(s1);
            TextView tochka2 = findViewById(R.id.tochka2);    //поле для вывода остальных адресов заказа
            String route = "";       //текст с остальными пунктами маршрута
            String numberingName;    //символ с номером пункта в маршруте
            // Each later point increments o before use, so point 2 gets code 10123, and so on.
            // Only indices 1 to 9 get glyphs, which gives points 2 to 10.
            int o = 10122;           //код символа с цифрой 1 для нумерации пунктов
            for (i = 1; i < jsonArray.length(); i++) {  //пока не пройдены все точки заказа
                // From index 10 on the number is written as text in brackets, so index 10 appears
                // as "(11)".
                if (i < 10)          //если номер точки находится в диапазоне до десяти
                    numberingName = Character.toString((char) ++o);   //то формирование одиночного условного обозначения с цифрой
                else
                    numberingName = "(" + (i + 1) + ")";            //формирование цифры заключеной в скобки номера маршрутного пункта
                String sn = formatAddress(jsonArray,i);  //текст с адресом точки(i) заказа
                // A point with no usable address falls back to its "comment"; if that is empty
                // too, the point is left out of the text but its coordinates are still checked for
                // the map.
                if (sn.equals(""))                   //если не получен адрес
                    sn = jsonArray.getJSONObject(i).getString("comment");  //получение комментария для точки маршрута

                if (!sn.equals("")) {      //если адрес или комментарий получен
                    route += numberingName + " " + sn + "\n";    //то добавление к тексту с маршрутом условного символа с номером маршрутной точки и адресом или комментарием
                }
                double xn = jsonArray.getJSONObject(i).getDouble("coord_x");    //получение координаты точки, долгота
                double yn = jsonArray.getJSONObject(i).getDouble("coord_y");    //получение координаты точки, широта
                // A point is drawn only when both coordinates are non-zero; a point with either
                // coordinate at 0 is treated as unset and skipped.
                if ((xn != 0.0) && (yn != 0.0))    //если обе полученные координаты не совпали с нулевым значением
                    mapPoints.add(new GeoPoint(yn, xn));   //добавление в масив точек координат маршрутного пункта
            }

            if (!route.equals("")) {   //если список адресов следования не пустой

                tochka2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
                tochka2.setText(route.trim());
                tochka2.setVisibility(View.VISIBLE);
            }

            if (!option.equals("")) {

                // "options" holds a JSON array as text. Stripping quotes and brackets and
                // splitting on commas turns ["a","b"] into lines "a" and "b", but an option that
                // itself contains a comma is split into two.
                String options = option.replaceAll("\"", "");  //удаление из строки символов двойных кавычек
                options = options.replace("[", "");    //удаление из строки символов открывающей квадратной скобки
                options = options.replace("]", "");    //удаление из строки символов закрывающей квадратной скобки

                String[] str4 = options.split(",");    //разбиение общей строки на массив строк
                // s1 is reused here: it no longer holds the first address, which was already shown
                // in tochka1.
                s1 ="";
                String s;               //очередная опция заказа
                for (int j=0; j<str4.length; j++){     //для всех елементов массива
                    s =str4[j].trim();                 //получение очередной опции
                    if (!s.equals("")) {              //если опция не пустая
                        s1 = s1 + "\u2705" + s + "\n";  //формирование строки с опциями по заказу
                    }
                }

                TextView odv = findViewById(R.id.info_order_description);    //поле для вывода описания заказов
                odv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
                odv.setVisibility(View.VISIBLE);                              //установка видимости поля с опциями
                odv.setText(s1);               //установка текста в поле с опциями по заказу
            }

            String bonus = osmandApp.getJsonString(currentJsonObject, "balance");    //получение строки с размером бонусного счета клиента
            if (!bonus.equals("")) {               //строка с бонусами заполнена

                TextView bn = findViewById(R.id.bonus_info);    //строка с информацией о бонусном счете клиента
                bn.setVisibility(View.VISIBLE);                      //установка видимости поля для вывода информации

                String bb = osmandApp.getStr(R.string.bonus_balance_client);    //получение пояснительной строки для бонусного счета клиента
                bn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
                bn.setText("\uD83C\uDF81" + bb + bonus);       //установка в строку с информацией о бонусах значения из заказа
            }

            TextView price = findViewById(R.id.price);    //поле для вывода информации о стоимости заказа
            price.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
            s1 = "\uD83D\uDCB0" + tariff;                  //формирование информационного текста с ценой заказа
            price.setText(s1);

            TextView txtLength = findViewById(R.id.distance);   //поле для вывода информации о длине маршрута
            // Any length string starting with "0.0" (for example "0.0 km") hides the field;
            // INVISIBLE keeps its space in the layout, unlike GONE.
            if (length.startsWith("0.0"))           //если длина маршрута нулевая
                txtLength.setVisibility(View.INVISIBLE);       //то скрыть поле
            else {
                txtLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);   //установка шрифта для вывода поля
                txtLength.setText("\uD83D\uDCCF" + length);  //установка в поле сообщения с длиной маршрута
            }
            headerTextView = findViewById(R.id.headerTextView);  //поле заголовка

            mapView.setTileSource(osmandApp.tileSourceProvider.getTileSource());   //установка текущего вида фона виджета карты

            Location l = osmandApp.getLastLocation();  //поучение текущей позиции устройства
            if (l != null) {              //если текущая позиция есть
                osmandApp.centerMap(l.getLatitude(), l.getLongitude(), true, 0.0, mapView, 13.0);//установка центра основного вида карты на текущую позицию
            }

            // A latitude of 0 tells showMarkers there is no known position, so no car marker is
            // added.
            if (l != null)       //если текущее местоположение известно
                showMarkers(l.getLatitude(), l.getLongitude(), mapPoints, isDelivery);    //то показать маркер с машиной и точки маршрута
            else                  //если текущее местоположение неизвестно
                showMarkers(0, 0, mapPoints, isDelivery);                                         //то показать только точки маршрута

            // The route polyline is added after the markers, so it sits above the marker overlay
            // in drawing order.
            drawRoute(osmandApp.getJsonString(currentJsonObject, "points"));      //отрисовка маршрута следования

            Configuration.getInstance().setUserAgentValue("telsanix.isq");  //текущее приложение

            mapView.setUseDataConnection(true);   //разрешение на загрузку тайлов при помощи подключения к интернету

            paused = false;    //если активити не на паузе
        } catch (Exception e) {
            e.printStackTrace();                       //вывод потока ошибок

        }
    }

    /**
     * Передвижение маркера "местонахождение машины" по карте
     * @param lat - широта
     * @param lon - долгота
     */

    public void moveCarMarker(double lat, double lon) {
        try {
            if (markerOverlay != null) {     //если есть основной слой на карте
                if (carMarker != null) {     //то если есть маркер текущего автомобиля
                    markerOverlay.items.remove(carMarker);     //удаление маркера автомобиля с основного слоя
                    markerOverlay.update();                  //обновление слоя с маркерами
                    mapView.invalidate();           //метод обновления текущей отображаемой информации на карте
                }
                GeoPoint p = new GeoPoint(lat, lon);        //задание точки для маркера автомобиля
                String time = "";                                 //данные о точке
                OverlayItem m = new OverlayItem("", time, p);   //новый маркер автомобиля на карте
                m.setMarker(getResources().getDrawable(R.drawable.car)); //изображение для данных локации
                carMarker = m;               //новый маркер для текущего автомобиля
                markerOverlay.items.add(m);  //добавление маркера авто в основной слой
                markerOverlay.update();               //обновление слоя с маркерами
                MapController mc = (MapController) mapView.getController();  //текущий контроллер карты
                mc.scrollBy(mapView.getScrollX(), mapView.getScrollY());
                mapView.invalidate();       //метод обновления текущей отображаемой информации на карте
            }
        } catch (Exception e) {
            osmandApp.logError(e);
        }
    }

    /**
     * Adds the car marker (only when latm is non-zero) followed by one marker per route point. The
     * first point gets the pickup or parcel icon and the last gets a finish flag; white variants
     * are used on the satellite and hybrid tile types.
     */
    public void showMarkers(double latm, double lonm, ArrayList<GeoPoint> pointList, boolean isDelivery) {   // вывод маркеров на карту
        try {
            float density = getResources().getDisplayMetrics().density;     //размерность экрана для вывода элементов
            OverlayItem markercar;       ////маркер текущего автомобиля
            if (latm != 0) {       //если текущее местоположение известно
                GeoPoint pc = new GeoPoint(latm, lonm);  //задание точки для маркера текущего автомобиля
                String data = "";   //данные о точке
                markercar = new OverlayItem("", data, pc);   //новый маркер автомобиля на карте
                markercar.setMarker((isDelivery) ? getResources().getDrawable(R.drawable.curier) : getResources().getDrawable(R.drawable.car)); //изображение для данных локации
                carMarker = markercar;        //истановка маркера
                routeMarkers.add(markercar);  //добавление маркера в список
            }
            OverlayItem m;       ////маркер текущей позиции
            String mapType=osmandApp.getSetting("mapType").toUpperCase();   //текущий тип используемых тайлов для карты
            for (int i = 0; i < pointList.size(); i++) {    //для всех точек

                GeoPoint p = pointList.get(i);        //задание точки для маркера точки
                String s = "";   //данные о точке или время
                m = new OverlayItem("", s, p);   //новый маркер точки на карте

                m.setMarker((i == 0) ? (isDelivery)? getResources().getDrawable(R.drawable.delivery_box): getResources().getDrawable(R.drawable.pass) :   //если это первая точка, то устанавливается картинка для первого пассажира
                        (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) ? getResources().getDrawable(R.drawable.marker_white) : getResources().getDrawable(R.drawable.marker_black));   //иначе устанавливается картинка промежуточной точки
                if (i != 0) {    //если это не первая точка
                    // With a single point, index 0 is also the last index, but the i != 0 check
                    // keeps the pickup icon on it.
                    if (i == pointList.size() - 1)    //если это последняя точка, то устанавливается картинка последней точки
                        m.setMarker((mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) ? getResources().getDrawable(R.drawable.finish_flag_white) : getResources().getDrawable(R.drawable.finish_flag));   //изображение флажка для конечной точки пути
                }

                routeMarkers.add(m);  //добавление маркера в список
            }
            // routeMarkers is never cleared, so calling this method again would add all of its
            // markers a second time.
            markerOverlay.addItems(routeMarkers);       //добавление маркеров в слой

            mapView.getOverlays().set(0, markerOverlay);       //установка основного слоя с маркерами
            mapView.invalidate();                       //метод обновления текущей отображаемой информации на карте
        } catch (Exception e) {
            e.printStackTrace();       //вывод потока ошибок
        }
    }

    /**
     * Joins the address fields, skipping those that are empty or the literal text "null". If any
     * key is missing, getString throws, the error is logged and the result is an empty string,
     * even when the other fields are set.
     */
    public final String formatAddress(JSONArray jr, int i) {
        String r = "";
        try {
            JSONObject ob = jr.getJSONObject(i);    //получение параметров точки заказа
            String name = ob.getString("city");   //город
            String street = ob.getString("street");  //название улицы
            String house = ob.getString("number");  //номер дома
            String porch = ob.getString("entrance");    //подьезд
            String orgCity = ob.getString("org_city");  //город организации
            String orgName = ob.getString("org_name");    //название организации
            String org_str = ob.getString("org_street");   //улица организации
            String org_numb = ob.getString("org_number");   //номер дома организации
            String comment = ob.getString("all_name");  //полное название

            r = formatPart(name) + formatPart(street) + formatPart(house) + formatPart(porch) + formatPart(orgCity) +
                    formatPart(orgName) + formatPart(org_str) + formatPart(org_numb) + formatPart(comment);

        } catch (Exception e) {
            osmandApp.logError(e);
        }
        return r;
    }

    /**
     * Expects a JSON array of "[lon,lat]" entries; note the longitude comes first. A malformed
     * entry throws, and no route is drawn at all.
     */
    public void drawRoute(String str) {            //метод отображения маршрута следования на основном слое с маршрутом
        try {
            JSONArray points = new JSONArray(str);       //массив точек маршрута
            int l = points.length();                  //количество точек маршрута
            Polyline polyline = new Polyline();                  //новый слой для вывода маршрута
            ArrayList<GeoPoint> newPoints = new ArrayList<>();       //массив полученных точек для вывода маршрута

            String mapType=osmandApp.getSetting("mapType");   //текущий тип используемых тайлов для карты
            if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) { //если для карты используется спутниковая модель
                polyline.getPaint().setColor(getResources().getColor(R.color.white_color));
                polyline.getPaint().setStrokeWidth(4);
            }

            String s;   //строка с координатами очередной точки маршрута
            for (int i = 0; i < l; i++) {   //для каждой точки
                s = points.getString(i);   //получение очередного объекта со строкой координат для точки
                String[] str4 = s.split(",");    //разбиение на массив строки с полученными координатами в формате - долгота,широта
                double longitude = Double.parseDouble(str4[0].replace("[", ""));     //получение долготы маршрутной точки
                double latitude = Double.parseDouble(str4[1].replace("]", ""));    //получение широты маршрутной точки
                newPoints.add(new GeoPoint(latitude, longitude));                  //добавление в массив новой точки
            }

            polyline.setPoints(newPoints);                  //добавление в слой списка точек
            mapView.getOverlays().add(polyline);                //добавление слоя с маршрутом
            // fitRunnable is created here but only runs from onResume, 100 ms after it is posted,
            // so that the map has a laid-out size before zooming to it.
            fitRunnable = new Runnable() {
                @Override
                public void run() {
                    fitMap();                 //метод обработки всех точек на карте после обновления интерфейса
                }
            };
            mapView.invalidate();     //метод обновления текущей отображаемой информации на карте
        } catch (JSONException e) {
            e.printStackTrace();       //вывод потока ошибок
        } catch (Exception e) {
            e.printStackTrace();       //вывод потока ошибок
        }
    }

    /**
     * Zooms and centres the map to cover every marker in this.markers. With an empty list the min
     * and max stay at ±MAX_VALUE, both spans become infinite, and the first branch gets infinite
     * values.
     */
    protected void fitMap() {     //метод обработки всех точек на карте после обновления интерфейса

        ArrayList<OverlayItem> markers = this.markers;        //общий массив маркеров
        double minlat = Double.MAX_VALUE;    //минимальное значение широты
        double maxlat = -Double.MAX_VALUE;   //максимальное значение широты
        double minlng = Double.MAX_VALUE;   //минимальное значение долготы
        double maxlng = -Double.MAX_VALUE;   //максимальное значение долготы
        for (int i = 0; i < markers.size(); i++) {  //для каждого маркера в списке
            IGeoPoint c = markers.get(i).getPoint();   //получение координаты текущего маркера
            double latitude = c.getLatitude();            //определение широты для маркера
            double longitude = c.getLongitude();           //определение долготы для маркера
            maxlat = Math.max(latitude, maxlat);    //вычисляем макимальное значение широты
            minlat = Math.min(latitude, minlat);    //вычисляем минимальное значение широты
            maxlng = Math.max(longitude, maxlng);   //вычисляем макимальное значение долготы
            minlng = Math.min(longitude, minlng);   //вычисляем минимальное значение долготы
        }

        double dLatitude = Math.abs(maxlat - minlat);                  //разница по широте
        double dLongitude = Math.abs(maxlng - minlng);           //разница по долготе

        // zoomToSpan needs a non-zero span on both axes; a span that is flat on either axis takes
        // the else branch, which just zooms out one level.
        if (dLatitude != 0 && dLongitude != 0) {   //если маркеры отличаются между собой и по широте, и по долготе
            ((MapController) mapView.getController()).zoomToSpan(dLatitude, dLongitude);
            ((MapController) mapView.getController()).zoomToSpan(dLatitude, dLongitude);//установка масштаба отображения тайлов для полученной величины в градусах широты и долготы

            ((MapController) mapView.getController()).setCenter(new GeoPoint((maxlat + minlat) / 2.0d, (maxlng + minlng) / 2.0d));   //установка центра в срединной точке между маркерами
            double z = mapView.getZoomLevelDouble();   //определение текущего уровня масштаба
            // Zooming out one level leaves a margin around the markers; the result is capped at
            // zoom 18.
            double z1 = z - 1;                   //уменьшение масштаба
            if (z1 > 18.0d) z1 = 18.0d;  //если масштаб, предполагаемый к  установке, больше максимально допустимого
            ((MapController) mapView.getController()).setZoom(z1);   //установка нового уровня масштаба
            double z3 = mapView.getZoomLevelDouble();    //калькуляция нового уровня масштаба после указания его значения

        } else {                              //если маркеры не отличаются по широте или долготе
            ((MapController) mapView.getController()).setZoom(mapView.getZoomLevelDouble() - 1);   //на единицу уменьшить масштаб отображаемых тайлов
            ((MapController) mapView.getController()).setCenter(new GeoPoint((maxlat + minlat) / 2.0d, (maxlng + minlng) / 2.0d));   //переместить центр отображения тайлов на средную точку маркеров
        }
    }

    public void arrowOnClick(View view) {   //метод обработки нажатия на кнопку "Скрыть/Показать панель"
        RelativeLayout relLayoutFooter = findViewById(R.id.relLayoutFooter);   //поучение разметки нижней панели
        ScrollView ScrolLayout = findViewById(R.id.ScrolLayout);  //поучение разметки основной панели вывода информации
        RelativeLayout arrowLayout = findViewById(R.id.arrowLayout);

        // Toggles between the info panel with its footer and a bare map that shows only the arrow
        // that brings them back.
        if (panelVisible) {     //если текущее состояние - панель показана
            arrowLayout.setVisibility(View.VISIBLE);
            if (ScrolLayout != null)   //если установлена основная панель вывода информации
                ScrolLayout.setVisibility(View.GONE);

            relLayoutFooter.setVisibility(View.GONE);    //то спрятать нижнюю панель с кнопками
            panelVisible = false;   //признак того, что панель спрятана
        } else {           //иначе - если панель уже спрятана
            panelVisible = true;      //текущее состояние - панель теперь показана
            arrowLayout.setVisibility(View.GONE);
            relLayoutFooter.setVisibility(View.VISIBLE);  //то показать нижнюю панель с кнопками
            if (ScrolLayout != null)   //если установлена основная панель вывода информации
                ScrolLayout.setVisibility(View.VISIBLE);   //то установить ее в показанное состояние
        }
    }

    @Override
    public void attachBaseContext(Context base) {  //подключение базового контекста
        // Swaps in the application's wrapped context before the activity uses any resources.
        super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));  //подстановка контекста приложения
    }

    /**
     * Returns the part followed by ", " (as StringUtils.newBuilder builds it), so the joined address
     * ends with a trailing separator. A null argument throws NullPointerException.
     */
    public final String formatPart(String ss) {          ///получение части строки адреса для вывода
        if (ss.equals("") || ss.equals("null"))
            return "";
        else
            return StringUtils.newBuilder(ss,", ").toString();
    }

    public void backOnClick(View view) {
        onBackPressed();       //метод возврата на предыдущее активити
    }

    @Override
    public void onBackPressed() {    //метод обработки нажатия аппаратной кнопки "Назад" для Андроида
        // finish() after super.onBackPressed() repeats what the default back handling already does
        // for an activity.
        super.onBackPressed();
        paused = true;                 //признак того, что активити остановлено (на паузе)
        finish();                    //окончание жизни данного активити
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {   //метод созддания меню при нажатии на аппаратную кнопку меню для Андроида

        String[] titleMap = osmandApp.mapTypeTitles;         //строки для отображения типов карты для выбора
        SubMenu subMenuType = menu.addSubMenu(osmandApp.getStr(R.string.selecting_map));  //основное меню для пункта "Выбор типа карты"
        // Item ids 111, 222 and 333 have no onOptionsItemSelected handler in this class. The menu
        // needs at least three titles in mapTypeTitles.
        subMenuType.add(0, 111, 0, titleMap[0]);      //добавление первого подменю в основное меню
        subMenuType.add(0, 222, 0, titleMap[1]);      //добавление второго подменю в основное меню
        subMenuType.add(0, 333, 0, titleMap[2]);      //добавление третьего подменю в основное меню

        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        paused=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refits the map every time the activity resumes, not only the first time, once drawRoute
        // has created the runnable.
        if (mapView != null && fitRunnable != null)
            mapView.postDelayed(fitRunnable, 100);      //установка метода обработки основных точек на карте после обновления интерфейса
        paused=false;
    }
}
