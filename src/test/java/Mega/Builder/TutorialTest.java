package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 11: a new game asks for the tutorial first; its steps follow the player (a timed hint, then
 * pick up a crate, then place it, then well done); Skip tutorial in the pause menu ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest
{
	private static int step()
	{
		return (Integer)Look.field(Game.class, "tutorialCurrentState");
	}

	@Test
	public void stepsFollowPlayerUntilSkipped()
	{
		Phone phone = Journey.toMainMenu(false);
		Journey.choose(phone, 29);
		Journey.choose(phone, 38);
		Journey.await(phone, () -> Journey.showing(78) && Journey.showing(79));
		assertEquals(0, step());
		Journey.choose(phone, 78);
		Journey.await(phone, () -> step() == 1);
		Journey.await(phone, () -> step() == 2);
		Playing.catchCrate(phone);
		Journey.await(phone, () -> step() == 3);
		Playing.walkTo(phone, Game.brickContainer.posX);
		Journey.await(phone, () -> Game.canInsertBrick);
		phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		Journey.await(phone, () -> step() == 4);
		assertEquals(10, Game.gameScore);

		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 79);
		Journey.await(phone, () -> Screen.rootEntity == Game.game);
		assertFalse(Game.tutorialMode);
		int skippedAt = step(), tick = Game.tick;
		Journey.await(phone, () -> Game.tick > tick + 100);
		assertEquals(skippedAt, step());
		assertSame(Game.game, Screen.rootEntity);
	}
}
