import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files, plain placeholders: assets/ (Storage packages and sprites),
 * res/raw/ (sounds) and res/drawable/icon.png. Run from the project root:
 *   javac -d /tmp/tools-out tools/*.java && java -cp /tmp/tools-out MakeData .
 * The play data ("/game", worlds, levels, "/bricks.s2") comes from GameData.make(assets).
 */
final class MakeData
{
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
	static final String[] LANGUAGES = { "en", "de" };
	/** Characters every font carries beside those of the texts. */
	static final String BASE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:/.,!?-'\"()%+";
	/** res/raw sounds: name, then the note length in ms and the notes in Hz. */
	static final String[] SOUND_NAMES = { "achievement_01", "collapse", "crash", "electric", "explosion", "explosion_1", "filler",
		"gameover01", "grenadebounce", "insertbrick", "insertbrickcomplete", "levelcomplete01", "pick", "title06" };
	static final int[][] SOUND_NOTES = { { 120, 1047, 1319, 1568 }, { 500, 110 }, { 300, 150 }, { 250, 1200 }, { 500, 80 }, { 400, 100 }, { 200, 500 },
		{ 200, 392, 330, 262 }, { 200, 700 }, { 200, 400 }, { 150, 660, 880 }, { 150, 784, 988, 1175, 1568 }, { 200, 880 }, { 150, 523, 659, 784, 1047 } };
	static final int OUTLINE = 0xFF202020;

	static File root = new File(".");
	private static String charMap = null;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		if (args.length > 0)
			root = new File(args[0]);
		File assets = new File(root, "assets"), raw = new File(root, "res/raw"), drawable = new File(root, "res/drawable");
		assets.mkdirs();
		raw.mkdirs();
		drawable.mkdirs();

		Pak txt = new Pak();
		for (int lang = 0; lang < LANGUAGES.length; lang++)
			txt.add(9, lang, textBody(texts(LANGUAGES[lang])));
		txt.write(new File(assets, "txt"));
		new Pak().add(5, 0, font(13, false, 0xFFFFFFFF)).write(new File(assets, "font"));

		// Arrows (frame 1 points right, -1 is painted mirrored) and achievement stars (1 empty, 2 full).
		new Pak().add(5, 0, new Spr(10, 12).frame(Spr.shape(10, 12, 0xFFFFD040, 2)).bytes())
			.add(5, 1, new Spr(16, 16).frame(Spr.shape(16, 16, 0xFF8A8A8A, 4)).frame(Spr.shape(16, 16, 0xFFFFD700, 4)).bytes())
			.write(new File(assets, "all"));

		// Menu: background tile per world, four falling bricks (lying, standing), the logo, music and beep.
		Spr tiles = new Spr(32, 32);
		for (int color : new int[] { 0xFF2B6A9E, 0xFF5F7F2E, 0xFFA8443A, 0xFF86703E })
			tiles.frame(Spr.rect(32, 32, color));
		Pak menu = new Pak().add(5, 0, tiles.bytes());
		int[] brickColors = { 0xFF0D58FF, 0xFFFF2600, 0xFFFFFF04, 0xFF5BEB00 };
		for (int i = 0; i < 4; i++)
			menu.add(5, 1 + i, new Spr(24, 24).frame(Spr.rect(24, 12, brickColors[i]), 0, 6).frame(Spr.rect(12, 24, brickColors[i]), 6, 0).bytes());
		menu.add(5, 5, new Spr(160, 36).frame(label(new BufferedImage(160, 36, BufferedImage.TYPE_INT_ARGB), "Builder", 28)).bytes())
			.add(8, 35, sound("title06")).add(8, 36, tone(1500, 80))
			.write(new File(assets, "menu"));

