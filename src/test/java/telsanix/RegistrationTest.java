/*
 * Walks a new driver through registration on the real screens, from the login form to the main
 * screen. openStepper chooses the firm through the firms screen and hands its result back by hand.
 * It then enters an unknown phone, waits for the button to switch to registration, adds a password
 * and follows the form to the questionnaire. The tests fill the pages and take photos by answering
 * the camera intent themselves. They check the server log collected in log and the dialogs shown.
 * waitFor moves the main looper's clock forward, so the screens' delayed steps run while
 * background work proceeds in real time.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
    /**
     * The server's logger can add lines while a test reads them. logged holds the list's lock
     * while streaming, because iterating a synchronized list is not guarded by the list itself.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void keepTheServersLog() throws Exception {
        // JUnit creates a new test instance per test, so each test starts with an empty log.
        server.setLogger(log::add);
        // FileProvider keeps the paths of the first test's files folder in a static cache: each test has its own folder
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so it is reached by reflection.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    boolean logged(String text) {
        synchronized (log) {
            // Substring match: a line only has to contain the text somewhere, for example
            // "car_model=Kia Rio" inside a longer request line.
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Like idleUntil, but the main looper's clock goes on too, so the screens' delayed steps run. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline uses wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each round moves the looper clock forward by 50 ms and runs the tasks that are now
            // due. It then sleeps 20 ms of real time so that network threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the condition's change posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the login form: firm, a new phone, a password, registration. */
    StepperActivity openStepper() {
        Intent intent = new Intent(app, LoginFormActivity.class).putExtra("numf", "");
        LoginFormActivity form = Robolectric.buildActivity(LoginFormActivity.class, intent).setup().get();
        form.firmaField.performClick();
        // Clicking the firm field starts the firms screen for a result. The captured intent is
        // used both to build that screen and to deliver its result back under the same request.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        FirmsActivity firms = Robolectric.buildActivity(FirmsActivity.class, pick).setup().get();
        waitFor(() -> firms.listView.getAdapter() != null && firms.listView.getAdapter().getCount() > 0, 10000);
        int position = 0;
        // Walks the list until a firm name ends in "Такси Тест"; if no row matches, get throws
        // IndexOutOfBoundsException.
        while (!firms.firmItems.get(position).get("name").endsWith("Такси Тест")) {
            position++;
        }
        firms.listView.performItemClick(firms.listView, position, position);
        waitFor(firms::isFinishing, 10000);
        // The two activities were built separately, so Robolectric does not pass the result
        // between them; it is delivered here with the firms screen's own code and data.
        shadowOf(form).receiveResult(pick, shadowOf(firms).getResultCode(), shadowOf(firms).getResultIntent());
        // Choosing the firm starts loading on the form; the phone is entered only once the
        // progress bar has gone.
        waitFor(() -> form.progressBar.getVisibility() != View.VISIBLE, 10000);
        form.phoneField.setText(NEW_PHONE);
        form.buttonLoginOnClick(form.loadingButton);
        // The first press sends only the phone. The button changing to the registration text is
        // the sign that the phone was unknown and the form switched to registration.
        waitFor(() -> form.loadingButton.getText().equals(app.getStr(R.string.registration)), 10000);
        form.passField.setText("newpass1");
        form.buttonLoginOnClick(form.loadingButton);
        waitFor(form::isFinishing, 10000);
        return follow(form, StepperActivity.class);
    }

    /** Presses next (or send on the last page) and lets the page's short delay pass. */
    static void next(StepperActivity stepper) {
        stepper.stepperLayout.proceed();
        // 300 ms of looper time covers the short delay the page waits before moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    MaterialEditText field(StepperActivity stepper, String key) {
        // edit_name and editTexts are parallel lists, matched by index. An unknown key gives -1,
        // and get then throws.
        return stepper.editTexts.get(stepper.edit_name.indexOf(key));
    }

    /** Takes the picture the camera intent asks for, as the camera app would, and hands back the result. */
    void takePhoto(StepperActivity stepper, int index) throws Exception {
        // Permissions are granted before the click, which is then expected to start the camera
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Drains intents started earlier, so the next one read is the one this click starts.
        while (shadowOf(stepper).getNextStartedActivityForResult() != null) {
            // screens started before: not the camera
        }
        app.list_checkBox_photo.get(index).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(stepper).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes a 64×48 JPEG into stepper.photoFile, as a camera writes to the output it was
        // given. That is why the result is sent with null data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", stepper.photoFile);
        shadowOf(stepper).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void aNewDriverFillsThePagesSendsAPhotoAndReachesTheMainScreen() throws Exception {
        StepperActivity stepper = openStepper();
        fillCar(stepper);
        next(stepper);
        // The photo checkboxes are built only after page 1 loads, so the wait needs both the page
        // position and a non-empty list.
        waitFor(() -> stepper.stepperLayout.getCurrentStepPosition() == 1 && !app.list_checkBox_photo.isEmpty(), 5000);
        takePhoto(stepper, 0);
        assertEquals(Boolean.TRUE, app.list_checkBox_photo_status_bool.get(0));
        next(stepper);
        // Sending the form and the photo takes longer than turning a page, so the timeout is 15
        // seconds.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Анкета принята"));
        assertTrue(logged("car_model=Kia Rio"));
        assertTrue(logged("name_fild=photo_license"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog stores the new phone as the login, starts the main screen through
        // the application and finishes the questionnaire.
        assertEquals(NEW_PHONE, app.getSetting(app.getString(R.string.pr_login)));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(SidemenuSampleActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(stepper.isFinishing());
    }

    /** Fills the first page's required text fields. */
    void fillCar(StepperActivity stepper) {
        waitFor(() -> stepper.edit_name.contains("car_number"), 5000);
        field(stepper, "car_number").setText("А123ВС77");
        field(stepper, "car_model").setText("Kia Rio");
    }

    static String dialogMessage() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aPageWithAnEmptyRequiredFieldIsHeldBackWithThePagesMessage() {
        StepperActivity stepper = openStepper();
        fillCar(stepper);
        // A field holding only spaces counts as empty.
        field(stepper, "car_number").setText("  ");
        next(stepper);
        // The page stays at position 0. The field shows fill_in_the_field and the stepper reports
        // the page's own error message.
        assertEquals(0, stepper.stepperLayout.getCurrentStepPosition());
        assertEquals(app.getStr(R.string.fill_in_the_field), field(stepper, "car_number").getError().toString());
        assertEquals("Есть не заполненные поля", stepper.stepperLayout.getCurrentError().getErrorMessage());
        field(stepper, "car_number").setText("А123ВС77");
        next(stepper);
        assertEquals(1, stepper.stepperLayout.getCurrentStepPosition());
        // Once the field is filled, proceeding moves to page 1 and clears the page error.
        assertNull(stepper.stepperLayout.getCurrentError());
    }

    @Test
    public void theBodyTypeDecidesWhetherTheCargoPhotoIsRequiredAndAnOptionalPhotoMayBeLeftOut() throws Exception {
        StepperActivity stepper = openStepper();
        fillCar(stepper);
        // spinner_cat_name and spinner_cat_photo are parallel lists, and the body-type spinner is
        // found by its name.
        AppCompatSpinner type = stepper.spinner_cat_photo.get(stepper.spinner_cat_name.indexOf("car_type"));
        type.setSelection(2);
        // The selection listener runs through the looper, so 100 ms is run before proceeding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(stepper);
        int cargo = app.list_checkBox_photo_imagefile.indexOf("photo_cargo");
        // With body type 2 the cargo photo row becomes visible, and it has to be filled before the
        // form can be sent.
        assertEquals(View.VISIBLE, app.list_checkBox_photo.get(cargo).getVisibility());
        next(stepper);
        assertEquals(1, stepper.stepperLayout.getCurrentStepPosition());
        // Proceeding without the cargo photo keeps page 1 with an error, and the log shows the
        // form was not sent.
        assertNotNull(stepper.stepperLayout.getCurrentError());
        assertFalse(logged("method_name=driver_form"));
        takePhoto(stepper, cargo);
        // After the cargo photo is added, two photos count as selected.
        assertEquals(2, stepper.countSelectedPhoto());

        // Goes back to the first page and picks type 0. The cargo row is then hidden and no longer
        // counted, although its photo was taken.
        stepper.stepperLayout.onBackClicked();
        type.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(stepper);
        assertEquals(View.GONE, app.list_checkBox_photo.get(cargo).getVisibility());
        assertEquals(1, stepper.countSelectedPhoto());
        next(stepper);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        assertTrue(dialogMessage(), dialogMessage().startsWith("Анкета принята"));
        assertTrue(logged("name_fild=photo_license"));
        // The hidden cargo photo is not sent even though a file was taken for it.
        assertFalse(logged("name_fild=photo_cargo"));
    }

    @Test
    public void aFormThatCannotBeSentShowsTheErrorAndStaysOnThePage() {
        StepperActivity stepper = openStepper();
        fillCar(stepper);
        next(stepper);
        // The server is stopped between pages, so only the final send fails.
        server.stop();
        next(stepper);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 15000);
        assertTrue(dialogMessage(), dialogMessage().startsWith(app.getStr(R.string.server_response_error)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the error dialog is confirmed, the questionnaire stays open and the app still
        // reports that a login is needed.
        assertFalse(stepper.isFinishing());
        assertTrue(app.needsLogin());
    }
}
