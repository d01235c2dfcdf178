import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds a sprite in Sprite2Data's format (see Sprite2Data._load): u8 frame count, u16 box width
 * and height, u8 chunk count and the sprite chunks, then per frame u8 offset x and y, u8 chunk
 * count and the frame chunks, u32 image length and the stripped PNG (no signature, no IEND).
 */
final class Spr
{
	private final int boxW, boxH;
	private final List<Frame> frames = new ArrayList<>();
	private final ByteArrayOutputStream sequences = new ByteArrayOutputStream();
	private int sequenceCount = 0;
	private int[][] refPoints = null;
	private int[] collision = null;
	private String charMap = null;

	private static final class Frame
	{
		BufferedImage img;
		int offX, offY;
		int[][] refPoints;
		int[] collision;
	}

	Spr(int boxW, int boxH)
	{
		this.boxW = boxW;
		this.boxH = boxH;
	}

	Spr frame(BufferedImage img)
	{
		return frame(img, 0, 0);
	}

	Spr frame(BufferedImage img, int offX, int offY)
	{
		Frame f = new Frame();
		f.img = img;
		f.offX = offX;
		f.offY = offY;
		frames.add(f);
		return this;
	}

	Spr emptyFrame()
	{
		return frame(null, 0, 0);
	}

	Spr frameCollision(int x, int y, int w, int h)
	{
		frames.get(frames.size() - 1).collision = new int[] { x, y, w, h };
		return this;
	}

	Spr frameRefPoints(int[][] xy)
	{
		frames.get(frames.size() - 1).refPoints = xy;
		return this;
	}

	Spr sequence(int ticks, int... frameNumbers)
	{
		sequences.write(ticks);
		sequences.write(frameNumbers.length);
		for (int f : frameNumbers)
			sequences.write(f);
		sequenceCount++;
		return this;
	}

	Spr refPoints(int[][] xy)
	{
		refPoints = xy;
		return this;
	}

	Spr collision(int x, int y, int w, int h)
	{
		collision = new int[] { x, y, w, h };
		return this;
	}

	Spr charMap(String map)
	{
		charMap = map;
		return this;
	}

	byte[] bytes()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			List<byte[]> chunks = new ArrayList<>();
			if (charMap != null)
			{
				byte[] b = new byte[charMap.length() * 2];
				for (int i = 0; i < charMap.length(); i++)
				{
					b[2 * i] = (byte)charMap.charAt(i);
					b[2 * i + 1] = (byte)(charMap.charAt(i) >> 8);
				}
				chunks.add(chunk(-3, b));
			}
			if (sequenceCount > 0)
			{
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(sequenceCount);
				sequences.writeTo(b);
				chunks.add(chunk(-1, b.toByteArray()));
			}
			if (refPoints != null)
				chunks.add(values(2, -8, refPoints));
			if (collision != null)
				chunks.add(values(1, 8, new int[][] { collision }));
			d.writeByte(frames.size());
			d.writeShort(boxW);
			d.writeShort(boxH);
			d.writeByte(chunks.size());
			for (byte[] c : chunks)
				d.write(c);
			for (Frame f : frames)
			{
				d.writeByte(f.offX);
				d.writeByte(f.offY);
				d.writeByte((f.refPoints != null ? 1 : 0) + (f.collision != null ? 1 : 0));
				if (f.refPoints != null)
					d.write(values(2, -8, f.refPoints));
				if (f.collision != null)
					d.write(values(1, 8, new int[][] { f.collision }));
				byte[] image = f.img == null ? new byte[0] : stripped(png(f.img));
				d.writeInt(image.length);
				d.write(image);
			}
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Chunk id, then a u16 length for negative ids or a u8 length for the others, then the body. */
	private static byte[] chunk(int id, byte[] body)
	{
		if (id >= 0 && body.length > 255)
			throw new IllegalArgumentException("chunk " + id + " too long");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(id);
		if (id < 0)
			b.write(body.length >> 8);
		b.write(body.length);
		b.write(body, 0, body.length);
		return b.toByteArray();
	}

	/** Values as bytes under smallId, or as u16 under largeId when one exceeds a byte. */
	private static byte[] values(int smallId, int largeId, int[][] rows)
	{
		boolean large = false;
		for (int[] row : rows)
			for (int v : row)
				large |= v < 0 || v > 255;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int[] row : rows)
			for (int v : row)
			{
				if (large)
					b.write(v >> 8);
				b.write(v);
			}
		return chunk(large ? largeId : smallId, b.toByteArray());
	}

	/** PNG without the 8-byte signature and the 12-byte IEND chunk, so IHDR comes first. */
	private static byte[] stripped(byte[] png)
	{
		if (png[12] != 'I' || png[13] != 'H' || png[png.length - 8] != 'I' || png[png.length - 7] != 'E')
			throw new IllegalStateException("unexpected PNG layout");
		return Arrays.copyOfRange(png, 8, png.length - 12);
	}

	static BufferedImage rect(int w, int h, int argb)
	{
		return shape(w, h, argb, 0);
	}

	/** One solid shape filling w x h: kind 0 rect, 1 oval, 2 triangle right, 3 triangle up, 4 star. */
	static BufferedImage shape(int w, int h, int argb, int kind)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(argb, true));
		if (kind == 0)
			g.fillRect(0, 0, w, h);
		else if (kind == 1)
			g.fillOval(0, 0, w, h);
		else if (kind == 2)
			g.fillPolygon(new int[] { 0, w, 0 }, new int[] { 0, h / 2, h }, 3);
		else if (kind == 3)
			g.fillPolygon(new int[] { w / 2, w, 0 }, new int[] { 0, h, h }, 3);
		else
		{
			Polygon star = new Polygon();
			for (int i = 0; i < 10; i++)
			{
				double r = (i % 2 == 0 ? 0.5 : 0.2) * Math.min(w, h), a = Math.PI * (i / 5.0 - 0.5);
				star.addPoint((int)Math.round(w / 2.0 + r * Math.cos(a)), (int)Math.round(h / 2.0 + r * Math.sin(a)));
			}
			g.fillPolygon(star);
		}
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			return b.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