		// Win and lose scenes: a tower with a star on top, or the bricks fallen apart in the dark.
		new Pak().add(5, 0, new Spr(200, 160).frame(picture(200, 160, 0xFF8CC8F0, new int[][] { { 0, 0, 136, 200, 24, 0xFF4CA03C },
			{ 0, 76, 112, 48, 24, 0xFF0D58FF }, { 0, 76, 88, 48, 24, 0xFFFF2600 }, { 0, 76, 64, 48, 24, 0xFFFFFF04 }, { 4, 70, 4, 60, 60, 0xFFFFD700 } })).bytes())
			.add(8, 34, sound("levelcomplete01")).write(new File(assets, "win"));
		new Pak().add(5, 0, new Spr(200, 160).frame(picture(200, 160, 0xFF303848, new int[][] { { 0, 0, 136, 200, 24, 0xFF505050 },
			{ 0, 30, 112, 48, 24, 0xFF0D58FF }, { 0, 120, 118, 24, 48, 0xFFFF2600 }, { 0, 70, 124, 48, 12, 0xFFFFFF04 }, { 1, 150, 20, 30, 30, 0xFFE0E0E0 } })).bytes())
			.add(8, 34, sound("gameover01")).write(new File(assets, "lose"));

		// Intro: two pictures; title: the title picture; more games: one picture per product.
		write(new File(assets, "splash.s2"), new Spr(176, 120)
			.frame(picture(176, 120, 0xFF1E5AA8, new int[][] { { 1, 48, 20, 80, 80, 0xFFFFD040 } }))
			.frame(picture(176, 120, 0xFFE07020, new int[][] { { 3, 48, 20, 80, 80, 0xFFFFFFFF } })).bytes());
		write(new File(assets, "title.s2"), new Spr(240, 160).frame(label(picture(240, 160, 0xFF4A90D8, new int[][] { { 0, 0, 136, 240, 24, 0xFF4CA03C },
			{ 0, 204, 112, 28, 24, 0xFF0D58FF }, { 0, 204, 88, 28, 24, 0xFFFF2600 }, { 0, 204, 64, 28, 24, 0xFFFFFF04 } }), "Builder", 36)).bytes());
		write(new File(assets, "mg.s2"), new Spr(96, 64)
			.frame(picture(96, 64, 0xFFB03090, new int[][] { { 1, 24, 8, 48, 48, 0xFFFFFFFF } }))
			.frame(picture(96, 64, 0xFF208080, new int[][] { { 3, 24, 8, 48, 48, 0xFFFFFFFF } }))
			.frame(picture(96, 64, 0xFFE08020, new int[][] { { 4, 24, 8, 48, 48, 0xFFFFFFFF } })).bytes());

		for (String name : SOUND_NAMES)
			write(new File(raw, name + ".wav"), sound(name));
		ImageIO.write(Spr.shape(48, 48, 0xFFFF7A00, 0), "png", new File(drawable, "icon.png"));

