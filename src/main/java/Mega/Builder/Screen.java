package Mega.Builder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;

/**
 * The engine: the frame loop that shows an entity, key and touch input, soft key labels, the
 * progress bar, fades, the clip stack, drawing helpers and the device services.
 */
final class Screen
{
	/** The one Screen whose onDraw GameThread.requestRepaint calls. */
	private static final Screen instance = new Screen();
	/** The shared empty rectangle: sprites and frames without a box hold this very array. */
	static final short[] NULL_RECT = new short[4];

	static final int FRAME_MS = 40;
	private static final int FADE_MS = 320;
	private static final int PROGRESS_TOTAL = 0x10000;
	private static final int SOFT_PAD = 4;
	/** Keys that end the title picture (flags 16 and 32 together): select, key 5, soft keys. */
	private static final int TITLE_END_KEYS = 0x2000700;

	static Main theMidlet;
	static volatile int trueScreenWidth, trueScreenHeight;
	static int width, height, left, top, right, bottom, hMiddle, vMiddle;
	static int screenModeChangeCounter;
	private static int screenMode, sizedWidth, sizedHeight;

	static volatile Entity rootEntity;
	/** The entity painted by the last frame; fades keep painting it. */
	private static Entity lastRoot;
	private static boolean gameShowing;
	static long time, watchdog;
	static int tick, anim;
	/** Pixels a text too wide for its item has scrolled; counts up each frame, DialogItem restarts it. */
	static int marquee;
	static Throwable lastIgnoredException;
	static boolean enableDebug, enableSuspend;
	private static String errorMessage;
	private static long frameTime;
	private static final Paint paint = new Paint();

	// Keys, one bit each (see getKeyBit): up 0x2, left 0x4, right 0x20, down 0x40, select 0x100,
	// left soft key 0x200, right soft key 0x400, star 0x10000, back 0x40000 (the back key gives
	// it with the right soft key), pound 0x80000 and digit d 0x100000 << d, which the touch grid
	// also presses.
	private static int keysDown, keysPending, keysPressed, keysClicked;
	static volatile int getKey;
	private static boolean getKeyMode;
	/** The number typed in input mode, set when select ends it ("" when cancelled); null otherwise. */
	static volatile String input;
	private static StringBuffer typing;

	// Touch
	private static int touchX, touchY, touchBits, pointX, pointY;
	private static boolean touchMoved, touchGrid;

	// Soft keys: the command wanted, the one shown and its slide (0 in, 256 out).
	private static final int[] softWanted = { -1, -1 }, softShown = { -1, -1 }, softSlide = { 256, 256 };
	static int softSpaceTop, softSpaceBottom, softX, softY;

	// Progress and fades
	private static int progress;
	private static boolean progressActive;
	private static long progressPainted;
	private static int fadeColor = 0, fadeLevel = 256, fadeInStep = fadeStep(0);

	// Clip
	static int clipLeft, clipTop, clipRight, clipBottom, clipWidth, clipHeight;
	private static final int[] clipStack = new int[64];
	private static int clipDepth;

	// View over a scene placed by initScene, in 1/256 pixels.
	static int viewLeft, viewTop;
	/** When set, the view keeps this entity of the scene in the middle of the screen. */
	static Entity viewTrack;
	private static Entity sceneEntity;
	private static int sceneMode;

	static Sprite2Data arrows, achievements;

	// More games
	static int mgSetup;
	static int[] mgProducts = new int[0];
	static String[] mgBuyURI, mgCatURI;

	//////////////////////////////////////////////////////////
	//                       Set-up                         //
	//////////////////////////////////////////////////////////

