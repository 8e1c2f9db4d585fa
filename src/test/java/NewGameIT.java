import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a new game, straight to the story or after a question when progress is saved. */
public class NewGameIT extends GameHarness {
	@Test
	public void withoutSaveTheStoryLeadsToLevel1() throws Exception {
		toMenu();
		press(FIRE);
		waitForState(20);
		press(FIRE);
		assertEquals(2, getInt(logic(), "phase"));
		press(FIRE);
		waitForState(14);
		assertEquals(0, getInt(stage(), "levelIndex"));
		waitForState(16);
	}

	/** New game over saved progress at level 4: the question comes first. */
	void newGameOverSave() throws Exception {
		restartWithSave(3, 0, 2, 1);
		toMenu();
		press(UP, FIRE);
		waitForState(13);
		assertEquals(2, getInt(logic(), "phase"));
	}

	@Test
	public void withSaveYesClearsAndSavesTheProgress() throws Exception {
		newGameOverSave();
		press(FIRE);
		waitForState(20);
		assertEquals(0, record("dvc_game").readInt());
	}

	@Test
	public void withSaveBackKeepsTheProgress() throws Exception {
		newGameOverSave();
		press(SOFT_RIGHT);
		waitForState(7);
		assertEquals(3, record("dvc_game").readInt());
		press(DOWN, FIRE);
		waitForState(14);
		assertEquals(3, getInt(stage(), "levelIndex"));
	}
}
