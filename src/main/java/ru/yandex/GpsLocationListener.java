/*
 * Feeds GPS fixes into the overlay's LastPointLocationItem and drives the overlay's Handler. Each
 * accepted fix moves the item and updates its speed and bearing. It then posts message 6 and a
 * message 2 due 20 s later, which every later fix pushes back. Losing the provider or its
 * availability clears gpsFixed and sends message 1, which LocationMessageHandler repeats every 10
 * s until a fix or an available status removes it. stopUpdates unregisters the listener and drops
 * the overlay and item, after which location callbacks are ignored.
 */
package ru.yandex;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GpsLocationListener implements LocationListener {
   public LocationManager locationManager;
   public LastPointLocationItem locationItem;
   public MyLocationOverlay overlay;
   public boolean gpsFixed;

   public GpsLocationListener(MyLocationOverlay overlay) {
      this.overlay = null;
      this.overlay = overlay;
      Context context = this.overlay.c();
      this.locationItem = this.overlay.d();
      // 0 is PackageManager.PERMISSION_GRANTED. Without fine location permission locationManager
      // stays null, and both startUpdates and stopUpdates skip it.
      if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
         this.locationManager = (LocationManager)context.getSystemService("location");
      }

   }

   public void notifyStatusOff() {
      // Status 1 is not AVAILABLE, so this takes the not-fixed path and starts the message 1 loop.
      this.onStatusChanged((String)null, 1, Bundle.EMPTY);
   }

   public void startUpdates(MyLocationOverlay overlay) {
      this.overlay = overlay;
      this.locationItem = overlay.d();
      if (this.locationManager != null) {
         try {
            // Asks for updates at most every 500 ms with no minimum distance. If the gps provider
            // is missing, the IllegalArgumentException is dropped and the listener stays
            // unregistered.
            this.locationManager.requestLocationUpdates("gps", 500L, 0.0F, this);
         } catch (IllegalArgumentException e) {
            ;
         }

      }
   }

   public boolean isGpsFixed() {
      return this.gpsFixed;
   }

   public void stopUpdates() {
      Handler handler;
      if (this.overlay != null) {
         handler = this.overlay.k();
         if (handler != null) {
            handler.removeMessages(2);
         }
      }

      if (this.locationManager != null) {
         this.locationManager.removeUpdates(this);
         this.gpsFixed = false;
      }

      this.overlay = null;
      this.locationItem = null;
   }

   @Override
   public void onLocationChanged(Location location) {
      if (this.overlay != null && location != null) {
         // Accepts fixes from the gps provider, and from other providers only when they report an
         // accuracy under 100 m.
         if ("gps".equals(location.getProvider()) || location.hasAccuracy() && location.getAccuracy() < 100.0F) {
            Handler handler = this.overlay.k();
            // The first accepted fix after the fix was lost cancels the repeating message 1 and
            // turns the compass on.
            if (!this.gpsFixed && handler != null) {
               handler.removeMessages(1);
               LocationCompassListener compass = this.overlay.h();
               if (compass != null && !compass.isEnabled()) {
                  compass.enable();
               }
            }

            // Only fixes after the first one record the previous point, so the first fix after a
            // gap does not store a stale point as the last one.
            if (this.gpsFixed) {
               LastPointLocationItem item = this.locationItem;
               item.setLastPoint(item.getPoint());
            }

            this.gpsFixed = true;
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            this.locationItem.setGeoPoint(new GeoPoint(latitude, longitude));
            // The flag is set only when the GeomagneticField call succeeds, so after a failure the
            // next fix tries again.
            if (!this.locationItem.isDeclinationKnown()) {
               try {
                  float fieldLatitude = (float)latitude;
                  float fieldLongitude = (float)longitude;
                  float altitude = (float)location.getAltitude();
                  long time = System.currentTimeMillis();
                  (new GeomagneticField(fieldLatitude, fieldLongitude, altitude, time)).getDeclination();
                  this.locationItem.setDeclinationKnown(true);
               } catch (Exception e) {
                  ;
               }
            }

            float speed;
            if (location.hasSpeed()) {
               // Converts m/s to km/h, so 10 m/s becomes 36.
               speed = location.getSpeed() * 3.6F;
            } else {
               speed = 0.0F;
            }

            this.locationItem.a(speed);
            if (location.hasBearing()) {
               LocationCompassListener compass = this.overlay.h();
               // At 5 km/h (about 1.39 m/s) or more, the GPS bearing is passed to the item and the
               // compass is switched off; below that speed the bearing is ignored.
               if (this.locationItem.getSpeed() >= 5.0F) {
                  if (compass != null && compass.isEnabled()) {
                     compass.disable();
                  }

                  this.locationItem.b(location.getBearing());
               }
            }

            this.locationItem.a(location.getTime());
            if (handler != null) {
               handler.sendEmptyMessage(6);
            }

            if (handler != null) {
               // Removing before resending keeps a single pending message 2, due 20 s after the
               // latest accepted fix.
               handler.removeMessages(2);
               handler.sendEmptyMessageDelayed(2, 20000L);
            }
         }

      }
   }

   @Override
   public void onProviderDisabled(String provider) {
      this.gpsFixed = false;
      if (this.overlay != null) {
         this.overlay.k().sendEmptyMessage(1);
      }

   }

   @Override
   public void onProviderEnabled(String provider) {
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
      boolean available;
      // Only status 2, LocationProvider.AVAILABLE, counts as fixed.
      if (status == 2) {
         available = true;
      } else {
         available = false;
      }

      this.gpsFixed = available;
      Handler handler;
      if (this.overlay != null) {
         handler = this.overlay.k();
      } else {
         handler = null;
      }

      if (handler != null) {
         if (!this.gpsFixed) {
            handler.sendEmptyMessage(1);
         } else {
            handler.removeMessages(1);
         }
      }

   }
}
