/*
 * Drives the app from the main menu into Help and then About. Each time it waits until the dialog
 * on screen carries the expected title id, then checks its items: Help's first item must show
 * string 21, and About's lines must show the app name, the installed version and string 25. Back
 * returns to the main menu after each.
 */
package Mega.Builder;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 14: Help shows the help text; About the app's name and version from the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAboutTest
{
	@Test
	public void helpAndAbout() throws Exception
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 20);
		// Choosing an item does not show its dialog at once, so the test polls the title rather
		// than reading Screen.rootEntity straight away.
		Journey.await(phone, () -> title() == 20);
		assertEquals(21, Look.textId(((Dialog)Screen.rootEntity).items[0]));
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 22);
		Journey.await(phone, () -> title() == 22);
		DialogItem[] about = ((Dialog)Screen.rootEntity).items;
		// Read from the package manager, so the expected line follows whatever version the
		// manifest gives.
		String version = phone.main.getPackageManager().getPackageInfo("Mega.Builder", 0).versionName;
		assertEquals(phone.main.getString(R.string.app_name), Look.words(about[0]));
		assertEquals("Version " + version, Look.words(about[1]));
		assertEquals(25, Look.textId(about[2]));
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.await(phone, () -> Journey.showing(29));
	}

	/** The string id of the title of the dialog on screen, or -1. */
	private static int title()
	{
		// A root that is not a Dialog, or a dialog whose title is null, gives -1, which never
		// equals a wanted id.
		Object title = Screen.rootEntity instanceof Dialog ? Look.field(Screen.rootEntity, "title") : null;
		return title == null ? -1 : Look.textId((DialogItem)title);
	}
}
