/*
 * Exercises one program run started with sound off. It covers moving through and opening menus by
 * key and by touch, reading and scrolling texts, autoscroll, links, settings, a remote menu with
 * no server, and turning the screen. The tests share PageNavigator's stacks and the current menu,
 * so each ends on the main menu before the next one starts. All checks read private fields through
 * Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menus, texts, links, settings and turning, from the main menu, with sound off. */
public class NavigationTest {
	@BeforeClass
	public static void startToMainMenu() {
		Phone.startToMenu(false);
	}

	private static ListCanvas menu() {
		return PageNavigator.currentMenu;
	}

	private static int selected() {
		return Phone.intField(menu(), "selectedIndex");
	}

	/**
	 * Opens that row of the current menu and waits until the text canvas is shown.
	 */
	private static TextCanvas openText(int index) {
		Phone.open(index);
		return (TextCanvas) Phone.await(TextCanvas.class);
	}

	/**
	 * The right soft key leaves a text. Waiting for the list keeps the next step from acting on
	 * the text.
	 */
	private static void back(TextCanvas text) {
		text.keyPressed(KeyCodes.getRightSoftKey());
		Phone.await(ListCanvas.class);
	}

	@Test
	public void menuMovesRoundOpensSubmenuAndGoesBackToTheItem() {
		ListCanvas main = menu();
		// The loop stops after 10 presses, because the starting row depends on earlier tests. From
		// row 0, UP wraps to row 7, the last of the eight items, and DOWN wraps back to 0.
		for (int i = 0; i < 10 && selected() != 0; i++) {
			Phone.press(main, Phone.DOWN);
		}
		Phone.press(main, Phone.UP);
		assertEquals(7, selected());
		Phone.press(main, Phone.DOWN);
		assertEquals(0, selected());
		// Opening Подменю pushes one history entry and makes paths two deep. Its right soft key
		// reads Назад instead of Выход.
		int history = Phone.stack("history");
		Phone.open(2);
		ListCanvas sub = Phone.menuAfter(main);
		assertEquals("Подменю", Phone.field(sub, "title"));
		assertEquals("Назад", Phone.field(sub, "actionText"));
		assertEquals(2, Phone.stack("paths"));
		assertEquals(history + 1, Phone.stack("history"));
		// the first item is wider than the screen: it scrolls once selected
		assertTrue(((boolean[]) Phone.field(sub, "itemScrollable"))[0]);
		assertFalse(((boolean[]) Phone.field(sub, "itemScrollable"))[1]);
		Phone.until(() -> Phone.intField(sub, "marqueeIndex") == 0);
		// Going back pops both stacks and puts the cursor on row 2, the row that opened the
		// submenu.
		sub.keyPressed(KeyCodes.getRightSoftKey());
		Phone.menuAfter(sub);
		assertEquals(2, selected());
		assertEquals(1, Phone.stack("paths"));
		assertEquals(history, Phone.stack("history"));
	}

	@Test
	public void tapSelectsTapAgainOpensAndDragStopsAtTheEnds() {
		ListCanvas main = menu();
		int listY = Phone.intField(main, "listY"), row = Phone.intField(main, "rowHeight");
		// Finds the centre of row 1 on screen: listY, less the scroll inside the top row, plus one
		// row height for each row between topIndex and 1, plus half a row. With listY 30,
		// rowHeight 20, topIndex 0 and pixelOffset 0, the tap lands at 30 + 20 + 10 = 60.
		int y = listY - Phone.intField(main, "pixelOffset") + (1 - Phone.intField(main, "topIndex")) * row + row / 2;
		main.pointerPressed(Ui.screenWidth / 2, y);
		main.pointerReleased(Ui.screenWidth / 2, y);
		assertEquals(1, selected());
		// drag far up: the list stops with its last row at the bottom
		main.pointerPressed(Ui.screenWidth / 2, listY + 5);
		main.pointerDragged(Ui.screenWidth / 2, listY - 2000);
		main.pointerReleased(0, 0);
		int top = Phone.intField(main, "topIndex"), offset = Phone.intField(main, "pixelOffset");
		assertEquals(8 * row, top * row + offset + Phone.intField(main, "listHeight"));
		main.pointerPressed(Ui.screenWidth / 2, listY + 5);
		main.pointerDragged(Ui.screenWidth / 2, listY + 2000);
		main.pointerReleased(0, 0);
		assertEquals(0, Phone.intField(main, "topIndex"));
		assertEquals(0, Phone.intField(main, "pixelOffset"));
		// With the list at the top, row 1 starts at listY + row. The first press selects it, and a
		// second press on the row already selected opens it without a release.
		y = listY + row + row / 2;
		main.pointerPressed(Ui.screenWidth / 2, y);
		assertEquals(1, selected());
		main.pointerPressed(Ui.screenWidth / 2, y);
		TextCanvas text = (TextCanvas) Phone.await(TextCanvas.class);
		assertEquals("Текст (Windows-1251)", text.title);
		back(text);
	}

