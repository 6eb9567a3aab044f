/*
 * Drives the login form against the server's firm list, web settings and login answers.
 * formWithFirm opens the form, clicks the firm field, picks a firm in the started FirmsActivity
 * through pickFirm, hands its result back with receiveResult and waits for the settings download;
 * enterPhone then submits the phone and waits for the password field and the button's next label.
 * The tests check the app's stored settings, field errors, dialogs and the offer page served for
 * the chosen firm.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.example.listviewfilter.ui.FirmsActivity;

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.OfertaActivity;
import telsanix.isq.R;
import telsanix.stepper.LoginFormActivity;

/** The login form's jobs against the stand-in: choose the firm, log in, a wrong password, a password request, the offer. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    LoginFormActivity openForm() {
        // An empty numf extra opens the form with no firm chosen.
        Intent intent = new Intent(app, LoginFormActivity.class).putExtra("numf", "");
        return Robolectric.buildActivity(LoginFormActivity.class, intent).setup().get();
    }

    LoginFormActivity formWithFirm() {
        return formWithFirm("Такси Тест");
    }

    /** Picks the named firm from the list, as the firm field does, and hands the result back to the form. */
    LoginFormActivity formWithFirm(String name) {
        LoginFormActivity form = openForm();
        form.firmaField.performClick();
        // The firm field starts the firm list for a result; its intent is reused to deliver that
        // result.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        final FirmsActivity firms = pickFirm(pick, name);
        // The firm list finishes once a firm is picked.
        idleUntil(() -> firms.isFinishing(), 10000);
        shadowOf(form).receiveResult(pick, shadowOf(firms).getResultCode(), shadowOf(firms).getResultIntent());
        // The progress bar stays shown while the firm's settings load.
        idleUntil(() -> form.progressBar.getVisibility() != View.VISIBLE, 10000);
        return form;
    }

    void enterPhone(LoginFormActivity form, String phone) {
        form.phoneField.setText(phone);
        form.buttonLoginOnClick(form.loadingButton);
        // The password field appears only after the server has answered for the phone.
        idleUntil(() -> form.passField.getVisibility() == View.VISIBLE, 10000);
        // The button leaves its first label once the phone is known: vhod for a known phone,
        // registration for a new one.
        idleUntil(() -> !form.loadingButton.getText().equals(app.getStr(R.string.vhod_or_registration)), 10000);
    }

    @Test
    public void choosingAFirmLoadsItsSettingsFromItsWebServer() {
        LoginFormActivity form = formWithFirm("Второе такси");
        assertEquals("Второе такси", form.firmaField.getText().toString());
        assertEquals("2", app.firmId);
        assertEquals("+996000000002", app.dispatcherPhone);
        assertEquals("taxi_second", app.dbName);
        // The socket address points at the local server's port.
        assertEquals("127.0.0.1:" + server.socketPort(), app.serverJar);
        // The web address belongs to firm 2, whose settings filled the fields above.
        assertEquals(server.webAddress("2"), app.getWebServerAddress());
    }

    @Test
    public void phoneAndPasswordLogIn() {
        LoginFormActivity form = formWithFirm();
        enterPhone(form, PHONE);
        assertEquals(app.getStr(R.string.vhod), form.loadingButton.getText());
        form.passField.setText(PASSWORD);
        form.buttonLoginOnClick(form.loadingButton);
        // needsLogin turns false once the login succeeds and the credentials are stored.
        idleUntil(() -> !app.needsLogin(), 10000);
        assertEquals(PHONE, app.getSetting(app.getString(R.string.pr_login)));
        assertEquals(PASSWORD, app.getSetting(app.getString(R.string.pr_password)));
        // The main screen is started from the app, not from the form.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(SidemenuSampleActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(SidemenuSampleActivity.class, main).setup();
        idleUntil(app::isOnline, 15000);   // the firm picked before does not keep the driver offline
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginFormActivity form = formWithFirm();
        enterPhone(form, PHONE);
        form.passField.setText("wrong");
        form.buttonLoginOnClick(form.loadingButton);
        // The refusal appears as an error on the password field.
        idleUntil(() -> form.passField.getError() != null, 10000);
        assertEquals(app.getStr(R.string.invalid_password), form.passField.getError().toString());
        assertTrue(app.needsLogin());
    }

    @Test
    public void emptyFieldsGiveTheFormsMessages() {
        LoginFormActivity form = openForm();
        form.buttonLoginOnClick(form.loadingButton);
        // With every field empty, the firm is checked first.
        assertEquals(app.getStr(R.string.select_serivce), form.firmaField.getError().toString());
        form.firmaField.setText("Такси Тест");
        form.phoneField.setText("");
        form.buttonLoginOnClick(form.loadingButton);
        assertEquals(app.getStr(R.string.set_a_phone), form.phoneField.getError().toString());
        form.phoneField.setText("12");
        form.buttonLoginOnClick(form.loadingButton);
        // A two-digit phone is refused; only that an error is set is checked.
        assertNotNull(form.phoneField.getError());
    }

    @Test
    public void aNewPhoneGetsAPasswordBySms() {
        LoginFormActivity form = formWithFirm();
        enterPhone(form, "+79005550000");
        // An unknown phone gets the registration label.
        assertEquals(app.getStr(R.string.registration), form.loadingButton.getText());
        form.enterAccountView.performClick();
        // The SMS helper's view exists only after the account view is clicked.
        idleUntil(() -> form.smsHelper.getView() != null, 5000);
        clickText(form.smsHelper.getView(), app.getStr(R.string.po_sms));
        // The SMS request shows an AlertDialog once the server answers.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(app.getStr(R.string.expect_an_sms_to_the_number)));
    }

    static void clickText(View root, String text) {
        // Clicks every TextView in the tree whose text matches exactly, depth first; a match
        // inside a clicked view is not searched.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @Test
    public void theOfferOpensFromTheFirmsWebServer() {
        LoginFormActivity form = openForm();
        form.openOffer();
        // Without a firm there is no web server, so no offer page is opened.
        assertEquals(null, shadowOf(form).getNextStartedActivity());
        form = formWithFirm("Второе такси");
        form.openOffer();
        Intent offer = shadowOf(form).getNextStartedActivity();
        assertEquals(OfertaActivity.class.getName(), offer.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(OfertaActivity.class, offer).setup().get();
        assertFalse(page.isFinishing());
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Fetches the URL the page's WebView last loaded, to read the text it shows.
        String text = app.httpGet(shadowOf(web).getLastLoadedUrl());   // what the page's WebView shows
        // The page names the chosen firm, so it came from that firm's web server; the message
        // shows the page on failure.
        assertTrue(text, text.contains("«Второе такси»"));
    }
}
