import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound question at start. */
public class SoundTest {
	@Test
	public void yesTurnsSoundOnAndStartsTheMusic() {
		Phone.startToMenu(true);
		assertEquals(1, Ui.settings[0]);
		assertTrue(Ui.configDirty);
		assertEquals(Player.STARTED, ((Player) Phone.field(MediaUtil.class, "player")).getState());
	}
}
