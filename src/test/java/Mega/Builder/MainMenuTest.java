package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: the main menu moves, selects and wraps; the right soft key asks to quit and No stays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest
{
	@Test
	public void menuMovesWrapsAndQuitAsks()
	{
		Phone phone = Journey.toMainMenu(false);
		Dialog menu = (Dialog)Screen.rootEntity;
		assertEquals(29, menu.getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(20, menu.getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_DPAD_UP);
		phone.press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(3, menu.getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 19);
		Journey.await(phone, () -> Journey.showing(29));
		assertNull(Phone.exitStatus);
		assertTrue(Screen.rootEntity instanceof Dialog);
	}
}
