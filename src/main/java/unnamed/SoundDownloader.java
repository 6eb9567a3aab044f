/*
 * Fetches the MP3 named by app.soundName into the app's private files directory on a thread that
 * the constructor starts at once, then registers it with the sound manager. An existing file is
 * registered without a download. A missing content length, too little free space or any failure
 * during the copy sets soundName to "noname". The exception paths also delete the target file and
 * log through logError. Registration uses the next index in soundFiles as the sound's id.
 */
package unnamed;

import android.content.Context;
import android.os.StatFs;
import android.os.StrictMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import telsanix.driver.OsmandApplication;

public class SoundDownloader extends Thread {

	public String soundTag = "DownloadSound";
	public OsmandApplication app;


	public void addSoundEntry(String filename, String file_base) {
		// The key is the current count of sound files, so with three files already registered the
		// new one gets key 3.
		int key = app.soundManager.soundFiles.size();
		app.soundIds.put(file_base, key);
		app.soundManager.addSoundFile(key, filename);
	}

	public void reportError(String tag, String msg) {
		try {
			OsmandApplication app = this.app;
			getClass().getSimpleName();
			getName();
			if (app == null) {
				throw new NullPointerException();
			}
		} catch (Exception e) {
			reportError("Exeption", e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// permitAll lifts StrictMode checks for the network and disk work on this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
        String file = app.soundName + ".mp3";
        File testFile = new File(app.getBaseContext().getFilesDir().getPath(), file);
		if (!testFile.exists()) {
            String filebase = app.soundName;
            String url = "http://" + app.getSoundServer() + "/sound/slugbi/";

			URL url_downl;
			boolean isConnected = false;
			URLConnection urlConnection = null;
			try {
				// Only the file name is URL-encoded; the server and path prefix are joined as they
				// are.
				url_downl = new URL(url + URLEncoder.encode((filebase + ".mp3"),"UTF-8"));
				urlConnection = url_downl.openConnection();
				urlConnection.setConnectTimeout(5000);
				urlConnection.connect();
				isConnected = true;
			} catch (MalformedURLException ex) {
				app.logError(ex);
				url_downl = null;
			} catch (IOException ex) {
				app.logError(ex);
				url_downl = null;
			} catch (Exception ex) {
				app.logError(ex);
				url_downl = null;
			}

			if (isConnected) {
				try {
					long file_size = (long) urlConnection.getContentLength();
					
					// A length of -1 means the server sent none, and the space check and progress
					// below both need a size, so nothing is downloaded.
					if (file_size == -1) {
						app.soundName = "noname";
						return;
					} else {
						//проверяем свободное место
						StatFs stat = new StatFs(this.app.getBaseContext().getFilesDir().getPath());
						long availableBlocks = stat.getAvailableBlocks();
						long availableBlockSize = stat.getBlockSize();
					    
						// Free bytes are available blocks times block size; for example, 1000
						// blocks of 4096 bytes give 4,096,000 bytes, which must exceed the content
						// length.
						if ((availableBlocks * availableBlockSize) > file_size) {
                            InputStream input = url_downl.openStream();
                            FileOutputStream output = app.getApplicationContext().openFileOutput(filebase + ".mp3", Context.MODE_PRIVATE);
	            		    byte data[] = new byte[1024];
	            		    long total = 0;
	            		    int count;
	            		    while ((count = input.read(data)) != -1) {
	            		     total += count;
	            		     long progress = total * 100 / file_size;
	            		     output.write(data, 0, count);
	            		    }
	            		   input.close();
	            		   output.close();
	            		   // A short read throws IOException, which the catch below turns into a
	            		   // reset soundName and a deleted file.
	            		   if (total < file_size) {
	            		       throw new IOException("Incomplete download");
	            		   }

                            addSoundEntry((filebase + ".mp3"), filebase);
						} else {
							app.soundName = "noname";
							reportError(soundTag, "Нет места в памяти телефона");
							return;
						}
					}
				} catch (FileNotFoundException ex) {
					app.soundName = "noname";
					testFile.delete();
					app.logError(ex);
				} catch (Exception ex) {
					app.soundName = "noname";
					testFile.delete();
					app.logError(ex);
				}

			}
		} else {
            addSoundEntry((file), app.soundName);
		}
	}

	public SoundDownloader(OsmandApplication app){
		this.app = app;
		// The thread starts inside the constructor, so app is assigned first to be visible to run.
		this.start();
	}
}
