import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: a won level goes through the word board to the next, a lost one starts again. */
public class LevelEndIT extends GameHarness {
	/** Writes one blocking mirror between a red source and its crystal into the running map. */
	void oneMirrorLayout() throws Exception {
		frozen(() -> {
			int width = getInt(stage(), "mapWidth");
			short[] cells = (short[]) get(stage(), "cellData");
			java.util.Arrays.fill(cells, (short) 0);
			cells[2 + width] = 40 | 4 << 8;
			cells[2 + 4 * width] = 3;
			cells[5 + 4 * width] = 1;
			call(stage(), "recomputeBeams");
		});
	}

	void winOneMirrorLayout() throws Exception {
		skipDialogue();
		oneMirrorLayout();
		moveCursorTo(2, 4);
		press(FIRE, FIRE, RIGHT);
		assertTrue((Boolean) get(stage(), "solved"));
		waitFor(() -> getInt(logic(), "dialogueIndex") != -1);
		skipDialogue();
		waitForState(19);
	}

	/**
	 * Waits for the word to show in full, then steps through the dialogue until the board asks to
	 * switch to what follows.
	 */
	void leaveWordBoard() throws Exception {
		waitFor(() -> getInt(logic(), "phase") == -2);
		while (getInt(logic(), "pendingState") == 19) {
			press(FIRE);
		}
	}

	@Test
	public void theLastLetterCompletesTheWordAndTheNextLevelFollows() throws Exception {
		continueAt(3, 0, 0, 3);
		winOneMirrorLayout();
		assertEquals("word completed", 22, getInt(logic(), "dialogueIndex"));
		leaveWordBoard();
		waitForState(14);
		assertEquals(4, getInt(stage(), "levelIndex"));
		assertEquals("the next word", 2, getInt(logic(), "wordSlot"));
		assertEquals(0, getInt(logic(), "letterPos"));
	}

	@Test
	public void outOfMovesStartsTheSameLevelAgainWithoutItsDialogue() throws Exception {
		toLevel1Mirror();
		press(FIRE, FIRE, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(getInt(stage(), "moveLimit"), getInt(stage(), "moveCount"));
		waitFor(() -> getInt(logic(), "dialogueIndex") == 27);
		skipDialogue();
		waitForState(16);
		assertEquals(0, getInt(stage(), "levelIndex"));
		assertEquals(0, getInt(stage(), "moveCount"));
		assertEquals(-1, getInt(logic(), "dialogueIndex"));
	}

	@Test
	public void theBlackLensEndsTheLevel() throws Exception {
		toLevel1Mirror();
		frozen(() -> ((short[]) get(stage(), "cellData"))[4 + 7 * getInt(stage(), "mapWidth")] = 26);
		press(FIRE, LEFT);
		assertTrue((Boolean) get(stage(), "finished"));
		waitFor(() -> getInt(logic(), "dialogueIndex") == 28);
		skipDialogue();
		waitForState(16);
		assertEquals(0, getInt(stage(), "levelIndex"));
		assertFalse((Boolean) get(stage(), "finished"));
	}

	@Test
	public void afterTheLastLevelTheMainMenu() throws Exception {
		continueAt(50, 3, 4, 4);
		winOneMirrorLayout();
		assertEquals("the last saying", 26, getInt(logic(), "dialogueIndex"));
		leaveWordBoard();
		waitForState(7);
	}
}
