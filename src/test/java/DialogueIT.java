/*
 * Checks which dialogue opens a level, by continuing from a save at a given level index, and how
 * fire steps through the lines and pages of level 1's opening dialogue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: fixed dialogues at the start of levels 1, 4, 5, 8 ... 38, a random one on the others. */
public class DialogueIT extends GameHarness {
	/**
	 * The index counts from 0, so 3 is the fourth level.
	 */
	int openingDialogue(int levelIndex) throws Exception {
		continueAt(levelIndex, 0, 0, 0);
		return getInt(logic(), "dialogueIndex");
	}

	@Test
	public void level1StepsThroughItsSixLines() throws Exception {
		toLevel1();
		assertEquals(0, getInt(logic(), "dialogueIndex"));
		// The count starts at 1 for the line already shown, and only presses that change
		// dialogueStep add to it.
		int lines = 1;
		while (getInt(logic(), "dialogueIndex") != -1) {
			int step = getInt(logic(), "dialogueStep");
			press(FIRE);
			if (getInt(logic(), "dialogueStep") != step) {
				lines++;
			}
		}
		assertEquals(7, lines);
	}

	@Test
	public void aLineLongerThanItsBoxGoesOnOnTheNextPage() throws Exception {
		toLevel1();
		// String 31 is swapped for seven '~'-separated lines, too many for one box, before the
		// dialogue is laid out.
		frozen(() -> ((String[]) get(engineClass(), "strings"))[31] = "1~2~3~4~5~6~7");
		waitFor(() -> getInt(logic(), "dialogueNextLine") != 0);
		press(FIRE);
		assertEquals(0, getInt(logic(), "dialogueStep"));
		assertEquals(5, getInt(logic(), "dialogueLine"));
		press(FIRE);
		assertEquals(2, getInt(logic(), "dialogueStep"));
	}

	@Test
	public void fixedOnesOnLevels4To38AndRandomOnesBetween() throws Exception {
		assertEquals(1, openingDialogue(3));
		assertEquals(2, openingDialogue(4));
		assertEquals(13, openingDialogue(37));
		int random = openingDialogue(38);
		assertTrue(random >= 15 && random <= 17);
	}
}
