package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 12: the right soft key in play, or the app going to the background, opens the pause menu
 * (Resume, Help, Options, Quit) and stops the game; a held key moves its selection once; Help
 * shown inside it ends with back and gives the menu back; Quit asks, No stays, Yes ends the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest
{
	@Test
	public void pauseMenuStopsGameAndQuitAsks()
	{
		Phone phone = Playing.newGame();
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.await(phone, () -> Journey.showing(13));
		Dialog menu = (Dialog)Screen.rootEntity;
		assertTrue(Journey.showing(20) && Journey.showing(4) && Journey.showing(12));
		assertFalse(Journey.showing(79));
		int tick = Game.tick;
		phone.keyDown(KeyEvent.KEYCODE_DPAD_DOWN);
		phone.waitFrames(10);
		phone.keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
		phone.waitFrames(2);
		assertEquals(20, menu.getSelectedItem().id);
		assertEquals(tick, Game.tick);

		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Screen.rootEntity != menu);
		assertTrue(Screen.rootEntity instanceof Dialog);
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.await(phone, () -> Screen.rootEntity == menu);
		Journey.choose(phone, 13);
		Journey.await(phone, () -> Screen.rootEntity == Game.game && Game.tick > tick + 5);

		phone.controller.pause();
		Journey.await(phone, () -> Journey.showing(13));
		phone.controller.resume();
		Dialog again = (Dialog)Screen.rootEntity;
		Journey.choose(phone, 12);
		Journey.choose(phone, 19);
		Journey.await(phone, () -> Screen.rootEntity == again);
		Journey.choose(phone, 12);
		Journey.choose(phone, 18);
		Journey.await(phone, () -> Journey.showing(29));
		assertNull(Phone.exitStatus);
	}
}
