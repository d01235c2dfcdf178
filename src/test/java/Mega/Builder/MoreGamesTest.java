package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 19: the manifest lists three products (frames 0 1 2 of /mg.s2 and a buy link each), so the
 * main menu offers More games; right pages to the next product, select opens its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesTest
{
	@Test
	public void pageThroughProductsAndOpenLink()
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 46);
		// Product pictures: 0 purple, 1 teal (their back colours).
		Journey.await(phone, () -> shows(phone, 0xB03090));
		phone.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		Journey.await(phone, () -> shows(phone, 0x208080));
		assertFalse(shows(phone, 0xB03090));
		assertEquals(1, ((Dialog)Screen.rootEntity).getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		phone.waitFor(() -> Phone.exitStatus != null, Journey.WAIT_MS);
		Intent link = shadowOf(phone.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/games/2", link.getDataString());
	}

	private static boolean shows(Phone phone, int rgb)
	{
		for (int y = 0; y < 320; y += 4)
			for (int x = 0; x < 240; x += 4)
				if (phone.pixel(x, y) == rgb)
					return true;
		return false;
	}
}
