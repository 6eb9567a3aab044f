/*
 * Location item that also holds the previous screen point and a flag for whether the magnetic
 * declination has been computed. GpsLocationListener fills in both as fixes arrive and checks the
 * flag so that the computation is attempted only until it succeeds.
 */
package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public class LastPointLocationItem extends MyLocationItem {
   public boolean isDeclinationKnown = false;
   /**
    * Stays null until GpsLocationListener records a point.
    */
   public Point lastPoint = null;

   public LastPointLocationItem(GeoPoint point, Drawable drawable) {
      super(point, drawable);
      this.b(1);
      this.setVisible(false);
      this.setPriority((byte)126);
   }

   public void setLastPoint(Point lastPoint) {
      this.lastPoint = lastPoint;
   }

   public void setDeclinationKnown(boolean known) {
      this.isDeclinationKnown = known;
   }

   public boolean isDeclinationKnown() {
      return this.isDeclinationKnown;
   }

   public Point getLastPoint() {
      return this.lastPoint;
   }
}
