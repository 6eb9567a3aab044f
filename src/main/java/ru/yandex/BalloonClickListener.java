/*
 * Forwards a click on a balloon view to the OnBalloonListener that item.q maps to that view,
 * passing both the item and the view; views with no entry are ignored.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class BalloonClickListener implements View.OnClickListener {
   public final BalloonItem item;

   public BalloonClickListener(BalloonItem item) {
      this.item = item;
   }

   @Override
   public void onClick(View view) {
      OnBalloonListener listener = (OnBalloonListener)this.item.q.get(view);
      if (listener != null) {
         listener.onBalloonViewClick(this.item, view);
      }

   }
}
