/*
 * Lays out and draws text through the engine's own methods, with the font set first, and checks
 * where lines break, that each line fits the box, and which line a full box reports next.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Text layout: '~' and the box width break lines, and a full box reports the next line. */
public class TextLayoutIT extends GameHarness {
	/**
	 * breaks[0] is the line count, breaks[1 + i] is the start of line i, and the entry after the
	 * last start is the text's end. "ONE~TWO" gives {2, 0, 4, 7}.
	 */
	short[] layout(String text) throws Exception {
		short[] breaks = new short[40];
		call(engineClass(), "setFontIndex", 1);
		call(engineClass(), "setDynamicString", 1000, text);
		call(engineClass(), "layoutWrappedText", 1000, 24, breaks);
		return breaks;
	}

	@Test
	public void linesBreakAtTildesAndAtTheWidth() throws Exception {
		frozen(() -> {
			assertArrayEquals(new short[] { 2, 0, 4, 7 }, Arrays.copyOf(layout("ONE~TWO"), 4));
			String words = "WORD WORD WORD WORD WORD WORD IIIIIIII WORD WORD WORD WORD WORD";
			short[] breaks = layout(words);
			assertTrue(breaks[0] > 1);
			for (int line = 1; line < breaks[0]; line++) {
				assertEquals("lines start at a word", ' ', words.charAt(breaks[1 + line] - 1));
			}
			for (int line = 0; line < breaks[0]; line++) {
				// Every line but the last drops its final character, the space or '~' that ended
				// it, before it is measured.
				int end = breaks[2 + line] - (line + 1 < breaks[0] ? 1 : 0);
				int width = (Integer) call(engineClass(), "measureText", breaks[1 + line], end, words);
				// Sprite 24's value 2 is the box width the lines are checked against.
				assertTrue("line " + line + " fits the box", width <= (Integer) call(engineClass(), "getSpriteValue", 24, 2));
			}
		});
	}

	@Test
	public void aFullBoxReturnsTheNextLineToShow() throws Exception {
		toMenu();
		frozen(() -> {
			short[] breaks = layout("1~2~3~4~5~6~7~8");
			assertEquals(8, breaks[0]);
			// drawWrappedText returns the first line that did not fit, or 0 once the rest is
			// drawn.
			assertEquals("five lines fit in 70 px", 5, call(engineClass(), "drawWrappedText", 1000, 24, 0, 16, 12, breaks, 0));
			assertEquals("the rest fits", 0, call(engineClass(), "drawWrappedText", 1000, 24, 5, 16, 12, breaks, 0));
		});
	}

	@Test
	public void emptyTextInTheSystemFontDrawsNothing() throws Exception {
		toMenu();
		frozen(() -> {
			call(engineClass(), "setFontIndex", -1);
			call(engineClass(), "setDynamicString", 1000, "");
			// The check passes as long as the call throws nothing.
			call(engineClass(), "drawStringSprite", 1000, 24, 0);
		});
	}
}
