/*
 * Asks for runtime permissions and then moves on to the login form or the main screen. onCreate
 * requests the permissions named in the "permissions" or "perm" extras under
 * permissionRequestCode. With neither extra, it checks coarse and background location and requests
 * what is missing under locationRequestCode. onRequestPermissionsResult branches on the request
 * code. Full grants set whichever app trackers exist to status 3, and a refused key location
 * permission sends the user to RequestPermissionsNotificationActivity. Other outcomes finish this
 * activity and call openNextScreen, which uses app.needsLogin() to pick the target.
 */
package telsanix.spectehnika;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Arrays;

import sidemenu.SidemenuSampleActivity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import telsanix.activity.RequestPermissionsNotificationActivity;
import telsanix.driver.OsmandApplication;
import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

public class CheckStoragePermissionsActivity extends AppCompatActivity {


    /**
     * Cast once in onCreate; the result handler and openNextScreen read its trackers and settings.
     */
    public OsmandApplication app;


    /**
     * Request code for permissions named in the launch extras; onActivityResult also stops results
     * carrying it from reaching the superclass.
     */
    public int permissionRequestCode = 1145;

    /**
     * Request code for the location permissions asked for when no extras are given.
     */
    public int locationRequestCode = 2452;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i;
        int i2;
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before any content is
        // set.
        requestWindowFeature(1);
        app = (OsmandApplication) getApplication();


