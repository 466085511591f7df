/*
 * Opens and closes resource streams through MultiME, reporting failures through
 * GameMidlet.showError, and brackets a loading phase. beginLoad saves GameScreen.state, switches
 * it to 3 and sets the progress flags and text. countRead, advanceOffset and parseData record
 * progress; finishIfDone repaints while loading with progress shown, and endLoad repaints once
 * more and restores the saved state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import multime.MultiME;

public final class ResourceLoader
{
	private static boolean resourceLocked;
	private static int savedLayer;
	public static int readCount;
	public static int resourceOffset;
	public static int[] parsedData;

	public static DataInputStream openResource(String str)
	{
		DataInputStream dataInputStream;
		try
		{
			InputStream inputStream = MultiME.getResourceAsStream(
					"".getClass(), str, "dp");
			// Returns null both when the resource is not found and when opening throws.
			DataInputStream opened = inputStream == null ? null : new DataInputStream(inputStream);
			dataInputStream = opened;
		}
		catch (Exception e)
		{
			GameMidlet.showError("Res.openResource(String) error: " + e.toString());
			dataInputStream = null;
		}
		return dataInputStream;
	}

	public static boolean closeResource(DataInputStream dataInputStream)
	{
		boolean closed;
		try
		{
			// A null stream throws here, so the call reports an error and returns false.
			dataInputStream.close();
			closed = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GameMidlet.showError("Res.closeResource(): " + e.toString());
			closed = false;
		}
		return closed;
	}

	/**
	 * Saves GameScreen.state and switches it to 3 until endLoad. Nested calls would overwrite the
	 * saved state.
	 */
	public static void beginLoad(int offset, boolean showProgress, boolean redraw, String text)
	{
		resourceLocked = true;
		savedLayer = GameScreen.state;
		GameScreen.state = 3;
		GameScreen.progressVisible = showProgress;
		GameScreen.redrawPending = redraw;
		GameScreen.loadingText = text;
		readCount = 0;
		resourceOffset = offset;
		parsedData = null;
	}

	public static void advanceOffset(int i)
	{
		resourceOffset += i;
	}

	/**
	 * Replaces any earlier parsedData with the encoded text.
	 */
	public static void parseData(String str)
	{
		parsedData = TextLayout.encodeText(str, 0);
	}

	public static void endLoad()
	{
		// Repaints before the lock is cleared, because finishIfDone paints only while
		// resourceLocked is set.
		finishIfDone(0, true);
		resourceLocked = false;
		GameScreen.progressVisible = false;
		GameScreen.state = savedLayer;
	}

	public static void finishIfDone(int i, boolean repaint)
	{
		if (resourceLocked && repaint && GameScreen.progressVisible)
		{
			GameScreen.paintFrame();
		}
	}

	public static void countRead()
	{
		readCount++;
	}

	static
	{
		MultiME.classLoaded("dp");
		String[] strArr = new String[1];
		strArr[0] = "";
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("dp");
		String[] strArr = new String[1];
		strArr[0] = "";
	}

	public static void staticSuperCleaningRoutine()
	{
		resourceLocked = false;
		savedLayer = 0;
		readCount = 0;
		resourceOffset = 0;
		parsedData = null;
	}
}
