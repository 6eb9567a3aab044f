/*
 * Runnable that animates item.p through three linear steps and reposts itself on the map view
 * every 10 ms until the threshold BalloonOverlay.a has passed since construction. After that it
 * sets item.p to 100, tells the listener that the animation ended and requests a final repaint.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class BalloonAnimator implements Runnable {
   public long startTime;
   // Rows: step durations, start values, end values.
   public float[][] keyframes;
   public final BalloonOverlay overlay;
   public final BalloonItem item;
   public final OnBalloonListener listener;

   public BalloonAnimator(BalloonOverlay overlay, BalloonItem item, OnBalloonListener listener) {
      this.overlay = overlay;
      this.item = item;
      this.listener = listener;
      this.startTime = System.currentTimeMillis();
      float[][] frames = new float[3][];
      // The three fractions add up to 1, so the steps cover the whole threshold; with
      // BalloonOverlay.a at 1000 they last 450, 350 and 200 ms.
      float[] durations = new float[]{BalloonOverlay.a * 0.45F, BalloonOverlay.a * 0.35F, BalloonOverlay.a * 0.2F};
      frames[0] = durations;
      float startValue = BalloonOverlay.b(this.overlay).a() * 10.0F;
      // The value goes from the start value up to 110, down to 98, and finally to 100.
      float[] values = new float[]{startValue, 110.0F, 98.0F};
      frames[1] = values;
      values = new float[]{110.0F, 98.0F, 100.0F};
      frames[2] = values;
      this.keyframes = frames;
   }

   @Override
   public void run() {
      long elapsed = System.currentTimeMillis() - this.startTime;
      if (elapsed > BalloonOverlay.a) {
         this.item.p = 100.0F;
         if (this.listener != null) {
            this.listener.onBalloonAnimationEnd(this.item);
         }

         BalloonOverlay.d(this.overlay).notifyRepaint();
      } else {
         int stepEnd = 0;
         int stepStart = 0;
         int index = 0;

         while(true) {
            if (index >= this.keyframes[0].length) {
               break;
            }

            float[][] frames = this.keyframes;
            stepEnd += (int)frames[0][index];
            if (elapsed < stepEnd) {
               // Linear interpolation inside the current step. With the durations above, at 600 ms
               // step 0 ends at 450 and step 1 ends at 800, so p = 110 + (98 - 110) / 350 * 150 ≈
               // 104.86.
               this.item.p = frames[1][index] + (frames[2][index] - frames[1][index]) / frames[0][index] * (elapsed - stepStart);
               break;
            }

            ++index;
            stepStart = stepEnd;
         }

         BalloonOverlay.e(this.overlay).notifyRepaint();
         BalloonOverlay.f(this.overlay).getMapView().postDelayed(this, 10L);
      }

   }
}
