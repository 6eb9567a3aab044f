/*
 * Hosts the settings fragment, and on leaving applies the settings through the application and
 * updates the main screen. onCreate builds a new SettingsFragment with the application and this
 * activity and adds it to the my_settings container. Back and the up arrow both go through
 * exitSettings, which closes the screen with super.onBackPressed.
 */
package telsanix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import unnamed.SettingsFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class SettingsActivity extends AppCompatActivity {
    public OsmandApplication app;
	public SettingsFragment s;

	@Override
	public void attachBaseContext(Context newBase) {
		Context context = ((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase);
		super.attachBaseContext(context);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is made anew below with the app and this screen, so none is restored.
        super.onCreate(null);
        app = (OsmandApplication) getApplication();
		app.settingsActivity=this;
        setContentView(R.layout.my_settings_activity);
		// A fresh fragment is added on every onCreate, since no saved state is passed to super
		// above.
		s=new SettingsFragment(app, this);
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
		fragmentManager.add(R.id.my_settings, s);
		fragmentManager.commit();

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.settings);
        }
    }

    @Override
    public void onBackPressed() {
        exitSettings();
    }

    public void exitSettings () {
        try {
            app.applySettings();

            // A connection is started only when the app is neither connecting nor connected and a
            // main activity is registered.
            if ((!app.isConnecting(false)) && (!app.isConnected()) && (app.mainActivity != null)) {
                app.mainActivity.startConnection(3);
            }
					if (app.mainActivity != null) {
						app.mainActivity.refreshState();

					}
        } catch (Exception e) {
            // Errors from applying settings are logged and the screen still closes, because
            // super.onBackPressed runs after the try block.
            app.logError(e);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow enabled in onCreate takes the same exit path as Back.
        if (menuItem.getItemId() == android.R.id.home) {
            exitSettings();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