	@Test
	public void textsOpenDecodedWithMarkupAndScroll() {
		int history = Phone.stack("history");
		// Row 1 is the Windows-1251 text. Its ё and № must decode, and its markup must stay as
		// tags.
		TextCanvas text = openText(1);
		String[] lines = (String[]) Phone.field(text, "lines");
		assertTrue(lines[1].startsWith("Ёлка, ёж, №5 — [i]буквы[/i]"));
		back(text);
		text = openText(0);
		assertEquals("Текст (UTF-8)", text.title);
		assertEquals(history + 1, Phone.stack("history"));
		assertEquals(1, Phone.stack("paths"));
		lines = (String[]) Phone.field(text, "lines");
		assertEquals("[center][b]Текст в UTF-8[/b][/center]", lines[0]);
		assertTrue(lines[1].startsWith("Разметка: [b]жирный[/b], [i]курсив[/i],"));
		// An image line is kept as [IMG n], where n indexes the images array.
		assertEquals("[IMG 0]", lines[6]);
		assertEquals(1, ((Object[]) Phone.field(text, "images")).length);
		// every line fits the text's width, and the bold phrase wrapped over lines keeps its tags on each
		for (int i = 0; i < lines.length; i++) {
			// Tags are stripped before measuring, because they are not drawn.
			assertTrue(lines[i], Ui.mainFont.stringWidth(lines[i].replaceAll("\\[[^\\]]*\\]", "")) <= Phone.intField(text, "width"));
		}
		int bold = 7;
		while (!lines[bold].startsWith("[b]Жирный")) {
			bold++;
		}
		assertTrue(lines[bold + 1].startsWith("[b]помещается") && lines[bold + 1].endsWith("[/b]"));
		assertTrue(lines[bold + 2].startsWith("[b]переносится") && lines[bold + 2].endsWith("[/b]"));
		// KEY_NUM9 jumps to the end, where the scroll position equals contentHeight. A held DOWN
		// there must not go past it, and KEY_NUM3 returns to the very top.
		int end = Phone.intField(text, "contentHeight");
		text.keyPressed(Canvas.KEY_NUM9);
		assertEquals(end, Phone.call(text, "getScrollPosition"));
		text.keyPressed(Phone.DOWN);
		Phone.sleep(50);
		text.keyReleased(Phone.DOWN);
		assertEquals(end, Phone.call(text, "getScrollPosition"));
		text.keyPressed(Canvas.KEY_NUM3);
		assertEquals(0, Phone.intField(text, "topLine"));
		assertEquals(0, Phone.intField(text, "pixelOffset"));
		// A held RIGHT moves at least one line down. A held UP for 400 ms must come back to
		// exactly 0, not below it.
		text.keyPressed(Phone.RIGHT);
		Phone.sleep(50);
		text.keyReleased(Phone.RIGHT);
		assertTrue(Phone.intField(text, "topLine") > 0);
		text.keyPressed(Phone.UP);
		Phone.sleep(400);
		text.keyReleased(Phone.UP);
		assertEquals(0, Phone.intField(text, "topLine") + Phone.intField(text, "pixelOffset"));
		back(text);
		assertEquals(0, selected());
		assertEquals(history, Phone.stack("history"));
	}