	/**
	 * Keeps the activity, waits for the surface size and reads the more-games properties:
	 * mg-products (frame numbers of /mg.s2 counted from 0, separated by spaces or commas),
	 * mg-setup (1 unless given; 0 without products), mg-buy-uri and mg-cat-uri (one URI per
	 * product, separated by spaces, "-" for none).
	 */
	static void init(Main midlet)
	{
		theMidlet = midlet;
		while (trueScreenWidth <= 0 || trueScreenHeight <= 0)
			sleep(10);
		computeDimensions();
		time = System.currentTimeMillis();
		String products = midlet.getAppProperty("mg-products");
		if (products != null && products.trim().length() > 0)
		{
			String[] p = products.trim().split("[,\\s]+");
			mgProducts = new int[p.length];
			for (int i = 0; i < p.length; i++)
				mgProducts[i] = Integer.parseInt(p[i]);
			String setup = midlet.getAppProperty("mg-setup");
			mgSetup = (setup == null) ? 1 : Integer.parseInt(setup.trim());
			mgBuyURI = readUris(midlet.getAppProperty("mg-buy-uri"));
			mgCatURI = readUris(midlet.getAppProperty("mg-cat-uri"));
			// The main menu keeps a free slot for the entry; initMenu still hides it while mgSetup is 0.
			Dialog.MAIN_MENU[Dialog.MORE_GAMES_MAIN_MENU_INDEX] = 46;
		}
	}

	private static String[] readUris(String value)
	{
		if (value == null)
			return null;
		String[] uris = new String[mgProducts.length];
		String[] v = value.trim().split("\\s+");
		for (int i = 0; i < uris.length && i < v.length; i++)
			uris[i] = v[i].equals("-") ? null : v[i];
		return uris;
	}

	/**
	 * Text id of a product's line: the description (text 51, usually with the long-text bit
	 * 0x10000) of products 0..3 is string 124 + product; other texts are the same for all.
	 */
	static int getMoreGamesString(int product, int text)
	{
		return ((text & 0xFFFF) == 51 && product < 4) ? (text & ~0xFFFF) | (124 + product) : text;
	}

	static void loadResources(int progress) throws java.io.IOException
	{
		Storage pak = Storage.loadPackage(Storage.FILE_ALL_PAK, null, false, progress);
		arrows = pak.getSpriteData(0);
		achievements = pak.getSpriteData(1);
	}

	/** The game's screen is the whole surface, turned by screenMode * 90 degrees. */
	private static void computeDimensions()
	{
		sizedWidth = trueScreenWidth;
		sizedHeight = trueScreenHeight;
		boolean turned = (screenMode & 1) != 0;
		width = right = turned ? sizedHeight : sizedWidth;
		height = bottom = turned ? sizedWidth : sizedHeight;
		left = top = 0;
		hMiddle = width >> 1;
		vMiddle = height >> 1;
		screenModeChangeCounter++;
		moveView(0, 0, true);
	}

	/** Mode 0..3 turns the picture by 0, 90, 180 or 270 degrees (option 5). */
	static void setScreenMode(byte mode)
	{
		screenMode = mode & 3;
		computeDimensions();
	}

	static void optionChanged(int index, int value, int progress)
	{
		if (rootEntity != null)
			rootEntity.optionChanged(index, value, 0);
		advanceProgress(progress);
	}

	//////////////////////////////////////////////////////////
	//                       The loop                       //
	//////////////////////////////////////////////////////////

	/**
	 * Runs frames of frameMs with updatesPerFrame root updates each until the entity sets flag 1
	 * or durationMs pass (0: no limit), then sets its flag 2 and gives the previous root back.
	 * Dialogs call it again from inside the root's update.
	 */
	static void show(Entity entity, int frameMs, int updatesPerFrame, int durationMs)
	{
		Entity previous = rootEntity;
		boolean wasGameShowing = gameShowing;
		entity.set(3, false);
		rootEntity = entity;
		gameShowing |= (entity == Entity.game);
		long end = System.currentTimeMillis() + durationMs;
		while (!entity.is(1) && (durationMs <= 0 || time < end))
		{
			long start = beginFrame(true);
			for (int i = 0; i < updatesPerFrame && !entity.isAnyOf(3); i++)
				entity.update();
			if (entity.is(48) && (keysClicked & TITLE_END_KEYS) != 0)
				entity.set(1, true);
			Sound.updateSound();
			endFrame(start, frameMs);
		}
		entity.set(2, true);
		rootEntity = previous;
		gameShowing = wasGameShowing;
	}

