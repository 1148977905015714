/*
 * Walks the exit paths in one run. The right soft key on the main menu asks the exit question, and
 * no returns to the same menu. Row 3 of Подменю goes up, and yes on Выход ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Leaving: the exit question, [exit] in a submenu, and the end of the MIDlet. */
public class ExitTest {
	@Test
	public void exitAsksNoStaysSubmenuExitGoesUpYesEnds() {
		Phone.startToMenu(false);
		ListCanvas main = PageNavigator.currentMenu;
		main.keyPressed(KeyCodes.getRightSoftKey());
		assertEquals("Выйти из приложения?", Phone.field(Phone.await(PromptCanvas.class), "message"));
		Phone.answer(false);
		assertSame(main, Phone.await(ListCanvas.class));
		int history = Phone.stack("history");
		Phone.open(2);
		ListCanvas sub = Phone.menuAfter(main);
		Phone.open(3);
		ListCanvas back = Phone.menuAfter(sub);
		assertEquals("Меню", Phone.field(back, "title"));
		// Going up puts the cursor back on row 2, the row that opened the submenu, and leaves the
		// history as deep as it was before.
		assertEquals(2, Phone.intField(back, "selectedIndex"));
		assertEquals(history, Phone.stack("history"));
		Phone.open(7);
		Phone.answer(true);
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != NDGE.midlet);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
