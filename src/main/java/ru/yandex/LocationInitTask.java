/*
 * Runnable that prepares a MyLocationOverlay. It calls MyLocationOverlay.a, creates a
 * LocationSource when MyLocationOverlay.b gives null, and then sends message 1 to the overlay's
 * handler.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class LocationInitTask implements Runnable {
   public final MyLocationOverlay overlay;

   public LocationInitTask(MyLocationOverlay overlay) {
      this.overlay = overlay;
   }

   @Override
   public void run() {
      MyLocationOverlay.a(this.overlay);
      if(MyLocationOverlay.b(this.overlay) == null) {
         MyLocationOverlay target = this.overlay;
         MyLocationOverlay.a(target, new LocationSource(MyLocationOverlay.c(target), true));
      }

      MyLocationOverlay.d(this.overlay).sendEmptyMessage(1);
   }
}
