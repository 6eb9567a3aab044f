/*
 * Shows a popup with tappable text near the bottom of the window, closes it about five seconds
 * later, and opens SidemenuSampleActivity when the text is tapped. The popup is inflated from its
 * own copy of the layout, separate from the activity's content view.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class myPopupWindow extends Activity {

	public OsmandApplication app;
	public boolean autoDismissed = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			app = (OsmandApplication) getApplication();

			LayoutInflater inflater = getLayoutInflater();
			View mView = inflater.inflate(R.layout.popup, null);
			final TextView url = (TextView) mView.findViewById(R.id.url);
			url.setMovementMethod(LinkMovementMethod.getInstance());
			url.setText("dfghdfghdfhd");
			final PopupWindow mPopupWindow = new PopupWindow(mView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			final View anchor = getWindow().getDecorView();
			// Posted to the decor view so showAtLocation runs once the window is attached, which
			// is not yet true during onCreate.
			anchor.post(new Runnable() {
				@Override
				public void run() {
					mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 100);
				}
			});
			mPopupWindow.setTouchable(true);
			mPopupWindow.setOutsideTouchable(true);

			final Handler handler = new Handler();

			// The first run happens at once, sets the flag and reschedules itself 5000 ms later;
			// the second run dismisses the popup and resets the flag.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (autoDismissed == false) {
						autoDismissed = true;
						handler.postDelayed(this, 5000);
					} else {
						mPopupWindow.dismiss();
						handler.removeCallbacks(this);
						autoDismissed = false;
					}

				}
			});

			url.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					app.openActivity(SidemenuSampleActivity.class);
					mPopupWindow.dismiss();
				}
			});
		} catch (Exception e) {
			 app.logError(e);
		}

		// Set after the popup setup; it makes a second instance of the layout as the activity's
		// own content.
		setContentView(R.layout.popup);

	}
	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(((OsmandApplication)newBase.getApplicationContext()).wrapContext(newBase));
	}
}
