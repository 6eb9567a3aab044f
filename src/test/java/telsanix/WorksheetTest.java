/*
 * Tests the work screen against the test server. Orders offered by the server appear as dialogs
 * that are accepted, refused, left to run out or closed with the back key. Status buttons,
 * order-menu items, photo requests, calls, SMS, speech input and a video call each make the app
 * send a line, which the test then looks for among the server's recorded client lines. Everything
 * runs on Robolectric's main looper, and idleUntil polls until a button, dialog or line appears,
 * since the server answers asynchronously. started takes started intents in order until it meets
 * the wanted one, consuming those it skips, so the tests call it once per expected activity.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import telsanix.activity.Worksheet;
import telsanix.isq.R;

/** The work screen's status buttons and the server's order dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WorksheetTest extends AppTestSupport {

    @Test
    public void anAcceptedOfferMovesTheOrderOn() {
        Worksheet w = acceptedOrder("1001");
        // Accepting the offer sends 02:prinyat with the order number.
        assertTrue(server.clientLines().contains("02:prinyat=1001"));
        button(w, "На месте").performClick();
        idleUntil(() -> button(w, "Клиент в машине") != null, 10000);
        // The press on "На месте" is what sends the 01:tochka gdu line, and the server then moves
        // the status button on.
        assertTrue(server.clientLines().stream().anyMatch(l -> l.startsWith("01:tochka gdu")));
    }

    /** The work screen's map overlay of the given marker title, or null. */
    static org.osmdroid.views.overlay.Marker marker(Worksheet w, String title) {
        // Returns the first matching marker. equals is called on title, so a marker without a
        // title is passed over, while a null title argument would throw.
        for (org.osmdroid.views.overlay.Overlay o : w.mapView.getOverlays()) {
            if (o instanceof org.osmdroid.views.overlay.Marker && title.equals(((org.osmdroid.views.overlay.Marker) o).getTitle())) {
                return (org.osmdroid.views.overlay.Marker) o;
            }
        }
        return null;
    }

    @Test
    public void theWorkScreensMapShowsTheAcceptedOrdersClientAndAddress() {
        Worksheet w = acceptedOrder("1001");
        assertTrue(server.clientLines().contains("02:prinyat=1001"));
        idleUntil(() -> marker(w, "Address") != null, 10000);
        assertEquals(55.7611, marker(w, "Address").getPosition().getLatitude(), 1e-9);
        assertEquals(37.6095, marker(w, "Address").getPosition().getLongitude(), 1e-9);
        // The Client marker is read right after Address appears, so the test relies on both being
        // added in the same pass.
        assertEquals(55.7640, marker(w, "Client").getPosition().getLatitude(), 1e-9);
        assertEquals(37.6120, marker(w, "Client").getPosition().getLongitude(), 1e-9);
        assertEquals(View.VISIBLE, w.mapView.getVisibility());
    }

    @Test
    public void anOfferShowsItsTextAndARefusalIsSent() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // offerOrder must report true before the test waits for the dialog.
        assertTrue(server.offerOrder(PHONE, "1002"));
        idleUntil(() -> dialogButton("Отказаться") != null, 15000);
        android.widget.TextView text = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertTrue(text.isShown() && text.getText().toString().startsWith("Заказ №1002: ул. Арбат 10"));   // an offer without a pickup part
        dialogButton("Отказаться").performClick();
        idleUntil(() -> server.clientLines().contains("02:otkaz=1002"), 10000);
    }

    @Test
    public void anOfferLeftToRunOutSendsItsDefaultAnswerAndCloses() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // The third argument gives this offer a short time, so it runs out well within the waits
        // below.
        assertTrue(server.offerOrder(PHONE, "1003", 3));
        idleUntil(() -> dialogButton("Принять") != null, 15000);
        android.app.Dialog offer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Letting the offer run out sends the refusal, 02:otkaz=1003, and never an acceptance.
        idleUntil(() -> server.clientLines().contains("02:otkaz=1003"), 15000);
        assertFalse(server.clientLines().contains("02:prinyat=1003"));
        idleUntil(() -> !offer.isShowing(), 5000);
    }

    /**
     * Depth-first and unlike StartAppTest.collectTexts: hidden views are included and empty texts
     * still add a newline. Buttons are counted too, since they are TextViews.
     */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof android.widget.TextView) out.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void taggedPartsOfADialogTextAreMergedKeepingOnlyTheirText() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // The dialog command runs its parts together with no separator: the text after
        // text_dialoga, button_dialoga with label:command pairs split by ';', and time_dialoga
        // with a time and the default command. The braces hold a tagged part with a color and a
        // text.
        server.sendToDriver(PHONE, "dialog:text_dialoga:Заказ {<color=red,text=№1003>} в 10:00button_dialoga:Принять:prinyat=1003;Отказаться:otkaz=1003"
                + "time_dialoga:20000:otkaz=1003", true);
        idleUntil(() -> dialogButton("Принять") != null, 15000);
        String shown = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Only the tag's text №1003 reaches the screen, between the plain parts around it. Its
        // color= attribute does not.
        assertTrue(shown, shown.contains("Заказ") && shown.contains("№1003") && shown.contains("в 10:00") && !shown.contains("color="));
    }

    @Test
    public void aNotTopMessageIsAToastAcknowledgedAtOnce() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // not_top follows the button pairs, and the time is -1.
        server.sendToDriver(PHONE, "dialog:text_dialoga:Смена открытаbutton_dialoga:OK:ok smena;Нет:net;not_toptime_dialoga:-1:ok smena", true);
        idleUntil(() -> server.clientLines().contains("02:ok smena"), 15000);
        // The toast shows the text in upper case, so "Смена открыта" becomes "СМЕНА ОТКРЫТА".
        assertEquals("СМЕНА ОТКРЫТА", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWorkScreenShowsTheServersStatusButtonsAndAPressSendsItsCommand() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertNotNull(button(w, "Свободен"));
        button(w, "Обед").performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:obed")), 10000);
        // Pressing a status button also changes the main screen's status label to that status.
        idleUntil(() -> main.statusLabel.getText().toString().equals("Обед"), 10000);
    }

    /** The stand-in asks for a photo within ms; the driver presses the photo button: the camera's request. */
    android.content.Intent photoRequested(Worksheet w, int ms) {
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // The photo goes to external storage. The state is set to mounted, and the StatFs of its
        // directory is given 100000 blocks, 50000 of them free and available, for any free-space
        // check.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        server.requestPhoto(PHONE, "Сфотографируйте салон", ms);
        // The photo panel becomes visible once the request arrives.
        idleUntil(() -> w.findViewById(telsanix.isq.R.id.RelativeLayoutFoto).getVisibility() == View.VISIBLE, 15000);
        w.findViewById(telsanix.isq.R.id.buttonfoto).performClick();
        return started(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** The camera app writes the picture where it was asked to and returns. */
    static void pictureTaken(Worksheet w, android.content.Intent camera) throws java.io.IOException {
        // The output Uri's path is opened directly as a file, so the screen is expected to have
        // asked for a file Uri.
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (java.io.FileOutputStream picture = new java.io.FileOutputStream(out.getPath())) {
            // A blank 64 by 48 PNG is enough as the picture.
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, picture);
        }
        // Delivers RESULT_OK for the camera intent with no data Intent, so the screen has to read
        // the picture from the output path it chose.
        shadowOf(w).receiveResult(camera, android.app.Activity.RESULT_OK, null);
    }

    @Test
    public void aRequestedPhotoIsTakenWithTheCameraAndSent() throws Exception {
        Worksheet w = openWorkTab();
        pictureTaken(w, photoRequested(w, 60000));
        while (server.photos(PHONE).isEmpty()) Thread.sleep(20);   // the screen runs nothing meanwhile
        Thread.sleep(1500);   // the answer that hides the panel is posted to the screen, then a tick of the count
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, w.findViewById(telsanix.isq.R.id.RelativeLayoutFoto).getVisibility());
    }

    @Test
    public void aNewPhotoRequestEndsTheEarliersCount() {
        Worksheet w = openWorkTab();
        photoRequested(w, 60000);
        server.requestPhoto(PHONE, "Сфотографируйте салон ещё раз", 3000);
        // The button counts the new request's own 3, with the label foto followed by " (3)", and
        // not the earlier request's remaining time.
        idleUntil(() -> ((Button) w.findViewById(telsanix.isq.R.id.buttonfoto)).getText().toString().equals(app.getStr(telsanix.isq.R.string.foto) + " (3)"), 15000);   // its own time from the start
        waitSeconds(4);   // the new request's 3 s
        assertEquals(View.GONE, w.findViewById(telsanix.isq.R.id.RelativeLayoutFoto).getVisibility());
    }

    /** Runs the main looper for the given seconds of real time, in which the photo count's timer ticks. */
    static void waitSeconds(int seconds) {
        // The L suffix keeps seconds * 1000 in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition only becomes true once the end time has passed, so the looper keeps
        // running until then.
        idleUntil(() -> System.currentTimeMillis() > end, 0);
    }

    @Test
    public void aPhotoTakenAfterTheAllottedTimeIsRefusedAndNotSent() throws Exception {
        Worksheet w = openWorkTab();
        android.content.Intent camera = photoRequested(w, 1000);
        idleUntil(() -> w.findViewById(telsanix.isq.R.id.RelativeLayoutFoto).getVisibility() == View.GONE, 10000);   // the time ran out
        pictureTaken(w, camera);
        // The dialog that refuses the late photo.
        String shown = texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(w.getString(telsanix.isq.R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time)));
        // Nothing reached the server's photo store for this driver.
        assertTrue(server.photos(PHONE).isEmpty());
    }

    /** The next activity the app started with this action or class, skipping others (e.g. the work tab brought forward). */
    android.content.Intent started(String actionOrClass) {
        android.content.Intent i;
        // Each call removes the intent from Robolectric's list of started activities. An intent
        // matches by its action or, if it has a component, by that class name. Running out leaves
        // i null, which fails the assertion with the wanted name.
        do i = shadowOf(app).getNextStartedActivity();
        while (i != null && !actionOrClass.equals(i.getAction()) && (i.getComponent() == null || !actionOrClass.equals(i.getComponent().getClassName())));
        assertNotNull(actionOrClass + " was not started", i);
        return i;
    }

    @Test
    public void theCallClientButtonDialsTheClientOfTheAcceptedOrder() {
        // CALL_PHONE is granted before the screen opens, so the press can start ACTION_CALL
        // directly.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Worksheet w = acceptedOrder("1001");
        idleUntil(() -> w.findViewById(telsanix.isq.R.id.TableLayouttel).getVisibility() == View.VISIBLE, 10000);
        w.findViewById(telsanix.isq.R.id.buttontel2).performClick();
        assertEquals("tel:+79005550101", started(android.content.Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void aClientPhoneTheFirmKeepsIsShownOnRequestAndCalledThroughTheServer() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Worksheet w = openWorkTab("+996555123456", "secret3", "taxi_second", "2", "Второе такси");   // firm 2 gives drivers no client phones
        idleUntil(() -> button(w, "Занят") != null, 15000);
        assertTrue(server.offerOrder("+996555123456", "2001"));
        idleUntil(() -> dialogButton("Принять") != null, 15000);
        dialogButton("Принять").performClick();
        idleUntil(() -> button(w, "показать") != null, 10000);
        button(w, "показать").performClick();
        // The button shows the number masked, after 05:tel_klienta asked the server for it, while
        // app.clientPhone holds it in full.
        idleUntil(() -> button(w, "+9965......") != null, 10000);
        assertTrue(server.clientLines().contains("05:tel_klienta"));
        assertEquals("+996555000111", app.clientPhone);
        button(w, "+9965......").performClick();
        idleUntil(() -> server.clientLines().contains("05:dial_client"), 10000);
        // Drains every started intent: none may be a direct call, because this firm's call goes
        // through the server as 05:dial_client.
        for (android.content.Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(android.content.Intent.ACTION_CALL.equals(i.getAction()));
        }
    }

    @Test
    public void theDispatchersStatusButtonCallsTheDispatcher() {
        Worksheet w = openWorkTab();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        idleUntil(() -> button(w, "70000000001") != null, 15000);   // "+70000000001:dial", shown without the "+"
        button(w, "70000000001").performClick();
        assertEquals("tel:+70000000001", started(android.content.Intent.ACTION_CALL).getDataString());
        // The press both dials and reports it with 05:ring_to_disp.
        idleUntil(() -> server.clientLines().contains("05:ring_to_disp"), 10000);
    }

    @Test
    public void thePhoneButtonOfAServerDialogDialsItsNumber() {
        Worksheet w = openWorkTab();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // The phone number at the end of the dialog's text gets a button of its own, next to OK.
        server.sendToDriver(PHONE, "dialog:text_dialoga:Клиент ждёт у подъезда. Телефон клиента:+79005550101button_dialoga:OK:ok zvonok"
                + "time_dialoga:20000:ok zvonok", true);
        idleUntil(() -> dialogButton("+79005550101") != null, 15000);
        dialogButton("+79005550101").performClick();
        assertEquals("tel:+79005550101", started(android.content.Intent.ACTION_CALL).getDataString());
    }

    /** Opens the order actions menu (the "Адрес" button) and picks the item with the given title. */
    static void orderAction(Worksheet w, int title) {
        button(w, w.getString(telsanix.isq.R.string.set_adress)).performClick();
        // The latest dialog has to be the list menu opened by the press, or the cast fails.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their whole text against the resource string.
            if (items.getItem(i).toString().equals(w.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // A missing item fails the test with its label instead of clicking a wrong item.
        throw new AssertionError(w.getString(title) + " is not in the order menu");
    }

    @Test
    public void theOrderMenuEditsTheAddressDuringTheTrip() {
        Worksheet w = acceptedOrder("1001");
        button(w, "На месте").performClick();
        idleUntil(() -> button(w, "Клиент в машине") != null, 10000);
        button(w, "Клиент в машине").performClick();
        idleUntil(() -> button(w, "Завершить") != null, 10000);
        orderAction(w, telsanix.isq.R.string.edit_adress);
        // The address page is opened with the extra hu set to "driver".
        assertEquals("driver", started(telsanix.activity.AdressActivity.class.getName()).getStringExtra("hu"));
    }

    @Test
    public void theOrderMenuMovesTheOrderToAPreOrderTime() {
        Worksheet w = acceptedOrder("1001");
        orderAction(w, telsanix.isq.R.string.change_the_time);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March, which gives 2030-03-05 in the line sent.
        date.updateDate(2030, 2, 5);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date dialog's listener open the time dialog, which is then the latest
        // dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 9 and 7 are sent as 09:07, after the date.
        time.updateTime(9, 7);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.clientLines().contains("05:order_to_preorder=1001;dt_pre_order=2030-03-05 09:07"), 10000);
    }

    @Test
    public void theOrderMenuPutsTheClientOnTheBlacklist() {
        Worksheet w = acceptedOrder("1001");
        orderAction(w, telsanix.isq.R.string.add_client_to_black_list);
        // The blacklist needs a yes in a confirmation dialog before anything is sent.
        dialogButton(w.getString(telsanix.isq.R.string.yes)).performClick();
        idleUntil(() -> server.clientLines().contains("bort_black_list_for_driver:1001"), 10000);
    }

    @Test
    public void theOrderMenuShowsTheOrdersInformationFromTheServer() {
        Worksheet w = acceptedOrder("1001");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        orderAction(w, telsanix.isq.R.string.info_order);
        // peek leaves the intent in place, so follow can still open it once it carries the order's
        // JSON.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                && shadowOf(app).peekNextStartedActivity().hasExtra("info_order_json"), 10000);
        telsanix.activity.InfoOrderActivityOSM info = follow(main, telsanix.activity.InfoOrderActivityOSM.class);
        assertTrue(OrdersTest.text(info, R.id.tochka1).contains("ул. Тверская 7"));   // the stand-in's order 1001
        assertEquals("\uD83D\uDCB0300", OrdersTest.text(info, R.id.price));
    }

    @Test
    public void theOrderMenuOpensTheMessageToTheOperatorWithTheServersReadyMessages() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        orderAction(w, telsanix.isq.R.string.message_operator);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        android.content.Intent screen = started(telsanix.activity.MessageActivity.class.getName());
        telsanix.activity.MessageActivity message = Robolectric.buildActivity(telsanix.activity.MessageActivity.class, screen).setup().get();
        android.widget.ListView list = message.findViewById(telsanix.isq.R.id.messageList);
        // Position 1 is the second ready message. Its text is sent as 02:chat_otvet=Стою в пробке.
        list.performItemClick(list, 1, 1);
        idleUntil(() -> server.clientLines().contains("02:chat_otvet=Стою в пробке"), 10000);
    }

    @Test
    public void anAnsweredVideoCallOpensItsPageWithCameraAndMicrophone() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // The call page is served by the test server over loopback, on its HTTP port.
        String page = "http://127.0.0.1:" + server.httpPort() + "/call.html?room=5";
        // After the buttons, the url: part carries the page address that answering opens.
        server.sendToDriver(PHONE, "dialog:text_dialoga:Видеозвонок диспетчераbutton_dialoga:Ответить:call_prinyat=5;Отклонить:call_otkaz=5;url:"
                + page + "time_dialoga:20000:call_otkaz=5", true);
        idleUntil(() -> dialogButton("Ответить") != null, 15000);
        dialogButton("Ответить").performClick();
        idleUntil(() -> server.clientLines().contains("02:call_prinyat=5"), 10000);
        // There is no permission dialog here. The test grants the permissions the screen asked for
        // and delivers the result itself with the code 113 and one grant for each of the two
        // permissions.
        String[] asked = shadowOf(w).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);   // the driver allows them
        w.onRequestPermissionsResult(113, asked, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        android.content.Intent call = started(telsanix.activity.WebViewActivityCamera.class.getName());
        telsanix.activity.WebViewActivityCamera camera = Robolectric.buildActivity(telsanix.activity.WebViewActivityCamera.class, call).setup().get();
        // The web view loads the page exactly as sent in the dialog.
        assertEquals(page, shadowOf(camera.webView).getLastLoadedUrl());
    }

    @Test
    public void aNewsButtonOfAServerDialogOpensTheNewsPage() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        server.sendToDriver(PHONE, "dialog:text_dialoga:Новые тарифыbutton_dialoga:Читать:news=1;Закрыть:ok newstime_dialoga:20000:ok news", true);
        idleUntil(() -> dialogButton("Читать") != null, 15000);
        dialogButton("Читать").performClick();
        android.content.Intent news = started(telsanix.activity.WebViewActivity.class.getName());
        telsanix.activity.WebViewActivity page = Robolectric.buildActivity(telsanix.activity.WebViewActivity.class, news).setup().get();
        // news=1 becomes news.html?id=1 on the server's web address.
        assertEquals("http://" + server.webAddress("1") + "/news.html?id=1", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void anSmsTheServerAsksForIsSentAndItsStatusReported() throws Exception {
        // the phone's SMS service, which Robolectric lacks: it only names the default subscription
        Class<? extends android.os.IInterface> service = com.android.internal.telephony.ISms.class;
        // A dynamic proxy implements ISms. Boolean methods return false, int methods 1, IBinder
        // methods a new Binder, and all others null. It is registered under "isms" so that
        // SmsManager.getDefault finds a service.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", service, (android.os.IInterface) java.lang.reflect.Proxy.newProxyInstance(
                service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 1
                        : method.getReturnType() == android.os.IBinder.class ? new android.os.Binder() : null));
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability("isms", true);
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        server.sendToDriver(PHONE, "dialog:text_dialoga:inputsms=+79005550101;Водитель подъехал;77button_dialoga:OK:ok sms;Нет:net"
                + "time_dialoga:-1:ok sms", true);
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        idleUntil(() -> sms.getLastSentMultipartTextMessageParams() != null, 15000);
        assertEquals("+79005550101", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The whole text is short enough to go as one part.
        assertEquals(java.util.List.of("Водитель подъехал"), sms.getLastSentMultipartTextMessageParams().getParts());
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app, android.app.Activity.RESULT_OK, null);   // the radio sent it
        idleUntil(() -> server.clientLines().contains("02:sms=отправлено;77"), 10000);
    }

    @Test
    public void aSpokenAnswerFillsTheInputDialogAndIsSent() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        server.sendToDriver(PHONE, "dialog:text_dialoga:inputchar=Номер подъездаbutton_dialoga:OK:podezd;Отмена:ok otmena"
                + "time_dialoga:60000:ok otmena", true);
        // The record button's label comes from resources, not from the dialog command.
        String record = w.getString(telsanix.isq.R.string.record);
        idleUntil(() -> dialogButton(record) != null, 15000);
        dialogButton(record).performClick();
        android.content.Intent speech = started(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The recognizer's result list holds one phrase, which fills the dialog's input.
        shadowOf(w).receiveResult(speech, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("третий"))));
        dialogButton("OK").performClick();
        // The OK button's command is sent with the entered text after an equals sign.
        idleUntil(() -> server.clientLines().contains("02:podezd=третий"), 10000);
    }

    @Test
    public void swipingTheOfferSliderToItsStartAcceptsTheOrder() {
        app.saveSetting("pref_beru", app.getString(telsanix.isq.R.string.slider));   // the driver's choice in the settings
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertTrue(server.offerOrder(PHONE, "1001"));
        idleUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(telsanix.isq.R.id.psb_hor) != null, 15000);
        View slider = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(telsanix.isq.R.id.psb_hor);
        // A zero width would mean the slider had not been laid out, and a swipe could not move it.
        assertFalse(slider.getWidth() == 0);
        swipeToStart(slider);
        idleUntil(() -> server.clientLines().contains("02:prinyat=1001"), 10000);
        idleUntil(() -> button(w, "На месте") != null, 10000);
    }

    @Test
    public void aDialogWithASizeLaysItsButtonsOutInThatGrid() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // razmer=2x2 after the button pairs asks for a two by two grid.
        server.sendToDriver(PHONE, "dialog:text_dialoga:Сколько пассажиров?button_dialoga:Один:pass=1;Два:pass=2;Три:pass=3;Четыре:pass=4;razmer=2x2"
                + "time_dialoga:30000:pass=1", true);
        idleUntil(() -> dialogButton("Три") != null, 15000);
        ViewGroup grid = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(telsanix.isq.R.id.buttonLayout);
        assertEquals(2, grid.getChildCount());   // portrait: two rows of two
        // The second row holds the third and fourth buttons, in the order they were sent.
        assertEquals(List.of("Три", "Четыре"), List.of(((Button) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getText().toString(),
                ((Button) ((ViewGroup) grid.getChildAt(1)).getChildAt(1)).getText().toString()));
        dialogButton("Три").performClick();
        idleUntil(() -> server.clientLines().contains("02:pass=3"), 10000);
    }

    /** The driver presses and releases the back key on a dialog. */
    static void back(android.app.Dialog d) {
        // Both the down and the up event are sent, since a dialog handles the back key when it is
        // released.
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theBackKeyGivesADialogItsDefaultAnswerButNeverRefusesAnOffer() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertTrue(server.offerOrder(PHONE, "1001"));
        idleUntil(() -> dialogButton("Принять") != null, 15000);
        android.app.Dialog offer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        back(offer);
        assertTrue(offer.isShowing());   // an offer is refused only by its button or when its time runs out
        dialogButton("Принять").performClick();
        idleUntil(() -> button(w, "На месте") != null, 10000);
        assertFalse(server.clientLines().contains("02:otkaz=1001"));
        server.sendToDriver(PHONE, "dialog:text_dialoga:Клиент вышел?button_dialoga:Да:ok vishel;Нет:net vishel"
                + "time_dialoga:60000:net vishel", true);
        idleUntil(() -> dialogButton("Нет") != null, 15000);
        android.app.Dialog asked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        back(asked);
        // Any dialog other than an offer takes its time_dialoga default on back, here net vishel,
        // and closes.
        idleUntil(() -> server.clientLines().contains("02:net vishel"), 10000);
        assertFalse(asked.isShowing());
    }

    @Test
    public void anSosOfADriverNearbyWithoutStatusButtonsAsksToNavigateToHim() throws Exception {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        // button_na_ekrane with nothing after it leaves the screen without status buttons:
        // app.screenButtons becomes empty.
        server.sendToDriver(PHONE, "button_na_ekrane:", true);
        idleUntil(() -> app.screenButtons.equals(""), 10000);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(55.7620);   // 100 m north of the driver who calls for help
        here.setLongitude(37.6095);
        here.setTime(System.currentTimeMillis());
        // The fix goes straight to the app's listener rather than through the location manager, so
        // no looper run is needed to deliver it.
        app.mylmGPS.onLocationChanged(here);
        // The other driver's tracking line places him at 55.7611, the same meridian as this driver
        // and 100 m south.
        otherDriverSends("SOS", "00;(37.6095,55.7611);0.0;0.0;{}", "05:sos");
        idleUntil(() -> dialogButton(app.getStr(R.string.navigation)) != null, 15000);
        dialogButton(app.getStr(R.string.navigation)).performClick();
        idleUntil(() -> server.clientLines().contains("02:navigate"), 10000);
    }
}
