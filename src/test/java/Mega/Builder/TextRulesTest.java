package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 6: fonts, wrapping, dialog rows, number texts, stored names and languages as the game uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bench.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRulesTest
{
	/**
	 * Lays the help text out at width as its dialog item does; checks every line fits, breaks only
	 * at spaces and line breaks, and would not have taken the next word. Returns the item's height.
	 */
	static int wrapHelp(char[] original, int width)
	{
		DialogItem help = new DialogItem().initStringItem(0, 65557, 131072);
		help.initDimensions(width);
		int n = original.length, lines = 0;
		for (int start = 0, i = 0; i <= n; i++)
			if (i == n || Text.getCharAt(65557, i) == 0xFFFE)
			{
				lines++;
				assertTrue("line " + lines, Text.getSubStringWidth(original, 0, start, i, false, false) <= width);
				assertTrue("broken at a space", i == n || original[i] == 0 || original[i] == 0xFFFE);
				int next = i + 1;
				while (i < n && original[i] == 0 && next < n && original[next] != 0 && original[next] != 0xFFFE)
					next++;
				if (i < n && original[i] == 0)
					assertTrue("line " + lines + " could take more", Text.getSubStringWidth(original, 0, start, next, false, false) > width);
				start = i + 1;
			}
		assertEquals(lines * Text.lineHeight[0], help.getPixelHeight());
		return help.getPixelHeight();
	}

	@Test
	public void longTextWrapsToTheDialogWidth() throws Exception
	{
		Bench.start();
		Text.setStringFormat(65557, 0, 0);
		char[] original = new char[Text.getTextLength(65557)];
		for (int i = 0; i < original.length; i++)
			original[i] = (char)Text.getCharAt(65557, i);
		int wide = wrapHelp(original, Dialog.fullWrapWidth());
		int narrow = wrapHelp(original, Dialog.fullWrapWidth() / 2);
		assertTrue(narrow > wide);
	}

	/** A scrolling row (inline, 65536 | 524288) of plain texts, none selectable, is laid out and painted. */
	@Test
	public void scrollingRowWithoutSelectableItemsPaints() throws Exception
	{
		Bench.start();
		DialogItem[] words = { new DialogItem().initStringItem(0, 18, 0), new DialogItem().initStringItem(0, 19, 0) };
		DialogItem row = new DialogItem().initCompositeItem(0, words, 65536 | 524288);
		row.initDimensions(Bench.WIDTH);
		Bitmap b = Bitmap.createBitmap(Bench.WIDTH, row.getPixelHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF00FF);
		row.paint(new Graphics(new Canvas(b)), 0, 0, 0xFFFFFF, 0);
		boolean ink = false;
		for (int x = 0; x < words[0].getPixelWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				ink |= b.getPixel(x, y) != 0xFFFF00FF;
		assertTrue(ink);
	}

	/** The HUD: timer MM:SS and the five-digit score, measured and painted in font 1 (top right). */
	@Test
	public void hudNumbersShowInFont1() throws Exception
	{
		Bench.start();
		Game.resetGame(0, false);
		Game.loadResources(0);
		Game.gameScore = 7;
		for (int i = 0; i < 10; i++)
			Game.game.update();
		int seconds = Game.levelTimer / 10;
		assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), Look.words(Look.field(Game.class, "gameTimerText")));
		assertEquals("00007", Look.words(Look.field(Game.class, "gameScoreText")));

		Bitmap b = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFF00FF);
		Game.game.paintOverlay(new Graphics(new Canvas(b)));
		int left = Screen.width, right = -1;
		for (int y = 0; y < Game.hudHeight + 12; y++)
			for (int x = Screen.hMiddle; x < Screen.width; x++)
				if (b.getPixel(x, y) != 0xFFFF00FF)
				{
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		int zero = Text.getChar('0', 1), width = 4 * Text.getCharWidth(zero, 1) + Text.getCharWidth(Text.getChar('7', 1), 1);
		assertTrue("score ink from " + left, left >= Screen.width - 6 - width && left <= Screen.width - 6 - width + 2);
		assertTrue("score ink to " + right, right < Screen.width - 6);
		assertTrue(right - left + 1 > 5 * Text.getCharWidth(zero, 0));
	}

	/** A name entered for a high score (letters as the letter grid adds them) is stored and read back. */
	@Test
	public void highScoreNameSurvivesSaveAndLoad() throws Exception
	{
		Bench.start();
		Game.loadHighScores(0, 0);
		Object name = null;
		for (char c : "JÖRG".toCharArray())
			name = Text.copyChar(Text.getChar(c, 0), name, Text.getTextLength(name));
		// As handleHighScore puts it in the last place, over the name pushed out.
		Object pushedOut = Game.highscoreNames[7];
		Text.clear(pushedOut, 0, -1);
		Game.highscoreNames[7] = Text.copy(name, pushedOut, 0);
		Game.highscoreValues[7] = 2500;
		Game.highscoreIsDirty = true;
		Game.saveHighScores(0);
		Storage.synchronizeData();

		PlatformRulesTest.dropDataCache();
		Game.highscoreNames = new Object[8];
		Game.highscoreValues = new int[8];
		Game.loadedHighscore = -1;
		Game.highscoreIsDefault = false;
		Game.loadHighScores(0, 0);
		assertEquals("JÖRG", Look.words(Game.highscoreNames[7]));
		assertEquals(2500, Game.highscoreValues[7]);
		assertEquals("ACE", Look.words(Game.highscoreNames[0]));
		assertEquals(10000, Game.highscoreValues[0]);
	}

	@Test
	public void switchingTheLanguageChangesTheMenusWords() throws Exception
	{
		Bench.start();
		Dialog menu = new Dialog();
		menu.initMenu(Dialog.MAIN_MENU, null, -22, 256);
		int playWidth = menu.items[0].getPixelWidth();
		assertEquals("Play", Look.words(new int[] { menu.items[0].id }));
		Text.loadText(1, 0);
		menu.initMenu(Dialog.MAIN_MENU, null, -22, 256);
		assertEquals("Spielen", Look.words(new int[] { menu.items[0].id }));
		assertEquals("Optionen", Look.words(new int[] { menu.items[2].id }));
		assertTrue(menu.items[0].getPixelWidth() > playWidth);
		assertEquals("Deutsch", Look.words(Storage.getOptionValueString(Storage.optionValues[Storage.OPTION_LANGUAGE], 1)));
	}
}
