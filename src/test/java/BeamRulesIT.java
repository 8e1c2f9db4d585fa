/*
 * Checks the beam rules by overwriting level 1's running cell data while the loop is held still,
 * recomputing the beams and reading back the stage's solved, finished and moveCount fields. layout
 * clears the map, packs each cell's type into the low byte and its variant into the high byte, and
 * resets moveCount and finished before recomputeBeams. solved and type read the results back.
 * Several checks pair a working layout with a twin that differs only in one variant or piece.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 10: the pieces of LevelMap.propagate, each on a layout written into level 1's running map
 * (8 by 8, playfield columns 1 to 6 and rows 2 to 7) while the game loop is held still.
 */
public class BeamRulesIT extends GameHarness {
	/**
	 * Sources take a colour code as their type; a crystal is type 1 while unlit and reads 2 once
	 * lit, as the yellow check shows.
	 */
	static final int RED = 40, GREEN = 41, YELLOW = 43, WHITE = 46, TARGET = 1, LIT = 2;
	/**
	 * These go into the variant byte of a source cell.
	 */
	static final int DOWN_DIR = 4, RIGHT_DIR = 2, DOWN_RIGHT_DIR = 3;

	@Before
	public void playLevel1() throws Exception {
		// JUnit 4 runs the harness's startGame first, because superclass @Before methods run
		// before subclass ones.
		toLevel1();
	}

	/** Empties the map, writes {x, y, type, variant} cells and recomputes the beams. */
	Object layout(int moveCount, int[]... cells) throws Exception {
		Object stage = stage();
		short[] data = (short[]) get(stage, "cellData");
		// Clearing the whole array removes level 1's own pieces, so only the listed cells take
		// part.
		Arrays.fill(data, (short) 0);
		for (int[] cell : cells) {
			// For example, {2, 1, RED, DOWN_DIR} writes 40 | 4 << 8 = 1064 into data[2 + 8] =
			// data[10].
			data[cell[0] + cell[1] * 8] = (short) (cell[2] | cell[3] << 8);
		}
		set(stage, "moveCount", moveCount);
		set(stage, "finished", false);
		// This runs after moveCount and finished are reset, because the gem and black lens checks
		// read both back.
		call(stage, "recomputeBeams");
		return stage;
	}

	int type(int x, int y) throws Exception {
		// The mask drops the variant byte, leaving only the type.
		return ((short[]) get(stage(), "cellData"))[x + y * 8] & 255;
	}

	boolean solved(int[]... cells) throws Exception {
		// Every layout checked this way starts from moveCount 0.
		return (Boolean) get(layout(0, cells), "solved");
	}

	@Test
	public void mirrorsAndTheBenderTurnTheBeam() throws Exception {
		frozen(() -> {
			// Down from (2, 1), piece 3 at (2, 4) with variant 1 sends the beam right along row 4
			// to (6, 4), while variant 0 stops it.
			assertTrue("3 turns down to right", solved(new int[] { 2, 1, RED, DOWN_DIR }, new int[] { 2, 4, 3, 1 }, new int[] { 6, 4, TARGET, 0 }));
			assertFalse("3 at an even angle blocks", solved(new int[] { 2, 1, RED, DOWN_DIR }, new int[] { 2, 4, 3, 0 }, new int[] { 6, 4, TARGET, 0 }));
			assertTrue("4 turns on its back face", solved(new int[] { 0, 3, RED, RIGHT_DIR }, new int[] { 3, 3, 4, 1 }, new int[] { 3, 7, TARGET, 0 }));
			assertFalse("3 has no back face", solved(new int[] { 0, 3, RED, RIGHT_DIR }, new int[] { 3, 3, 3, 1 }, new int[] { 3, 7, TARGET, 0 }));
			// From (5, 3) the beam runs three steps left and three steps down, which reaches (2,
			// 6).
			assertTrue("10 turns by 45 degrees", solved(new int[] { 5, 1, RED, DOWN_DIR }, new int[] { 5, 3, 10, 0 }, new int[] { 2, 6, TARGET, 0 }));
		});
	}

