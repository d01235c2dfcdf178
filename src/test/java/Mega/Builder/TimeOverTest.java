/*
 * Drives a new game into level 1 and lets its time run out twice; the first answer must restart
 * level 1 with a refilled timer, and the second must lead on until Journey.showing(29) holds.
 */
package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 9: time over shows the game over scene and asks Retry?; Yes starts the level again, No goes on to the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeOverTest
{
	@Test
	public void retryYesStartsAgainNoGoesOn()
	{
		Phone phone = Journey.toMainMenu(false);
		GameSteps.newGame(phone, 38);
		GameSteps.code(phone, 6398);
		GameSteps.toLevel(phone, 1);
		GameSteps.timeOver(phone);
		Sprite2 scene = (Sprite2)((Dialog)Screen.rootEntity).background;
		// This is the lose scene's backdrop colour written by MakeData; masking with 0xffffff
		// drops the alpha byte so only RGB is compared.
		assertEquals(0x303848, scene.spriteData.getPixel(1, 0, 0) & 0xffffff);
		Journey.choose(phone, 18);
		GameSteps.awaitPlaying(phone);
		assertEquals(1, Game.currentLevel);
		assertEquals(1, Game.levelDifficulty);
		// More than half the time left shows the timer was reset rather than left where it ran
		// out.
		assertTrue(Game.levelTimer > Game.levelTimeTotal / 2);

		GameSteps.timeOver(phone);
		Journey.choose(phone, 19);
		Journey.await(phone, () -> Journey.showing(29));
	}
}
