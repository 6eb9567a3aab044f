/*
 * Turns orientation sensor events into a map heading. enable registers the listener, and disable
 * unregisters it. Each event at least 500 ms after the previous one is corrected for screen
 * rotation. The corrected heading is handed to the overlay's location item, and message 7 is then
 * sent to the handler returned by the overlay's k(). The constructor uses the overlay's c() result
 * to look up the window and sensor services.
 */
package ru.yandex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class LocationCompassListener
        implements SensorEventListener
{

	public LocationCompassListener(MyLocationOverlay pmyLocationOverlay)
	{
		enabled = false;
		lastUpdateTime = 0L;
		overlay = pmyLocationOverlay;
		Context context = overlay.c();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void enable()
	{
		if(sensorManager != null)
		{
			try
			{
				// Any exception from lookup or registration is swallowed, and enabled still
				// becomes true whether or not a sensor was registered.
				List<Sensor> sensors = sensorManager.getSensorList(TYPE_ORIENTATION);
				if(sensors != null)
					sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
			}
			catch(Exception exception) { }
		}
		enabled = true;
	}

	public void disable()
	{
		if(sensorManager != null && enabled)
			sensorManager.unregisterListener(this);
		enabled = false;
	}

	public void onAccuracyChanged(Sensor sensor, int i)
	{
	}

	public void onSensorChanged(SensorEvent sensorEvent)
	{
		float rotation;
		Sensor sensor = sensorEvent.sensor;
		int orientation;
		long curTime = System.currentTimeMillis();
		/* handle at most one update every 500 ms */
		if((curTime - lastUpdateTime) < 500)
			return;
		// The timestamp is stored before the type check, so an event of another type also starts a
		// new 500 ms window.
		lastUpdateTime = curTime;
		if(sensor.getType() == TYPE_ORIENTATION)
		{
			orientation = windowManager.getDefaultDisplay().getOrientation();
			rotation = 0;
			switch(orientation)
			{
				default:
				case Surface.ROTATION_0:
					rotation = 0;
					break;
				case Surface.ROTATION_90:
					rotation = 90;
					break;
				case Surface.ROTATION_180:
					rotation = 180;
					break;
				case Surface.ROTATION_270:
					rotation = 270;
					break;
			};

			MyLocationItem myLocationItem = overlay.getMyLocationItem();
			if(myLocationItem != null)
			{
				// For example, an azimuth of 300 with ROTATION_90 gives (300 + 90) % 360 = 30.
				myLocationItem.b((sensorEvent.values[0] + rotation) % 360);
				Handler mapWorkHandler = overlay.k();
				// Without a handler the heading is still stored, but no message is sent.
				if(mapWorkHandler == null)
					return;
				mapWorkHandler.sendEmptyMessage(7);
			}
		}
	}

	public boolean enabled;
	public long lastUpdateTime;
	public WindowManager windowManager;
	public SensorManager sensorManager;
	public MyLocationOverlay overlay;
	private static final int TYPE_ORIENTATION = 3;

}
