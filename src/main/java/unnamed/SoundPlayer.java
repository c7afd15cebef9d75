/*
 * Plays one bundled sound resource at a time through the MMAPI Player, gated by the static enabled
 * flag and volume. Asking again for the current path rewinds and restarts the existing player; any
 * other path closes the old player and stream before creating a new one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	private Player player;
	private InputStream stream;
	private String currentPath;
	public static int enabled = 1;
	public static int volume = 100;

	/**
	 * All errors from playback are swallowed.
	 */
	public void playSound(String path, int loopCount) {
		if (enabled == 0)
			return;

		try {
			startPlayback(path, loopCount, true);
		} catch (Throwable e) {
		}
	}

	public void startPlayback(String path, int loopCount, boolean forceRestart) {
		if (ScreenHost.canvas.isSuspended())
			return;

		int volumeLevel = volume;
		if (enabled == 0)
			return;

		// For example, "bgm" becomes "/bgm.mid" and is played as MIDI, the type used for any
		// unlisted extension.
		if (!path.startsWith("/"))
			path = "/" + path;
		if (path.indexOf(".") == -1)
			path += ".mid";

		String type = "audio/midi";
		if (path.endsWith(".wav"))
			type = "audio/x-wav";
		else if (path.endsWith(".mp3"))
			type = "audio/mpeg";
		else if (path.endsWith(".amr"))
			type = "audio/amr";

		// Waits at most 20 × 40 ms = 800 ms for the current sound to finish before restarting or
		// replacing it.
		if (player != null) {
			int attempts = 0;
			while (isPlaying() && attempts++ < 20)
				UiUtil.sleep(40L);
		}

		if (path.equals(currentPath)) {
			try {
				player.stop();
			} catch (Throwable e) {
			}

			try {
				player.setMediaTime(0L);
			} catch (Throwable e) {
			}

			try {
				player.start();
				return;
			} catch (Throwable e) {
			}
		}

		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}

			player.deallocate();
			player.close();
			if (stream != null) {
				try {
					stream.close();
				} catch (Throwable e) {
				}

				stream = null;
			}
			player = null;
		}

		try {
			stream = getClass().getResourceAsStream(path);
			if (stream == null)
				return;

			player = Manager.createPlayer(stream, type);
			player.realize();
			player.prefetch();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
			// A loop count is set only above 1, so 0 or 1 plays once.
			if (loopCount > 1)
				player.setLoopCount(loopCount);
			currentPath = path;
			player.start();
		} catch (Throwable e) {
		}
	}

	/**
	 * 400 is the Player.STARTED state.
	 */
	public boolean isPlaying() {
		return player.getState() == 400;
	}
}
