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
 * Job 17: number codes typed in play (star, digits, select) reach the game: score, fill rows (the
 * stack grows too high and collapses), step mode (a held key steps one tick), debug display,
 * timer (the hurry-up popup follows), next level and level select.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NumberCodesTest
{
	@Test
	public void codesChangeTheGame()
	{
		Phone phone = Playing.newGame();
		GameSteps.code(phone, 72673);
		GameSteps.code(phone, 12345);
		assertEquals(12345, Game.gameScore);
		assertTrue(Game.game.is(16384));

		GameSteps.code(phone, 3411);
		GameSteps.code(phone, 15);
		assertTrue(Game.player.posY < 1000);
		SceneBrickContainer box = Game.brickContainer;
		Journey.await(phone, () -> Game.levelCollapseCount > 0);
		assertTrue(box.bricks[box.bricks.length - 1] != 0 && box.rows - box.topLineUsed <= box.maxHeight);

		GameSteps.code(phone, 7837);
		int tick = Game.tick;
		phone.waitFrames(10);
		assertEquals(tick, Game.tick);
		phone.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT);
		phone.waitFrames(10);
		phone.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
		phone.waitFrames(2);
		assertEquals(tick + 1, Game.tick);
		GameSteps.code(phone, 7837);
		Journey.await(phone, () -> Game.tick > tick + 10);

		GameSteps.code(phone, 324);
		assertTrue(Screen.enableDebug);

		GameSteps.code(phone, 8463);
		GameSteps.code(phone, 310);
		Journey.await(phone, () -> Screen.rootEntity instanceof Dialog && ((Dialog)Screen.rootEntity).background == Game.game
				&& Look.textId(((Dialog)Screen.rootEntity).items[0]) == 26);
		assertTrue(Game.levelTimer < 300);

		GameSteps.code(phone, 6398);
		GameSteps.toLevel(phone, 1);
		GameSteps.code(phone, 181);
		GameSteps.code(phone, 5);
		GameSteps.toLevel(phone, 4);
		assertEquals(1, Game.levelWorld);
	}
}
