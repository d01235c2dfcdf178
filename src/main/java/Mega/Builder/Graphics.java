/*
 * Draws the game's shapes and images onto an Android Canvas through one shared Paint, whose colour
 * and fill or stroke style each call sets before drawing. The clip and a saved canvas state live
 * in the object, so each call depends on what earlier calls left set. Mirrored regions are drawn
 * through a flipped canvas rather than through a new bitmap.
 */
package Mega.Builder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * The drawing surface the game paints on, over an android.graphics.Canvas. Colours are 0xRRGGBB,
 * anchor 0 is the top left corner and transform 2 mirrors horizontally, as in MIDP.
 */
final class Graphics
{
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private int color = 0;
	private int clipSave;
	private int clipX, clipY, clipWidth, clipHeight;

	Graphics(Canvas canvas)
	{
		this.canvas = canvas;
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		// Saving here gives setClip a level to restore to; the clip fields start as the whole
		// canvas.
		clipSave = canvas.save();
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
		setColor(0);
	}

	Canvas getCanvas()
	{
		return canvas;
	}

	void setColor(int rgb)
	{
		color = rgb & 0xffffff;
		// The alpha byte is forced opaque, so the top byte of rgb has no effect.
		paint.setColor(0xff000000 | color);
	}

	int getColor()
	{
		return color;
	}

	void fillRect(int x, int y, int w, int h)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	void drawRect(int x, int y, int w, int h)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		// A zero stroke width is a one-pixel hairline, and the half-pixel shift puts it on pixel
		// centres, so the outline covers columns x to x + w.
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
	}

	void drawLine(int x1, int y1, int x2, int y2)
	{
		paint.setStrokeWidth(0);
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
	}

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		Path p = new Path();
		p.moveTo(x1, y1);
		p.lineTo(x2, y2);
		p.lineTo(x3, y3);
		p.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(p, paint);
	}

	/**
	 * Replaces the clip; it may be larger than the one before.
	 */
	void setClip(int x, int y, int w, int h)
	{
		// Canvas clips can only shrink, so the previous clip is undone by restoring to the saved
		// count before saving and clipping again.
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	int getClipX()
	{
		return clipX;
	}

	int getClipY()
	{
		return clipY;
	}

	int getClipWidth()
	{
		return clipWidth;
	}

	int getClipHeight()
	{
		return clipHeight;
	}

	void drawImage(Image img, int x, int y, int anchor)
	{
		if (img != null)
			canvas.drawBitmap(img.bitmap, x, y, paint);
	}

	void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
	{
		if (img == null)
			return;
		if (transform != Sprite2Data.MIRROR)
		{
			canvas.drawBitmap(Image.createImage(img, sx, sy, w, h, transform).bitmap, x, y, paint);
			return;
		}
		canvas.save();
		// Translating to x + w and scaling x by -1 maps local column 0 to screen x + w, so for x 5
		// and w 10 the region lands flipped on 5..15.
		canvas.translate(x + w, y);
		canvas.scale(-1, 1);
		canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(0, 0, w, h), paint);
		canvas.restore();
	}
}
