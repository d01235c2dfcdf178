package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 2: Main finds the app's name, icon, sounds and data files. Job 20: saved data outlives a
 * restart of the same version and a new version clears it. Main starts without a surface, so the
 * game thread does not run; a restart is Storage's cache and options dropped, then Storage.init.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDataTest
{
	private Main main;

	@Before
	public void startMain()
	{
		main = Robolectric.buildActivity(Main.class).setup().get();
		Screen.theMidlet = main;
	}

	@Test
	public void mainFindsNameIconSoundsAndData() throws Exception
	{
		assertEquals("Mega Builder", main.getAppProperty("MIDlet-Name"));
		assertEquals("0 1 2", main.getAppProperty("mg-products"));
		assertNull(main.getAppProperty("default-lang"));
		assertEquals(R.drawable.icon, main.getApplicationInfo().icon);
		Bitmap icon = BitmapFactory.decodeResource(main.getResources(), R.drawable.icon);
		assertTrue(icon.getWidth() > 0 && icon.getHeight() > 0);
		for (Field raw : R.raw.class.getFields())
			try (InputStream sound = main.getResources().openRawResource(raw.getInt(null)))
			{
				byte[] head = new byte[12];
				assertEquals(12, sound.read(head));
				assertEquals(raw.getName(), "RIFFWAVE", new String(head, 0, 4, "US-ASCII") + new String(head, 8, 4, "US-ASCII"));
			}
		assertNotNull(main.getResourceAsStream("/game"));
		assertNull(main.getResourceAsStream("/nothing"));
	}

	@Test
	public void savedDataSurvivesRestartButNotNewVersion() throws Exception
	{
		Storage.init(0);
		Text.init(0);
		Text.loadText(0, 0);
		Storage.setOptionValue(Storage.OPTION_VIBRATION, 1, 0, false, true);
		Game.currentLevel = 5;
		Game.gameScore = 1234;
		Game.saveGame();
		Storage.synchronizeData();

		restart();
		assertTrue(Storage.isOptionOn(Storage.OPTION_VIBRATION));
		Storage.init(0);
		Game.loadGame();
		assertEquals(5, Game.currentLevel);
		assertEquals(1234, Game.gameScore);
		assertFalse(Storage.isOptionOn(Storage.OPTION_VIBRATION));

		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("Mega.Builder").versionName = "2.0";
		restart();
		Storage.init(0);
		Game.loadGame();
		assertEquals(0, Game.currentLevel);
		assertTrue(Storage.isOptionOn(Storage.OPTION_VIBRATION));
		byte[] version = RecordStore.openRecordStore("v", false).enumerateRecords(null, null, false).nextRecord();
		assertEquals("2.0", new String(version));
	}

	/** What a new process starts with: no data cached, default options, no texts counted yet. */
	private static void restart() throws Exception
	{
		Text.languageCount = 0;
		PlatformRulesTest.dropDataCache();
		System.arraycopy(Storage.optionDefaults, 0, Storage.optionSelections, 0, Storage.OPTION_COUNT);
	}
}
