/*
 * Downloads an update file from the app's server on its own thread and hands it to the app for
 * installing. run() connects to the update path on the app's host; on a connect timeout it retries
 * once against the address from settings. It then checks the reported size against free space,
 * downloads into the app's files directory and installs. Every user-visible step (errors, progress
 * and completion) is posted to the main activity's handler, because the work runs off the UI
 * thread. Failures go to app.logError through reportError.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import telsanix.driver.OsmandApplication;
import telsanix.isq.R;

public class UpdateDownloadThread extends Thread {
   public Activity activity;
   public OsmandApplication app;
   public String fileName;

   /**
    * The thread starts inside the constructor, so the fields are assigned first to be visible to
    * run. The StrictMode policy set afterwards applies to the constructing thread.
    */
   public UpdateDownloadThread(OsmandApplication app, String fileName, Activity activity) {
      new Handler();
      this.activity = activity;
      this.app = app;
      this.fileName = fileName;
      this.start();
      StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
   }

   /**
    * A null exception is ignored; any other goes to the app's error log.
    */
   public void reportError(Exception e) {
      if(e != null) {
         this.app.logError(e);
      }
   }

   @Override
   public void run() {
      // Without an active connection in the app, nothing is attempted and nothing is shown.
      if(this.app.activeConnection != null) {
         // The stored download address is URL-decoded; it is used only in the timeout fallback.
         String downloadPath = URLDecoder.decode(this.app.getSetting("server_download_adress"));
         String targetDir = "";
         String log = "path:" + downloadPath;
         String baseUrl = "http://" + this.app.getServerHost() + "/updclient/";
         if(baseUrl.equals("")) {
            baseUrl = "http://" + this.app.getServerHost() + "/updclient/";
         }

         boolean enoughSpace = true;
         URL url = null;
         URLConnection connection = null;
         boolean connected = false;
         // fileName must be non-null for any request. log collects each step and is written once
         // below, whatever the outcome.
         if(baseUrl != null && this.fileName != null) {
            try {
               url = new URL(baseUrl + this.fileName);
               log = log + " url:" + url;
               connection = url.openConnection();
               // A 5-second connect timeout leads to the SocketTimeoutException branch; the read
               // timeout is left unchanged.
               connection.setConnectTimeout(5000);
               connection.connect();
               connected = true;
               log = log + " connect:" + String.valueOf(true);
            } catch (SocketTimeoutException e) {
               // Example: a host that does not answer within 5 seconds adds " se:" and the
               // exception message to log before the fallback runs.
               log = log + " se:" + e.getMessage();
               // on timeout, try the download address the settings give ("server_download_adress",
               // host[:port]); the fixed LAN address is replaced before any connection is made, and
               // without that setting the app's host is tried again
               try {
                  url = new URL("http://192.168.1.100/updclient/" + this.fileName);
                  url = new URL(downloadPath.equals("") ? baseUrl + this.fileName : "http://" + downloadPath + "/updclient/" + this.fileName);
                  connection = url.openConnection();
                  connection.setConnectTimeout(5000);
                  connection.connect();
                  connected = true;
               } catch (MalformedURLException e1) {
                  this.reportError(e1);
               } catch (IOException e1) {
                  this.reportError(e1);
               }
            } catch (Exception e) {
               // Any other failure, such as a refused connection, ends the attempt with connected
               // still false.
               log = log + " e:" + e.getMessage();
               this.reportError(e);
            }
         }

         // Written for every attempt, including failed ones.
         this.app.log(log);
         // url now points at whichever address connected, so the download below uses that same
         // server.
         if(connected) {
            try {
               long contentLength = connection.getContentLength();
               // getContentLength returns -1 when the length is unknown. In that case the download
               // stops and a missing-file error is shown, since the size is needed for the space
               // check and the percentage.
               if(contentLength == -1L) {
                  Handler handler;
                  Runnable runnable;
                  // Both branches post the same error message to the main activity's handler.
                  if(this.activity.getClass().getName().endsWith("SampleActivity")) {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String title = UpdateDownloadThread.this.app.getStr(R.string.error);
                           String message = UpdateDownloadThread.this.app.getStr(R.string.file_missing);
                           UpdateDownloadThread thread = UpdateDownloadThread.this;
                           thread.app.showMessage(title, message, thread.activity);
                        }
                     };
                  } else {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String title = UpdateDownloadThread.this.app.getStr(R.string.error);
                           String message = UpdateDownloadThread.this.app.getStr(R.string.file_missing);
                           UpdateDownloadThread thread = UpdateDownloadThread.this;
                           thread.app.showMessage(title, message, thread.activity);
                        }
                     };
                  }
                  handler.post(runnable);
                  return;
               }

               String storageState = Environment.getExternalStorageState();
               boolean mounted;
               boolean writable;
               // Only the "mounted" state counts as writable; "mounted_ro" is mounted but
               // read-only, and every other state is neither.
               if("mounted".equals(storageState)) {
                  mounted = true;
                  writable = true;
               } else {
                  mounted = "mounted_ro".equals(storageState);
                  writable = false;
               }

               StatFs stat;
               // Free space is always measured on the app's internal files directory. When
               // writable, the file goes into a src/driver folder under it, which is created if
               // missing.
               if(mounted && writable) {
                  String path = this.app.getBaseContext().getFilesDir().getPath();
                  stat = new StatFs(path);
                  targetDir = path + "/src/driver";
                  File dir = new File(targetDir);
                  if(!dir.exists()) {
                     dir.mkdirs();
                  }
               } else {
                  // Otherwise the file is written through openFileOutput, which also puts it in
                  // the app's files directory.
                  stat = new StatFs(this.app.getBaseContext().getFilesDir().getPath());
                  Environment.getDataDirectory().getPath();
               }

               // Casting before the multiply keeps large block counts from overflowing int.
               long totalSize = (long)stat.getBlockSize() * stat.getAvailableBlocks();
               // Equal sizes already count as too little space.
               if(totalSize <= contentLength) {
                  // Example: 31457280 bytes needed with 10485760 free gives 20971520 / 1024 / 1024
                  // = 20 MB missing. The division truncates, so a shortfall under 1 MB shows as 0.
                  long missingMb = (contentLength - totalSize) / 1024L / 1024L;
                  Handler handler;
                  Runnable runnable;
                  if(this.activity.getClass().getName().endsWith("SampleActivity")) {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String title;
                           String message;
                           String hint;
                           OsmandApplication application;
                           StringBuilder builder;
                           // mounted and writable are effectively final locals captured by the
                           // runnable; they choose between the flash-card wording and the phone
                           // wording.
                           if(mounted && writable) {
                              title = UpdateDownloadThread.this.app.getStr(R.string.error);
                              message = UpdateDownloadThread.this.app.getStr(R.string.on_the_flash_card_does_not_have_enough_free_space);
                              hint = UpdateDownloadThread.this.app.getStr(R.string.by_removing_unnecessary_files);
                              application = UpdateDownloadThread.this.app;
                              builder = new StringBuilder();
                           } else {
                              title = UpdateDownloadThread.this.app.getStr(R.string.error);
                              message = UpdateDownloadThread.this.app.getStr(R.string.phone_does_not_have_enough_free_space);
                              hint = UpdateDownloadThread.this.app.getStr(R.string.by_removing_unnecessary_files);
                              application = UpdateDownloadThread.this.app;
                              builder = new StringBuilder();
                           }
                           // The message reads as the text, the missing megabytes and then the
                           // hint, separated by spaces.
                           application.showMessage(title, builder.append(message).append(" ").append(String.valueOf(missingMb)).append(" ").append(hint).toString(), UpdateDownloadThread.this.activity);
                        }
                     };
                  } else {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String title;
                           String message;
                           String hint;
                           OsmandApplication application;
                           StringBuilder builder;
                           if(mounted && writable) {
                              title = UpdateDownloadThread.this.app.getStr(R.string.error);
                              message = UpdateDownloadThread.this.app.getStr(R.string.on_the_flash_card_does_not_have_enough_free_space);
                              hint = UpdateDownloadThread.this.app.getStr(R.string.by_removing_unnecessary_files);
                              application = UpdateDownloadThread.this.app;
                              builder = new StringBuilder();
                           } else {
                              title = UpdateDownloadThread.this.app.getStr(R.string.error);
                              message = UpdateDownloadThread.this.app.getStr(R.string.phone_does_not_have_enough_free_space);
                              hint = UpdateDownloadThread.this.app.getStr(R.string.by_removing_unnecessary_files);
                              application = UpdateDownloadThread.this.app;
                              builder = new StringBuilder();
                           }
                           application.showMessage(title, builder.append(message).append(" ").append(String.valueOf(missingMb)).append(" ").append(hint).toString(), UpdateDownloadThread.this.activity);
                        }
                     };
                  }
                  handler.post(runnable);
                  // With enoughSpace false the download is skipped and the thread ends after the
                  // error is posted.
                  enoughSpace = false;
               }

               if(enoughSpace) {
                  Handler handler;
                  Runnable runnable;
                  if(this.activity.getClass().getName().endsWith("SampleActivity")) {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String message = UpdateDownloadThread.this.app.getStr(R.string.loading2);
                           UpdateDownloadThread thread = UpdateDownloadThread.this;
                           thread.app.showProgress(message, thread.activity);
                        }
                     };
                  } else {
                     handler = this.app.mainActivity.handler;
                     runnable = new Runnable() {
                        @Override
                        public void run() {
                           String message = UpdateDownloadThread.this.app.getStr(R.string.loading2);
                           UpdateDownloadThread thread = UpdateDownloadThread.this;
                           thread.app.showProgress(message, thread.activity);
                        }
                     };
                  }
                  // The progress display is requested before the stream opens, so the user sees it
                  // while the connection is made.
                  handler.post(runnable);

                  // openStream opens a new connection to the same URL; the earlier connection
                  // served only to connect and read the length.
                  InputStream input = url.openStream();
                  File file;
                  FileOutputStream output;
                  // In either location, the target file is named after the last path part of
                  // fileName.
                  if(mounted && writable) {
                     file = new File(targetDir + "/" + new File(this.fileName).getName());
                     file.createNewFile();
                     output = new FileOutputStream(file);
                  } else {
                     // Mode 0 opens the private file for overwriting.
                     output = this.app.getApplicationContext().openFileOutput(new File(this.fileName).getName(), 0);
                     file = this.app.getFileStreamPath(new File(this.fileName).getName());
                  }

                  // Reads in 1024-byte chunks until read returns -1.
                  byte[] buffer = new byte[1024];
                  long loaded = 0L;
                  try {
                  while(true) {
                     int read = input.read(buffer);
                     if(read == -1) {
                        break;
                     }

                     loaded += (long)read;
                     // Example: 512000 of 2048000 bytes gives 25. The multiply by 100 is done on
                     // longs, so large files do not overflow.
                     long percent = 100L * loaded / contentLength;
                     Handler progressHandler;
                     Runnable progressRunnable;
                     // A runnable is posted for every chunk, before that chunk is written.
                     if(this.activity.getClass().getName().endsWith("SampleActivity")) {
                        progressHandler = this.app.mainActivity.handler;
                        progressRunnable = new Runnable() {
                           @Override
                           public void run() {
                              String uploaded = UpdateDownloadThread.this.app.getStr(R.string.uploaded);
                              AlertDialog dialog = (AlertDialog) UpdateDownloadThread.this.app.progressDialog;
                              // An open dialog just gets the new percentage; otherwise a progress
                              // dialog is shown again on the main activity.
                              if(dialog != null && dialog.isShowing()) {
                                 dialog.setMessage(uploaded + " " + percent + "%");
                                 UpdateDownloadThread.this.app.progressDialog.show();
                              } else {
                                 UpdateDownloadThread.this.app.showProgress(uploaded + " " + percent + "%", UpdateDownloadThread.this.app.mainActivity);
                              }
                           }
                        };
                     } else {
                        progressHandler = this.app.mainActivity.handler;
                        progressRunnable = new Runnable() {
                           @Override
                           public void run() {
                              String uploaded = UpdateDownloadThread.this.app.getStr(R.string.uploaded);
                              AlertDialog dialog = (AlertDialog) UpdateDownloadThread.this.app.progressDialog;
                              if(dialog != null && dialog.isShowing()) {
                                 dialog.setMessage(uploaded + " " + percent + "%");
                                 UpdateDownloadThread.this.app.progressDialog.show();
                              } else {
                                 // Unlike the branch above, a new progress dialog here is shown on
                                 // the app's current activity.
                                 UpdateDownloadThread.this.app.showProgress(uploaded + " " + percent + "%", UpdateDownloadThread.this.app.currentActivity);
                              }
                           }
                        };
                     }
                     progressHandler.post(progressRunnable);
                     output.write(buffer, 0, read);
                  }
                  } catch (IOException e) {
                     // On a read or write error, the progress is hidden before the exception is
                     // rethrown to the outer catch, which reports it.
                     this.app.mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                           UpdateDownloadThread.this.app.hideProgress();
                        }
                     });
                     throw e;
                  } finally {
                     // The nested finally closes the output even if closing the input throws.
                     try {
                        input.close();
                     } finally {
                        output.close();
                     }
                  }

                  try {
                     Handler doneHandler;
                     Runnable doneRunnable;
                     if(this.activity.getClass().getName().endsWith("SampleActivity")) {
                        doneHandler = this.app.mainActivity.handler;
                        doneRunnable = new Runnable() {
                           @Override
                           public void run() {
                              UpdateDownloadThread.this.app.hideProgress();
                           }
                        };
                     } else {
                        doneHandler = this.app.mainActivity.handler;
                        doneRunnable = new Runnable() {
                           @Override
                           public void run() {
                              UpdateDownloadThread.this.app.hideProgress();
                           }
                        };
                     }
                     // Hiding the progress is posted to the main thread, while installUpdate is
                     // called directly on this thread.
                     doneHandler.post(doneRunnable);
                     // installUpdate receives the file only after both streams are closed, so the
                     // file is complete.
                     this.app.installUpdate(file, this.activity);
                     return;
                  } catch (Exception e) {
                     // Install failures are printed, not sent to reportError.
                     e.printStackTrace();
                     return;
                  }
               }
            } catch (Exception e) {
               // Any failure from the length check through the download ends up here and goes to
               // the app's error log.
               this.reportError(e);
            }
         }
      }

   }
}
