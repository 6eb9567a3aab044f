/*
 * Background thread that speaks a money amount as a chain of sound clips. Construction starts the
 * thread unless the amount text contains a hyphen. run waits for current playback, saves the
 * volume and raises it to a minimum, then either hands the amount to the app or spells it into
 * clip names using currency-specific tables. Each name is looked up in soundIds, downloaded into
 * the app's files when missing, and played in turn with polling waits before the saved volume is
 * restored.
 */
package unnamed;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import telsanix.driver.OsmandApplication;

public
class VoicePlayer
	extends Thread
{
	/**
	 * Name of the intro clip played before the amount; an empty name means the app's fallback clip
	 * is used.
	 */
	public String defaultName = "";
	public String tag = "PlaySound";
	
	/**
	 * Counts playIndex retries while a clip is not ready; playSound resets it before each clip.
	 */
	public int retryCount = 0;
	public boolean waitForPlayback = true;
	public OsmandApplication app;
	
	public String amount;
	public boolean direct = false;
	public boolean useDefaultVolume = false;
	/**
	 * The new index is the list size before adding, so indices follow insertion order: with 5
	 * files registered, the next word gets index 5.
	 */
	public void registerSound(String url, String localName) {
		
		int num = app.soundManager.soundFiles.size();
    	//добавим инфу о файле
		app.soundIds.put(localName, num);
		//добавим ссылку на файл
		app.soundManager.addSoundFile(num, url);
    	
	}
	
	public void log(String tag, String msg){
		try {
			OsmandApplication app = this.app;
			this.getClass().getSimpleName();
			this.getName();
			if (app == null) {
				throw new NullPointerException();
			}
		} catch (Exception e) {
			logException(e);
		}
	}


	@Override
	public void run(){

		RussianNumberSpeller number2Text = new RussianNumberSpeller();

		waitWhilePlaying();
		SoundManager player = app.soundManager;
		// streamMaxVolume holds the min_sound_volume setting, used as a percentage, while
		// streamVolumeCur holds the stream's maximum volume.
		int streamMaxVolume = player.settings.getIntSetting("min_sound_volume");
		int streamVolumeCur = player.audioManager.getStreamMaxVolume(player.settings.audioStream);
		int streamVolumeOld = player.audioManager.getStreamVolume(player.settings.audioStream); // текущая громкость
        // Saved before the volume is raised; playerSetVolume reads it back at the normal end, when
        // a word has no clip, and after an unparsable amount.
        player.settings.saveSetting("streamVolumeCur", String.valueOf(streamVolumeOld) );
		// Example: a maximum of 15 and a setting of 40 give 15*40/100 = 6, so a current volume of
		// 4 is raised to 6 while 9 is kept.
		int new_volume = (int) ((streamVolumeCur * streamMaxVolume)/100);
		if(streamVolumeOld < new_volume)
			streamVolumeOld = new_volume;

		player.audioManager.setStreamVolume(player.settings.audioStream, streamVolumeOld, 0);

		try {
		if (!direct) {


			String toSpell = "";
			// The three tables differ only in the clips used for digits 1 and 2 in their first two
			// columns; if no currency matches, unitWords is left unchanged.
			if (app.currency.contains("руб") || app.currency.contains("тенге") || app.currency.toLowerCase().contains("сом") || app.currency.toLowerCase().contains("смн")) {
				number2Text.unitWords = new String[][]{
						{"", "", "d10 ", "", ""},
						{"d1 ", "d1a ", "d11 ", "d10 ", "d100 "},
						{"d2 ", "d2e ", "d12 ", "d20 ", "d200 "},
						{"d3 ", "d3 ", "d13 ", "d30 ", "d300 "},
						{"d4 ", "d4 ", "d14 ", "d40 ", "d400 "},
						{"d5 ", "d5 ", "d15 ", "d50 ", "d500 "},
						{"d6 ", "d6 ", "d16 ", "d60 ", "d600 "},
						{"d7 ", "d7 ", "d17 ", "d70 ", "d700 "},
						{"d8 ", "d8 ", "d18 ", "d80 ", "d800 "},
						{"d9 ", "d9 ", "d19 ", "d90 ", "d900 "}
				};


			} else if (app.currency.contains("$")) {
				number2Text.unitWords = new String[][]{
						{"", "", "d10 ", "", ""},
						{"d1 ", "d1 ", "d11 ", "d10 ", "d100 "},
						{"d2 ", "d2 ", "d12 ", "d20 ", "d200 "},
						{"d3 ", "d3 ", "d13 ", "d30 ", "d300 "},
						{"d4 ", "d4 ", "d14 ", "d40 ", "d400 "},
						{"d5 ", "d5 ", "d15 ", "d50 ", "d500 "},
						{"d6 ", "d6 ", "d16 ", "d60 ", "d600 "},
						{"d7 ", "d7 ", "d17 ", "d70 ", "d700 "},
						{"d8 ", "d8 ", "d18 ", "d80 ", "d800 "},
						{"d9 ", "d9 ", "d19 ", "d90 ", "d900 "}
				};

			} else if (app.currency.contains("грн")) {

				number2Text.unitWords = new String[][]{
						{"", "", "d10 ", "", ""},
						{"d1a ", "d1a ", "d11 ", "d10 ", "d100 "},
						{"d2e ", "d2e ", "d12 ", "d20 ", "d200 "},
						{"d3 ", "d3 ", "d13 ", "d30 ", "d300 "},
						{"d4 ", "d4 ", "d14 ", "d40 ", "d400 "},
						{"d5 ", "d5 ", "d15 ", "d50 ", "d500 "},
						{"d6 ", "d6 ", "d16 ", "d60 ", "d600 "},
						{"d7 ", "d7 ", "d17 ", "d70 ", "d700 "},
						{"d8 ", "d8 ", "d18 ", "d80 ", "d800 "},
						{"d9 ", "d9 ", "d19 ", "d90 ", "d900 "}
				};


			}


			// Each currency passes three unit forms and three subunit forms to toWords; the checks
			// run in this order, and if none matches, toSpell stays empty.
			if (app.currency.contains("руб")) {
				String[][] str =
						new String[][]{
								{"rubl", "rublya", "rublei"},
								{"kopeika", "kopeiki", "kopeek"}
						};

				// Double.parseDouble throws on an amount that is not a number, which skips
				// playback; the volume is still restored.
				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);


			} else if (app.currency.contains("грн")) {


				String[][] str =
						new String[][]{
								{"gryvna", "gryvni", "gryven"},
								{"копейка", "копейки", "копеек"}
						};

				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);


			} else if (app.currency.contains("тенге")) {


				String[][] str =
						new String[][]{
								{"tenge", "tenge", "tenge"},
								{"копейка", "копейки", "копеек"}
						};

				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);


			} else if (app.currency.contains("$")) {

				String[][] str =
						new String[][]{
								{"dollar", "dollars", "dollars"},
								{"cent", "cents", "cents"}
						};

				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);

			} else if (app.currency.toLowerCase().contains("смн")) {

				String[][] str =
						new String[][]{
								{"somoni", "somoni", "somoni"},
								{"тыйын", "тыйына", "тыйынов"}
						};

				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);

			} else if (app.currency.toLowerCase().contains("сом")) {

				String[][] str =
						new String[][]{
								{"som", "soma", "somov"},
								{"тыйын", "тыйына", "тыйынов"}
						};

				toSpell = number2Text.toWords(Double.parseDouble(amount), str, app);

			}


			// A spelled word whose clip is not on the phone is fetched first; the first word
			// without a clip stops playback.
			String[] words = toSpell.split(" ");

			// запомним текущий статус
			int cur_sound_status = app.getSoundStatus();

			if (waitForPlayback) {
				String soundFile;

				if (defaultName.length() > 0)
					soundFile = defaultName;
				else
					soundFile = app.fallbackSoundName;

				playSound(soundFile);
			}

			waitWhilePlaying();

			// An empty word is never downloaded; useDefaultVolume chooses between the app's
			// soundVolume and the manager's default volume.
			for (int i = 0; i < words.length; i++) {
				if (app.soundIds.get(words[i]) == null && words[i].length() > 0) downloadSound(words[i]);
				Integer index2 = app.soundIds.get(words[i]);
				if (index2 == null) {
					//вернем громкость в прежнее значение
					playerSetVolume();
					return;
				}
				if (!useDefaultVolume)
					app.soundManager.playSound(index2, app.soundVolume);
				else
					app.soundManager.playSound(index2);

				waitWhilePlaying();
			}
			if (cur_sound_status == 0) {
				app.log("playSound cur_sound==0");
			}
		}
		else {
			// Direct mode skips spelling and downloads and hands the raw amount text to the app;
			// the volume is still restored afterwards.
			app.playDirect(amount);
		}
		} catch (NumberFormatException e) {
			logException(e);
		}
		//вернем громкость в прежнее значение
		playerSetVolume();
	}

	/**
	 * Sets the stream back to the volume saved in the streamVolumeCur setting at the start of run.
	 */
	private void playerSetVolume() {
		SoundManager player = app.soundManager;
		int streamVolumeCurPrev = player.settings.getIntSetting("streamVolumeCur");
		player.audioManager.setStreamVolume(player.settings.audioStream, streamVolumeCurPrev, 0);
	}

	/**
	 * Every constructor starts the thread itself, so all fields are set before start(); an amount
	 * containing '-' never plays and leaves the volume untouched.
	 */
	public VoicePlayer(String amount, OsmandApplication app, boolean waitForPlayback, boolean direct) {
		this.amount = amount;
		this.app = app;
		this.defaultName = app.defaultSoundName;
		this.waitForPlayback = waitForPlayback;
		this.direct = direct;

		if (!amount.contains("-")) {
			start();

		}
	}

	public VoicePlayer(String amount, OsmandApplication app, boolean waitForPlayback) {
		this.amount = amount;
		this.app = app;
		this.defaultName = app.defaultSoundName;
		this.waitForPlayback = waitForPlayback;

		if (!amount.contains("-")) {
			start();

		}
	}

	public VoicePlayer(boolean useDefaultVolume, String amount, OsmandApplication app) {
		this.amount = amount;
		this.app = app;
		this.defaultName = app.defaultSoundName;
		this.useDefaultVolume = useDefaultVolume;

		if (!amount.contains("-")) {
			start();
		}
	}

	/**
	 * Fetches one word's clip over HTTP. It returns the word when the clip was saved and
	 * registered, "noname" when the size is unknown, space is short or reading fails, and the word
	 * unchanged, with nothing registered, when connecting fails.
	 */
	public String downloadSound(String data) {
		String serverUrl = "http://" + app.getSoundServer() + "/sound/slugbi/";

		String fileName = data + ".mp3";

		URL url = null;
		boolean bFileExist = false;
		URLConnection connection = null;
		try {
			String url64 = URLEncoder.encode(fileName, "UTF-8");
			// URLEncoder uses form encoding and turns spaces into '+', which in a URL path means a
			// literal plus, so each '+' is rewritten as %20.
			url64 = url64.replace("+", "%20");
			url = new URL(serverUrl + url64);
			connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.connect();
			bFileExist = true;
		} catch (MalformedURLException e) {
			logException(e);
		} catch (IOException e) {
			logException(e);
		}
		if (bFileExist) {
			try {
				long fileLength = connection.getContentLength();
				if (fileLength != -1) {
					StatFs stat = new StatFs(app.getBaseContext().getFilesDir().getPath());
					// Both factors are widened to long before multiplying so that large storage
					// does not overflow int.
					long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
					if (bytesAvailable > fileLength) {
						// download the file
						InputStream input = url.openStream();
						// Saved as the word plus .mp3 in the app's private files directory, the
						// same place playSound checks for existing clips.
						FileOutputStream output = app.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);

						byte data2[] = new byte[1024];
						int total = 0;
						int count;
						while ((count = input.read(data2)) != -1) {
							total += count;
							// Progress percent for the log; for example, 512 of 2048 bytes gives
							// 25.
							long total1 = total * 100 / fileLength;
							log(tag, "total = " + total1);
							// writing data to file
							output.write(data2, 0, count);
						}

						// closing streams
						input.close();
						output.close();
						//это я скачал теперь надо повесить внутреннее имя файла в мап на название файла

						registerSound(fileName, data);

						return data;
					} else {
						log(tag, "Нет места в памяти телефона");
					}
				}
				return "noname";
			} catch (Exception e) {
				logException(e);
				return "noname";
			}
		}
		return data;
	}


	/**
	 * Polls every 500 ms, so it waits at least once whenever a media player exists and returns at
	 * once when there is none; interrupts are printed and ignored.
	 */
	public void waitWhilePlaying() {
		//подождем пока т играется
		if (app.soundManager.mediaPlayer != null) while (true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!app.soundManager.mediaPlayer.isPlaying()) {
				break;
			}
		}
	}

	public void logException(Exception ex) {
		if (ex == null) return;
		log("Exeption", ex.getMessage());
		ex.printStackTrace();
	}

	/**
	 * Plays the clip once soundManager reports a file at index+1; otherwise it sleeps 100 ms and
	 * calls itself again. retryCount is incremented before the check, so 20 retries run (about 2
	 * s) and the 21st miss gives up silently.
	 */
	public void playIndex(Integer index) {
		int index2 = index;
		if (app.soundManager.getSoundFile(index2 + 1) != null) {
			//вызовем проигрывание уже из нашего потока
			if (!useDefaultVolume)
				app.soundManager.playSound(index2, app.soundVolume);
			else
				app.soundManager.playSound(index2);

		} else {
			if (++retryCount > 20)
				return;
			log(tag, "ждем загрузки файла");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			playIndex(index2);
		}

	}

	/**
	 * A known id plays and then waits on the media player. Otherwise a clip already in the files
	 * directory is registered, or a new one is downloaded, and then played followed by a fixed 3.5
	 * s sleep instead of polling.
	 */
	public void playSound(String data) {
		try {
			Integer index = app.soundIds.get(data);
			if (index != null) {
				retryCount = 0;
				int index2 = index;

				playIndex(index2);
				app.log("index2:" + index);
				waitWhilePlaying();
			} else {
				File sdcard = app.getBaseContext().getFilesDir();
				File file = new File(sdcard.getPath(), data + ".mp3");
				if (!file.exists()) {
					// data becomes downloadSound's result, so after a failed download the lookup
					// below uses "noname" or the unchanged word.
					data = downloadSound(data);
					app.log("downloadSoundFile(" + data + ")");
				} else {
					//добавим файл в список
					registerSound(data + ".mp3", data);
					app.log("addSoundFile( " + data + ".mp3" + ", " + data + ")");
				}
				Integer index2 = app.soundIds.get(data);
				if (index2 != null) {
					retryCount = 0;
					int index3 = index2;
					playIndex(index3);


					try {
						Thread.sleep(3500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				app.log("index2_2:" + index2);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