	@Test
	public void splittersThePrismAndTheStarMakeSeveralBeams() throws Exception {
		frozen(() -> {
			assertTrue("5 on its face", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 4, 5, 4 }, new int[] { 1, 4, TARGET, 0 }, new int[] { 6, 4, TARGET, 0 }));
			assertFalse("5 turned away", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 4, 5, 0 }, new int[] { 1, 4, TARGET, 0 }));
			assertTrue("6 at 45 degrees", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 4, 6, 4 }, new int[] { 1, 6, TARGET, 0 }, new int[] { 5, 6, TARGET, 0 }));
			// Going by the messages, a crystal's variant is the colour it needs: 0 red, 1 green, 2
			// blue, 3 yellow. Here white is parted into three beams, two diagonal and one straight
			// down.
			assertTrue("8 parts white", solved(new int[] { 3, 1, WHITE, DOWN_DIR }, new int[] { 3, 3, 8, 0 }, new int[] { 5, 5, TARGET, 0 }, new int[] { 3, 6, TARGET, 1 }, new int[] { 1, 5, TARGET, 2 }));
			assertTrue("14 three ways", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 4, 14, 0 }, new int[] { 1, 4, TARGET, 0 }, new int[] { 6, 4, TARGET, 0 }, new int[] { 3, 7, TARGET, 0 }));
		});
	}

	@Test
	public void coloursMustMatchExactlyAndPiecesChangeThem() throws Exception {
		frozen(() -> {
			// The whole layout fails because (3, 5) stays unlit, even though the yellow crystal
			// lights.
			assertFalse(solved(new int[] { 3, 1, WHITE, DOWN_DIR }, new int[] { 3, 5, TARGET, 0 }, new int[] { 5, 1, YELLOW, DOWN_DIR }, new int[] { 5, 5, TARGET, 3 }));
			assertEquals("white does not light red", TARGET, type(3, 5));
			assertEquals("yellow lights yellow", LIT, type(5, 5));
			// Green starts at (1, 1) heading down-right and reaches (4, 4) in three steps, where
			// it meets red coming from above.
			assertTrue("7 joins red and green", solved(new int[] { 4, 1, RED, DOWN_DIR }, new int[] { 1, 1, GREEN, DOWN_RIGHT_DIR }, new int[] { 4, 4, 7, 4 }, new int[] { 4, 6, TARGET, 3 }));
			assertFalse("7 needs two beams", solved(new int[] { 4, 1, RED, DOWN_DIR }, new int[] { 4, 4, 7, 4 }, new int[] { 4, 6, TARGET, 3 }));
			assertTrue("9 keeps red of white", solved(new int[] { 3, 1, WHITE, DOWN_DIR }, new int[] { 3, 3, 9, 0 }, new int[] { 3, 6, TARGET, 0 }));
			assertFalse("9 blue stops red", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 9, 2 }, new int[] { 3, 6, TARGET, 0 }));
			assertTrue("11 from behind makes red green", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 11, 4 }, new int[] { 3, 6, TARGET, 1 }));
			assertTrue("11 from the front makes red blue", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 11, 0 }, new int[] { 3, 6, TARGET, 2 }));
		});
	}

	@Test
	public void oneWayGemAndBlackLens() throws Exception {
		frozen(() -> {
			assertTrue("12 along its arrow", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 12, 4 }, new int[] { 3, 6, TARGET, 0 }));
			assertFalse("12 against it", solved(new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 12, 0 }, new int[] { 3, 6, TARGET, 0 }));
			// Starting at 15 moves, hitting the gem empties (3, 3) and leaves 5. Starting at 4,
			// the count stops at 0.
			Object stage = layout(15, new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 25, 0 }, new int[] { 3, 6, TARGET, 0 });
			assertTrue("the gem lets the beam on", (Boolean) get(stage, "solved"));
			assertEquals(0, type(3, 3));
			assertEquals(5, getInt(stage, "moveCount"));
			stage = layout(4, new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 3, 25, 0 }, new int[] { 3, 6, TARGET, 0 });
			assertEquals("never below 0", 0, getInt(stage, "moveCount"));
			// The second source hits the lens at (5, 4), which finishes the level even though the
			// crystal at (3, 6) is lit.
			stage = layout(0, new int[] { 3, 1, RED, DOWN_DIR }, new int[] { 3, 6, TARGET, 0 }, new int[] { 5, 1, RED, DOWN_DIR }, new int[] { 5, 4, 26, 0 });
			assertTrue((Boolean) get(stage, "finished"));
			assertFalse("a hit black lens is never solved", (Boolean) get(stage, "solved"));
		});
	}
}
