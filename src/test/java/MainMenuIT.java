import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: the main menu wraps, plays intro.mid while sound is on, and asks before exit. */
public class MainMenuIT extends GameHarness {
	@Test
	public void itemsWrapTheMusicPlaysAndTheRightSoftKeyAsksToExit() throws Exception {
		toMenu();
		assertEquals(Player.STARTED, player(3).getState());
		assertTrue("intro.mid plays on the speaker's stand-in", player(3).getMediaTime() > 0);
		assertEquals(0, getInt(logic(), "cursor"));
		press(UP);
		assertEquals(4, getInt(logic(), "cursor"));
		press(DOWN);
		assertEquals(0, getInt(logic(), "cursor"));
		press(SOFT_RIGHT);
		waitForState(13);
		assertEquals(0, getInt(logic(), "phase"));
	}

	@Test
	public void noMusicWithSoundOff() throws Exception {
		press(DOWN);
		toMenu();
		assertNotEquals(Player.STARTED, player(3).getState());
	}
}
