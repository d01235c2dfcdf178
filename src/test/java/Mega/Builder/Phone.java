package Mega.Builder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * An example phone for Robolectric, and no more: it gives the game a screen surface (a canvas
 * over a bitmap, with the surface callbacks called as a phone calls them), the phone's audio
 * (MediaPlayer is told each sound's length, so players start and finish), and key presses and
 * taps. Test classes that use it name Phone.ScreenSurface in @Config(shadows = ...) and run with
 * GraphicsMode NATIVE so the bitmap holds real pixels.
 */
public final class Phone implements SurfaceHolder
{
	/** Each raw sound plays this long. */
	static final int SOUND_MS = 300;

	static Phone current;
	/** The status the game called System.exit with, or null; the game's call ends its thread only. */
	static volatile Integer exitStatus = null;

	final ActivityController<Main> controller;
	final Main main;
	final Bitmap bitmap;
	private final ReentrantLock lock = new ReentrantLock();
	private final List<Callback> callbacks = new ArrayList<Callback>();
	private volatile int frames = 0;

	/** Robolectric's SurfaceView, with this phone's holder. */
	@Implements(SurfaceView.class)
	public static class ScreenSurface extends ShadowSurfaceView
	{
		@Implementation
		protected SurfaceHolder getHolder()
		{
			return current;
		}
	}

	private Phone(int width, int height)
	{
		current = this;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkPermission(Permission perm, Object context)
			{
			}

			@Override
			public void checkExit(int status)
			{
				if (!(Thread.currentThread() instanceof GameThread))
					return;
				exitStatus = status;
				// An Error, which the game's catch (Exception) lets through: the thread ends quietly
				// and no error message takes the last frame.
				throw new ThreadDeath();
			}
		});
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		for (Callback c : new ArrayList<Callback>(callbacks))
		{
			c.surfaceCreated(this);
			c.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Starts Main on a screen of the given size. */
	static Phone start(int width, int height)
	{
		return new Phone(width, height);
	}

	SurfaceView view()
	{
		return (SurfaceView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
	}

	int frames()
	{
		return frames;
	}

	/** Waits for n more frames, letting the main looper run (sound completions) meanwhile. */
	void waitFrames(int n)
	{
		int target = frames + n;
		waitFor(() -> frames >= target, 20000 + n * 200);
	}

	/** Waits until the condition holds; fails after timeoutMs. */
	void waitFor(BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out after " + timeoutMs + " ms at frame " + frames);
			ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	void keyDown(int keyCode)
	{
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	void keyUp(int keyCode)
	{
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Presses and releases a key, each held for two frames. */
	void press(int keyCode)
	{
		keyDown(keyCode);
		waitFrames(2);
		keyUp(keyCode);
		waitFrames(2);
	}

	void touch(int action, int x, int y)
	{
		MotionEvent e = MotionEvent.obtain(0, System.currentTimeMillis(), action, x, y, 0);
		view().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the screen at x, y. */
	void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitFrames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		waitFrames(2);
	}

	/** The pixel last posted at x, y, as 0xRRGGBB. */
	int pixel(int x, int y)
	{
		lock.lock();
		try
		{
			return bitmap.getPixel(x, y) & 0xffffff;
		}
		finally
		{
			lock.unlock();
		}
	}

	/** Writes the last posted frame as a PNG. */
	void save(File file) throws IOException
	{
		file.getParentFile().mkdirs();
		lock.lock();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			lock.unlock();
		}
	}

	// SurfaceHolder: a canvas over the bitmap, and the callbacks the phone calls.

	@Override
	public Canvas lockCanvas()
	{
		lock.lock();
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty)
	{
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas)
	{
		frames++;
		lock.unlock();
	}

	@Override
	public void addCallback(Callback callback)
	{
		callbacks.add(callback);
	}

	@Override
	public void removeCallback(Callback callback)
	{
		callbacks.remove(callback);
	}

	@Override
	public boolean isCreating()
	{
		return false;
	}

	@Override
	public void setType(int type)
	{
	}

	@Override
	public void setFixedSize(int width, int height)
	{
	}

	@Override
	public void setSizeFromLayout()
	{
	}

	@Override
	public void setFormat(int format)
	{
	}

	@Override
	public void setKeepScreenOn(boolean screenOn)
	{
	}

	@Override
	public Rect getSurfaceFrame()
	{
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public Surface getSurface()
	{
		return null;
	}
}
