package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One music clip: a media Player over a resource of the jar. No method throws; a clip that cannot
 * be created or played stays silent. loopCount is the Player's (-1 repeats for ever).
 * play() also resumes the current track after stop() has halted it (GameManager.resumeMusic).
 */
public final class SoundPlayer
{
	private Player player;

	public SoundPlayer(String path, String type, int loopCount)
	{
		try
		{
			InputStream in = SoundPlayer.class.getResourceAsStream(path);
			if (in == null)
				return;
			player = Manager.createPlayer(in, type);
			player.realize();
			player.setLoopCount(loopCount);
			player.prefetch();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	public final void play()
	{
		try
		{
			if (player != null)
				player.start();
		}
		catch (Exception e) {}
	}

	public final void stop()
	{
		try
		{
			if (player != null)
				player.stop();
		}
		catch (Exception e) {}
	}

	public final void close()
	{
		try
		{
			if (player != null)
				player.close();
		}
		catch (Exception e) {}
		player = null;
	}
}
