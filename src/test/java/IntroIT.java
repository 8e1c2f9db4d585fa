import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the logos, the typing intro and the splash, on their own time and skipped by keys. */
public class IntroIT extends GameHarness {
	@Test
	public void logosTypingIntroAndSplashLeadToTheMenu() throws Exception {
		press(FIRE);
		waitForState(1);
		waitForState(2);
		press(FIRE);
		waitForState(3);
		press(FIRE);
		waitForState(5);
		String code = string(27);
		String typed = string(1000);
		assertEquals(code.length(), typed.length());
		assertEquals(code.indexOf('~'), typed.indexOf('~'));
		assertNotEquals(code, typed);
		// 2 s of random letters, then one letter every 200 ms, then 3 s before the splash
		while (getInt(logic(), "phase") < 2) {
			Thread.sleep(50);
		}
		assertEquals(code, string(1000));
		waitForState(6);
		press(FIRE);
		waitForState(7);
	}

	@Test
	public void aKeySkipsTheTypingIntroAndTheSplashEndsByItself() throws Exception {
		press(FIRE, FIRE, FIRE, FIRE);
		waitForState(5);
		long start = System.currentTimeMillis();
		press(UP);
		waitForState(6);
		waitForState(7);
		assertTrue(System.currentTimeMillis() - start > 2500);
	}
}