	private static long beginFrame(boolean fadingIn)
	{
		long now = System.currentTimeMillis();
		watchdog += now - time;
		time = now;
		tick++;
		anim = (tick >> 2) & 1;
		marquee++;
		synchronized (Screen.class)
		{
			keysClicked = keysPending;
			keysPending = 0;
			keysPressed = keysDown | keysClicked;
		}
		if (trueScreenWidth != sizedWidth || trueScreenHeight != sizedHeight)
			computeDimensions();
		for (int side = 0; side < 2; side++)
		{
			if (softShown[side] != softWanted[side])
			{
				if (softShown[side] == -1 || (softSlide[side] += 64) >= 256)
				{
					softShown[side] = softWanted[side];
					softSlide[side] = 256;
				}
			}
			else if (softShown[side] != -1 && softSlide[side] > 0)
				softSlide[side] = Math.max(0, softSlide[side] - 64);
		}
		if (fadingIn && fadeLevel > 0)
			fadeLevel = Math.max(0, fadeLevel - fadeInStep);
		if (viewTrack != null)
			moveView((viewTrack.posX - hMiddle) << 8, (viewTrack.posY - vMiddle) << 8, false);
		return now;
	}

	private static void endFrame(long start, int frameMs)
	{
		if (rootEntity != null)
			lastRoot = rootEntity;
		GameThread.requestRepaint(instance);
		frameTime = System.currentTimeMillis() - start;
		if (frameTime < frameMs)
			sleep(frameMs - frameTime);
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Paints a frame: the root (or the last one), soft keys, fade, progress, typed number, debug. */
	void onDraw(Canvas c)
	{
		int save = c.save();
		if (screenMode == 1)
			c.translate(sizedWidth, 0);
		else if (screenMode == 2)
			c.translate(sizedWidth, sizedHeight);
		else if (screenMode == 3)
			c.translate(0, sizedHeight);
		c.rotate(screenMode * 90);
		Graphics g = new Graphics(c);
		resetClip(g);
		paint.setTextSize(Math.max(12, Math.min(width, height) / 24));
		if (errorMessage != null)
		{
			clear(g, 0);
			paint.setColor(0xffffffff);
			drawLines(c, errorMessage, left + SOFT_PAD, top + SOFT_PAD, width - (SOFT_PAD << 1));
			c.restoreToCount(save);
			return;
		}
		clear(g, fadeColor);
		if (!progressActive && fadeLevel < 256 && lastRoot != null)
		{
			lastRoot.paint(g);
			lastRoot.paintOverlay(g);
			resetClip(g);
			paintSoftkeys(g);
			if (fadeLevel > 0)
			{
				paint.setColor((fadeLevel << 24) | (fadeColor & 0xffffff));
				c.drawRect(left, top, right, bottom, paint);
			}
		}
		if (progressActive)
		{
			int w = (width << 1) / 3, h = Math.max(6, height / 60), x = hMiddle - (w >> 1), y = bottom - height / 6;
			int lum = ((fadeColor >> 16) & 0xff) * 3 + ((fadeColor >> 8) & 0xff) * 6 + (fadeColor & 0xff);
			drawFramedBox(g, x, y, w, h, 1, fadeColor, lum > 1280 ? 0 : 0xffffff);
			g.setColor(lum > 1280 ? 0 : 0xffffff);
			g.fillRect(x, y, (int)((long)w * Math.min(progress, PROGRESS_TOTAL) / PROGRESS_TOTAL), h);
		}
		String typed;
		synchronized (Screen.class)
		{
			typed = (typing == null) ? null : "# " + typing + "_";
		}
		if (enableDebug)
		{
			Runtime r = Runtime.getRuntime();
			drawOverlayText(c, "frame " + frameTime + " ms  tick " + tick + "  watchdog " + watchdog
					+ "  mem " + ((r.totalMemory() - r.freeMemory()) >> 10) + "/" + (r.totalMemory() >> 10) + " KB"
					+ (lastIgnoredException == null ? "" : "  " + lastIgnoredException), left + SOFT_PAD, top + SOFT_PAD);
		}
		// Over the debug lines, so a code typed to turn them off can be read.
		if (typed != null)
			drawOverlayText(c, typed, hMiddle - (int)(paint.measureText(typed) / 2), top + SOFT_PAD);
		c.restoreToCount(save);
	}

	/** White text on a black band. */
	private static void drawOverlayText(Canvas c, String text, int x, int y)
	{
		float w = paint.measureText(text), lines = 1 + (int)(w / Math.max(1, width - x));
		paint.setColor(0xb0000000);
		c.drawRect(x - SOFT_PAD, y - SOFT_PAD, Math.min(right, x + w + SOFT_PAD), y + paint.getTextSize() * 1.2f * lines + SOFT_PAD, paint);
		paint.setColor(0xffffffff);
		drawLines(c, text, x, y, width - x);
	}

	private static void drawLines(Canvas c, String text, int x, int y, int w)
	{
		float size = paint.getTextSize();
		for (int start = 0; start < text.length(); y += (int)(size * 1.2f))
		{
			int n = Math.max(1, paint.breakText(text, start, text.length(), true, w, null));
			c.drawText(text, start, start + n, x, y + size, paint);
			start += n;
		}
	}

	/** Shows the message on screen instead of the game and logs it. */
	static void showError(String message)
	{
		Main.logMessage(message);
		errorMessage = message;
		GameThread.requestRepaint(instance);
	}

	/**
	 * The activity is paused: with suspend enabled the sound stops and a running game opens its
	 * pause menu (flag 524288) on its next update.
	 */
	static void hideNotify()
	{
		if (enableSuspend)
		{
			Sound.onPaused();
			Entity g = Entity.game;
			if (gameShowing && g != null && !g.is(1024))
				g.set(524288, true);
		}
		showNotify();
	}

	/** The activity is back: keys held before are forgotten, the next frame repaints. */
	static synchronized void showNotify()
	{
		keysDown = keysPending = 0;
	}

	//////////////////////////////////////////////////////////
	//                 Progress and fades                   //
	//////////////////////////////////////////////////////////

	/** Shows the progress bar and returns the total the loaders share. */
	static int initProgress()
	{
		progress = 0;
		progressActive = true;
		progressPainted = System.currentTimeMillis();
		GameThread.requestRepaint(instance);
		return PROGRESS_TOTAL;
	}

	static int advanceProgress(int amount)
	{
		if (progressActive)
		{
			progress += amount;
			long now = System.currentTimeMillis();
			if (now - progressPainted >= 100)
			{
				progressPainted = now;
				GameThread.requestRepaint(instance);
			}
		}
		return amount;
	}

	/** Completes the bar, painting it full when paint is set, and ends it. */
	static void endProgress(boolean paint)
	{
		progress = PROGRESS_TOTAL;
		if (paint && progressActive)
			GameThread.requestRepaint(instance);
		progressActive = false;
	}

	private static int fadeStep(int durationMs)
	{
		return Math.max(1, (256 * FRAME_MS) / (durationMs <= 0 ? FADE_MS : durationMs));
	}

	/** The next frames begin from the colour and fade to the picture over durationMs (0: default). */
	static void fadeIn(int durationMs, int color)
	{
		fadeColor = color;
		fadeLevel = 256;
		fadeInStep = fadeStep(durationMs);
	}

	/**
	 * Fades the last picture to the colour over durationMs (0: default), fading the sound out too
	 * when fadeSound is set, and returns when the screen is all colour.
	 */
	static void fadeOut(boolean fadeSound, int color, int durationMs)
	{
		if (fadeSound)
			Sound.fade(-5);
		fadeColor = color;
		int step = fadeStep(durationMs);
		while (fadeLevel < 256)
		{
			long start = beginFrame(false);
			fadeLevel = Math.min(256, fadeLevel + step);
			Sound.updateSound();
			endFrame(start, FRAME_MS);
		}
	}

	static boolean isFading()
	{
		return fadeLevel > 0;
	}

	//////////////////////////////////////////////////////////
	//                        Input                         //
	//////////////////////////////////////////////////////////

	/**
	 * The bit of an Android key code: D-pad, centre and enter select (0x100), menu is the left
	 * soft key (0x200), back the right soft key and back (0x400 | 0x40000), digits 0..9 are
	 * 0x100000 << digit, star (0x10000) opens number entry, pound (0x80000) throws right.
	 */
	static int getKeyBit(int keyCode)
	{
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			return 0x100000 << (keyCode - KeyEvent.KEYCODE_0);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				return 0x2;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 0x4;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 0x20;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 0x40;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return 0x100;
			case KeyEvent.KEYCODE_MENU:
				return 0x200;
			case KeyEvent.KEYCODE_BACK:
				return 0x40400;
			case KeyEvent.KEYCODE_STAR:
				return 0x10000;
			case KeyEvent.KEYCODE_POUND:
				return 0x80000;
		}
		return 0;
	}

