/*
 * Calls update and renderFrame by hand while the loop is held, to show that a state switch takes
 * two frames and that input is locked between them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The two-step state switch: two black frames, and no key acts while it lasts. */
public class StateSwitchIT extends GameHarness {
	@Test
	public void theSwitchTakesTwoFramesAndDropsKeys() throws Exception {
		toLevel1();
		skipDialogue();
		frozen(() -> {
			Object engine = engine();
			press(SOFT_RIGHT);
			// update only sets pendingState, and the switch itself waits for the frames.
			call(engine, "update");
			assertEquals(16, state());
			assertEquals(15, getInt(logic(), "pendingState"));
			call(screen(), "renderFrame");
			assertEquals(2, getInt(logic(), "inputLocked"));
			// While inputLocked is set, this RIGHT is dropped, so the cursor stays at column 1.
			press(RIGHT);
			call(engine, "update");
			assertEquals("the key is dropped", 1, getInt(stage(), "cursorX"));
			call(screen(), "renderFrame");
			assertEquals(15, state());
			assertEquals(0, getInt(logic(), "inputLocked"));
		});
	}
}
