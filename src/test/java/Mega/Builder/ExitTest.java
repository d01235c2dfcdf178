package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 16: Exit from the main menu (after Yes) writes the data a game changed and ends the process.
 * A new game (Normal, no tutorial) quit from the pause menu leaves unsaved data behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitTest
{
	@Test
	public void exitSavesDataAndEnds()
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 29);
		Journey.choose(phone, 38);
		Journey.choose(phone, 79);
		Journey.await(phone, () -> Screen.rootEntity instanceof Game);
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 12);
		Journey.choose(phone, 18);
		File data = new File(phone.main.getFilesDir(), "rms/d");
		Journey.choose(phone, 3);
		Journey.await(phone, () -> Journey.showing(16) || Journey.showing(18));
		assertFalse(data.exists());
		assertNull(Phone.exitStatus);
		Journey.choose(phone, 18);
		phone.waitFor(() -> Phone.exitStatus != null, Journey.WAIT_MS);
		assertEquals(0, (int)Phone.exitStatus);
		assertTrue(data.exists());
		phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameThread), Journey.WAIT_MS);
	}
}
