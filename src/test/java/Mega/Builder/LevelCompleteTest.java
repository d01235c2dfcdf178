package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: walking past the container's far side completes a level; the next level loads and is
 * saved, a new world comes every 4 levels, and after level 16 the win scene shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelCompleteTest
{
	@Test
	public void levelsFollowThroughWorldsToTheWinScene()
	{
		Phone phone = Journey.toMainMenu(false);
		GameSteps.newGame(phone, 37);
		GameSteps.code(phone, 3411);
		GameSteps.code(phone, 8);
		phone.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
		Journey.await(phone, () -> Game.levelState != Game.LEVEL_STATE_GAME_RUNNING);
		phone.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1500, Game.gameScore);
		GameSteps.toLevel(phone, 1);
		assertEquals(1, Storage.loadData(0)[0]);
		assertEquals(1500, Storage.parseInt(Storage.loadData(0), 2));

		GameSteps.code(phone, 181);
		GameSteps.code(phone, 4);
		GameSteps.toLevel(phone, 3);
		assertEquals(0, Game.levelWorld);
		GameSteps.code(phone, 6398);
		GameSteps.toLevel(phone, 4);
		assertEquals(1, Game.levelWorld);
		assertEquals(0xEFFF4A, Game.worldSprites[Game.WORLD_BG].getPixel(1, 0, 0) & 0xffffff);
		assertEquals(4, Storage.loadData(0)[0]);

		GameSteps.code(phone, 181);
		GameSteps.code(phone, 16);
		GameSteps.toLevel(phone, 15);
		assertEquals(3, Game.levelWorld);
		GameSteps.code(phone, 6398);
		GameSteps.confirmUntil(phone, () -> Screen.rootEntity instanceof Dialog && ((Dialog)Screen.rootEntity).background instanceof Sprite2);
		assertEquals(Game.LEVEL_STATE_GAME_COMPLETE, Game.levelState);
		Sprite2 scene = (Sprite2)((Dialog)Screen.rootEntity).background;
		assertEquals(0x8CC8F0, scene.spriteData.getPixel(1, 0, 0) & 0xffffff);
		assertFalse(Journey.showing(18));
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Journey.showing(29));
	}
}
