/*
 * Opens the pause menu from play, either with the right soft key or by calling pauseApp and
 * hideNotify, then follows each of its items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the pause menu, opened by the right soft key or by the phone hiding the game. */
public class PauseIT extends GameHarness {
	@Test
	public void theRightSoftKeyPausesAndResumeGoesOn() throws Exception {
		toLevel1();
		skipDialogue();
		press(SOFT_RIGHT);
		waitForState(15);
		press(FIRE);
		waitForState(16);
	}

	@Test
	public void pauseAppAndHideNotifyForOneInterruptionPauseOnce() throws Exception {
		toLevel1();
		skipDialogue();
		frozen(() -> {
			// Both calls happen inside one frozen step, so the loop meets them as one
			// interruption. The flag stays set until the loop has shown the pause state.
			access().pauseApp();
			call(screen(), "hideNotify");
			assertTrue((Boolean) call(engineClass(), "isPaused"));
		});
		waitForState(15);
		assertFalse((Boolean) call(engineClass(), "isPaused"));
	}

	@Test
	public void restartOptionsHelpAndMainMenu() throws Exception {
		toLevel1Mirror();
		// Fire and LEFT carry the mirror, which counts one move, so moveCount going back to 0
		// shows that restart reloaded the level.
		press(FIRE, LEFT, SOFT_RIGHT);
		waitForState(15);
		press(DOWN, FIRE);
		waitForState(16);
		assertEquals(0, getInt(stage(), "moveCount"));
		skipDialogue();
		press(SOFT_RIGHT);
		waitForState(15);
		press(DOWN, DOWN, FIRE);
		waitForState(8);
		press(SOFT_RIGHT);
		waitForState(15);
		press(DOWN, DOWN, DOWN, FIRE);
		waitForState(9);
		press(SOFT_RIGHT);
		waitForState(15);
		press(UP, FIRE);
		waitForState(13);
		// Phase 1 is the quit question asked from pause; the main menu's exit uses phase 0.
		assertEquals(1, getInt(logic(), "phase"));
		press(FIRE);
		waitForState(7);
	}
}
