package Mega.Builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Fonts, languages and strings. A text is either int[] { id } (a string id) or a char[] of glyph
 * codes: code c is the position of a character in Sprite2Data.loadedCharMap (0 is the space) and
 * frame c + 1 of a font sprite. LINE_BREAK breaks a line, END fills the unused tail of a buffer.
 * String ids: the low 16 bits pick the string; 0x10000 marks the long texts.
 */
final class Text
{
	private static final char LINE_BREAK = 0xFFFE;
	private static final char END = 0xFFFF;

	static int[] lineHeight = new int[2];
	private static Sprite2Data[] fonts = new Sprite2Data[2];

	static int languageCount = 0;
	/** Each language's own name (its string 0) as a glyph buffer. */
	static Object[] localeStrings = null;
	static int localeLoaded = -1;
	/** Set from the "default-lang" app property; -1 when none. */
	static int forceLang = -1;
	/** The position after the last character written by copy, copyChar and the convert methods. */
	static int appendPos = 0;

	/** The loaded language's strings, the same wrapped by setStringFormat, and the font of each. */
	private static char[][] strings = null;
	private static char[][] formatted = null;
	private static int[] formatFont = null;

	/**
	 * Loads font 0 from "/font" and the name of every language in "/txt".
	 */
	static void init(int progress) throws IOException
	{
		int p = progress >> 1;
		initFormat(0, Storage.loadPackage(Storage.FILE_FONT_PAK, null, false, p), 0);
		Storage pak = Storage.loadPackage(Storage.FILE_TEXT_PAK, null, false, progress - p);
		languageCount = 0;
		for (int i = Storage.TOC_TYPE_OFFSET; i < pak.toc.length; i += Storage.TOC_ENTRY_SIZE)
			if (pak.toc[i] == Storage.TYPE_GAME_TEXT)
				languageCount++;
		localeStrings = new Object[languageCount];
		for (int i = 0; i < languageCount; i++) {
			InputStream is = new ByteArrayInputStream(pak.getData(i));
			// Skips the string count; string 0 follows.
			Storage.readUnsignedShort(is);
			localeStrings[i] = readString(is);
		}
	}

	/**
	 * Makes sprite id of pak the given font. Its height is the font's line height.
	 */
	static void initFormat(int font, Storage pak, int id)
	{
		fonts[font] = pak.getSpriteData(id);
		lineHeight[font] = fonts[font].box[3];
	}

	/**
	 * Loads the strings of language lang (a negative lang loads language 0).
	 */
	static void loadText(int lang, int progress) throws IOException
	{
		if (lang < 0)
			lang = 0;
		InputStream is = Storage.getPackageFileStream(Storage.FILE_TEXT_PAK, lang, false);
		int count = Storage.readUnsignedShort(is);
		strings = new char[count][];
		for (int i = 0; i < count; i++) {
			strings[i] = readString(is);
			progress -= Screen.advanceProgress(progress / (count - i));
		}
		is.close();
		formatted = strings.clone();
		formatFont = new int[count];
		localeLoaded = lang;
		Screen.advanceProgress(progress);
	}

	private static char[] readString(InputStream is) throws IOException
	{
		byte[] b = new byte[Storage.readUnsignedShort(is)];
		Storage.readArray(is, b, 0, b.length, 0);
		return (char[])convertString(new String(b, "UTF-8"), null, 0, 0);
	}

	static int getLoadedText()
	{
		return localeLoaded;
	}

	/**
	 * Wraps string id to width pixels of font at its spaces (0: no wrapping). The string's own
	 * line breaks stay.
	 */
	static void setStringFormat(int id, int font, int width)
	{
		id &= 0xFFFF;
		char[] t = strings[id].clone();
		formatted[id] = t;
		formatFont[id] = font;
		if (width > 0)
			for (int i = 0, w = 0, space = -1; i < t.length; i++) {
				if (t[i] == LINE_BREAK) {
					w = 0;
					space = -1;
					continue;
				}
				w += getCharWidth(t[i], font);
				if (t[i] == 0)
					space = i;
				// Breaks at the last space before the overflow; a longer word stays whole.
				if (w > width && space >= 0) {
					t[space] = LINE_BREAK;
					i = space;
					w = 0;
					space = -1;
				}
			}
	}