		try
		{
			Class.forName("GameData").getDeclaredMethod("make", File.class).invoke(null, assets);
		}
		catch (ClassNotFoundException e)
		{
			System.out.println("GameData not compiled: play data not written");
		}
	}

	/** Line k of tools/text/LANG.txt is string id k; the two characters \n stand for a line break. */
	static String[] texts(String lang) throws IOException
	{
		List<String> lines = Files.readAllLines(new File(root, "tools/text/" + lang + ".txt").toPath(), StandardCharsets.UTF_8);
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = lines.get(i).replace("\uFEFF", "").replace("\\n", "\n");
		return result;
	}

	/** u16 string count, then per string a u16 byte length and the UTF-8 bytes. */
	static byte[] textBody(String[] strings) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(strings.length);
		for (String s : strings)
		{
			byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
			d.writeShort(utf8.length);
			d.write(utf8);
		}
		return b.toByteArray();
	}

	/** The shared character map: space first, then every other character of the texts and BASE_CHARS, sorted. */
	static String charMap() throws IOException
	{
		if (charMap == null)
		{
			TreeSet<Character> chars = new TreeSet<>();
			StringBuilder all = new StringBuilder(BASE_CHARS);
			for (String lang : LANGUAGES)
				for (String s : texts(lang))
					all.append(s);
			for (char c : all.toString().toCharArray())
				if (c != ' ' && c != '\n')
					chars.add(c);
			StringBuilder map = new StringBuilder(" ");
			for (char c : chars)
				map.append(c);
			charMap = map.toString();
		}
		return charMap;
	}

	static Font dejaVu(int px, boolean bold)
	{
		try
		{
			return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + (bold ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf"))).deriveFont((float)px);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Draws s with its baseline at y in argb over a 1 px dark outline. */
	static void drawOutlined(BufferedImage img, Font font, String s, int x, int y, int argb)
	{
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(new Color(OUTLINE, true));
		for (int dy = -1; dy <= 1; dy++)
			for (int dx = -1; dx <= 1; dx++)
				if (dx != 0 || dy != 0)
					g.drawString(s, x + dx, y + dy);
		g.setColor(new Color(argb, true));
		g.drawString(s, x, y);
		g.dispose();
	}

	/**
	 * A font sprite: glyph code c is frame c + 1, each frame the glyph's advance (+1 for the
	 * outline) wide and the line height high, with the character map chunk.
	 */
	static byte[] font(int px, boolean bold, int argb) throws IOException
	{
		Font font = dejaVu(px, bold);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		String map = charMap();
		int height = fm.getAscent() + fm.getDescent(), boxWidth = 0;
		for (char c : map.toCharArray())
		{
			if (!font.canDisplay(c))
				throw new IllegalStateException("DejaVu lacks " + c);
			boxWidth = Math.max(boxWidth, fm.charWidth(c) + 1);
		}
		Spr spr = new Spr(boxWidth, height).charMap(map);
		for (char c : map.toCharArray())
		{
			BufferedImage img = new BufferedImage(fm.charWidth(c) + 1, height, BufferedImage.TYPE_INT_ARGB);
			drawOutlined(img, font, String.valueOf(c), 0, fm.getAscent(), argb);
			spr.frame(img);
		}
		return spr.bytes();
	}

	/** A word in bold white with a dark outline, centred on img. */
	static BufferedImage label(BufferedImage img, String word, int px)
	{
		Font font = dejaVu(px, true);
		FontMetrics fm = img.createGraphics().getFontMetrics(font);
		drawOutlined(img, font, word, (img.getWidth() - fm.stringWidth(word)) / 2, (img.getHeight() + fm.getAscent() - fm.getDescent()) / 2, 0xFFFFFFFF);
		return img;
	}

	/** A w x h picture of colour back with shapes { kind (as Spr.shape), x, y, w, h, argb } on it. */
	static BufferedImage picture(int w, int h, int back, int[][] shapes)
	{
		BufferedImage img = Spr.rect(w, h, back);
		Graphics2D g = img.createGraphics();
		for (int[] s : shapes)
			g.drawImage(Spr.shape(s[3], s[4], s[5], s[0]), s[1], s[2], null);
		g.dispose();
		return img;
	}

	/** The WAV of the res/raw sound of that name. */
	static byte[] sound(String name)
	{
		int[] notes = SOUND_NOTES[java.util.Arrays.asList(SOUND_NAMES).indexOf(name)];
		return notes(notes[0], java.util.Arrays.copyOfRange(notes, 1, notes.length));
	}

	static byte[] tone(int hz, int ms)
	{
		return notes(ms, hz);
	}

	/** 8 kHz 8-bit mono WAV of sine notes, ms each, faded in and out so they do not click. */
	static byte[] notes(int ms, int... hz)
	{
		int n = 8 * ms, fade = Math.min(80, n / 4);
		ByteBuffer b = ByteBuffer.allocate(44 + n * hz.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n * hz.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
			.putInt(8000).putInt(8000).putShort((short)1).putShort((short)8).put("data".getBytes()).putInt(n * hz.length);
		for (int f : hz)
			for (int i = 0; i < n; i++)
				b.put((byte)(128 + Math.round(90 * Math.min(1.0, Math.min(i, n - 1 - i) / (double)fade) * Math.sin(2 * Math.PI * f * i / 8000))));
		return b.array();
	}

	static void write(File f, byte[] bytes) throws IOException
	{
		Files.write(f.toPath(), bytes);
	}
}
