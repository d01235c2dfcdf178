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

/** Issue 4: what the game builds on Entity's fixed-point helpers and flags, and the world's collisions and nodes. */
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

	/** A node that was at m[0], m[1] and has moved by m[2], m[3] this tick. */
	private static SceneNode moved(int[] m)
	{
		SceneNode node = new SceneNode();
		node.lastX = m[0];
		node.lastY = m[1];
		node.posX = m[0] + m[2];
		node.posY = m[1] + m[3];
		return node;
	}

	/**
	 * A node crossing a map tile corner (tiles are 256 units) resolves the edge it crosses first:
	 * it passes the floor's corner when it reaches the next column first, going right or left, and
	 * lands on the floor when it reaches the floor's row first, or on the next column's floor when
	 * it reaches that column first. Moving up into a wall leaves it in its own row.
	 */
	@Test
	public void mapCollisionResolvesTheEdgeCrossedFirst()
	{
		Game.mapCols = Game.mapRows = 4;
		Game.tileCollisionFlags = 2;
		// Last x and y, the move, the solid tile, then the y after.
		int[][] moves = { { 400, 300, 200, 250, 1, 2, 550 }, { 623, 300, -200, 250, 2, 2, 550 },
			{ 300, 480, 250, 100, 1, 2, 511 }, { 510, 500, 20, 20, 2, 2, 511 }, { 300, 300, 0, -100, 1, 0, 257 } };
		for (int[] m : moves)
		{
			Game.mapData = new byte[16];
			Game.mapData[m[5] * 4 + m[4]] = 1;
			SceneNode node = moved(m);
			node.resolveLevelCollision(0);
			assertEquals(m[6], node.posY);
		}
	}

	/** The same rules for an item among the bricks (cells 64 by 69.3 units). */
	@Test
	public void brickCollisionResolvesTheEdgeCrossedFirst()
	{
		SceneBrickContainer container = new SceneBrickContainer();
		container.createContainer(4, 4);
		container.posX = container.anchorX;
		container.posY = container.anchorY;
		// Last x and y, the move, the brick, then the y after.
		int[][] moves = { { 100, 80, 50, 70, 1, 2, 150 }, { 80, 120, 70, 30, 1, 2, 137 }, { 100, 150, 0, -20, 1, 1, 139 } };
		for (int[] m : moves)
		{
			container.bricks = new int[16];
			container.bricks[m[5] * 4 + m[4]] = 1;
			SceneNode item = moved(m);
			assertEquals(m[6] != m[1] + m[3], container.checkCollision(item));
			assertEquals(m[6], item.posY);
		}
	}

	/** A node attached where it stands keeps its place; an emitter moves by its own speed once a tick. */
	@Test
	public void attachedNodeStaysAndEmitterMovesOnce()
	{
		SceneNode parent = new SceneNode(), child = new SceneNode();
		parent.posX = 1000;
		parent.posY = 500;
		child.posX = 1200;
		child.posY = 400;
		child.attachTo(parent);
		assertEquals(1200, child.posX);
		assertEquals(400, child.posY);

		SceneParticles emitter = new SceneParticles();
		emitter.create(4);
		emitter.enabled = true;
		for (int i = 0; i < 3; i++)
			emitter.emitParticle(0, 0, 0, 0, 100, 0);
		emitter.velX = 10;
		emitter.update();
		assertEquals(10, emitter.posX);
	}
}