	static int getTextWidth(int id)
	{
		id &= 0xFFFF;
		return getSubStringWidth(formatted[id], formatFont[id], 0, formatted[id].length, true, false);
	}

	static int getTextHeight(int id)
	{
		id &= 0xFFFF;
		return lines(formatted[id], formatted[id].length) * lineHeight[formatFont[id]];
	}

	static int getTextLength(int id)
	{
		return formatted[id & 0xFFFF].length;
	}

	static int getCharAt(int id, int pos)
	{
		return formatted[id & 0xFFFF][pos];
	}

	static Object copy(int id, Object text, int pos)
	{
		return copy(formatted[id & 0xFFFF], text, pos);
	}

	static void drawText(Graphics g, int id, int x, int y, boolean center, int width)
	{
		id &= 0xFFFF;
		draw(g, formatted[id], formatted[id].length, formatFont[id], x, y, center, width);
	}

	/** The glyphs of a text: a string's formatted glyphs for int[] { id }, else the buffer. */
	private static char[] chars(Object text)
	{
		return (text instanceof int[]) ? formatted[((int[])text)[0] & 0xFFFF] : (char[])text;
	}

	/** Width of the widest line of the first len characters (-1: all) in font 0. */
	static int getTextWidth(Object text, int len)
	{
		if (text instanceof int[])
			return getTextWidth(((int[])text)[0]);
		return getSubStringWidth(text, 0, 0, (len < 0) ? getTextLength(text) : len, true, false);
	}

	static int getTextHeight(Object text)
	{
		if (text instanceof int[])
			return getTextHeight(((int[])text)[0]);
		return lines((char[])text, getTextLength(text)) * lineHeight[0];
	}

	/** The number of characters before the first END; 0 for null. */
	static int getTextLength(Object text)
	{
		char[] t = chars(text);
		int len = 0;
		if (t != null)
			while (len < t.length && t[len] != END)
				len++;
		return len;
	}

	static void drawText(Graphics g, Object text, int len, int font, int x, int y, boolean center, int width)
	{
		if (text instanceof int[])
			drawText(g, ((int[])text)[0], x, y, center, width);
		else
			draw(g, (char[])text, (len < 0) ? getTextLength(text) : len, font, x, y, center, width);
	}

	/**
	 * Width of the characters start to end - 1 in font. With lines, the widest line counts (else
	 * line breaks are ignored); with trimSpaces, the spaces ending a line do not count.
	 */
	static int getSubStringWidth(Object text, int font, int start, int end, boolean lines, boolean trimSpaces)
	{
		char[] t = chars(text);
		int width = 0, line = 0, spaces = 0;
		for (int i = start; i <= end; i++)
			if (i == end || (lines && t[i] == LINE_BREAK)) {
				if (line - spaces > width)
					width = line - spaces;
				line = spaces = 0;
			} else {
				int w = getCharWidth(t[i], font);
				line += w;
				spaces = (trimSpaces && t[i] == 0) ? spaces + w : 0;
			}
		return width;
	}

	private static int lines(char[] t, int len)
	{
		int lines = 1;
		for (int i = 0; i < len; i++)
			if (t[i] == LINE_BREAK)
				lines++;
		return lines;
	}

	/**
	 * Draws len glyphs line by line; a centred line has its middle at x. A line wider than width
	 * (when width > 0) scrolls by Screen.marquee (a pixel a frame), waiting 40 frames at each end.
	 */
	private static void draw(Graphics g, char[] t, int len, int font, int x, int y, boolean center, int width)
	{
		for (int start = 0, i = 0; i <= len; i++)
			if (i == len || t[i] == LINE_BREAK) {
				int lineWidth = getSubStringWidth(t, font, start, i, false, false), over = lineWidth - width;
				int cx = center ? x - (lineWidth >> 1) : x;
				if (width > 0 && over > 0)
					cx = (center ? x - (width >> 1) : x) - Math.max(0, Math.min(Screen.marquee % (over + 80) - 40, over));
				for (; start < i; start++) {
					drawChar(g, t[start], font, cx, y);
					cx += getCharWidth(t[start], font);
				}
				start = i + 1;
				y += lineHeight[font];
			}
	}

