/*
 * Plays the startup splash: each frame of the splash sprite is shown for a fixed number of ticks,
 * then slid away in horizontal bands before the next frame slides in. update advances the counters
 * once per tick, and paintOverlay turns them into per-band horizontal offsets. A matching key
 * click or the end of the last frame sets flag 64, which hides the softkey and then sets flag 1
 * once the softkey animation is done.
 */
package Mega.Builder;

import java.io.IOException;

final class Intro extends Entity {
	private static final int SPLASH_TRANSITION_SPEED = 16;
	private static final int SPLASH_NUM_SEGMENTS = 32;
	private static final int SPLASH_SEGMENTS_DELTA = 4;
	private static final int SPLASH_SHOW_TIME = 40;
	private static final int SPLASH_TRANSITION_UPPER_LIMIT = 256 + 128;
	private static final int SPLASH_TRANSITION_LOWER_LIMIT = -128;
	/**
	 * splashCurrent is a 1-based frame index; splashCnt counts down show ticks;
	 * splashTransitionCnt moves between -128 and 384 and drives the slide; the parity of
	 * splashTransitionDir picks the side.
	 */
	private int splashCurrent = 1, splashCnt = SPLASH_SHOW_TIME, splashTransitionCnt = 0, splashTransitionDir = 0;
	private Sprite2Data splash = null;

	/**
	 * Loads the splash images.
	 */
	void loadResources(int amount) throws IOException {
		splash = Sprite2Data.load("/splash.s2", null, amount);
	}

	@Override
	void paintOverlay(Graphics g) {
		Screen.clear(g, 0xffffff);

		if (splashCurrent <= splash.frameCount) {
			// the image is drawn in horizontal segments that slide in one after another
			int segMod = (splash.box[3] << 8) / SPLASH_NUM_SEGMENTS;
			int y = Screen.top + ((Screen.height - splash.box[3]) >> 1);
			int x = Screen.left + ((Screen.width - splash.box[2]) >> 1);
			int lastSegY = 0;
			Screen.pushClip();
			for (int i = 0; i < SPLASH_NUM_SEGMENTS; i++) {
				// Band i lags by 4*i, so the last of 32 bands starts 124 steps after the first.
				// The clamped value is eased, inverted and scaled so that a result of 128 shifts
				// the band by one image width.
				int map = splashTransitionCnt - i * SPLASH_SEGMENTS_DELTA;
				map = map < 0 ? 0 : (map > 256 ? 256 : map);
				map = 256 - getRestitutedValue2(map);
				map = (map * splash.box[2]) >> 7;
				map = ((splashTransitionDir & 1) != 0) ? -map : map;
				int segY = y + (((i + 1) * segMod) >> 8);
				// Each band is clipped to its own strip, so the same frame is drawn 32 times, each
				// with its own offset.
				g.setClip(Screen.left, lastSegY, Screen.width, segY - lastSegY);
				lastSegY = segY;
				splash.paint(g, x + map, y, splashCurrent, 0);
			}
			Screen.popClip(g, true);
		}
	}

	@Override
	void update() {
		// Nothing advances during a fade.
		if (Screen.isFading())
			return;

		if (is(64)) {
			Screen.setSoftkeyLabel(0, -1);
			if (Screen.isSoftkeyAnimationDone())
				set(1, true);
			return;
		}

		if (splashCurrent < splash.frameCount)
			Screen.setSoftkeyLabel(0, -24);

		if ((Screen.getKeysClicked() & 0x2000300) != 0) {
			set(64, true);
		} else {
			// Starting at 0, the transition climbs 16 per tick and caps at 384 after 24 of the 40
			// show ticks. When splashCnt reaches 0 the direction flips, and it falls 16 per tick;
			// from 384 it takes 24 ticks to reach 0, when the next frame starts and splashCnt
			// resets to 40.
			splashCnt--;
			if (splashCnt <= 0) {
				if (splashCnt == 0) {
					splashTransitionDir++;
					if (splashCurrent == splash.frameCount)
						Screen.setSoftkeyLabel(0, -1);
				}
				if (splashTransitionCnt <= 0) {
					splashCurrent++;
					if (splashCurrent > splash.frameCount) {
						set(64, true);
					} else {
						splashCnt = SPLASH_SHOW_TIME;
					}
				} else {
					splashTransitionCnt -= SPLASH_TRANSITION_SPEED;
					if (splashTransitionCnt < SPLASH_TRANSITION_LOWER_LIMIT)
						splashTransitionCnt = SPLASH_TRANSITION_LOWER_LIMIT;
				}
			} else {
				splashTransitionCnt += SPLASH_TRANSITION_SPEED;
				if (splashTransitionCnt > SPLASH_TRANSITION_UPPER_LIMIT)
					splashTransitionCnt = SPLASH_TRANSITION_UPPER_LIMIT;
			}
		}
	}
}
