/*
 * Runnable that rebuilds a balloon's content view and puts it in place of whatever the overlay's
 * container held. It does this only when BalloonOverlay.a(overlay) or item.a() is true. The width
 * limit is the map view's width minus BalloonOverlay.b(overlay).a, and the item's change flag is
 * cleared once the view is built.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;

public class BalloonViewUpdater implements Runnable {
   public final BalloonOverlay overlay;
   public final BalloonItem item;

   public BalloonViewUpdater(BalloonOverlay overlay, BalloonItem item) {
      this.overlay = overlay;
      this.item = item;
   }

   @Override
   public void run() {
      if (BalloonOverlay.a(this.overlay) || this.item.a()) {
         try {
            int maxWidth = this.overlay.getMapController().getMapView().getWidth() - BalloonOverlay.b(this.overlay).a;
            View view = this.item.a(maxWidth, BalloonOverlay.b(this.overlay).b);
            BalloonOverlay.a(this.overlay, this.item);
            if (BalloonOverlay.a(this.overlay)) {
               BalloonOverlay.b(this.overlay, this.item);
               BalloonOverlay.a(this.overlay, false);
            }

            this.item.setChange(false);
            BalloonOverlay.c(this.overlay).removeAllViews();
            BalloonOverlay.c(this.overlay).addView(view);
         } catch (Exception e) {
            ;
         }

      }
   }
}