	/** A key held down clicks once; in get-key mode or input mode the key goes there instead. */
	static synchronized void keyPressed(int keyCode)
	{
		int bit = getKeyBit(keyCode);
		if (getKeyMode)
		{
			getKeyMode = false;
			getKey = keyCode;
		}
		else if (typing != null)
		{
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			{
				if (typing.length() < 9)
					typing.append((char)('0' + keyCode - KeyEvent.KEYCODE_0));
			}
			else if ((bit & 0x700) != 0)
				endInput((bit & 0x300) != 0);
		}
		else
			press(bit);
	}

	static synchronized void keyReleased(int keyCode)
	{
		keysDown &= ~getKeyBit(keyCode);
	}

	/** Nothing is pressed while a number is typed. */
	private static synchronized void press(int bits)
	{
		if (typing == null)
		{
			keysPending |= bits & ~keysDown;
			keysDown |= bits;
		}
	}

	private static synchronized void release(int bits)
	{
		keysDown &= ~bits;
	}

	private static void click(int bits)
	{
		press(bits);
		release(bits);
	}

	/** Select or the left soft key hands the typed number over; back or the right soft key cancels. */
	private static synchronized void endInput(boolean accept)
	{
		input = accept ? typing.toString() : "";
		typing = null;
	}

	static int getKeysPressed()
	{
		return keysPressed;
	}

