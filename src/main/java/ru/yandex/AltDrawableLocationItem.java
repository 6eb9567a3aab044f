/*
 * Location marker that can switch between the drawable passed to its constructor and an optional
 * alternate one. getDrawable picks the alternate only when c() is true and an alternate has been
 * set, and records the choice through setDrawable. useAltDrawable has no effect on that choice;
 * LocationRenderer reads it to decide whether to tint.
 */
package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AltDrawableLocationItem extends MyLocationItem {
   public Drawable defaultDrawable;
   public Drawable altDrawable;
   public boolean useAltDrawable = false;

   public AltDrawableLocationItem(GeoPoint point, Drawable drawable) {
      super(point, drawable);
      this.defaultDrawable = drawable;
      this.b(2);
      this.setPriority((byte)126);
      this.setVisible(false);
   }

   public void setAltDrawable(Drawable drawable) {
      this.altDrawable = drawable;
   }

   public void setUseAltDrawable(boolean use) {
      this.useAltDrawable = use;
   }

   public boolean isUseAltDrawable() {
      return this.useAltDrawable;
   }

   @Override
   public Drawable getDrawable() {
      if(this.c() && this.altDrawable != null) {
         this.setDrawable(this.altDrawable);
         return this.altDrawable;
      } else {
         // Setting the default back means an earlier switch to the alternate does not stick once
         // c() turns false.
         this.setDrawable(this.defaultDrawable);
         return super.getDrawable();
      }
   }
}
