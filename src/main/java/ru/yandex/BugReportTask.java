/*
 * Collects the device log on a background thread, then saves it as a bug report and ends the app.
 * doInBackground dumps logcat into logText and onPostExecute calls saveAndExit on the UI thread.
 * onCancelled stops the logcat process instead, and because AsyncTask skips onPostExecute after a
 * cancel, nothing is saved in that case.
 */
package ru.yandex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.yandex.core.CrashHandler;

public class BugReportTask extends AsyncTask {
   public final ProgressDialog progressDialog;
   public String logText;
   public final CrashHandler crashHandler;
   public Process process;

   public BugReportTask(CrashHandler crashHandler, ProgressDialog progressDialog) {
      this.crashHandler = crashHandler;
      this.progressDialog = progressDialog;
   }

   public String readStream(InputStream stream) throws IOException {
      // Appends a newline after every line, the last one included, using an 8096-character buffer;
      // an empty stream gives an empty string.
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8096);
      StringBuilder builder = new StringBuilder();
      String line = reader.readLine();
      while(line != null) {
         builder.append(line);
         builder.append("\n");
         line = reader.readLine();
      }

      return builder.toString();
   }

   public Void collectLog() {
      try {
         // -d makes logcat print the buffered log and exit, so readStream reaches the end of the
         // stream instead of blocking.
         String[] command = new String[]{"logcat", "-d", "-v", "threadtime"};
         this.process = Runtime.getRuntime().exec(command);
         this.logText = this.readStream(this.process.getInputStream());
      } catch (IOException e) {
         // On failure logText stays null, and that null is still passed to saveBug.
         // this runs on the task's worker thread, so the toast is shown from the crash screen's UI thread
         final String message = e.toString();
         this.crashHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Toast.makeText(BugReportTask.this.crashHandler, message, 1).show();
            }
         });
      }

      return null;
   }

   public void saveAndExit() {
      CrashHandler.saveBug(this.logText);
      this.progressDialog.dismiss();
      this.crashHandler.finish();
      // Runs after the crash screen is finished and ends the whole process.
      System.exit(0);
   }

   @Override
   public void onCancelled() {
      this.process.destroy();
   }

   @Override
   public void onPostExecute(Object result) {
      this.saveAndExit();
   }

   @Override
   public Object doInBackground(Object... params) {
      return this.collectLog();
   }
}