        String[] strArr = getIntent().getStringArrayExtra("permissions") ;
        String str = getIntent().getStringExtra("perm") ;
        // The "permissions" array wins over "perm" here. requestMissingPermissions reads "perm"
        // again itself, though, so a set "perm" extra decides which request is made.
        if (strArr != null) {
            requestMissingPermissions( permissionRequestCode, strArr ) ;

        } else if (str != null) {
            requestMissingPermissions( permissionRequestCode, new String[]{str} ) ;

        } else {
            i = Build.VERSION.SDK_INT ;
            if (i >= 23) {
                // A result of 0 is PERMISSION_GRANTED. Background location is checked only after
                // coarse location is granted; when both are held, the next screen opens and the
                // activity finishes at once.
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    i2 =  1 ;
                } else {
                    i2 =  0 ;
                }
                if (i2 != 0) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                        i2 =  1 ;
                    } else {
                        i2 =  0 ;
                    }
                    if (i2 != 0) {
                        openNextScreen();
                        finish();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, locationRequestCode);
                    }
                } else {
                    ActivityCompat.requestPermissions( this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, locationRequestCode ) ;
                }
            } else if (i < 23) {
                openNextScreen();
                finish();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult( int i, String[] strArr, int[] iArr ) {
        int i2;
        boolean z;
        String str = "android.permission.ACCESS_FINE_LOCATION";
        try {
            Arrays.toString( iArr );
            // The three request codes differ, so at most one of the blocks below runs for a given
            // result.
            if (i == permissionRequestCode) {
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    // Results are matched to names by index, and any non-zero entry clears the
                    // all-granted flag. Results [0, -1] leave the trackers alone but still lead to
                    // the next screen.
                    int length = strArr.length;
                    i2 =  1 ;
                    for (int i3 =  0 ; i3 < length; i3++) {
                        if (iArr[i3] != 0) {
                            i2 =  0 ;
                        }
                    }
                } else {
                    i2 =  1 ;
                }
                if ( i2 != 0 ) {
                    if (app.locationTracker != null) {
                        app.locationTracker.setStatus( 3 ) ;
                    }
                    if (app.backgroundTracker != null) {
                        app.backgroundTracker.setStatus( 3 ) ;
                    }
                }
                // This activity and the app's rootActivity are finished before the next screen
                // starts, so back does not lead to them.
                finish();
                if (app.rootActivity != null) {
                    app.rootActivity.finish();
                }
                openNextScreen();
            }
            // From API 29 the key permission is background location. Each grant is matched by its
            // index in iArr against the names the system returned.
            if ( Build.VERSION.SDK_INT >= 29 ) {
                str = "android.permission.ACCESS_BACKGROUND_LOCATION";
            } else {
                str = "android.permission.ACCESS_FINE_LOCATION";
            }
            if (i == locationRequestCode) {
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    int length2 = strArr.length;
                    z =  true ;
                    int i4 =  0 ;
                    while (true) {
                        if (i4 < length2) {
                            String str2 = strArr[i4];
                            // A denied key permission, or a denied fine location on any API level,
                            // opens the explanation screen and returns; that finishes this
                            // activity without opening the next one. Example on API 30 for
                            // [coarse, background]: results [0, -1] open that screen. Results [-1,
                            // 0] only clear z, so the trackers keep their status and the next
                            // screen opens.
                            if (iArr[i4] != 0) {
                                if (strArr[i4].equals(str)) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, strArr[i4])) {
                                        openPermissionNotificationScreen();
                                        return;
                                    }
                                    openPermissionNotificationScreen();
                                    return;
                                }
                                if (strArr[i4].equals("android.permission.ACCESS_FINE_LOCATION")) {
                                    String str3 = strArr[i4];
                                    openPermissionNotificationScreen();
                                    return;
                                }
                                z =  false ;
                            }
                            i4++;
                        } else {
                            if (z) {
                                if (app.locationTracker != null) {
                                    app.locationTracker.setStatus( 3 ) ;
                                }
                                if (app.backgroundTracker != null) {
                                    app.backgroundTracker.setStatus( 3 ) ;
                                }
                            }
                            break;
                        }
                    }
                }
                finish();
                openNextScreen();
            }
            // Code 123 only shows a toast about notification permission. It reads "granted" when
            // the first result is 0, and "denied" otherwise, including for an empty result array.
            if ( i == 123 ) {
                if ( Build.VERSION.SDK_INT >= 23 ) {
                    Toast makeText = iArr.length <= 0 || iArr[0] != 0 ? Toast.makeText(this, "You just denied the permission for notification", 1) : Toast.makeText(this, "Permission granted ", 1);
                    makeText.show();
                }
                finish();
                openNextScreen();
            }
        } catch (Exception e) {
            // Any exception, for example a result array shorter than the names, is printed and the
            // activity is left as it is.
            e.printStackTrace();
        }
    }

    /**
     * Requests whichever of strArr are not yet granted, or the single "perm" extra when that is
     * set. Without "perm": if nothing is missing, the next screen opens; if something is missing
     * under locationRequestCode, the explanation screen opens instead of a prompt; otherwise it
     * asks and returns so the activity can receive the result. Paths that neither ask nor use
     * "perm" end in finish(), and below API 23 the method only finishes, without opening a next
     * screen.
     */
    public final void requestMissingPermissions( int i, String[] strArr ) {
        boolean z;
        try {
            if ( Build.VERSION.SDK_INT >= 23 ) {
                String stringExtra = getIntent().getStringExtra( "perm" ) ;
                if (stringExtra == null || stringExtra.equals( "" )) {
                    z =  false ;
                    for (String permission : strArr) {
                        if ( checkSelfPermission( permission ) != 0 ) {
                            z =  true ;
                        }
                    }
                    if (!z || i != locationRequestCode) {
                        if ( z ) {
                            requestPermissions( strArr, i ) ;
                            return;
                        } else {
                            openNextScreen();
                        }
                    } else {
                        Intent intent = new Intent( this, RequestPermissionsNotificationActivity.class ) ;
                        intent.putExtra( "text", app.getStr( R.string.text_foreground_permission_request ) ) ;
                        startActivity( intent ) ;
                    }
                } else {
                    // When it requests, the "perm" path returns without finishing, so the activity
                    // stays open to receive the permission result.
                    if ( checkSelfPermission( stringExtra ) != 0 ) {
                        // The single permission is always requested under permissionRequestCode,
                        // whatever code was passed in.
                        requestPermissions( new String[]{stringExtra}, permissionRequestCode ) ;
                    } else {
                        openNextScreen();
                        finish();
                    }
                    return;
                }
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openNextScreen() {
        Intent intent;
        // When login is needed, "numf" is chosen by package name. Each of the four listed packages
        // gets its fixed number, and any other package gets app.defaultFirmNumber.
        if ( app.needsLogin() ) {
            intent = new Intent() ;
            intent.setClass( this, LoginFormActivity.class ) ;
            intent.putExtra(
                    "numf",
                    getPackageName().equals( "telsanix.vilod" ) ? "769" : getPackageName().equals( "telsanix.mercuryd" ) ? "809" : getPackageName().equals( "telsanix.clickd" ) ? "643" : getPackageName().equals( "telsanix.mycityd" ) ? "470" : app.defaultFirmNumber ) ;
        } else {
            intent = new Intent( this, SidemenuSampleActivity.class ) ;
        }
        startActivity( intent ) ;
    }

    /**
     * Shows the foreground-location explanation and finishes, so returning from that screen does
     * not come back here.
     */
    public void openPermissionNotificationScreen() {
        Intent intent = new Intent( this, RequestPermissionsNotificationActivity.class ) ;
        intent.putExtra( "text", app.getStr( R.string.text_foreground_permission_request ) ) ;
        startActivity( intent ) ;
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == permissionRequestCode) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
