/*
 * Drives level 1's cursor through select, carry and rotate modes, and checks the cursor, the move
 * count, the mirror's variant and the beam masks after each key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the cursor, fire cycling select, carry and rotate, moves counted and beams recomputed. */
public class PlayIT extends GameHarness {
	@Test
	public void carryingAndTurningCountMovesAndMoveTheBeam() throws Exception {
		toLevel1();
		skipDialogue();
		press(RIGHT);
		assertEquals(2, getInt(stage(), "cursorX"));
		// Modes are 0 select, 1 carry and 2 rotate.
		press(FIRE);
		assertEquals("an empty cell cannot be picked up", 0, getInt(stage(), "mode"));
		moveCursorTo(4, 6);
		int width = getInt(stage(), "mapWidth");
		int[] bits = (int[]) get(stage(), "beamMasks");
		// The index 4 + 7 * width is cell (4, 7), just below the mirror at (4, 6).
		assertEquals("the mirror stops the beam", 0, bits[4 + 7 * width]);
		press(FIRE);
		assertEquals(1, getInt(stage(), "mode"));
		press(LEFT);
		assertEquals(1, getInt(stage(), "moveCount"));
		assertEquals(3, getInt(stage(), "cursorX"));
		bits = (int[]) get(stage(), "beamMasks");
		assertNotEquals("the beam now runs past row 6", 0, bits[4 + 7 * width]);
		press(FIRE);
		assertEquals(2, getInt(stage(), "mode"));
		press(RIGHT);
		assertEquals(2, getInt(stage(), "moveCount"));
		short[] cells = (short[]) get(stage(), "cellData");
		// The high byte is the mirror's variant, and one RIGHT in rotate mode leaves it at 3.
		assertEquals(3, cells[3 + 6 * width] >> 8);
		press(FIRE);
		assertEquals(0, getInt(stage(), "mode"));
	}

	@Test
	public void carryingIntoAnOccupiedCellOrAgainstTheFrameCountsNothing() throws Exception {
		toLevel1Mirror();
		press(FIRE, RIGHT, RIGHT);
		// The first RIGHT moves the mirror from (4, 6) to (5, 6) and counts. The second is blocked
		// by the crystal at (6, 6) and counts nothing.
		assertEquals("the crystal at (6, 6) is in the way", 5, getInt(stage(), "cursorX"));
		assertEquals(1, getInt(stage(), "moveCount"));
		// Only the step from row 6 to row 7 counts; the frame stops the second press.
		press(DOWN, DOWN);
		assertEquals(7, getInt(stage(), "cursorY"));
		assertEquals(2, getInt(stage(), "moveCount"));
	}
}
