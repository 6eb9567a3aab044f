/*
 * Handler that turns message codes into calls on the overlay; an exception thrown while handling
 * any message is caught and dropped.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public final class LocationMessageHandler extends Handler {
   public final MyLocationOverlay overlay;

   public LocationMessageHandler(MyLocationOverlay overlay) {
      this.overlay = overlay;
   }

   @Override
   public void handleMessage(Message message) {
      try {
         switch(message.what) {
         case 0:
            // Code 0 shows the bundle's msg string as a long toast.
            String text = message.getData().getString("msg");
            Toast.makeText(this.overlay.c(), text, 1).show();
            return;
         case 1:
            this.overlay.j().a();
            // Removing before rescheduling keeps only one message 1 pending, so the call repeats
            // every 10 s until a sender removes it.
            this.removeMessages(1);
            this.sendEmptyMessageDelayed(1, 10000L);
            return;
         case 2:
            this.overlay.i().a();
            return;
         case 3:
         case 4:
         default:
            return;
         case 5:
         case 6:
            MyLocationOverlay target = this.overlay;
            boolean fromGps;
            // Code 6, which GpsLocationListener sends after each accepted fix, passes true; code 5
            // passes false.
            if(6 == message.what) {
               fromGps = true;
            } else {
               fromGps = false;
            }

            target.a(fromGps);
            this.overlay.e();
            return;
         case 7:
            this.overlay.e();
         }
      } catch (Exception e) {
         ;
      }

   }
}
