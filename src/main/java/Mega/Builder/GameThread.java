/*
 * Runs the whole game on its own thread, started by the first surfaceCreated callback: the
 * constructor builds a SurfaceView and registers this object as its surface, key and touch
 * listener, and run performs the startup sequence before looping between the main menu and play
 * sessions. Surface sizes go into Screen's static width and height fields, and key and pointer
 * events are passed to Screen's static handlers. Drawing and input therefore go through Screen's
 * shared state. requestRepaint uses the static surfaceView, so recreateView must have run first.
 */
package Mega.Builder;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * This is the main thread which runs the game.
 */
public class GameThread extends Thread implements SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener {
	private Main mainActivity;
	/**
	 * Guards against a second start(), which Thread rejects with IllegalThreadStateException;
	 * surfaceCreated can fire again when the surface is recreated.
	 */
	private boolean threadStarted = false;
	/**
	 * Static so the static requestRepaint can reach it; each recreateView replaces it, so repaints
	 * target the most recently created view.
	 */
	private static SurfaceView surfaceView = null;

	public GameThread(Main mainActivity) {
		recreateView(mainActivity);
	}

	/**
	 * Builds a fresh view, re-registers this object as callback and listeners, and makes it the
	 * activity's content; focusable in touch mode lets onKey keep receiving keys after touch
	 * input.
	 */
	void recreateView(Main mainActivity) {
		this.mainActivity = mainActivity;
		surfaceView = new SurfaceView(mainActivity);
		surfaceView.getHolder().addCallback(this);
		surfaceView.setFocusable(true);
		surfaceView.setFocusableInTouchMode(true);
		surfaceView.setOnKeyListener(this);
		surfaceView.setOnTouchListener(this);
		mainActivity.setContentView(surfaceView);
	}

