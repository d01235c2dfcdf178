package Mega.Builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: Play with no save asks the difficulty at once; with a saved game it offers Continue or
 * New game, and New asks before it overwrites the save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest
{
	@Test
	public void difficultyThenContinueOrNewAsksBeforeOverwriting()
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 29);
		Journey.await(phone, () -> Journey.showing(37) && Journey.showing(39));
		assertFalse(Journey.showing(13));
		Journey.choose(phone, 37);
		Journey.choose(phone, 79);
		GameSteps.awaitPlaying(phone);
		assertEquals(0, Game.levelDifficulty);
		assertNull(Storage.loadData(0));

		GameSteps.code(phone, 72673);
		GameSteps.code(phone, 40000);
		GameSteps.code(phone, 6398);
		GameSteps.toLevel(phone, 1);
		byte[] save = Storage.loadData(0).clone();
		assertArrayEquals(new byte[] { 1, 0 }, new byte[] { save[0], save[1] });
		GameSteps.quit(phone);

		Journey.choose(phone, 29);
		Journey.await(phone, () -> Journey.showing(13) && Journey.showing(30));
		Journey.choose(phone, 30);
		Journey.choose(phone, 19);
		Journey.choose(phone, 13);
		GameSteps.awaitPlaying(phone);
		assertEquals(1, Game.currentLevel);
		assertEquals(0, Game.levelDifficulty);
		assertEquals(40000, Game.gameScore);
		assertFalse(Game.tutorialMode);
		assertArrayEquals(save, Storage.loadData(0));
		GameSteps.quit(phone);

		Journey.choose(phone, 29);
		Journey.choose(phone, 30);
		Journey.choose(phone, 18);
		Journey.choose(phone, 39);
		Journey.await(phone, () -> Journey.showing(78));
		assertEquals(2, Game.levelDifficulty);
		assertEquals(0, Game.currentLevel);
		assertTrue(Game.tutorialMode);
		assertNull(Storage.loadData(0));
	}
}
