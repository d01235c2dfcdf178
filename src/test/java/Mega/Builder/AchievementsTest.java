package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 15: the achievements list with its star total; finishing world 1 on Easy (level 4, reached
 * with the level-select code) shows the unlock at once; after Exit the stats read back unlock it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest
{
	/** How many pixels on screen have this colour. */
	static int count(Phone phone, int rgb)
	{
		int n = 0;
		for (int y = 0; y < phone.bitmap.getHeight(); y++)
			for (int x = 0; x < phone.bitmap.getWidth(); x++)
				n += (phone.pixel(x, y) == rgb) ? 1 : 0;
		return n;
	}

	static void type(Phone phone, int... keys)
	{
		for (int key : keys)
			phone.press(key);
	}

	@Test
	public void listUnlockAndStatsKept() throws Exception
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 59);
		Journey.await(phone, () -> !Journey.showing(29));
		DialogItem[] items = ((Dialog)Screen.rootEntity).items;
		assertEquals(": 0/54", Look.words(((DialogItem[])Look.field(items[1], "typeObject"))[1]));
		assertEquals("Finish world 1 on Easy", Look.words(items[3]));
		int listed = 0;
		for (DialogItem item : items)
			listed += (item != null) ? 1 : 0;
		assertEquals(3 + 2 * Game.ACHIEVEMENT_ENABLED_COUNT, listed);
		// The total's full star and the empty stars of the locked ones are on screen.
		assertTrue(count(phone, 0xFFD700) > 20);
		assertTrue(count(phone, 0x8A8A8A) > 20);
		phone.press(KeyEvent.KEYCODE_BACK);

		Journey.choose(phone, 29);
		Journey.choose(phone, 37);
		Journey.choose(phone, 79);
		Journey.await(phone, () -> Screen.rootEntity == Game.game);
		type(phone, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Screen.rootEntity instanceof Dialog);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Game.achievementsUnlocked != 0);
		Dialog unlocked = (Dialog)Screen.rootEntity;
		assertEquals(1, Game.achievementsUnlocked);
		assertEquals(4, Game.currentLevel);
		assertEquals("Finish world 1 on Easy", Look.words(unlocked.items[0]));
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Screen.rootEntity == Game.game && Game.levelWorld == 1);

		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 12);
		Journey.choose(phone, 18);
		Journey.await(phone, () -> Journey.showing(29));
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 18);
		phone.waitFor(() -> Phone.exitStatus != null, Journey.WAIT_MS);

		// A new process: no stats in memory, no cache.
		Game.gameStats = new int[Game.STAT_COUNT];
		Game.achievementsUnlocked = 0;
		PlatformRulesTest.dropDataCache();
		Game.loadStats();
		assertEquals(1, Game.achievementsUnlocked);
		assertEquals(4, Game.gameStats[Game.STAT_EASY_LEVELS_COMPLETED]);
	}
}
