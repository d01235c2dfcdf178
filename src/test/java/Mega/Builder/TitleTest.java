package Mega.Builder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 4: the title picture with the menu music set stays 5 s without keys, then the main menu.
 * Answering No to the sound question (job 3) keeps the music silent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleTest
{
	@Test
	public void titleWithMusicForFiveSeconds()
	{
		Phone phone = Phone.start(240, 320);
		Journey.await(phone, () -> Screen.rootEntity instanceof Intro);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.choose(phone, 0);
		Journey.choose(phone, 19);
		phone.waitFor(() -> Screen.rootEntity instanceof DialogItem, Journey.WAIT_MS);
		long start = System.currentTimeMillis();
		assertFalse(Storage.isOptionOn(Storage.OPTION_SOUND));
		assertNotNull(Sound.music);
		// The 240x160 title picture sits in the middle: its sky at 5,85.
		Journey.await(phone, () -> phone.pixel(5, 85) == 0x4A90D8);
		assertFalse(Sound.isAnySoundPlaying());
		phone.waitFor(() -> !(Screen.rootEntity instanceof DialogItem), Journey.WAIT_MS);
		long shown = System.currentTimeMillis() - start;
		assertTrue(shown + " ms", shown > 4700 && shown < 6500);
		Journey.await(phone, () -> Journey.showing(29));
	}
}
