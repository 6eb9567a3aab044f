package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.RefreshTimerTask;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

/**
 * Класс с картой и данными заказа
 */
public class MapInfoOrderActivity extends Activity {
    public OsmandApplication osmandApp;
    public MapController mapController;
    public OverlayManager overlayManager;
    public static MapInfoOrderActivity instance;
    public MapView mapView;
    public Overlay overlay;
    public String mapType;
    public Timer timer;
    public TimerTask timerTask;
    public JSONArray points;
    public Handler handler =new Handler();
    public ArrayList<OverlayItem> items =new ArrayList<>();
    public boolean firstLoad=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.car_map_activity);
        // A static reference to the latest instance; it remains set after the activity is
        // destroyed.
        instance=this; //для доступа к данному активити из методов
        mapView = (MapView) findViewById(R.id.map);
        mapView.showBuiltInScreenButtons(true);
        osmandApp=((OsmandApplication)getApplication());
        mapController=mapView.getMapController();
        overlayManager = mapController.getOverlayManager();
        mapController.setZoomCurrent(15);//устанавливаем увеличение зума до 15
        Location l = osmandApp.getLastLocation(); //местоположение
        if(l!=null) {
            mapController.setPositionNoAnimationTo(new GeoPoint(l.getLatitude(), l.getLongitude()));//устанавливаем центр, где находится автомобиль
        }
        mapView.getMapController().showJamsButton(false);
        mapView.getMapController().showScaleView(false);

        mapType=osmandApp.getSetting("mapType");
        String satellite=osmandApp.getStr(R.string.satellite);
        String people=osmandApp.getStr(R.string.people);
        // mapType is compared with localized titles, so a stored value that matches neither falls
        // back to the scheme layer, and that choice is written back.
        if(mapType.equals(satellite)) { //спутниковая карта
            MapLayer mapLayer = mapController.getMapLayerByLayerRequestName("sat");
            mapController.setCurrentMapLayer(mapLayer); ///спутниковая карта
        }else if(mapType.equals(people)){ //народная карта
            MapLayer mapLayer = mapController.getMapLayerByLayerRequestName("pmap");
            mapController.setCurrentMapLayer(mapLayer); //народная карта
        }else{ //схема
            mapType=osmandApp.getStr(R.string.scheme);
            osmandApp.saveSetting("mapType",mapType);
            MapLayer mapLayer = mapController.getMapLayerByLayerRequestName("map");
            mapController.setCurrentMapLayer(mapLayer); //схема
        }
        overlay=new Overlay(mapController);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped on pause and a new one is created on each resume, so only one
        // refresh task runs at a time.
        if (timerTask != null){
            timerTask.cancel();
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Location l = osmandApp.getLastLocation();
        if(l!=null) {
            mapController.setPositionNoAnimationTo(new GeoPoint(l.getLatitude(), l.getLongitude()));//устанавливаем центр, где находится автомобиль
        }

        timer=new Timer();
        timerTask=new RefreshTimerTask(this);
        // The first refresh runs at once, then every 10,000 ms.
        timer.schedule(timerTask, 0, 10000L);
    }

    /**
     * Rebuilds the single overlay from items. addOverlay is called inside the loop, once per item,
     * with the same overlay each time.
     */
    public final void refreshOverlay() {
        if (overlay!=null){
            overlay.clearOverlayItems();
            for (int i=0; i<items.size(); i++){
                overlay.addOverlayItem(items.get(i));
                overlayManager.addOverlay(overlay);
            }
            if (firstLoad){ //отметка о том, что первая загрузка выполнена
                firstLoad=false;
            }
        }else{
            overlay=new Overlay(mapController);
            for (int i=0; i<items.size(); i++) {
                overlay.addOverlayItem(items.get(i));
                overlayManager.addOverlay(overlay);
            }
        }
        mapView.getMapController().notifyRepaint();
    }

    @Override
    public void attachBaseContext(Context base) {  //подключение базового контекста
        super.attachBaseContext(((OsmandApplication) base.getApplicationContext()).wrapContext(base));  //подстановка контекста приложения
    }

    @Override
    public void onBackPressed() {
        osmandApp.goBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {   //метод созддания меню при нажатии на аппаратную кнопку меню для Андроида

        String[] titleMap = osmandApp.mapTypeTitles;         //строки для отображения типов карты для выбора
        SubMenu subMenuType = menu.addSubMenu(osmandApp.getStr(R.string.select_the_type_of_map));  //основное меню для пункта "Выбор типа карты"
        // Item ids 1 to 3 match the cases in onOptionsItemSelected below and the order of
        // mapTypeTitles: scheme, satellite, then people's map.
        subMenuType.add(1, 1, 0, titleMap[0]);      //добавление первого подменю в основное меню
        subMenuType.add(2, 2, 0, titleMap[1]);      //добавление второго подменю в основное меню
        subMenuType.add(3, 3, 0, titleMap[2]);      //добавление третьего подменю в основное меню
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {     //метод выбора пункта меню при нажатии на аппаратную кнопку меню для Андроида
        String[] titleMap = osmandApp.mapTypeTitles;         //строки для отображения типов карты для выбора
        MapLayer mapLayer;
        switch (item.getItemId()) {         //выбор элемента
            case 1:{        ////выбран первый элемент
                mapLayer = mapController.getMapLayerByLayerRequestName("map");   //слой "Схема"
                mapController.setCurrentMapLayer(mapLayer);     //установка слоя
                mapType = titleMap[0];      //заголовок слоя
                osmandApp.saveSetting("mapType",mapType);
                break;
            }
            case 2:{        ////выбран второй элемент
                mapLayer =mapController.getMapLayerByLayerRequestName("sat");   //слой "Спутниковая карта"
                mapController.setCurrentMapLayer(mapLayer);     //установка слоя
                mapType = titleMap[1];      //заголовок слоя
                osmandApp.saveSetting("mapType",mapType);
                break;
            }
            case 3:{        ////выбран третий элемент
                mapLayer =mapController.getMapLayerByLayerRequestName("pmap");   //слой "Народная карта"
                mapController.setCurrentMapLayer(mapLayer);     //установка слоя
                mapType = titleMap[2];      //заголовок слоя
                osmandApp.saveSetting("mapType",mapType);
                break;
            }
            default:{
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }
}
