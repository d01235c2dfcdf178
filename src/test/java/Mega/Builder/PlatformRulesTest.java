package Mega.Builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 3: the record stores under Storage, sprites loaded, animated and painted through Graphics and Image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bench.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformRulesTest
{
	static final int BACK = 0xFF000080;

	/** Forgets Storage's cache of the data slots, as a new process starts without it. */
	static void dropDataCache() throws Exception
	{
		Field f = Storage.class.getDeclaredField("rmsData");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void optionsAndDataSlotsAreReadBackFromTheRecordStores() throws Exception
	{
		Bench.start();
		// The first start stores the chosen language, as GameThread does.
		Storage.setOptionValue(Storage.OPTION_LANGUAGE, 1, 0, true, true);
		Storage.setOptionValue(Storage.OPTION_VIBRATION, 1, 0, false, true);
		Storage.setOptionValue(Storage.OPTION_SOUND, 1, 0, false, true);
		Storage.saveData(Storage.RMS_DATA_GAME_STATS, new byte[] { 1, 2, 3 }, 0, 3);
		Storage.synchronizeData();
		Storage.saveData(Storage.RMS_DATA_HIGHSCORE2, new byte[] { 9, 8, 7, 6, 5 }, 1, 3);
		Storage.saveData(Storage.RMS_DATA_GAME_STATS, new byte[] { 4, 5 }, 0, 2);
		Storage.synchronizeData();

		System.arraycopy(Storage.optionDefaults, 0, Storage.optionSelections, 0, Storage.OPTION_COUNT);
		dropDataCache();
		Storage.loadOptions(0);
		assertEquals(1, Storage.getOption(Storage.OPTION_VIBRATION));
		assertEquals(1, Storage.getOption(Storage.OPTION_SOUND));
		assertEquals(1, Storage.getOption(Storage.OPTION_LANGUAGE));
		assertArrayEquals(new byte[] { 4, 5 }, Storage.loadData(Storage.RMS_DATA_GAME_STATS));
		assertArrayEquals(new byte[] { 8, 7, 6 }, Storage.loadData(Storage.RMS_DATA_HIGHSCORE2));
		assertFalse(Storage.hasData(Storage.RMS_DATA_SAVEGAME));
	}

	/** The arrow of "/all" (a triangle pointing right) painted as it is and mirrored (frame -1). */
	@Test
	public void spriteIsPaintedPixelForPixelAndMirrored() throws Exception
	{
		Bench.start();
		Sprite2Data arrow = Storage.loadPackage(Storage.FILE_ALL_PAK, null, false, 0).getSpriteData(0);
		short[] r = arrow.getImageBoundingRect(1);
		int w = r[2], h = r[3];
		Bitmap b = Bitmap.createBitmap(2 * w + 8, h + 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(BACK);
		Graphics g = new Graphics(new Canvas(b));
		arrow.paint(g, 2 - r[0], 4 - r[1], 1, 0);
		arrow.paint(g, w + 6 - (arrow.box[2] - r[0] - w), 4 - r[1], -1, 0);

		assertEquals(0xFFFFD040, b.getPixel(2, 4 + h / 2));
		assertEquals(BACK, b.getPixel(2 + w - 1, 4));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int source = arrow.getPixel(1, r[0] + x, r[1] + y);
				int expected = (source >>> 24) == 0 ? BACK : source;
				assertEquals("at " + x + "," + y, expected, b.getPixel(2 + x, 4 + y));
				assertEquals("mirrored at " + x + "," + y, expected, b.getPixel(w + 6 + w - 1 - x, 4 + y));
			}
		assertEquals(BACK, b.getPixel(1, 4 + h / 2));
		assertEquals(BACK, b.getPixel(w + 6 + w, 4 + h / 2));
	}

	/** Screen's clip stack narrows the clip and then sets the wider one again. */
	@Test
	public void clipCutsPaintingAndWidensAgain() throws Exception
	{
		Bench.start();
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(BACK);
		Graphics g = new Graphics(new Canvas(b));
		g.setClip(0, 0, 10, 20);
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 20, 10);
		g.setClip(0, 0, 20, 20);
		g.setColor(0xFF0000);
		g.fillRect(0, 10, 20, 10);
		assertEquals(0xFF00FF00, b.getPixel(9, 5));
		assertEquals(BACK, b.getPixel(10, 5));
		assertEquals(0xFFFF0000, b.getPixel(19, 19));
		assertEquals(10, g.getClipX() + g.getClipWidth() - 10);
	}

	/**
	 * A reverse looping animation stepping a whole number of rounds lands on a frame of its
	 * sequence; a sprite set to a grid while animating keeps the grid.
	 */
	@Test
	public void animationStepsStayInTheSequenceAndGridStays() throws Exception
	{
		Bench.start();
		Sprite2Data arrow = Storage.loadPackage(Storage.FILE_ALL_PAK, null, false, 0).getSpriteData(0);
		Sprite2 sprite = new Sprite2(arrow);
		// 256 / -51 steps 5 frames back a tick: from the last of 3 frames to -3, a whole round.
		sprite.playback(new byte[] { 1, 1, 1 }, -51, true);
		sprite.update();
		assertEquals(1, sprite.frame);
		assertEquals(1, sprite.getRawFrame());

		sprite.playback(new byte[] { 1, 1, 1 }, 256, true);
		sprite.setGrid(new byte[] { 1, 1, 1, 1 }, 2);
		sprite.update();
		assertEquals(2 * arrow.box[2], sprite.getPixelWidth());
		assertEquals(2 * arrow.box[3], sprite.getPixelHeight());
	}

	/**
	 * Loaded with one palette, a sprite with a mirrored frame gets its images; with two, the second
	 * colour has the default collision box too.
	 */
	@Test
	public void spriteLoadsWithPalettes() throws Exception
	{
		Bench.start();
		Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF20A040);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Without the signature and IEND, as the sprite files keep images.
		byte[] image = Arrays.copyOfRange(png.toByteArray(), 8, png.size() - 12);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(file);
		d.writeByte(1);
		d.writeShort(4);
		d.writeShort(3);
		d.writeByte(1);
		d.write(new byte[] { 1, 4, 1, 1, 2, 1 });
		d.write(new byte[] { 0, 0, 1, -4 });
		d.writeShort(image.length);
		d.write(image);
		d.writeInt(image.length);
		d.write(image);

		Sprite2Data one = Sprite2Data.load(new ByteArrayInputStream(file.toByteArray()), new byte[][] { {} }, 0);
		assertEquals(0xFF20A040, one.getPixel(1, 1, 1));
		Sprite2Data two = Sprite2Data.load(new ByteArrayInputStream(file.toByteArray()), new byte[][] { {}, {} }, 0);
		assertArrayEquals(new short[] { 1, 1, 2, 1 }, two.altColors[0].getCollisionRect(1));
	}
}
