/*
 * Gates entry to the app on location permission: a button press checks background location (fine
 * location before API 29), and when it is granted moves on to the login form or the side-menu
 * screen. When it is not granted, the code either asks the system for permissions under
 * requestCode or shows a dialog that opens the app's details page in system settings. The
 * permission result callback reruns the click handler when no result is a denial, so a grant goes
 * through the same check again before startNextActivity. onCreate sets the app field and registers
 * this activity on the application, and the other methods use app, so they rely on onCreate having
 * run.
 */
package telsanix.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import sidemenu.SidemenuSampleActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

public class RequestPermissionsNotificationActivity extends AppCompatActivity {
    public OsmandApplication app;
    /**
     * Matched in onRequestPermissionsResult to recognise replies to the requestPermissions call;
     * the settings page uses its own code, 432.
     */
    public int requestCode = 2452;

    /**
     * The View argument is never read, so the permission callback can call this with null.
     */
    public void RequestPermissionsNotificationOnClick(View v)
    {
       try {
           // From API 29 the deciding permission is background location. Below API 29 no separate
           // background permission exists, so fine location alone decides.
           String permission= android.Manifest.permission.ACCESS_FINE_LOCATION ;
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
               permission= android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
           int permissionCheckGPSLocationBackground = ContextCompat.checkSelfPermission(this, permission);
           if (permissionCheckGPSLocationBackground == PackageManager.PERMISSION_GRANTED) {
               startNextActivity();
           } else {
               // The system prompt is used only when the rationale flag is true for both
               // permissions. In every other case the settings dialog is shown instead, including
               // a first run where both flags are false because nothing has been asked yet.
               boolean needShowRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
               boolean needShowRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
               if (needShowRationale1 && needShowRationale2) {
                   String permissions1[] = {android.Manifest.permission.ACCESS_FINE_LOCATION};
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                       // On API 29 background location is requested together with fine location,
                       // because the system will not grant background without it. From API 30 the
                       // system ignores a combined request, so fine is requested alone and
                       // background is then granted in the app settings.
                       permissions1 = new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                               android.Manifest.permission.ACCESS_FINE_LOCATION};
                   }
                   // requestPermissions exists on Activity only from API 23; below it nothing is
                   // requested and the method just returns.
                   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                       requestPermissions(permissions1, requestCode);
                   }
               } else {
                   // the user has to grant the permission in the app settings
                   String messageOfDialog="Предоставьте разрешение определять местоположение в любом режиме.";
                   showPermissionDialog(messageOfDialog);
               }
           }
       }
       catch (Exception ex)
       {
           // This depends on app having been set in onCreate.
           app.logError(ex);
       }
    }

    /**
     * Shows a dialog with the given message and one button. The button opens the app details page
     * in system settings with request code 432, which onActivityResult ignores. If no activity can
     * handle that intent, a long toast is shown instead.
     */
    public void showPermissionDialog(String messageOfDialog) {
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // opens the app details page in the system settings
                        RequestPermissionsNotificationActivity mActivity=RequestPermissionsNotificationActivity.this;
                        if (mActivity == null) throw new NullPointerException();
                        Intent myAppSettings = new Intent();
                        Uri uri = Uri.fromParts("package",
                                mActivity.getPackageName(), null);
                        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(uri);
                        // Checking resolveActivity first avoids an ActivityNotFoundException when
                        // no settings screen handles the intent.
                        if (myAppSettings.resolveActivity(mActivity.getPackageManager()) != null) {
                            mActivity.startActivityForResult(myAppSettings, 432 );
                        } else {
                            Toast.makeText(
                                    mActivity,
                                    "ERROR startActivity ACTION_APPLICATION_DETAILS_SETTINGS",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                };


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this,
                R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
        builder.setMessage(messageOfDialog);
        builder.setPositiveButton("\u041e\u041a", clickListener);
        AlertDialog dialog = builder.show();
        // Dialog buttons exist only once the dialog is shown, so the tint is applied after
        // builder.show().
        Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        Button b2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b2.setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Each activity here wraps its base context through the application before attaching it;
        // the cast requires the application class to be OsmandApplication.
        Context context = ((OsmandApplication) newBase.getApplicationContext()).wrapContext(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Opens the login form when the application reports that a login is needed, and the side-menu
     * screen otherwise. It then finishes this activity so that Back does not return here.
     */
    public void startNextActivity() {
        Intent intent;
        if (app.needsLogin()) {
            intent = new Intent();
            intent.setClass(this, LoginFormActivity.class);
            // the firm number depends on the package of the build
            String value = "769";
            // The "numf" extra is a fixed value for three package names and the app's firmId for
            // any other build.
            if (!getPackageName().equals("telsanix.vilod")){
                value = "809";
                if (!getPackageName().equals("telsanix.mercuryd")){
                    value = "470";
                    if (!getPackageName().equals("telsanix.mycityd")){
                        value = app.firmId;
                    }
                }
            }
            intent.putExtra("numf", value);
        } else {
            intent = new Intent(this, SidemenuSampleActivity.class);
        }
        startActivity(intent);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        app.requestPermissionsActivity=this;
        setContentView(R.layout.activity_request_permissions_notification);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        try{
        // Results that arrive under any other request code are ignored.
        if (requestCode == this.requestCode) {
                // This starts true, so an empty permissions array, as in a cancelled request,
                // counts as granted. The click handler then checks the real permission state
                // again.
                boolean grantResultsAll = true;
                for(int i=0;i<permissions.length;i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        grantResultsAll=false;

                        int gr=grantResults[i];
                        String permis=permissions[i];
                    }
                }

                if (grantResultsAll) {
                    // On API 30 and above only fine location was requested. The rerun therefore
                    // still finds background location missing, and because fine is now granted its
                    // rationale flag is false, so the settings dialog follows.
                    RequestPermissionsNotificationOnClick(null);
                } else {
                    boolean needShowRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean needShowRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (needShowRationale1 && needShowRationale2) {
                        showPermissionDialog("Предоставьте разрешение определять местоположение в любом режиме.");
                    } else {
                        String mes="Предоставьте разрешение определять местоположение в любом режиме.";
                        showPermissionDialog(mes);
                    }
                }
        }
        }
        catch (Exception ex)
        {
            // Errors here are only printed and are not sent to the application log.
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // returning from the app settings page
        if (requestCode == 432 ) {
            // Nothing is rechecked on return from settings; the next button press runs the check
            // again.
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