	/**
	 * Grows text (a new buffer for null) to at least size characters; new places are END.
	 */
	static Object assertTextSize(Object text, int size)
	{
		char[] t = (char[])text;
		if (t == null || t.length < size) {
			char[] grown = new char[size];
			Arrays.fill(grown, END);
			if (t != null)
				System.arraycopy(t, 0, grown, 0, t.length);
			t = grown;
		}
		return t;
	}

	/**
	 * Makes room for count characters at pos; a gap after the current end becomes spaces.
	 */
	private static char[] room(Object text, int pos, int count)
	{
		char[] t = (char[])assertTextSize(text, pos + count);
		for (int i = getTextLength(t); i < pos; i++)
			t[i] = 0;
		appendPos = pos + count;
		return t;
	}

	static Object copy(Object source, Object text, int pos)
	{
		char[] s = chars(source);
		int len = getTextLength(source);
		char[] t = room(text, pos, len);
		for (int i = 0; i < len; i++)
			t[pos + i] = s[i];
		return t;
	}

	static Object copyChar(int code, Object text, int pos)
	{
		char[] t = room(text, pos, 1);
		t[pos] = (char)code;
		return t;
	}

	/**
	 * Writes value at pos. Format 0 groups thousands with commas, 1 writes plain digits and 2 or
	 * more pads with zeros to that many digits.
	 */
	static Object convertNumber(int value, int format, Object text, int pos)
	{
		String s = Integer.toString(value);
		if (format == 0)
			for (int i = s.length() - 3; i > ((value < 0) ? 1 : 0); i -= 3)
				s = s.substring(0, i) + ',' + s.substring(i);
		while (s.length() < format)
			s = '0' + s;
		return convertString(s, text, pos, 0);
	}

	static Object convertString(String s, Object text, int pos, int font)
	{
		char[] t = room(text, pos, s.length());
		for (int i = 0; i < s.length(); i++)
			t[pos + i] = (char)getChar(s.charAt(i), font);
		return t;
	}

	static Object convertChar(char c, Object text, int pos, int font)
	{
		return convertString(String.valueOf(c), text, pos, font);
	}

	/** Sets len characters from start (-1: all to the end) to END. Does nothing for null. */
	static void clear(Object text, int start, int len)
	{
		if (text != null) {
			char[] t = (char[])text;
			Arrays.fill(t, start, (len < 0) ? t.length : start + len, END);
		}
	}

	/** Removes count characters at pos; the rest moves left. */
	static void delete(Object text, int pos, int count)
	{
		char[] t = (char[])text;
		int len = getTextLength(t);
		System.arraycopy(t, pos + count, t, pos, len - pos - count);
		Arrays.fill(t, len - count, len, END);
	}

	/** Reads what write stored: a u16 count and that many u16 glyph codes. */
	static Object read(InputStream is) throws IOException
	{
		char[] t = new char[Storage.readUnsignedShort(is)];
		for (int i = 0; i < t.length; i++)
			t[i] = (char)Storage.readUnsignedShort(is);
		return t;
	}

	static void write(OutputStream os, Object text, int start, int len) throws IOException
	{
		char[] t = chars(text);
		Storage.writeShort(os, len);
		for (int i = start; i < start + len; i++)
			Storage.writeShort(os, t[i]);
	}

	static String _debugToString(Object text, int start, int len, int font)
	{
		char[] t = chars(text);
		StringBuffer sb = new StringBuffer(len);
		for (int i = start; i < start + len; i++)
			sb.append((t[i] == LINE_BREAK) ? '\n' : Sprite2Data.loadedCharMap.charAt(t[i]));
		return sb.toString();
	}

	/**
	 * The glyph code of c: its place in the character map all fonts share, LINE_BREAK for '\n',
	 * and the space for a character the map lacks.
	 */
	static int getChar(char c, int font)
	{
		int code = Sprite2Data.loadedCharMap.indexOf(c);
		return (c == '\n') ? LINE_BREAK : (code < 0) ? 0 : code;
	}

	/** LINE_BREAK and END have no width. */
	static int getCharWidth(int code, int font)
	{
		return (code < fonts[font].frameCount) ? fonts[font].getImageBoundingRect(code + 1)[2] : 0;
	}

	static void drawChar(Graphics g, int code, int font, int x, int y)
	{
		if (code < fonts[font].frameCount)
			fonts[font].paint(g, x, y, code + 1, 0);
	}
}
