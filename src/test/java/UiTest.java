/*
 * Checks Ui.hitZone on a 176×220 screen with 24-pixel bars. In portrait, the header gives 3, the
 * left and right ends of the footer give 1 and 2, and the footer's middle and the body give 0. In
 * landscape, the corners take the roles asserted below.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Ui.hitZone: which soft key a tap on the header or the footer stands for. */
public class UiTest {
	@Test
	public void hitZonesInBothOrientations() {
		Ui.screenWidth = 176;
		Ui.screenHeight = 220;
		Ui.headerHeight = 24;
		Ui.footerHeight = 24;
		Ui.landscape = false;
		assertEquals(3, Ui.hitZone(10, 10));
		assertEquals(3, Ui.hitZone(170, 10));
		assertEquals(1, Ui.hitZone(10, 210));
		assertEquals(2, Ui.hitZone(170, 210));
		assertEquals(0, Ui.hitZone(88, 210));
		assertEquals(0, Ui.hitZone(10, 100));
		assertEquals(0, Ui.hitZone(10, 0));
		Ui.landscape = true;
		assertEquals(3, Ui.hitZone(10, 10));
		assertEquals(2, Ui.hitZone(170, 10));
		assertEquals(0, Ui.hitZone(10, 210));
		assertEquals(1, Ui.hitZone(170, 210));
	}
}
