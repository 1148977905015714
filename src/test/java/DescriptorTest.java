import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The descriptor check at start. */
public class DescriptorTest {
	@Test
	public void descriptorValueWithoutPrefixQuits() {
		Phone.start("other.jad");
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == NDGE.midlet && System.currentTimeMillis() < end) {
			Phone.sleep(10);
		}
		assertNotSame(NDGE.midlet, MIDletBridge.getCurrentMIDlet());
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
