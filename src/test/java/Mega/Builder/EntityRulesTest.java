package Mega.Builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 4: what the game builds on Entity's fixed-point helpers and flags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Bench.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntityRulesTest
{
	/** A robot flying home (a raid's return trip) 1000 map units away lands exactly there, at 16 units a tick. */
	@Test
	public void robotMoveEndsOnItsTarget() throws Exception
	{
		Bench.start();
		Game.resetGame(0, false);
		Game.loadResources(0);
		SceneActor robot = new SceneActor();
		robot.setSprite(Game.sprites[Game.SPRITE_AI], 0, true);
		robot.setType(SceneActor.TYPE_AI_01);
		robot.enabled = true;
		robot.setPosition(3000, 1000, true);
		robot.setPosition(3000 - 600, 1000 + 800, false);
		Field ravage = SceneActor.class.getDeclaredField("ravageCnt");
		ravage.setAccessible(true);
		ravage.setInt(robot, -1);
		robot.setTimer(0);
		robot.update();
		assertEquals(SceneActor.STATE_AI_MOVING, robot.state);
		int ticks = 0;
		while (robot.state == SceneActor.STATE_AI_MOVING && ticks < 1000)
		{
			robot.update();
			ticks++;
		}
		assertEquals(3000, robot.posX);
		assertEquals(1000, robot.posY);
		assertEquals(63, ticks);
	}

	/** A node is painted only while its rect overlaps the camera's, to the map unit. */
	@Test
	public void cullingHidesANodeOutsideTheCamera() throws Exception
	{
		Bench.start();
		Game.initCameras();
		Game.camRect[0] = 2000;
		Game.camRect[1] = 500;
		Game.setCurrentCamera(0, 0, Game.camRect);
		int right = 2000 + Game.camRect[2], bottom = 500 + Game.camRect[3];
		SceneNode node = new SceneNode();
		node.setRects(0, 0, 256, 256, false);
		int[][] placesAndVisible = { { right - 1, 600, 1 }, { right, 600, 0 }, { 2000 - 256, 600, 0 }, { 2000 - 255, 600, 1 },
			{ 2500, bottom, 0 }, { 2500, 500 - 255, 1 } };
		for (int[] p : placesAndVisible)
		{
			node.setPosition(p[0], p[1], false);
			node.updateToScreen();
			assertEquals(p[0] + "," + p[1], p[2] == 1, node.visible);
		}
	}

	/** Flag 1 ends a show, which then sets flag 2: destroy from another thread returns only then. */
	@Test
	public void destroyEndsTheShowAndWaitsForIt() throws Exception
	{
		Bench.start();
		Dialog dialog = new Dialog();
		dialog.initCaptionDialog(17, -24, -1, 0);
		Thread closer = new Thread(() -> {
			while (Screen.rootEntity != dialog)
				Thread.yield();
			dialog.destroy();
		});
		closer.start();
		dialog.showDialog(true, 0);
		closer.join(5000);
		assertFalse(closer.isAlive());
		assertTrue(dialog.is(1 | 2));
		assertNull(Screen.rootEntity);
		// Showing it again clears both flags: only the duration ends this show.
		long start = System.currentTimeMillis();
		dialog.showDialog(true, 400);
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertTrue(dialog.is(2));
	}
}
