import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the level start fills its bar for 1.5 s, loads the level and saves a new best level. */
public class LevelStartIT extends GameHarness {
	@Test
	public void theNextLevelIsLoadedAfterTheBarAndSavedAsBest() throws Exception {
		winLevel1();
		waitFor(() -> getInt(logic(), "phase") == -1);
		long start = System.currentTimeMillis();
		press(FIRE);
		waitForState(14);
		assertEquals("Level 2", string(1000));
		assertEquals(1, getInt(stage(), "levelIndex"));
		assertEquals(7, getInt(stage(), "moveLimit"));
		assertEquals(1, record("dvc_game").readInt());
		waitForState(16);
		assertTrue(System.currentTimeMillis() - start >= 1300);
	}
}
