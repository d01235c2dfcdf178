package Mega.Builder;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the loading bar fills, the splash pictures slide in and out, select skips the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Look.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroTest
{
	@Test
	public void loadingBarThenSlidingSplashesSkippedBySelect()
	{
		// Per frame on a 240x320 screen: "bar" or "full" (the loading bar's frame at 40,267 and its
		// middle at 120,270 against the background), or during the intro the colours of the top and
		// bottom rows of the 176x120 splash (rows 101 and 218 at x 120): B blue (picture 1), O orange
		// (picture 2), W white (no picture).
		StringBuffer log = new StringBuffer();
		Look.Surface.watcher = () -> {
			Phone p = Phone.current;
			if (Screen.rootEntity instanceof Intro)
				log.append(colour(p.pixel(120, 101))).append(colour(p.pixel(120, 218))).append(' ');
			else if (p.pixel(40, 267) != p.pixel(40, 250))
				log.append(p.pixel(120, 270) != p.pixel(120, 250) ? "full " : "bar ");
		};
		Phone phone = Phone.start(240, 320);
		Journey.await(phone, () -> log.indexOf("OW") >= 0);
		assertTrue(log.toString(), log.toString().matches("(bar )+(bar |full )*full (.. )*BW (.. )*BB (.. )*BW (.. )*WW (.. )*OW .*"));
		int frames = phone.frames();
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> !(Screen.rootEntity instanceof Intro));
		// Picture 2 had about 60 frames to go.
		assertTrue(phone.frames() - frames + " frames", phone.frames() - frames < 25);
		Journey.await(phone, () -> Journey.showing(1));
	}

	private static char colour(int rgb)
	{
		return rgb == 0x1E5AA8 ? 'B' : rgb == 0xE07020 ? 'O' : rgb == 0xFFFFFF ? 'W' : '?';
	}
}