	@Test
	public void fireAutoScrollsToTheEndAndHeaderTapAsks() {
		TextCanvas text = openText(0);
		// FIRE starts autoscroll. The test sets palette[14] to 2 and expects a held DOWN during
		// autoscroll to leave it at 3.
		Ui.palette[14] = 2;
		text.keyPressed(Phone.FIRE);
		Phone.sleep(50);
		assertTrue((Boolean) Phone.field(text, "autoScrolling"));
		text.keyPressed(Phone.DOWN);
		Phone.sleep(50);
		text.keyReleased(Phone.DOWN);
		assertEquals(3, Ui.palette[14]);
		// Autoscroll stops by itself when it reaches the end of the text.
		Phone.until(() -> !(Boolean) Phone.field(text, "autoScrolling"));
		assertEquals(Phone.intField(text, "contentHeight"), Phone.call(text, "getScrollPosition"));
		text.keyPressed(Canvas.KEY_NUM3);
		// A tap in the middle of the header asks whether to start autoscroll. Yes returns the same
		// canvas with autoscroll running, and FIRE then stops it.
		text.pointerPressed(Ui.screenWidth / 2, Ui.headerHeight / 2);
		PromptCanvas prompt = (PromptCanvas) Phone.await(PromptCanvas.class);
		assertEquals("Включить автоскролл?", Phone.field(prompt, "message"));
		Phone.answer(true);
		assertSame(text, Phone.await(TextCanvas.class));
		Phone.until(() -> (Boolean) Phone.field(text, "autoScrolling"));
		text.keyPressed(Phone.FIRE);
		Phone.sleep(50);
		assertFalse((Boolean) Phone.field(text, "autoScrolling"));
		back(text);
	}

	@Test
	public void aRemoteMenuWithTheServerDownIsEmptyAndGoesBack() {
		// CommentsTest starts the server in its own JVM; here nothing answers on 127.0.0.1:8765
		ListCanvas main = menu();
		// With nothing listening, the remote menu has no items. FIRE on the empty list must not
		// fail, and back returns to row 4 with paths one deep.
		Phone.open(4);
		ListCanvas remote = Phone.menuAfter(main);
		assertEquals(0, ((String[]) Phone.field(remote, "items")).length);
		Phone.press(remote, Phone.FIRE);
		remote.keyPressed(KeyCodes.getRightSoftKey());
		Phone.menuAfter(remote);
		assertEquals(4, selected());
		assertEquals(1, Phone.stack("paths"));
	}

	@Test
	public void aClosingTagWithNoneOpenKeepsTheText() throws Exception {
		// A TextCanvas built directly, with [/b] and no tag open, must keep both words.
		TextCanvas text = new TextCanvas("Метки", "Текст[/b] дальше", new String[0], new String[0], null, false);
		assertEquals("Текст дальше", ((String[]) Phone.field(text, "lines"))[0].replaceAll("\\[[^\\]]*\\]", ""));
		// running is cleared so that this canvas does not keep going after the test.
		java.lang.reflect.Field running = TextCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		running.set(text, false);
	}

	@Test
	public void linksListLabelsAndOpenAddressBox() {
		TextCanvas text = openText(0);
		// The left soft key lists the text's links by label. Opening the second link puts its URL
		// in an address box and in NDGE.urlString. Back returns to the same list, and the right
		// soft key returns to the same text with the link list gone.
		text.keyPressed(KeyCodes.getLeftSoftKey());
		ListCanvas links = (ListCanvas) Phone.await(ListCanvas.class);
		assertEquals("Ссылки", Phone.field(links, "title"));
		assertArrayEquals(new String[]{"Пример", "Второй пример"}, (String[]) Phone.field(links, "items"));
		Phone.open(1);
		TextBox box = (TextBox) Phone.await(TextBox.class);
		assertEquals("http://example.org/page?id=1", box.getString());
		assertEquals("http://example.org/page?id=1", NDGE.urlString);
		NDGE.midlet.commandAction(NDGE.back, box);
		assertSame(links, Phone.await(ListCanvas.class));
		links.keyPressed(KeyCodes.getRightSoftKey());
		assertSame(text, Phone.await(TextCanvas.class));
		assertFalse(PageNavigator.isLinksShown());
		back(text);
	}