	static int getKeysClicked()
	{
		return keysClicked;
	}

	static void resetKeyClickedState()
	{
		keysClicked = 0;
	}

	/** The next key press is not a click: its key code goes to getKey. */
	static synchronized void activateGetKeyMode()
	{
		getKey = 0;
		getKeyMode = true;
	}

	/** Typed digits collect on screen until select puts them into input. */
	static synchronized void activateInputMode()
	{
		input = null;
		typing = new StringBuffer();
	}

	/**
	 * Touch: a tap on a soft key label (the bottom quarter-width corner, an eighth of the height
	 * high) clicks that soft key. In play the screen is the 3 by 3 number pad (1 top left ... 9
	 * bottom right), held while touched. Elsewhere a tap is select and a drag steps up, down,
	 * left or right once per tenth of the screen. In input mode touches press nothing and a
	 * release ends the entry.
	 */
	static void pointerPressed(int x, int y)
	{
		toScreen(x, y);
		touchX = pointX;
		touchY = pointY;
		touchMoved = touchGrid = false;
		touchBits = 0;
		for (int side = 0; side < 2; side++)
			if (softWanted[side] != -1 && touchY >= bottom - height / 8
					&& (side == 0 ? touchX < left + width / 4 : touchX >= right - width / 4))
				touchBits = 0x200 << side;
		if (touchBits == 0 && rootEntity instanceof Game)
		{
			touchGrid = true;
			touchBits = gridBit(touchX, touchY);
		}
		press(touchBits);
	}

	static void pointerDragged(int x, int y)
	{
		toScreen(x, y);
		if (touchGrid)
		{
			int bit = gridBit(pointX, pointY);
			if (bit != touchBits)
			{
				release(touchBits);
				press(touchBits = bit);
			}
		}
		else if (touchBits == 0)
		{
			int step = Math.max(16, Math.min(width, height) / 10), dx = pointX - touchX, dy = pointY - touchY;
			if (Math.abs(dy) >= step)
			{
				click(dy > 0 ? 0x40 : 0x2);
				touchY = pointY;
				touchMoved = true;
			}
			if (Math.abs(dx) >= step)
			{
				click(dx > 0 ? 0x20 : 0x4);
				touchX = pointX;
				touchMoved = true;
			}
		}
	}

	static void pointerReleased(int x, int y)
	{
		pointerDragged(x, y);
		release(touchBits);
		if (typing != null)
			endInput(true);
		else if (!touchGrid && touchBits == 0 && !touchMoved)
			click(0x100);
		touchBits = 0;
	}

	/** Surface to screen coordinates (undoing setScreenMode's turn) into pointX, pointY. */
	private static void toScreen(int x, int y)
	{
		pointX = x;
		pointY = y;
		if (screenMode == 1)
		{
			pointX = y;
			pointY = sizedWidth - x;
		}
		else if (screenMode == 2)
		{
			pointX = sizedWidth - x;
			pointY = sizedHeight - y;
		}
		else if (screenMode == 3)
		{
			pointX = sizedHeight - y;
			pointY = x;
		}
	}

