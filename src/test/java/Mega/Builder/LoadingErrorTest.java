package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** Job 20: a data file missing at the start stops the game with its message on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Phone.ScreenSurface.class, LoadingErrorTest.WithoutBricks.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingErrorTest
{
	/** The app's assets without bricks.s2, the first file the game loads. */
	@Implements(AssetManager.class)
	public static class WithoutBricks extends ShadowArscAssetManager14
	{
		@Implementation
		protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException
		{
			if (name.equals("bricks.s2"))
				throw new FileNotFoundException(name);
			return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
		}
	}

	@Test
	public void missingFileShowsItsMessage()
	{
		Phone phone = Phone.start(240, 320);
		phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameThread), Journey.WAIT_MS);
		assertEquals("java.io.IOException: /bricks.s2 not found", Look.field(Screen.class, "errorMessage"));
		// Words on black from the top left.
		int lit = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 240; x++)
				lit += phone.pixel(x, y) != 0 ? 1 : 0;
		assertTrue(lit + " lit pixels", lit > 50);
		assertEquals(0, phone.pixel(120, 200));
		assertEquals(0, phone.pixel(4, 316));
	}
}
