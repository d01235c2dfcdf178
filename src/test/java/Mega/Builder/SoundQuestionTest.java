package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 3: the sound question offers Yes first; Yes turns the sound on and the title music is heard.
 * A click ends the title at once (job 4's other way out). TitleTest answers No.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundQuestionTest
{
	@Test
	public void yesTurnsSoundOn()
	{
		Phone phone = Phone.start(240, 320);
		Journey.await(phone, () -> Screen.rootEntity instanceof Intro);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.choose(phone, 0);
		Journey.await(phone, () -> Journey.showing(18) && Journey.showing(19));
		assertEquals(17, Look.textId(((Dialog)Screen.rootEntity).items[0]));
		assertEquals(18, ((Dialog)Screen.rootEntity).getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Screen.rootEntity instanceof DialogItem);
		assertTrue(Storage.isOptionOn(Storage.OPTION_SOUND));
		Journey.await(phone, Sound::isAnySoundPlaying);
		int frames = phone.frames();
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Journey.showing(29));
		assertTrue(phone.frames() - frames + " frames", phone.frames() - frames < 60);
	}
}
