package Mega.Builder;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

/**
 * Steps in a running game, taken as a player takes them: a new game from the main menu, number
 * codes typed during play, the pause menu's Quit.
 */
final class GameSteps
{
	/** True while the level itself runs with no dialog on top. */
	static boolean playing()
	{
		return Screen.rootEntity == Game.game && Game.game != null && Game.levelState == Game.LEVEL_STATE_GAME_RUNNING;
	}

	/** Waits until the level runs with no dialog on top, also after the level dialog that may follow its start. */
	static void awaitPlaying(Phone phone)
	{
		do
			Journey.await(phone, GameSteps::playing);
		while (!playing());
	}

	/** From the main menu: Play, the difficulty (37, 38, 39), the tutorial question answered Skip; waits for play. */
	static void newGame(Phone phone, int difficultyItem)
	{
		Journey.choose(phone, 29);
		Journey.choose(phone, difficultyItem);
		Journey.choose(phone, 79);
		awaitPlaying(phone);
	}

	/** Types a number during play: star opens the entry (already open for a code's second number), the digits, select. */
	static void code(Phone phone, int number)
	{
		phone.press(KeyEvent.KEYCODE_STAR);
		for (char digit : Integer.toString(number).toCharArray())
			phone.press(KeyEvent.KEYCODE_0 + digit - '0');
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		phone.waitFrames(2);
	}

	/** Confirms the level-complete popup and any achievement shown with it until done holds. */
	static void confirmUntil(Phone phone, BooleanSupplier done)
	{
		for (;;)
		{
			Journey.await(phone, () -> done.getAsBoolean() || Screen.rootEntity instanceof Dialog && Game.levelState == Game.LEVEL_STATE_LEVEL_COMPLETE);
			Entity dialog = Screen.rootEntity;
			if (done.getAsBoolean())
				return;
			phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
			Journey.await(phone, () -> Screen.rootEntity != dialog);
		}
	}

	/** Confirms what shows on completing a level until the given level runs. */
	static void toLevel(Phone phone, int level)
	{
		confirmUntil(phone, () -> Game.currentLevel == level && playing());
	}

	/** Runs the timer down to two seconds: the game over popup over the level, then the Retry? question over the scene. */
	static void timeOver(Phone phone)
	{
		code(phone, 8463);
		code(phone, 20);
		Journey.await(phone, () -> Screen.rootEntity instanceof Dialog && Game.levelState == Game.LEVEL_STATE_GAME_OVER
				&& ((Dialog)Screen.rootEntity).background == Game.game);
		Journey.await(phone, () -> Journey.showing(18) && ((Dialog)Screen.rootEntity).background instanceof Sprite2);
	}

	/** The pause menu's Quit, answered Yes; waits for the main menu. */
	static void quit(Phone phone)
	{
		phone.press(KeyEvent.KEYCODE_BACK);
		Journey.choose(phone, 12);
		Journey.choose(phone, 18);
		Journey.await(phone, () -> Journey.showing(29));
	}
}
