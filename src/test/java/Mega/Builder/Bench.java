package Mega.Builder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Rule tests without the game thread: Main is made as the phone makes it, but its surface is never
 * announced, so GameThread never starts; frames the test thread asks for are painted on a bitmap.
 * start() then loads what the game loads at its start (screen, record stores, fonts, texts, menus).
 */
@Implements(SurfaceView.class)
public class Bench extends ShadowSurfaceView
{
	static final int WIDTH = 240, HEIGHT = 320;
	private static Bitmap screen;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas()
		{
			if (screen == null)
				screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			return new Canvas(screen);
		}
	};

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	static void start() throws IOException
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Screen.trueScreenWidth = WIDTH;
		Screen.trueScreenHeight = HEIGHT;
		Screen.init(main);
		Screen.loadResources(0);
		Storage.init(0);
		Text.init(0);
		Text.loadText(0, 0);
		Dialog.loadResources(0);
	}
}
