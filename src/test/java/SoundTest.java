/*
 * Starts the program with yes to the sound question and checks the music. Sound is on and the
 * theme player has started. A text with its own sound closes the theme player, and leaving the
 * text starts the theme again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** "Да" to the sound question at start, and the music. */
public class SoundTest {
	@BeforeClass
	public static void startWithSound() {
		Phone.startToMenu(true);
	}

	@Test
	public void yesTurnsSoundOnAndStartsTheMusic() {
		assertEquals(1, Ui.settings[0]);
		assertTrue(Ui.musicEnabled);
		assertEquals(Player.STARTED, ((Player) Phone.field(MediaUtil.class, "player")).getState());
	}

	@Test
	public void musInATextSwitchesTheSoundAndBackResumesTheMusic() {
		// MediaUtil.player holds the current player. Opening text 0 replaces it with a new one, so
		// the theme and the text's sound are compared by identity.
		Player theme = (Player) Phone.field(MediaUtil.class, "player");
		Phone.open(0);
		TextCanvas text = (TextCanvas) Phone.await(TextCanvas.class);
		Player sound = (Player) Phone.field(MediaUtil.class, "player");
		assertNotSame(theme, sound);
		assertEquals(Player.CLOSED, theme.getState());
		assertEquals(Player.STARTED, sound.getState());
		assertEquals(1, MediaUtil.getStatus());
		// the music's position is kept for the way back
		assertTrue((Long) Phone.field(PageNavigator.class, "soundPosition") >= 0);
		text.keyPressed(KeyCodes.getRightSoftKey());
		Player resumed = (Player) Phone.field(MediaUtil.class, "player");
		assertEquals(Player.CLOSED, sound.getState());
		assertEquals(Player.STARTED, resumed.getState());
		// After the theme resumes, soundPosition is reset to -1.
		assertEquals(-1L, Phone.field(PageNavigator.class, "soundPosition"));
	}
}
