package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.example.listviewfilter.ui.FirmsActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import sidemenu.SidemenuSampleActivity;
import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;
import telsanix.stepper.StepperActivity;

/** Registration of a new driver: login form → questionnaire pages from the stand-in → photo → form and photo sent → main screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestSupport {
    static final String NEW_PHONE = "+79005550000";
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void keepTheServersLog() {
        server.setLogger(log::add);
    }

    boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** From the login form: firm, a new phone, a password, registration. */
    StepperActivity openStepper() {
        Intent intent = new Intent(app, LoginFormActivity.class).putExtra("numf", "");
        LoginFormActivity form = Robolectric.buildActivity(LoginFormActivity.class, intent).setup().get();
        form.firmaField.performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        FirmsActivity firms = Robolectric.buildActivity(FirmsActivity.class, pick).setup().get();
        idleUntil(() -> firms.listView.getAdapter() != null && firms.listView.getAdapter().getCount() > 0, 10000);
        int position = 0;
        while (!firms.firmItems.get(position).get("name").endsWith("Такси Тест")) {
            position++;
        }
        firms.listView.performItemClick(firms.listView, position, position);
        idleUntil(firms::isFinishing, 10000);
        shadowOf(form).receiveResult(pick, shadowOf(firms).getResultCode(), shadowOf(firms).getResultIntent());
        idleUntil(() -> form.progressBar.getVisibility() != View.VISIBLE, 10000);
        form.phoneField.setText(NEW_PHONE);
        form.buttonLoginOnClick(form.loadingButton);
        idleUntil(() -> form.loadingButton.getText().equals(app.getStr(R.string.registration)), 10000);
        form.passField.setText("newpass1");
        form.buttonLoginOnClick(form.loadingButton);
        idleUntil(form::isFinishing, 10000);
        return follow(form, StepperActivity.class);
    }

    /** Presses next (or send on the last page) and lets the page's short delay pass. */
    static void next(StepperActivity stepper) {
        stepper.stepperLayout.proceed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    MaterialEditText field(StepperActivity stepper, String key) {
        return stepper.editTexts.get(stepper.edit_name.indexOf(key));
    }

    /** Takes the picture the camera intent asks for, as the camera app would, and hands back the result. */
    void takePhoto(StepperActivity stepper, int index) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        app.list_checkBox_photo.get(index).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(stepper).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", stepper.photoFile);
        shadowOf(stepper).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void aNewDriverFillsThePagesSendsAPhotoAndReachesTheMainScreen() throws Exception {
        StepperActivity stepper = openStepper();
        idleUntil(() -> stepper.edit_name.contains("car_number"), 5000);
        field(stepper, "car_number").setText("А123ВС77");
        field(stepper, "car_model").setText("Kia Rio");
        next(stepper);
        idleUntil(() -> stepper.stepperLayout.getCurrentStepPosition() == 1 && !app.list_checkBox_photo.isEmpty(), 5000);
        takePhoto(stepper, 0);
        assertEquals(Boolean.TRUE, app.list_checkBox_photo_status_bool.get(0));
        next(stepper);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Анкета принята"));
        assertTrue(logged("method_name=driver_form_photo"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEW_PHONE, app.getSetting(app.getString(R.string.pr_login)));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(SidemenuSampleActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(stepper.isFinishing());
    }
}
