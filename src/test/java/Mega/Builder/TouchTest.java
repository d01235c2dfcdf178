package Mega.Builder;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 18 (and issue 5's touch): by touch alone the player gets from the intro through the
 * questions and menus into a level (a tap selects, a drag moves the selection), walks and jumps on
 * the number pad the screen becomes in play, opens the pause menu with a tap on the right soft
 * key label and leaves it with another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest
{
	/** Holds a finger on the screen until the condition holds. */
	private static void holdUntil(Phone phone, int x, int y, java.util.function.BooleanSupplier condition)
	{
		phone.touch(MotionEvent.ACTION_DOWN, x, y);
		Journey.await(phone, condition);
		phone.touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void tapsAndDragsPlayTheGame()
	{
		Phone phone = Phone.start(240, 320);
		Journey.await(phone, () -> Screen.rootEntity instanceof Intro);
		phone.tap(120, 160);
		Journey.await(phone, () -> Journey.showing(0));
		phone.tap(120, 160);
		Journey.await(phone, () -> Journey.showing(18));
		Playing.drag(phone, 120, 160, 40);
		phone.tap(120, 160);
		Journey.await(phone, () -> Screen.rootEntity instanceof DialogItem);
		assertEquals(1, Storage.getOption(0));
		phone.tap(120, 160);
		Journey.await(phone, () -> Journey.showing(29));
		phone.tap(120, 160);
		Journey.await(phone, () -> Journey.showing(38));
		phone.tap(120, 160);
		Journey.await(phone, () -> Journey.showing(79));
		Playing.drag(phone, 120, 160, 40);
		phone.tap(120, 160);
		Journey.await(phone, GameSteps::playing);
		assertEquals(1, Game.levelDifficulty);

		SceneActor player = Game.player;
		int x = player.posX, ground = player.posY;
		holdUntil(phone, 220, 160, () -> player.posX > x + 300);
		holdUntil(phone, 120, 20, () -> player.posY < ground - 200);
		Journey.await(phone, () -> player.isOnGround);

		phone.tap(235, 315);
		Journey.await(phone, () -> Journey.showing(13) && Journey.showing(12));
		phone.tap(235, 315);
		Journey.await(phone, GameSteps::playing);
	}
}
