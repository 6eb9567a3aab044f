package ru.yandex.core;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Yandex MapKit's crash screen: ru.yandex.BugReportTask collects the log while it
 * shows, and saveBug keeps the log in the file "ymk_bug.log" of the app's files.
 */
public class CrashHandler extends Activity {
    public static final String BUG_FILE = "ymk_bug.log";

    public static void saveBug(String log) {
        if (CoreApplication.context == null || log == null) {
            return;
        }
        File file = new File(CoreApplication.context.getFilesDir(), BUG_FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(log.getBytes("UTF-8"));
        } catch (IOException e) {
            // nothing to report to
        }
    }
}
