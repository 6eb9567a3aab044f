/*
 * Keeps an index-to-file map of mp3 clips in the files dir, filled at construction from files
 * already there. playSound builds a new MediaPlayer for each request on settings.audioStream.
 * start then swaps that player in as mediaPlayer and releases the previous one, so a new clip cuts
 * off the old. Both play paths are synchronized on the manager.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.util.HashMap;

import telsanix.driver.OsmandApplication;

/**
 * The app's sound clips: mp3 files in the app's files dir, each registered under an index (the
 * app's soundIds maps a clip name to its index), played one at a time on the app's audio stream.
 */
public class SoundManager {

	/** The app, whose settings hold the minimum volume and the audio stream. */
	public final OsmandApplication settings;
	public final AudioManager audioManager;
	/**
	 * Indices run densely from 0 in the constructor: each new file takes the current size, so the
	 * third mp3 found gets 2.
	 */
	public final HashMap<Integer, String> soundFiles = new HashMap<Integer, String>();
	/** The player of the clip playing last. */
	public MediaPlayer mediaPlayer;

	/** Clips fetched in earlier runs are known at once under their file names. */
	public SoundManager(OsmandApplication app) {
		settings = app;
		audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// list gives null when the dir cannot be read; then no clips are registered.
		String[] names = app.getFilesDir().list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".mp3")) {
					// The name without ".mp3" maps to the same index given to addSoundFile;
					// "beep.mp3", for example, is registered as "beep".
					app.soundIds.put(name.substring(0, name.length() - 4), soundFiles.size());
					addSoundFile(soundFiles.size(), name);
				}
			}
		}
	}

	public void addSoundFile(int index, String fileName) {
		// Putting an index that is already used replaces its file.
		soundFiles.put(index, fileName);
	}

	/** Sound ids count from 1 as SoundPool's do: the clip of index n has the id n + 1. */
	public String getSoundFile(int soundId) {
		return soundFiles.get(soundId - 1);
	}

	/** At the player's full volume. */
	public boolean playSound(int index) {
		return playSound(index, 100);
	}

	/** Starts the clip of index at volume (percent of the stream volume). */
	public synchronized boolean playSound(int index, int volume) {
		String file = soundFiles.get(index);
		// An unknown index returns false before any player is made.
		if (file == null) {
			return false;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(settings.audioStream);
			player.setDataSource(new File(settings.getFilesDir(), file).getPath());
			// prepare is synchronous, so the file is read on the caller's thread while the lock is
			// held.
			player.prepare();
			return start(player, volume);
		} catch (Exception e) {
			settings.logError(e);
			return false;
		}
	}

	/** The player becomes mediaPlayer before the one before it is released. */
	public synchronized boolean start(MediaPlayer player, int volume) {
		if (player == null) {
			return false;
		}
		MediaPlayer previous = mediaPlayer;
		mediaPlayer = player;
		if (previous != null) {
			previous.release();
		}
		// volume is a percent: 100 gives 1.0 and 50 gives 0.5 on each channel, relative to the
		// stream volume.
		player.setVolume(volume / 100f, volume / 100f);
		player.start();
		return true;
	}
}
