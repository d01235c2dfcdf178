package Mega.Builder;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 2: the first start lists the languages that ship; German is stored as option 3 and loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest
{
	@Test
	public void germanChosenIsStoredAndLoaded() throws Exception
	{
		Phone phone = Phone.start(240, 320);
		Journey.await(phone, () -> Screen.rootEntity instanceof Intro);
		phone.press(KeyEvent.KEYCODE_DPAD_CENTER);
		Journey.await(phone, () -> Journey.showing(1));
		DialogItem[] list = ((Dialog)Screen.rootEntity).items;
		assertEquals(2, list.length);
		assertEquals("English", Look.words(list[0]));
		assertEquals("Deutsch", Look.words(list[1]));
		assertEquals(-1, Text.getLoadedText());
		Journey.choose(phone, 1);
		Journey.await(phone, () -> Journey.showing(18));
		assertEquals(1, Storage.getOption(Storage.OPTION_LANGUAGE));
		assertEquals(1, Text.getLoadedText());
		assertEquals("Ton einschalten?", Look.words(((Dialog)Screen.rootEntity).items[0]));
		assertEquals("Ja", Look.words(((Dialog)Screen.rootEntity).items[1]));
		// The options record (4 bytes an option) holds the language for the next start.
		byte[] options = RecordStore.openRecordStore("o", false).enumerateRecords(null, null, false).nextRecord();
		assertEquals(1, Storage.parseInt(options, Storage.OPTION_LANGUAGE << 2));
	}
}
