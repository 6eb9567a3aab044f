/*
 * Drives the launcher activity through Robolectric, follows the activity it starts to the login
 * form, and checks which fields show and what the button reads. It then walks the form's whole
 * view tree to print the visible texts and look for the licence text, and renders the tree into a
 * 480 by 800 PNG with native graphics. The two static helpers only read the given views or lay
 * them out.
 */
package telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import telsanix.isq.R;
import telsanix.spectehnika.CheckStoragePermissionsActivity;
import telsanix.stepper.LoginFormActivity;

/**
 * The app's start as a user sees it: the launcher checks the permissions and, on a fresh install,
 * opens the login form. Prints the screen's texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestSupport {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        // setup() takes the launcher through create, start and resume before follow looks for the
        // login form it opens.
        CheckStoragePermissionsActivity launcher = Robolectric.buildActivity(CheckStoragePermissionsActivity.class).setup().get();
        LoginFormActivity form = follow(launcher, LoginFormActivity.class);

        assertEquals(View.VISIBLE, form.firmaField.getVisibility());
        assertEquals(View.VISIBLE, form.phoneField.getVisibility());
        assertEquals(View.GONE, form.passField.getVisibility());
        assertEquals(app.getStr(R.string.vhod_or_registration), form.loadingButton.getText());

        View root = form.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen " + form.getClass().getSimpleName() + ":\n" + texts);
        assertTrue(texts.toString().contains(app.getStr(R.string.user_license)));
        saveScreenshot(root, new File("target/start.png"));
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE is skipped together with all
     * its children, so text inside a hidden container is never collected even if the text view
     * itself is visible.
     */
    static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still shows its
            // prompt. A view with neither adds no line.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void saveScreenshot(View root, File file) throws Exception {
        // The root is measured and laid out at exactly 480 by 800 before drawing, whatever size it
        // had in the window. The bitmap has the same size, so the drawing fills it one to one
        // without clipping or scaling.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if it is absent. The given path always has a parent directory part, so
        // getParentFile is not null here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
