/*
 * Inflates the appcompat tooltip layout once and prepares window parameters for showing it as a
 * panel window. The message TextView is kept so its text can be set. dismiss removes the view from
 * the window manager only while it is attached.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class TooltipWindow {
   public final TextView messageView;
   public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
   public final View view;
   public final Context context;
   public final Rect bounds = new Rect();
   public final int[] anchorLocation = new int[2];
   public final int[] windowLocation = new int[2];

   public TooltipWindow(Context context) {
      this.context = context;
      this.view = LayoutInflater.from(context).inflate(androidx.appcompat.R.layout.abc_tooltip, null);
      this.messageView = (TextView)this.view.findViewById(androidx.appcompat.R.id.message);
      this.layoutParams.setTitle(TooltipWindow.class.getSimpleName());
      this.layoutParams.packageName = this.context.getPackageName();
      this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
      // The window wraps its content and is translucent. Because it is neither focusable nor
      // touchable, it never takes key focus and touches pass through to the windows beneath.
      this.layoutParams.width = -2;
      this.layoutParams.height = -2;
      this.layoutParams.format = PixelFormat.TRANSLUCENT;
      this.layoutParams.windowAnimations = androidx.appcompat.R.style.Animation_AppCompat_Tooltip;
      this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
   }

   public void dismiss() {
      boolean attached;
      // The view has a parent only while it is added to a window, so removeView is skipped for a
      // detached view.
      if(this.view.getParent() != null) {
         attached = true;
      } else {
         attached = false;
      }

      if(attached) {
         // "window" is the name of the WindowManager system service.
         WindowManager windowManager = (WindowManager)this.context.getSystemService("window");
         windowManager.removeView(this.view);
      }

   }
}
