package Mega.Builder;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): plays the game on the example phone with the inputs given in
 * -Dkeys, a comma-separated list of key names (UP, DOWN, LEFT, RIGHT, CENTER, MENU, BACK, 0..9,
 * STAR, POUND), tap:x:y, wait:ms and shot (writes the frame on screen to target/frames/). The
 * screen size is -Dsize=WIDTHxHEIGHT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	@Test
	public void play() throws Exception
	{
		String[] size = System.getProperty("size", "240x320").split("x");
		Phone phone = Phone.start(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		int shot = 0;
		for (String input : System.getProperty("keys", "wait:3000,shot").split(","))
		{
			String[] a = input.trim().split(":");
			if (a[0].equals("wait"))
			{
				long end = System.currentTimeMillis() + Long.parseLong(a[1]);
				phone.waitFor(() -> System.currentTimeMillis() >= end, Long.parseLong(a[1]) + 1000);
			}
			else if (a[0].equals("tap"))
				phone.tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			else if (a[0].equals("shot"))
			{
				phone.waitFrames(1);
				File f = new File("target/frames", String.format("frame%03d.png", shot++));
				phone.save(f);
				System.out.println("Wrote " + f);
			}
			else
				phone.press(KeyEvent.class.getField("KEYCODE_" + (a[0].length() == 1 ? a[0] : a[0].equals("CENTER") ? "DPAD_CENTER" : a[0].matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + a[0] : a[0])).getInt(null));
		}
	}
}