	/**
	 * Locks the surface canvas, waiting until it is available, lets the screen draw on it and posts it.
	 */
	static void requestRepaint(Screen screen) {
		Canvas c = null;
		try {
			// lockCanvas returns null while no surface is available, so this polls every 250 ms
			// until one is; an interrupt is swallowed and polling goes on.
			while (null == c) {
				c = surfaceView.getHolder().lockCanvas();
				if (null == c) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
				}
			}
			screen.onDraw(c);
		} finally {
			// ensure that the lock is always freed afterwards
			if (null != c)
				surfaceView.getHolder().unlockCanvasAndPost(c);
		}
	}

	@Override
	public void run() {
		runGameLoop();
	}

	public Canvas canvas;

	//////////////////////////////////////////////////////////
	//               Handle Surface Events                 //
	//////////////////////////////////////////////////////////
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Screen.trueScreenWidth  =  width;
		Screen.trueScreenHeight = height;
	} 

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Main.logMessage("surface Created()");
		if (!threadStarted) {
			threadStarted = true;
			start();
		}
	} 

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The game loop is not stopped here; it keeps running on this thread.
		Main.logMessage("surface Destroyed()");
	} 

	//////////////////////////////////////////////////////////
	//                   Handle Game Loop                   //
	//////////////////////////////////////////////////////////

	public static boolean LANGUAGE_SELECTION = true;

	public void runGameLoop() {
		try {
			Screen.init(mainActivity);

			// Bricks are loaded with a progress amount of 0; the progress total is then split in
			// thirds among Screen resources, Storage and the intro.
			Game.bricks = Sprite2Data.load(Storage.FILE_BRICKS, null, 0);

			int load = Screen.initProgress() / 3;
			Screen.loadResources(load);

			Storage.init(load);
			Game.loadStats();
			Game.loadGame();
			// Sound is forced on here; the prompt below may switch it off again.
			Storage.optionSelections[Storage.OPTION_SOUND] = 1;

			int language = Storage.getOption(Storage.OPTION_LANGUAGE);
			// The default-lang property is applied only when no language is stored (-1); a
			// non-numeric value makes parseInt throw, which ends in the catch below and is shown
			// as an error.
			String force = Screen.theMidlet.getAppProperty("default-lang");
			if (null != force) {
				if (language == -1)
					Text.forceLang = Integer.parseInt(force);
			}
			// A forced language overrides even a stored one.
			if (Text.forceLang != -1)
				language = Text.forceLang;

			Screen.fadeIn(0, 0xffffff);

			Intro intro = new Intro();
			intro.reset();
			intro.loadResources(load);
			Screen.endProgress(true);

			Screen.show(intro, Screen.FRAME_MS, 1, 0);
			System.gc();

			Screen.fadeOut(false, 0xffffff, 0);

			// With a total of 300, Text.init gets 100, loadText 100 and Dialog the remaining 100;
			// if no language is known yet and several exist, loadText is skipped and Dialog gets
			// 200.
			int progress = Screen.initProgress();
			int amount = progress / 3;

			Text.init(amount);
			progress -= amount;

			if (language >= 0 || Text.languageCount == 1) {
				Text.loadText(language, amount);
				progress -= amount;
			}

			Dialog.loadResources(progress);
			Screen.endProgress(true);

			// The picker appears only when no language is known and more than one is available;
			// the pick is stored so later starts skip this.
			if (language < 0 && Text.languageCount > 1) {
				Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);
				language = Dialog.showLanguageSelection(null, 0);
				Screen.fadeOut(false, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld], 0);

				Storage.setOptionValue(Storage.OPTION_LANGUAGE, language, 0, true, true);
				Text.loadText(language, Screen.initProgress());
				Screen.endProgress(true);
			}

			Screen.enableSuspend = true;

			Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);

			// A result of 18 turns sound off; any other result leaves it on.
			if (Dialog.choice(17, Dialog.YES_NO, null, 0) == 18)
				Storage.optionSelections[Storage.OPTION_SOUND] = 0;

			Screen.fadeOut(false, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld], 0);

			Sprite2Data splash = Sprite2Data.load(Storage.FILE_TITLE_SPLASH, null, Screen.initProgress());

			DialogItem menuItem = new DialogItem();
			menuItem.initImageItem(0, splash, 1, 0);
			menuItem.initDimensions(Screen.width);

			Screen.endProgress(true);

			Dialog.playMenuMusic();

			menuItem.set(48, true);
			Screen.setSoftkeyLabel(0, -24);
			// Scene mode 3 is used when the splash is shorter than the screen, otherwise 1.
			Screen.initScene(menuItem, splash.box[3] < Screen.height ? 3 : 1);

			Screen.fadeIn(0, 0xff);
			Screen.show(menuItem, Screen.FRAME_MS, 1, 5000);
			Screen.fadeOut(false, 0xff, 0);
			System.gc();

			Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);
			boolean retry = false;
			for (;;) {
				// A pending retry skips the menu and behaves as if 29 was chosen, which is the
				// only value that starts a game.
				int choice = retry ? 29 : Dialog.showMainMenu();
				if (choice != 29) {
					Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);
					// Data is synchronized before System.exit, since nothing after the exit runs.
					Storage.synchronizeData();
					System.exit(0);
					return;
				}

				Screen.fadeOut(true, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld], 0);
				Game.loadResources(Screen.initProgress());
				Screen.endProgress(true);

				Screen.fadeIn(0, Game.WORLD_BACK_COLOR[Game.levelWorld]);
				Screen.show(Game.game, Screen.FRAME_MS, 1, 0);
				Screen.setSoftkeyLabel(0, -1);
				Screen.setSoftkeyLabel(1, -1);
				Screen.fadeOut(true, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);

				// After a completed or lost game the player is offered a retry; declining leads to
				// high-score handling. Either way the saved game is reloaded. Any other ending
				// clears retry so the menu shows next.
				boolean won = (Game.levelState == Game.LEVEL_STATE_GAME_COMPLETE);
				if (won || (Game.levelState == Game.LEVEL_STATE_GAME_OVER)) {
					Screen.fadeIn(0, Game.WORLD_BACK_COLOR[Game.levelWorld]);
					if ((retry = Dialog.showGameOverRetry(won)) == false) {
						Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);
						Dialog.initBackground();
						Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);
						if (Game.handleHighScore()) {
							Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);
							Game.saveHighScores(0);
							Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);
						}
					}
					System.gc();
					Game.loadGame();
				} else {
					Screen.fadeIn(0, Dialog.COLOR_BOX_BACKGROUND[Game.levelWorld]);
					retry = false;
				}
			}
		} catch (Exception ex) {
			// Any exception ends the loop; its text is shown through Screen.showError and the
			// thread then finishes.
			ex.printStackTrace();
			Screen.showError(ex.toString());
		}
	}

	//////////////////////////////////////////////////////////
	//           Handle Button and Touch Events             //
	//////////////////////////////////////////////////////////
	/**
	 * This method is called when a button is pressed or released.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every action other than ACTION_DOWN, including ACTION_MULTIPLE, is reported as a
		// release. Returning false leaves the event to the view's default handling as well.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Screen.keyPressed(event.getKeyCode());
		} else {
			Screen.keyReleased(event.getKeyCode());
		}
		return false;
	}

	/**
	 * Passes touch presses, releases and drags on to the screen.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Coordinates are rounded to whole pixels; actions outside the three cases below, such as
		// cancel, are not forwarded and return false.
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		boolean ret = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Screen.pointerPressed(x, y);
			ret = true;
			break;
		case MotionEvent.ACTION_UP:
			Screen.pointerReleased(x, y);
			ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			Screen.pointerDragged(x, y);
			ret = true;
			break;
		default:
			break;
		}

		return ret;
	}
}
