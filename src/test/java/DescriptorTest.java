/*
 * Starts the MIDlet with other.jad, whose value lacks the expected prefix, and expects the MIDlet
 * to quit so that the emulator's launcher becomes current again.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The descriptor check at start. */
public class DescriptorTest {
	@Test
	public void descriptorValueWithoutPrefixQuits() {
		Phone.start("other.jad");
		Phone.until(() -> MIDletBridge.getCurrentMIDlet() != NDGE.midlet);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
