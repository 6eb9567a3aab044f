package telsanix;

import static org.junit.Assert.assertEquals;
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

import sidemenu.SidemenuSampleActivity;
import telsanix.activity.Worksheet;
import telsanix.spectehnika.CheckStoragePermissionsActivity;

/** Issue 7: the work screen's status buttons and the server's order dialogs. */
@RunWith(RobolectricTestRunner.class)
public class WorksheetTest extends AppTestSupport {

    SidemenuSampleActivity main;

    Worksheet openWorkTab() {
        app.saveCredentials(PHONE, PASSWORD, true);
        app.configureService("taxi_test", "1", "127.0.0.1:" + server.socketPort(), "", "127.0.0.1:" + server.httpPort(), server.socketPort(), "", "Такси Тест");
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        main = follow(launcher, SidemenuSampleActivity.class);
        idleUntil(app::isConnected, 15000);
        main.openTab("GPRS");
        return follow(main, Worksheet.class);
    }

    static List<Button> buttons(View v) {
        List<Button> out = new ArrayList<>();
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) out.add((Button) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static Button button(Worksheet w, String label) {
        for (Button b : buttons(w.getWindow().getDecorView())) {
            if (b.getText().toString().equals(label)) return b;
        }
        return null;
    }

    @Test
    public void theWorkScreenShowsTheServersStatusButtonsAndAPressSendsItsCommand() {
        Worksheet w = openWorkTab();
        idleUntil(() -> button(w, "Обед") != null, 15000);
        assertNotNull(button(w, "Свободен"));
        button(w, "Обед").performClick();
        idleUntil(() -> server.clientLines().stream().anyMatch(l -> l.startsWith("01:obed")), 10000);
        idleUntil(() -> main.statusLabel.getText().toString().equals("Обед"), 10000);
    }
}
