import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: exit asks, says goodbye for 2 s and ends the MIDlet with its players released. */
public class ExitIT extends GameHarness {
	@Test
	public void goodbyeThenTheMidletEnds() throws Exception {
		toMenu();
		Class<?> engine = engineClass();
		Object game = screen();
		press(UP, FIRE);
		waitForState(13);
		assertEquals(0, getInt(logic(), "phase"));
		long start = System.currentTimeMillis();
		press(FIRE);
		waitForState(21);
		waitFor(() -> access().getDisplayAccess() == null || screen() != game);
		assertTrue(System.currentTimeMillis() - start >= 1800);
		for (Object player : (Object[]) get(engine, "players")) {
			assertNull(player);
		}
	}
}
