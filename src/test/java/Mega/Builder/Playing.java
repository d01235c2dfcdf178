package Mega.Builder;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Steps in a level as a player takes them: start a new game, walk, catch a falling crate, drag a
 * finger.
 */
final class Playing
{
	/** Starts a Normal game from the main menu, without the tutorial. */
	static Phone newGame()
	{
		Phone phone = Journey.toMainMenu(false);
		GameSteps.newGame(phone, 38);
		return phone;
	}

	private static int held = 0;

	private static void hold(Phone phone, int key)
	{
		if (key != held)
		{
			if (held != 0)
				phone.keyUp(held);
			if (key != 0)
				phone.keyDown(key);
			held = key;
		}
	}

	/** Walks left or right until the player stands within 40 units of x. */
	static void walkTo(Phone phone, int x)
	{
		SceneActor player = Game.player;
		long end = System.currentTimeMillis() + Journey.WAIT_MS;
		while (Math.abs(player.posX - x) >= 40 && System.currentTimeMillis() < end)
		{
			hold(phone, player.posX < x ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
			phone.waitFrames(1);
		}
		hold(phone, 0);
		Journey.await(phone, () -> player.isOnGround && player.velX == 0);
	}

	/**
	 * Walks under falling brick crates until the player holds one; once down in the pit it stays
	 * there, and it never walks past the pit (that would end the level).
	 */
	static void catchCrate(Phone phone)
	{
		SceneActor player = Game.player;
		SceneBrickContainer box = Game.brickContainer;
		int left = box.posX - box.cullingRect[4], right = box.posX + box.cullingRect[4];
		long end = System.currentTimeMillis() + 120000;
		while (player.childNode == null)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("No crate caught");
			boolean inPit = player.posX > left;
			int goal = inPit ? box.posX : player.posX, lowest = -1;
			for (SceneNode n : Game.items)
				if (n instanceof SceneItem && n.enabled && n.type == 2 && n.parentNode == null && n.posY > lowest && n.posY < player.posY + 100)
				{
					lowest = n.posY;
					goal = n.posX;
				}
			goal = Math.max(inPit ? left + 80 : 0, Math.min(right - 80, goal));
			hold(phone, Math.abs(goal - player.posX) < 40 ? 0 : goal < player.posX ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
			phone.waitFrames(1);
		}
		hold(phone, 0);
	}

	/** Touches at x, y, drags by dy and lets go. */
	static void drag(Phone phone, int x, int y, int dy)
	{
		phone.touch(MotionEvent.ACTION_DOWN, x, y);
		phone.waitFrames(1);
		phone.touch(MotionEvent.ACTION_MOVE, x, y + dy);
		phone.waitFrames(1);
		phone.touch(MotionEvent.ACTION_UP, x, y + dy);
		phone.waitFrames(2);
	}
}
