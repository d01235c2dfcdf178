package Mega.Builder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): plays the game on the example phone with the inputs given in
 * -Dkeys, a comma-separated list of key names (UP, DOWN, LEFT, RIGHT, CENTER, MENU, BACK, 0..9,
 * STAR, POUND), down:KEY and up:KEY (hold a key, let it go), tap:x:y, touch:x:y, move:x:y and lift
 * (a finger put down, moved, lifted), home (the app goes to the background and comes back),
 * wait:ms and shot (writes the frame on screen to target/frames/). The screen size is
 * -Dsize=WIDTHxHEIGHT. Once the game has ended, shot writes its last frame and other inputs are
 * skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	private Phone phone;
	private Thread game;

	@Test
	public void play() throws Exception
	{
		String[] size = System.getProperty("size", "240x320").split("x");
		phone = Phone.start(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		game = (Thread)Look.field(Main.class, "gameThread");
		int shot = 0, skipped = 0, x = 0, y = 0;
		for (String input : System.getProperty("keys", "wait:3000,shot").split(","))
		{
			String[] a = input.trim().split(":");
			if (a[0].equals("shot"))
			{
				if (game.isAlive())
					frames(1);
				File f = new File("target/frames", String.format("frame%03d.png", shot++));
				phone.save(f);
				System.out.println("Wrote " + f);
			}
			else if (!game.isAlive())
				skipped++;
			else if (a[0].equals("wait"))
			{
				long end = System.currentTimeMillis() + Long.parseLong(a[1]);
				phone.waitFor(() -> System.currentTimeMillis() >= end || !game.isAlive(), Long.parseLong(a[1]) + 1000);
			}
			else if (a[0].equals("home"))
			{
				phone.controller.pause();
				frames(5);
				phone.controller.resume();
				frames(2);
			}
			else if (a[0].matches("tap|touch|move|lift"))
			{
				if (a.length > 2)
				{
					x = Integer.parseInt(a[1]);
					y = Integer.parseInt(a[2]);
				}
				if (!a[0].equals("lift"))
				{
					phone.touch(a[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, x, y);
					frames(2);
				}
				if (a[0].matches("tap|lift"))
				{
					phone.touch(MotionEvent.ACTION_UP, x, y);
					frames(2);
				}
			}
			else
			{
				String name = a[a.length - 1];
				int key = KeyEvent.class.getField("KEYCODE_" + (name.length() == 1 ? name : name.equals("CENTER") ? "DPAD_CENTER" : name.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + name : name)).getInt(null);
				if (!a[0].equals("up"))
				{
					phone.keyDown(key);
					frames(2);
				}
				if (!a[0].equals("down"))
				{
					phone.keyUp(key);
					frames(2);
				}
			}
		}
		if (!game.isAlive())
		{
			Intent link = shadowOf(phone.main).getNextStartedActivity();
			System.out.println("The game ended " + (Phone.exitStatus != null ? "with exit status " + Phone.exitStatus : "on the error " + Look.field(Screen.class, "errorMessage"))
				+ (link != null ? ", opened " + link.getDataString() : "") + (skipped > 0 ? "; inputs skipped: " + skipped : ""));
		}
	}

	/** Waits for n more frames, or until the game thread has ended. */
	private void frames(int n)
	{
		int target = phone.frames() + n;
		phone.waitFor(() -> phone.frames() >= target || !game.isAlive(), 20000 + n * 200);
	}
}
