import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: continue is preselected when a save exists and goes to the saved level. */
public class ContinueIT extends GameHarness {
	@Test
	public void continueReloadsTheSaveAndGoesToThatLevel() throws Exception {
		restartWithSave(5, 0, 2, 1);
		toMenu();
		assertEquals(1, getInt(logic(), "cursor"));
		press(FIRE);
		waitForState(14);
		assertEquals(5, getInt(stage(), "levelIndex"));
		assertEquals(2, getInt(logic(), "wordSlot"));
		assertEquals(1, getInt(logic(), "letterPos"));
		assertEquals("Level 6", string(1000));
	}

}
