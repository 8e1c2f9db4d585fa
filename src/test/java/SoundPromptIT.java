/*
 * Checks that the sound prompt's choice is written to the option store and read back when the
 * MIDlet starts again.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Job 1: the sound prompt, and the choice found again on the next start. */
public class SoundPromptIT extends GameHarness {
	@Test
	public void theChoiceIsStoredAndFoundAgainOnTheNextStart() throws Exception {
		assertTrue((Boolean) get(logic(), "soundOn"));
		press(DOWN);
		assertFalse((Boolean) get(logic(), "soundOn"));
		press(FIRE);
		waitForState(1);
		// restart keeps the emulator and its record store, so the stored choice comes back.
		restart();
		assertFalse((Boolean) get(logic(), "soundOn"));
	}

	@Test
	public void theLeftSoftKeyStoresTheChoiceToo() throws Exception {
		press(UP, SOFT_LEFT);
		waitForState(1);
		DataInputStream options = record("dvc_opts");
		options.readInt();
		assertFalse(options.readBoolean());
	}
}
