package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 19 without buy links: the properties give catalog links only, so the buy row is a spacer,
 * the catalog row is selected, and select opens the product's catalog link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesCatalogTest
{
	@Test
	public void catalogLinkOpensWithoutBuyLinks()
	{
		Phone phone = Journey.toMainMenu(false);
		Screen.mgCatURI = Screen.mgBuyURI;
		Screen.mgBuyURI = null;
		Journey.choose(phone, 46);
		Journey.await(phone, () -> Journey.showing(2));
		assertEquals(2, ((Dialog)Screen.rootEntity).getSelectedItem().id);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		phone.waitFor(() -> Phone.exitStatus != null, Journey.WAIT_MS);
		assertEquals("https://example.com/games/1", shadowOf(phone.main).getNextStartedActivity().getDataString());
	}
}
