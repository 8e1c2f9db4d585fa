/*
 * Toggles sound and hints in the options, checks that the music player stops and starts with them,
 * and checks that leaving the options writes both flags to the dvc_opts record.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 6: sound and hints switched in the options, stored on the way back. */
public class OptionsIT extends GameHarness {
	@Test
	public void soundStopsAndStartsTheMusicHintsToggleAndBackStoresThem() throws Exception {
		toMenu();
		press(DOWN, DOWN, FIRE);
		waitForState(8);
		press(FIRE);
		assertFalse((Boolean) get(logic(), "soundOn"));
		assertNotEquals(Player.STARTED, player(3).getState());
		press(FIRE);
		assertTrue((Boolean) get(logic(), "soundOn"));
		waitForMusic();
		press(DOWN, FIRE);
		assertFalse((Boolean) get(logic(), "hintOn"));
		press(SOFT_RIGHT);
		waitForState(7);
		// The record holds an int, then the sound flag, then the hint flag.
		DataInputStream options = record("dvc_opts");
		options.readInt();
		assertTrue(options.readBoolean());
		assertFalse(options.readBoolean());
	}
}