	@Test
	public void settingsStepAndAreSavedOnBack() {
		ListCanvas main = menu();
		Phone.open(6);
		ListCanvas settings = Phone.menuAfter(main);
		assertEquals("Настройки", Phone.field(settings, "title"));
		assertArrayEquals(new String[]{"Звук: Выкл", "Громкость: 100%", "Постоянная подсветка: Вкл",
				"Яркость подсветки: 80%", "Фоновое изображение: Вкл"}, (String[]) Phone.field(settings, "items"));
		// Sound starts off because the start answered no. Two FIREs turn it on and off again, so
		// settings[0] ends at 0.
		Phone.press(settings, Phone.FIRE);
		Phone.press(settings, Phone.FIRE);
		assertEquals(0, Ui.settings[0]);
		// open(1) ends with a FIRE press, so volume already steps once: from 100 it goes to 0, and
		// the next FIRE gives 20.
		Phone.open(1);
		assertEquals(0, Ui.settings[1]);
		Phone.press(settings, Phone.FIRE);
		assertEquals(20, Ui.settings[1]);
		// After the FIRE from open(3) and one more, brightness goes from 80 to 0.
		Phone.open(3);
		Phone.press(settings, Phone.FIRE);
		assertEquals(0, Ui.settings[3]);
		// open(4) has already toggled the background off, so palette[16] is 0 and no image is
		// held. The next FIRE turns it on and rebuilds the image at screen width.
		Phone.open(4);
		assertEquals(0, Ui.palette[16]);
		assertEquals(null, Ui.backgroundImage);
		Phone.press(settings, Phone.FIRE);
		assertEquals(1, Ui.palette[16]);
		assertEquals(Ui.screenWidth, Ui.backgroundImage.getWidth());
		assertEquals("Громкость: 20%", ((String[]) Phone.field(settings, "items"))[1]);
		// Back saves the settings and puts the cursor on row 6, the row that opened them.
		settings.keyPressed(KeyCodes.getRightSoftKey());
		Phone.menuAfter(settings);
		assertEquals(6, selected());
		assertEquals(1, Phone.stack("paths"));
		// the record store holds what the screen showed
		Ui.settings = new int[5];
		Ui.loadSettings();
		assertArrayEquals(new int[]{0, 20, 1, 0, 1}, Ui.settings);
		// The defaults are saved back so the store does not keep this test's values.
		Ui.settings = new int[]{0, 100, 1, 80, 1};
		Ui.saveSettings();
	}

	@Test
	public void zeroTurnsTheScreenAndBack() {
		// KEY_NUM0 turns the screen: width and height swap, and the offscreen and header images
		// are made for the turned size.
		int width = Ui.screenWidth, height = Ui.screenHeight;
		ListCanvas main = menu();
		main.keyPressed(Canvas.KEY_NUM0);
		assertTrue(Ui.landscape);
		assertEquals(height, Ui.screenWidth);
		assertEquals(width, Ui.offscreenImage.getHeight());
		assertEquals(height, Ui.headerImage.getWidth());
		// in landscape the right key moves up and the left key down
		int before = selected();
		Phone.press(main, Phone.LEFT);
		assertTrue(selected() != before);
		Phone.press(main, Phone.RIGHT);
		assertEquals(before, selected());
		// The tap lands half a header height from the raw display's right edge, a quarter of the
		// way down. The test expects that point to count as a header tap that turns the screen
		// back and releases the offscreen image.
		main.pointerPressed(Ui.screenHeight - Ui.headerHeight / 2, Ui.screenWidth / 4);
		assertFalse(Ui.landscape);
		assertEquals(width, Ui.screenWidth);
		assertEquals(null, Ui.offscreenImage);
	}
}