	private static int gridBit(int x, int y)
	{
		int col = Math.max(0, Math.min(2, (x - left) * 3 / width));
		int row = Math.max(0, Math.min(2, (y - top) * 3 / height));
		return 0x200000 << (row * 3 + col);
	}

	//////////////////////////////////////////////////////////
	//                      Soft keys                       //
	//////////////////////////////////////////////////////////

	/** Side 0 left, 1 right; cmd -21 pause, -22 exit, -23 back, -24 select (string 99 - cmd), -1 none. */
	static void setSoftkeyLabel(int side, int cmd)
	{
		softWanted[side] = cmd;
	}

	static boolean isSoftkeyAnimationDone()
	{
		for (int side = 0; side < 2; side++)
			if (softShown[side] != softWanted[side] || (softShown[side] != -1 && softSlide[side] != 0))
				return false;
		return true;
	}

	/** The labels sit in the bottom corners: the room they take below, none above. */
	static void computeSoftSpace()
	{
		softSpaceTop = 0;
		softSpaceBottom = Text.lineHeight[0] + (SOFT_PAD << 1);
	}

	/**
	 * Places a w by h box in a corner (bit 0 right, bit 1 top), padded, above a soft key label
	 * shown in that bottom corner.
	 */
	static void computeSoftPos(int corner, int w, int h, int padX, int padY)
	{
		softX = ((corner & 1) != 0) ? right - padX - w : left + padX;
		if ((corner & 2) != 0)
			softY = top + padY;
		else
		{
			computeSoftSpace();
			softY = bottom - padY - h - ((softShown[corner & 1] != -1) ? softSpaceBottom : 0);
		}
	}

