package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Issue 5, Screen.vibrate: the phone vibrates as the stack collapses only while option 2 is on;
 * turned off and on again in the pause menu's options, it vibrates when turned on and not when
 * turned off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VibrationTest
{
	/** Fills 15 rows by number code, more than the container holds, and waits for the collapse. */
	private static void collapse(Phone phone)
	{
		int collapses = Game.levelCollapseCount;
		GameSteps.code(phone, 3411);
		GameSteps.code(phone, 15);
		Journey.await(phone, () -> Game.levelCollapseCount > collapses);
	}

	/** Pause menu, Options, Vibration, then the key that changes it. */
	private static void vibration(Phone phone, int key)
	{
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 4);
		Journey.await(phone, () -> Journey.showing(2));
		phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		phone.press(key);
	}

	@Test
	public void vibratesOnlyWhileOptionOn()
	{
		Phone phone = Playing.newGame();
		ShadowVibrator vibrator = shadowOf((Vibrator)phone.main.getSystemService(Context.VIBRATOR_SERVICE));
		collapse(phone);
		assertEquals(200, vibrator.getMilliseconds());

		ShadowVibrator.reset();
		vibration(phone, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, Storage.getOption(2));
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 13);
		collapse(phone);
		assertEquals(0, vibrator.getMilliseconds());

		vibration(phone, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, Storage.getOption(2));
		assertEquals(500, vibrator.getMilliseconds());
	}
}
