/*
 * Checks the main menu cursor and the right soft key, and that intro.mid plays only when sound was
 * left on at the prompt.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: the menu wraps and asks before exit; intro.mid starts with the typing intro. */
public class MainMenuIT extends GameHarness {
	@Test
	public void itemsWrapTheMusicPlaysAndTheRightSoftKeyAsksToExit() throws Exception {
		// Four fires pass the prompt, the logos and into the typing intro, state 5.
		press(FIRE, FIRE, FIRE, FIRE);
		waitForState(5);
		waitForMusic();
		toMenu();
		assertEquals(0, getInt(logic(), "cursor"));
		press(UP);
		// UP on the first item wraps to index 4, the last one.
		assertEquals(4, getInt(logic(), "cursor"));
		press(DOWN);
		assertEquals(0, getInt(logic(), "cursor"));
		press(SOFT_RIGHT);
		waitForState(13);
		assertEquals(0, getInt(logic(), "phase"));
	}

	@Test
	public void noMusicWithSoundOff() throws Exception {
		// DOWN on the sound prompt turns sound off before fire accepts it.
		press(DOWN, FIRE, FIRE, FIRE, FIRE);
		waitForState(5);
		assertNotEquals(Player.STARTED, player(3).getState());
	}
}
