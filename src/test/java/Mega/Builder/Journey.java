package Mega.Builder;

import android.view.KeyEvent;

/**
 * Test steps through the game as a player takes them: waits for what is on screen, then keys.
 */
final class Journey
{
	static final int WAIT_MS = 30000;

	/** True while a dialog holding an item with this id is on screen. */
	static boolean showing(int itemId)
	{
		Entity root = Screen.rootEntity;
		if (!(root instanceof Dialog) || ((Dialog)root).items == null)
			return false;
		for (DialogItem item : ((Dialog)root).items)
			if (item != null && item.id == itemId)
				return true;
		return false;
	}

	static void await(Phone phone, java.util.function.BooleanSupplier condition)
	{
		phone.waitFor(condition, WAIT_MS);
		phone.waitFrames(2);
	}

	/** Waits for the dialog holding the item, moves down to it and selects it. */
	static void choose(Phone phone, int itemId)
	{
		await(phone, () -> showing(itemId));
		Dialog dialog = (Dialog)Screen.rootEntity;
		for (int i = 0; dialog.getSelectedItem().id != itemId; i++)
		{
			if (i > dialog.items.length)
				throw new AssertionError("Item " + itemId + " cannot be selected");
			phone.press(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Starts the game and goes through the intro, the language (English), the sound question and the title to the main menu. */
	static Phone toMainMenu(boolean sound)
	{
		Phone phone = Phone.start(240, 320);
		await(phone, () -> Screen.rootEntity instanceof Intro);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		choose(phone, 0);
		choose(phone, sound ? 18 : 19);
		await(phone, () -> Screen.rootEntity instanceof DialogItem);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		await(phone, () -> showing(29));
		return phone;
	}
}
