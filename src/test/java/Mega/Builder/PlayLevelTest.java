package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: in a level the player walks and jumps, catches a falling crate, carries it into the pit
 * and places its brick set in the container; the set completes a row, which sounds, scores 100
 * and shows in the HUD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayLevelTest
{
	@Test
	public void placedSetCompletesRowAndScores() throws Exception
	{
		Phone phone = Journey.toMainMenu(true);
		GameSteps.newGame(phone, 38);
		SceneActor player = Game.player;
		int ground = player.posY;
		phone.keyDown(KeyEvent.KEYCODE_DPAD_UP);
		Journey.await(phone, () -> player.posY < ground - 200);
		phone.keyUp(KeyEvent.KEYCODE_DPAD_UP);
		Journey.await(phone, () -> player.isOnGround);
		Playing.catchCrate(phone);
		SceneBrickContainer box = Game.brickContainer;
		Playing.walkTo(phone, box.posX);
		Journey.await(phone, () -> Game.canInsertBrick);

		// Paused, the player's row of the container is laid but for the cells the set will fill.
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.await(phone, () -> Journey.showing(13));
		int[] set = Game.BRICK_CONFIGS[Game.curBrickConfig];
		int last = 4 + 2 * (set[0] - 1), row = box.insertY + set[0] - 1, from = box.insertX + set[last + 1];
		assertEquals(box.rows - 1, row);
		for (int x = 0; x < box.cols; x++)
			if (x < from || x >= from + set[last])
				box.bricks[row * box.cols + x] = 0x80001;
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Screen.rootEntity == Game.game);

		phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		Journey.await(phone, () -> !Game.brickSetPicked);
		Object sound = Look.field(Sound.class, "current");
		assertTrue(Sound.isAnySoundPlaying());
		assertEquals(29, Look.field(sound, "id"));
		assertNull(player.childNode);
		assertEquals(100, Game.gameScore);
		assertEquals(0x80000 | set[3] << 4 | set[last], box.bricks[row * box.cols + from]);
		Journey.await(phone, () -> Look.words(Look.field(Game.class, "gameScoreText")).equals("00100"));
	}
}
