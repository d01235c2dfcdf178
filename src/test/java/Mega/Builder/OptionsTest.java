package Mega.Builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 13: options switch sound (the menu music stops, its player released) and vibration off, and
 * keep them in the options record a restart reads; Reset all data asks first, and Yes clears the
 * saved data and the options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest
{
	/** The options a restart reads: the defaults, then Storage.loadOptions from the record. */
	static int[] storedOptions()
	{
		System.arraycopy(Storage.optionDefaults, 0, Storage.optionSelections, 0, Storage.OPTION_COUNT);
		Storage.loadOptions(0);
		return Storage.optionSelections.clone();
	}

	@Test
	public void soundAndVibrationOffAreKeptAndResetAsksFirst() throws Exception
	{
		Phone phone = Journey.toMainMenu(true);
		// Stats an earlier session saved.
		Game.setStat(Game.STAT_ROBOTS_DESTROYED_COUNT, 1, false);
		Game.saveStats();
		Storage.synchronizeData();

		Journey.choose(phone, 4);
		Journey.await(phone, () -> Journey.showing(2) && Sound.isAnySoundPlaying());
		MediaPlayer music = (MediaPlayer)Look.field(Look.field(Sound.class, "current"), "player");
		phone.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, Storage.getOption(Storage.OPTION_SOUND));
		for (int i = 0; i < 20; i++, phone.waitFrames(1))
			assertFalse(Sound.isAnySoundPlaying());
		// The stopped player is released, not only dropped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		phone.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, Storage.getOption(Storage.OPTION_VIBRATION));
		int[] off = storedOptions();
		assertEquals(1, off[Storage.OPTION_SOUND]);
		assertEquals(1, off[Storage.OPTION_VIBRATION]);

		Journey.choose(phone, 4);
		Journey.choose(phone, 19);
		Journey.await(phone, () -> Journey.showing(2));
		assertArrayEquals(off, storedOptions());
		assertNotEquals(0, Game.achievementsUnlocked);

		Journey.choose(phone, 4);
		Journey.choose(phone, 18);
		Journey.await(phone, () -> Journey.showing(2));
		assertEquals(0, Storage.getOption(Storage.OPTION_VIBRATION));
		assertEquals(0, Game.achievementsUnlocked);
		int[] reset = storedOptions();
		assertEquals(0, reset[Storage.OPTION_SOUND]);
		assertEquals(0, reset[Storage.OPTION_VIBRATION]);
		assertEquals(0, reset[Storage.OPTION_LANGUAGE]);
		PlatformRulesTest.dropDataCache();
		assertFalse(Storage.hasData(Storage.RMS_DATA_GAME_STATS));
		assertTrue(Screen.rootEntity instanceof Dialog);
	}
}