	/** Labels need the loaded language's words. */
	private static void paintSoftkeys(Graphics g)
	{
		if (Text.getLoadedText() < 0)
			return;
		computeSoftSpace();
		for (int side = 0; side < 2; side++)
			if (softShown[side] != -1)
			{
				int id = 99 - softShown[side];
				Text.setStringFormat(id, 0, 0);
				int w = Text.getTextWidth(id) + (SOFT_PAD << 1), h = softSpaceBottom;
				int x = (side == 0) ? left : right - w, y = bottom - h + ((softSlide[side] * h) >> 8);
				drawFramedBox(g, x, y, w, h + 2, 2, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld], Dialog.FRAME_COLOR);
				Text.drawText(g, id, x + SOFT_PAD, y + SOFT_PAD, false, w);
			}
	}

	//////////////////////////////////////////////////////////
	//                       Drawing                        //
	//////////////////////////////////////////////////////////

	static void clear(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(left, top, width, height);
	}

	private static void setClipFields(int l, int t, int r, int b)
	{
		clipLeft = l;
		clipTop = t;
		clipRight = Math.max(l, r);
		clipBottom = Math.max(t, b);
		clipWidth = clipRight - l;
		clipHeight = clipBottom - t;
	}

	private static void resetClip(Graphics g)
	{
		clipDepth = 0;
		setClipFields(left, top, right, bottom);
		g.setClip(left, top, width, height);
	}

	/** Saves the current clip. */
	static void pushClip()
	{
		int i = (clipDepth++) << 2;
		clipStack[i] = clipLeft;
		clipStack[i + 1] = clipTop;
		clipStack[i + 2] = clipRight;
		clipStack[i + 3] = clipBottom;
	}

	/** Saves the current clip and narrows it to the rectangle. */
	static void pushClip(Graphics g, int x, int y, int w, int h)
	{
		pushClip();
		clipRect(g, x, y, w, h);
	}

	/** Gives back the saved clip, setting it on g when apply is set. */
	static void popClip(Graphics g, boolean apply)
	{
		int i = (--clipDepth) << 2;
		setClipFields(clipStack[i], clipStack[i + 1], clipStack[i + 2], clipStack[i + 3]);
		if (apply)
			g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/** Narrows the clip to its intersection with the rectangle. */
	static void clipRect(Graphics g, int x, int y, int w, int h)
	{
		setClipFields(Math.max(x, clipLeft), Math.max(y, clipTop), Math.min(x + w, clipRight), Math.min(y + h, clipBottom));
		g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/** True when box (x, y, w, h relative to the point) overlaps the clip. */
	static boolean isOnScreenPixel(int x, int y, short[] box)
	{
		x += box[0];
		y += box[1];
		return box[2] > 0 && box[3] > 0 && x < clipRight && x + box[2] > clipLeft && y < clipBottom && y + box[3] > clipTop;
	}

	static void drawFramedBox(Graphics g, int x, int y, int w, int h, int frame, int boxColor, int frameColor)
	{
		g.setColor(frameColor);
		g.fillRect(x, y, w, h);
		g.setColor(boxColor);
		g.fillRect(x + frame, y + frame, w - (frame << 1), h - (frame << 1));
	}

	/**
	 * A filled triangle in the current colour, pointing as the sprite transform turns a right
	 * arrow: 0, 1 right; 2, 3 left (pixels wide, 2 * pixels - 1 high); 4, 5 down; 6, 7 up.
	 */
	static void drawArrow(Graphics g, int flip, int x, int y, int pixels)
	{
		int p = pixels - 1, d = p << 1;
		if (flip < 2)
			g.fillTriangle(x, y, x, y + d, x + p, y + p);
		else if (flip < 4)
			g.fillTriangle(x + p, y, x + p, y + d, x, y + p);
		else if (flip < 6)
			g.fillTriangle(x, y, x + d, y, x + p, y + p);
		else
			g.fillTriangle(x, y + p, x + d, y + p, x + p, y);
	}

	/**
	 * The arrows sprite either side of an item w wide (x its left, or its middle when center),
	 * pointing at it when inward, away from it otherwise; animated ones move with anim.
	 */
	static void drawSelectedArrows(Graphics g, int x, int y, int w, int h, boolean inward, boolean center, boolean animated)
	{
		int aw = arrows.box[2], shift = animated ? anim : 0;
		int l = (center ? x - (w >> 1) : x) - aw - shift, ay = y + ((h - arrows.box[3]) >> 1);
		arrows.paint(g, l, ay, inward ? 1 : -1, 0);
		arrows.paint(g, l + aw + w + (shift << 1), ay, inward ? -1 : 1, 0);
	}

	//////////////////////////////////////////////////////////
	//                    Views and scenes                  //
	//////////////////////////////////////////////////////////

	/**
	 * Places an entity without a place of its own: mode bit 1 centres it across, bit 2 down,
	 * where it fits; a larger one starts at the top left and moves with moveView.
	 */
	static void initScene(Entity entity, int mode)
	{
		sceneEntity = entity;
		sceneMode = mode;
		moveView(0, 0, false);
	}

	/** Moves the view by (or, not relative, to) dx, dy in 1/256 pixels, kept inside the scene. */
	static void moveView(int dx, int dy, boolean relative)
	{
		viewLeft = (relative ? viewLeft : 0) + dx;
		viewTop = (relative ? viewTop : 0) + dy;
		int w = 0, h = 0;
		if (sceneEntity != null)
		{
			w = sceneEntity.getPixelWidth();
			h = sceneEntity.getPixelHeight();
		}
		viewLeft = Math.max(0, Math.min(viewLeft, Math.max(0, w - width) << 8));
		viewTop = Math.max(0, Math.min(viewTop, Math.max(0, h - height) << 8));
		if (sceneEntity != null)
		{
			sceneEntity.posX = (((sceneMode & 1) != 0 && w < width) ? hMiddle - (w >> 1) : left) - (viewLeft >> 8);
			sceneEntity.posY = (((sceneMode & 2) != 0 && h < height) ? vMiddle - (h >> 1) : top) - (viewTop >> 8);
		}
	}

	//////////////////////////////////////////////////////////
	//                       Device                         //
	//////////////////////////////////////////////////////////

	/** Vibrates only while option 2 (vibration) is on. */
	static void vibrate(int ms)
	{
		if (Storage.isOptionOn(Storage.OPTION_VIBRATION))
		{
			Vibrator v = (Vibrator)theMidlet.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null)
				v.vibrate(ms);
		}
	}

	/** Opens the URL in another app; false when nothing can open it. */
	static boolean launchUrl(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			theMidlet.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
