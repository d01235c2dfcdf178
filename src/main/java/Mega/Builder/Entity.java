package Mega.Builder;

import java.util.Random;

/**
 * Base of everything the engine shows: a flag word, a place, and the defaults that subclasses
 * override, plus the fixed-point helpers the game shares.
 */
class Entity
{
	static Random random = new Random();
	static Game game = null;

	int flags = 0;
	int posX, posY;

	boolean is(int flag)
	{
		return (flags & flag) == flag;
	}

	boolean isAnyOf(int mask)
	{
		return (flags & mask) != 0;
	}

	void set(int flag, boolean on)
	{
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	void toggle(int flag)
	{
		flags ^= flag;
	}

	/**
	 * Sets the first flags and clears the second.
	 */
	void onOff(int on, int off)
	{
		flags = (flags | on) & ~off;
	}

	void reset()
	{
		flags = 0;
	}

	void update()
	{
	}

	void paint(Graphics g)
	{
		paint(g, posX, posY);
	}

	void paint(Graphics g, int x, int y)
	{
	}

	void paintOverlay(Graphics g)
	{
	}

	int getWidth()
	{
		return getPixelWidth();
	}

	int getHeight()
	{
		return getPixelHeight();
	}

	int getPixelWidth()
	{
		return 0;
	}

	int getPixelHeight()
	{
		return 0;
	}

	/**
	 * Text colour of dialogs and their items, readable on Dialog.COLOR_BOX_BACKGROUND.
	 */
	int getColor()
	{
		return 0xffffff;
	}

	int getShadowColor()
	{
		return 0x000000;
	}

	int getBackColor()
	{
		return Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld];
	}

	void optionChanged(int id, int value, int progress)
	{
	}

	short[] getCollisionRect()
	{
		return Screen.NULL_RECT;
	}

	/**
	 * Square root in 24.8 fixed point: the root of n, times 256.
	 */
	static int fpSqrtFast(int n)
	{
		if (n <= 0)
			return 0;
		long v = (long)n << 16;
		long r = (long)Math.sqrt(v);
		while (r * r > v)
			r--;
		while ((r + 1) * (r + 1) <= v)
			r++;
		return (int)r;
	}

	/**
	 * True when rect (x, y, w, h, relative to the point x, y) overlaps camRect (x, y, w, h).
	 */
	static boolean intersectingRect(int[] rect, int x, int y, int[] camRect)
	{
		int left = x + rect[0];
		int top = y + rect[1];
		return (left < camRect[0] + camRect[2]) && (left + rect[2] > camRect[0])
			&& (top < camRect[1] + camRect[3]) && (top + rect[3] > camRect[1]);
	}

	/**
	 * An ease over 0..256 that overshoots and settles back: 0 at 0, 256 at 256.
	 */
	static int getRestitutedValue2(int t)
	{
		if (t <= 0)
			return 0;
		if (t >= 256)
			return 256;
		long d = t - 256;
		return (int)(256 + ((692 * d * d * d) >> 24) + ((436 * d * d) >> 16));
	}

	/**
	 * Blends each channel from one colour to another by s/256.
	 */
	static int scaleColor(int from, int to, int s)
	{
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int a = (from >> shift) & 0xff;
			int b = (to >> shift) & 0xff;
			result |= ((a + (((b - a) * s) >> 8)) & 0xff) << shift;
		}
		return result;
	}
}
