/*
 * Opens instructions and about through the help menu, scrolls the instructions to their end, and
 * returns through each menu with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: instructions and about, scrolled with up and down, back to the menu that opened them. */
public class HelpIT extends GameHarness {
	@Test
	public void instructionsScrollToTheirEndAndAboutShowsTheVersion() throws Exception {
		toMenu();
		press(DOWN, DOWN, DOWN, FIRE);
		waitForState(9);
		press(FIRE);
		waitForState(10);
		int last = -1;
		// The loop stops once a DOWN press no longer changes scrollOffset, or after 40 presses, so
		// last holds the greatest offset.
		for (int i = 0; i < 40 && getInt(logic(), "scrollOffset") != last; i++) {
			last = getInt(logic(), "scrollOffset");
			press(DOWN);
		}
		assertTrue(last > 0);
		assertTrue((Boolean) get(logic(), "atTextEnd"));
		press(UP);
		assertEquals(last - 1, getInt(logic(), "scrollOffset"));
		press(SOFT_RIGHT);
		waitForState(9);
		press(DOWN, FIRE);
		waitForState(12);
		// The about text ends with the jar's version on its own line.
		assertTrue(string(28).endsWith("~v " + System.getProperty("midlet.version")));
		press(SOFT_RIGHT);
		waitForState(9);
		press(SOFT_RIGHT);
		waitForState(7);
	}
}
