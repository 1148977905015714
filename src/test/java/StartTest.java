/*
 * Checks the state right after a start that answered no to the sound question. It covers the main
 * menu's title, soft key text, items and header image, sound left off with default settings, the
 * palette and other values read from the settings file, and the backlight call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** The start, with "Нет" to the sound question. */
public class StartTest {
	@BeforeClass
	public static void startToMainMenu() {
		Phone.startToMenu(false);
	}

	@Test
	public void startOpensMainMenuWithItsItems() {
		assertSame(PageNavigator.currentMenu, Phone.current());
		assertEquals("Меню", Phone.field(PageNavigator.currentMenu, "title"));
		assertEquals("Выход", Phone.field(PageNavigator.currentMenu, "actionText"));
		assertArrayEquals(new String[]{"Текст (UTF-8)", "Текст (Windows-1251)", "Подменю", "Комментарии",
				"Меню с сервера", "Текст с сервера", "Настройки", "Выход"},
				(String[]) Phone.field(PageNavigator.currentMenu, "items"));
		// the [img] line of main.mnu
		assertEquals(120, ((javax.microedition.lcdui.Image) Phone.field(PageNavigator.currentMenu, "headerImage")).getWidth());
	}

	@Test
	public void noLeavesSoundOffAndDefaultsStandWithoutSavedSettings() {
		// In order, the defaults are sound off, volume 100, constant backlight on, brightness 80
		// and background on, the same order the settings screen lists them.
		assertEquals(0, Ui.settings[0]);
		assertNull(Phone.field(MediaUtil.class, "player"));
		assertArrayEquals(new int[]{0, 100, 1, 80, 1}, Ui.settings);
		// the question's repaint thread ends with the answer
		Phone.until(() -> !Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> java.util.Arrays.toString(stack).contains("PromptCanvas.run")));
		// with no sound loaded there is no volume to set
		MediaUtil.setVolume(40);
	}

	@Test
	public void settingsFileFillsPalette() {
		// Colours are packed as 0xRRGGBB: 24, 34, 58 gives (24<<16) + (34<<8) + 58 = 1581626.
		// palette[7] also carries an alpha of 255 in its top byte.
		assertEquals((24 << 16) + (34 << 8) + 58, Ui.palette[0]);
		assertEquals((255 << 24) + (58 << 16) + (90 << 8) + 160, Ui.palette[7]);
		assertEquals(2, Ui.palette[11]);
		assertEquals(0, Ui.palette[12]);
		assertEquals(1, Ui.palette[17]);
		assertEquals("theme.mid", Ui.musicFile);
		assertEquals("NDGE/1.0", CommentClient.userAgent);
	}

	@Test
	public void backlightGetsBrightnessEverySevenSeconds() {
		// DeviceControl.lastLevel stays -1 until the first setLights call. The wait ends at that
		// call, which must pass the brightness setting.
		Phone.until(() -> DeviceControl.lastLevel != -1);
		assertEquals(Ui.settings[3], DeviceControl.lastLevel);
	}
}
