/*
 * Holds one Android Bitmap and makes new Images either from encoded bytes or from a region of
 * another Image turned by a Matrix.
 */
package Mega.Builder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * An image over an android.graphics.Bitmap, with MIDP's transforms (2 mirrors horizontally).
 */
final class Image
{
	final Bitmap bitmap;

	private Image(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	static Image createImage(byte[] data, int offset, int length)
	{
		Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
		// decodeByteArray gives null for data it cannot read, and that becomes an exception here.
		if (b == null)
			throw new IllegalArgumentException("Image data cannot be decoded");
		return new Image(b);
	}

	static Image createImage(Image src, int x, int y, int w, int h, int transform)
	{
		Matrix m = new Matrix();
		switch (transform)
		{
			case Sprite2Data.MIRROR: m.setScale(-1, 1); break;
			case Sprite2Data.MIRROR_ROTATE180: m.setScale(1, -1); break;
			case Sprite2Data.ROTATE180: m.setRotate(180); break;
			case Sprite2Data.ROTATE90: m.setRotate(90); break;
			case Sprite2Data.ROTATE270: m.setRotate(270); break;
			// The mirror is set first and the rotation is applied after it.
			case Sprite2Data.MIRROR_ROTATE90: m.setScale(-1, 1); m.postRotate(90); break;
			case Sprite2Data.MIRROR_ROTATE270: m.setScale(-1, 1); m.postRotate(270); break;
			default: break;
		}
		// For 90 and 270 degrees the result's width and height swap; false turns off filtering, so
		// pixels stay sharp.
		return new Image(Bitmap.createBitmap(src.bitmap, x, y, w, h, m, false));
	}

	int getWidth()
	{
		return bitmap.getWidth();
	}

	int getHeight()
	{
		return bitmap.getHeight();
	}

	void getRGB(int[] argb, int offset, int scanlength, int x, int y, int w, int h)
	{
		bitmap.getPixels(argb, offset, scanlength, x, y, w, h);
	}
}
