/*
 * Runs a MIDP game's frame loop and gives its game logic static helpers for drawing, sprite
 * layout, bitmap and system text, strings and sound. A GameScreen builds the engine, which loads
 * two bitmap font images and creates and initialises a GameLogic. Then paint stores the frame's
 * Graphics in a static field and lets GameLogic draw, handleKey records one key, and update
 * advances GameLogic by the elapsed milliseconds before forwarding that key. The helpers share
 * static state: that Graphics, the image slots, the sprite layout table, the font tables and
 * current font, the string tables and the player slots, so drawing helpers work only during paint.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine
{
    /**
     * Shared by every static helper for screen size, app properties and the MIDlet used by
     * vibrate; set by setCanvas.
     */
    private static GameScreen canvas;
    /**
     * Receives every paint, timed update and forwarded key from this engine; created in init.
     */
    private GameLogic gameLogic;
    /**
     * Time of the previous update in milliseconds; -1 until the first update, which therefore
     * passes an elapsed time of 0.
     */
    private long lastFrameTime;
    /**
     * Screen size captured when setCanvas ran; the static getters instead ask the canvas on every
     * call.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Graphics of the paint in progress, stored by paint; every static drawing call draws through
     * it and changes its clip and color.
     */
    private static Graphics graphics;
    /**
     * Also picks the fontTables entry for glyph metrics; -1 means the system font, which has no
     * table.
     */
    private static int fontIndex;
    /**
     * Set from GameLogic.isEnded after each update; once true, paint stops drawing the game and
     * update stops advancing it.
     */
    private boolean done;
    /**
     * togglePause stops all players when pausing and restarts none when resuming.
     */
    private static boolean paused;
    // Current glyph: [0] glyph index, [1] source x, [2] source y, [3] clip width, [4] advance, [5] x offset
    private static short[] glyphMetrics;
    /**
     * One generator serves every randomRange call.
     */
    private static Random random;
    /**
     * Slots are addressed by fixed index; an image index of 0 in a sprite row makes getSpriteValue
     * size a -1 width or height to the screen.
     */
    public static Image[] images;
    /**
     * Added to positions by drawStoredSprite, drawSpriteOffset, drawStringSprite and
     * drawWrappedText, but not by drawRegion or the line and rectangle helpers.
     */
    private static int offsetX;
    private static int offsetY;
    // 8 values per entry: x, y, width, height, source x, source y, image index, parent entry + 1
    public static short[] spriteData;

    /**
     * Small plain system font, used whenever fontIndex is -1.
     */
    private static Font font;

    /**
     * Per bitmap font: entry 1 is the glyph height, entry 2 the width and advance of characters
     * with no glyph, entry 3 the extra spacing after each glyph, and from entry 4 on the source x
     * edges, glyph n spanning entries n+4 to n+5.
     */
    public static short[][] fontTables;

    /**
     * Filled by loadStrings; getString reads here for indices below 1000.
     */
    private static String[] strings;

    /**
     * Indices 1000 and up in getString and setDynamicString land here, so index 1000 is slot 0.
     */
    private static String[] dynamicStrings;
    /**
     * Slots indexed in step with playerStates.
     */
    private static Player[] players;

    /**
     * 2 marks a realized MIDI player and -1 a released slot; stopPlayer and playSound act only on
     * state 2, and releasePlayer closes only state 2, so the initial 0 is acted on by none of
     * them.
     */
    private static byte[] playerStates;

    /**
     * Starts false, so playSound does nothing until setSoundEnabled(true) is called.
     */
    private static boolean soundEnabled;
    /**
     * One flag per key kind, set by handleKey and consumed by update: 0 and 1 for key codes -7 and
     * -6, 2 fire, 3 left, 4 right, 5 up, 6 down.
     */
    private boolean[] inputFlags;

    /**
     * Reduces one nextInt draw below bound, folding a negative draw to its magnitude before the
     * modulo; with bound 6 a draw of -13 gives 13 % 6 = 1. A bound of 0 throws
     * ArithmeticException.
     */
    private static int randomBelow(final int bound) {
        int value;
        if ((value = GameEngine.random.nextInt()) >= 0) {
            value %= bound;
        }
        else {
            value = -value % bound;
        }
        return value;
    }

    /**
     * Both ends are inclusive: randomRange(3, 8) uses bound 6, giving 0 to 5, plus 3, so 3 to 8.
     */
    public static int randomRange(final int from, final int to) {
        return randomBelow(to - from + 1) + from;
    }

    /**
     * Converts to 16.16 fixed point by shifting the integer into the upper bits; fromFixed shifts
     * back and drops the fraction.
     */
    public static long toFixed(final long value) {
        return value << 16;
    }

    private static long fromFixed(final long fixed) {
        return fixed >> 16;
    }

    /**
     * Moves the value toward targetValue by the fraction elapsed/duration of the gap, with the
     * ratio held in 16.16 for precision. For example value 0, target 100, duration 1000 and
     * elapsed 250: 250<<16 is 16384000, divided by 1000 is 16384, times 100 is 1638400, shifted
     * back 25. Elapsed is clamped to duration, so the result never passes the target. The inputs
     * and result are plain integers, and duration must be nonzero.
     */
    public static int interpolate(int fixedValue, final int targetValue, final long duration, final long elapsed) {
        long delta = elapsed;
        if (delta > duration) {
            delta = duration;
        }
        if (fixedValue < targetValue) {
            fixedValue += (int)fromFixed(toFixed(delta) / duration * (targetValue - fixedValue));
        }
        else {
            fixedValue -= (int)fromFixed(toFixed(delta) / duration * (fixedValue - targetValue));
        }
        return fixedValue;
    }

    /**
     * Read from the canvas on each call, so these follow size changes, unlike the screenWidth and
     * screenHeight fields.
     */
    public static int getScreenHeight() {
        return GameEngine.canvas.getHeight();
    }

    public static int getScreenWidth() {
        return GameEngine.canvas.getWidth();
    }

    /**
     * Stores the raw value, truncated to short; special values such as -1 and -2 are resolved only
     * when read back through getSpriteValue.
     */
    public static void setSpriteValue(final int spriteIndex, final int field, final int value) {
        GameEngine.spriteData[(spriteIndex << 3) + field] = (short)value;
    }

    // -1 centres (x, y) or takes the full size (width, height); -2 aligns to the far edge
    public static int getSpriteValue(final int spriteIndex, final int field) {
        // Fields 4 to 7 come back raw. Position fields also recurse up the parent chain, so a
        // row's x or y is resolved against its parent's resolved size and then offset by the
        // parent's resolved position, while a link of 0 resolves against the screen.
        int value = GameEngine.spriteData[(spriteIndex << 3) + field];
        switch (field) {
            case 2: {
                if (value == -1) {
                    final short imageIndex;
                    // An image index of 0, or an empty image slot, makes a -1 width the full
                    // screen width; otherwise it is the image's own width.
                    if ((imageIndex = GameEngine.spriteData[(spriteIndex << 3) + 6]) == 0) {
                        value = getScreenWidth();
                    }
                    else {
                        value = ((GameEngine.images[imageIndex] != null) ? GameEngine.images[imageIndex].getWidth() : getScreenWidth());
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (value == -1) {
                    final short imageIndex;
                    if ((imageIndex = GameEngine.spriteData[(spriteIndex << 3) + 6]) == 0) {
                        value = getScreenHeight();
                    }
                    else {
                        value = ((GameEngine.images[imageIndex] != null) ? GameEngine.images[imageIndex].getHeight() : getScreenHeight());
                    }
                    break;
                }
                break;
            }
            case 0: {
                final short parentIndex = GameEngine.spriteData[(spriteIndex << 3) + 7];
                if (value == -1) {
                    // Centring uses the parent's resolved width, or the screen's with no parent.
                    // Example: screen width 176, no parent and width 96 give (176 - 96) >> 1 = 40;
                    // a child of width 100 under a parent at x 12 with width 134 gets (134 - 100)
                    // >> 1 = 17, plus 12, so 29.
                    value = (((parentIndex == 0) ? getScreenWidth() : getSpriteValue(parentIndex - 1, 2)) - getSpriteValue(spriteIndex, 2) >> 1);
                }
                else if (value == -2) {
                    value = (parentIndex == 0) ? (getScreenWidth() - getSpriteValue(spriteIndex, 2)) : (getSpriteValue(parentIndex - 1, 2) - getSpriteValue(spriteIndex, 2));
                }
                // Every x is relative to the parent, so this addition also runs for explicit
                // values, which makes nested rows absolute.
                if (parentIndex != 0) {
                    value += getSpriteValue(parentIndex - 1, 0);
                    break;
                }
                break;
            }
            case 1: {
                final short parentIndex = GameEngine.spriteData[(spriteIndex << 3) + 7];
                // Same resolution as for x, using heights, the screen height and the parent's y.
                if (value == -1) {
                    value = (((parentIndex == 0) ? getScreenHeight() : getSpriteValue(parentIndex - 1, 3)) - getSpriteValue(spriteIndex, 3) >> 1);
                }
                else if (value == -2) {
                    value = (parentIndex == 0) ? (getScreenHeight() - getSpriteValue(spriteIndex, 3)) : (getSpriteValue(parentIndex - 1, 3) - getSpriteValue(spriteIndex, 3));
                }
                if (parentIndex != 0) {
                    value += getSpriteValue(parentIndex - 1, 1);
                    break;
                }
                break;
            }
        }
        return value;
    }

    /**
     * Copies all eight values, including the image index and parent link, so the target lays out
     * exactly like the source.
     */
    public static void copySpriteRow(final int fromIndex, final int toIndex) {
        for (int i = 0; i < 8; ++i) {
            GameEngine.spriteData[(toIndex << 3) + i] = GameEngine.spriteData[(fromIndex << 3) + i];
        }
    }

    public static void setOffset(final int x, final int y) {
        GameEngine.offsetX = x;
        GameEngine.offsetY = y;
    }

    /**
     * Restores a full-screen clip, needed after drawImageFrame or drawTextLine leave a narrow clip
     * set.
     */
    public static void resetClip() {
        GameEngine.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    public static void setClip(final int x, final int y, final int width, final int height) {
        GameEngine.graphics.setClip(x, y, width, height);
    }

    public static void translate(final int x, final int y) {
        GameEngine.graphics.translate(x, y);
    }

    public static void setColor(final int red, final int green, final int blue) {
        GameEngine.graphics.setColor(red, green, blue);
    }

    /**
     * The color given here stays set on the Graphics for later draws that set none.
     */
    public static void drawLine(final int x1, final int y1, final int x2, final int y2, final int red, final int green, final int blue) {
        GameEngine.graphics.setColor(red, green, blue);
        GameEngine.graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRect(final int x, final int y, final int width, final int height, final int red, final int green, final int blue, final boolean filled) {
        GameEngine.graphics.setColor(red, green, blue);
        if (filled) {
            GameEngine.graphics.fillRect(x, y, width, height);
        }
        else {
            GameEngine.graphics.drawRect(x, y, width, height);
        }
    }

    public static Image getImage(final int index) {
        return GameEngine.images[index];
    }

    public static void setImage(final int index, final Image image) {
        GameEngine.images[index] = image;
    }

    /**
     * Drops the image already in the slot and runs the collector before decoding, so the old and
     * new images need not fit in memory together; a failed load is swallowed and leaves the slot
     * null.
     */
    public static void loadImage(final String pngName, final int imageIndex) {
        if (GameEngine.images[imageIndex] != null) {
            GameEngine.images[imageIndex] = null;
            System.gc();
        }
        try {
            GameEngine.images[imageIndex] = Image.createImage(pngName);
        }
        catch (Exception ex) {
        }
    }

    public static void reloadImage(final String pngName, final int imageIndex) {
        // Slot 22 is emptied here, so loadImage finds it null and skips its own collector call.
        if (imageIndex == 22) {
            GameEngine.images[imageIndex] = null;
        }
        loadImage(pngName, imageIndex);
    }

    /**
     * Emptying a slot makes later sprite and region draws from it skip, since drawImageFrame and
     * drawStoredSprite test for null.
     */
    public static void freeImage(final int imageIndex) {
        GameEngine.images[imageIndex] = null;
        System.gc();
    }

    /**
     * Draws the width by height region whose top-left in the image is (sourceX, sourceY) at (x,
     * y), by clipping to that region and offsetting the whole image. The clip stays set
     * afterwards, so later drawing needs resetClip or its own clip.
     */
    private static void drawImageFrame(int x, int y, final int sourceX, final int sourceY, int width, int height, final int flags, final Image image, final Graphics g) {
        if (image != null) {
            // A -1 size takes the full image size, so with source 0, 0 the whole image is drawn.
            if (width == -1) {
                width = image.getWidth();
            }
            if (height == -1) {
                height = image.getHeight();
            }
            // BOTTOM makes y the bottom edge and RIGHT makes x the right edge of the region.
            if ((flags & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            if ((flags & Graphics.RIGHT) != 0) {
                x -= width;
            }
            // Example: a 12 by 8 region at source (30, 21) drawn at (100, 50) clips to (100, 50,
            // 12, 8) and draws the image at (70, 29), so only that region shows.
            g.setClip(x, y, width, height);
            g.drawImage(image, x - sourceX, y - sourceY, 0);
        }
    }

    /**
     * Same as drawRegion but onto a caller's Graphics, such as an off-screen image's; neither
     * applies offsetX or offsetY.
     */
    public static void drawRegionOn(final int x, final int y, final int sourceX, final int sourceY, final int width, final int height, final int flags, final int imageIndex, final Graphics g) {
        drawImageFrame(x, y, sourceX, sourceY, width, height, flags, GameEngine.images[imageIndex], g);
    }

    public static void drawRegion(final int x, final int y, final int sourceX, final int sourceY, final int width, final int height, final int flags, final int imageIndex) {
        drawImageFrame(x, y, sourceX, sourceY, width, height, flags, GameEngine.images[imageIndex], GameEngine.graphics);
    }

    /**
     * Draws a row's source region at its resolved position plus the global offset, using its
     * resolved size; an empty image slot from field 6 skips the draw.
     */
    public static void drawStoredSprite(final int spriteIndex) {
        Image image;
        if ((image = GameEngine.images[getSpriteValue(spriteIndex, 6)]) != null) {
            drawImageFrame(getSpriteValue(spriteIndex, 0) + GameEngine.offsetX, getSpriteValue(spriteIndex, 1) + GameEngine.offsetY, getSpriteValue(spriteIndex, 4), getSpriteValue(spriteIndex, 5), getSpriteValue(spriteIndex, 2), getSpriteValue(spriteIndex, 3), 0, image, GameEngine.graphics);
        }
    }

    public static void drawSpriteOffset(int x, int y, final int spriteIndex) {
        Image image;
        if ((image = GameEngine.images[getSpriteValue(spriteIndex, 6)]) != null) {
            // -3 on either axis keeps the row's own resolved position there, so one axis can be
            // overridden alone.
            if (x == -3) {
                x = getSpriteValue(spriteIndex, 0);
            }
            if (y == -3) {
                y = getSpriteValue(spriteIndex, 1);
            }
            drawImageFrame(x + GameEngine.offsetX, y + GameEngine.offsetY, getSpriteValue(spriteIndex, 4), getSpriteValue(spriteIndex, 5), getSpriteValue(spriteIndex, 2), getSpriteValue(spriteIndex, 3), 0, image, GameEngine.graphics);
        }
    }

    // -1 selects the system font; bitmap fonts live in images 30 and up
    public static void setFontIndex(final int index) {
        if (index == -1) {
            GameEngine.fontIndex = -1;
        }
        else if (GameEngine.images[30 + index] != null) {
            GameEngine.fontIndex = index;
        }
        else {
            // An unloaded bitmap font falls back to index 1 without checking that slot 31 is
            // loaded.
            GameEngine.fontIndex = 1;
        }
    }

    public static void setDynamicString(final int index, final String text) {
        GameEngine.dynamicStrings[index - 1000] = text;
    }

    /**
     * Returns null for an unloaded entry; the text drawing and layout helpers return early on
     * null.
     */
    public static String getString(final int stringIndex) {
        if (stringIndex >= 1000) {
            return GameEngine.dynamicStrings[stringIndex - 1000];
        }
        return GameEngine.strings[stringIndex];
    }

    /**
     * Fills glyphMetrics for one character from the current font; callers read it straight after,
     * and each call overwrites the previous character's values. With the system font, width and
     * advance come from Font.charWidth with no offset, and '~' is given zero size so break markers
     * take no room. With a bitmap font, letters, digits, listed Latin-1 accented letters and
     * listed punctuation map to glyph numbers, and anything else keeps -1.
     */
    private static void loadGlyphMetrics(final int ch, final short[] glyphWidthTable) {
        if (GameEngine.fontIndex == -1) {
            glyphMetrics[5] = 0;
            if (ch != 126) {
                glyphMetrics[4] = (glyphMetrics[3] = (short)font.charWidth((char)ch));
            }
            else {
                GameEngine.glyphMetrics[4] = (GameEngine.glyphMetrics[3] = 0);
            }
            return;
        }
        int glyphIndex = -1;
        // ASCII A to Z map to 0 to 25, a to z to 26 to 51 and digits to 52 to 61; for example 'b'
        // (98) becomes 27, stored as 31 after the header skip, so its source x is table[31] and
        // its width table[32] - table[31].
        if (ch >= 65 && ch <= 90) {
            glyphIndex = ch - 65;
        }
        else if (ch >= 97 && ch <= 122) {
            glyphIndex = ch - 97 + 26;
        }
        else if (ch >= 48 && ch <= 57) {
            glyphIndex = ch - 48 + 52;
        }
        else if (ch >= 192 && ch <= 255) {
            switch (ch) {
                case 225: {
                    glyphIndex = 70;
                    break;
                }
                case 224: {
                    glyphIndex = 71;
                    break;
                }
                case 228: {
                    glyphIndex = 72;
                    break;
                }
                case 233: {
                    glyphIndex = 73;
                    break;
                }
                case 232: {
                    glyphIndex = 74;
                    break;
                }
                case 234: {
                    glyphIndex = 75;
                    break;
                }
                case 237: {
                    glyphIndex = 77;
                    break;
                }
                case 236: {
                    glyphIndex = 76;
                    break;
                }
                case 243: {
                    glyphIndex = 78;
                    break;
                }
                case 246: {
                    glyphIndex = 79;
                    break;
                }
                case 250: {
                    glyphIndex = 80;
                    break;
                }
                case 249: {
                    glyphIndex = 81;
                    break;
                }
                case 252: {
                    glyphIndex = 82;
                    break;
                }
                case 251: {
                    glyphIndex = 83;
                    break;
                }
                case 231: {
                    glyphIndex = 85;
                    break;
                }
                case 241: {
                    glyphIndex = 84;
                    break;
                }
                case 193: {
                    glyphIndex = 63;
                    break;
                }
                case 192: {
                    glyphIndex = 62;
                    break;
                }
                case 200: {
                    glyphIndex = 66;
                    break;
                }
                case 201: {
                    glyphIndex = 64;
                    break;
                }
                case 202: {
                    glyphIndex = 65;
                    break;
                }
                case 209: {
                    glyphIndex = 69;
                    break;
                }
                case 211: {
                    glyphIndex = 67;
                    break;
                }
                case 220: {
                    glyphIndex = 68;
                    break;
                }
            }
        }
        else {
            switch (ch) {
                case 46: {
                    glyphIndex = 86;
                    break;
                }
                case 44: {
                    glyphIndex = 87;
                    break;
                }
                case 58: {
                    glyphIndex = 88;
                    break;
                }
                case 39: {
                    glyphIndex = 90;
                    break;
                }
                case 45: {
                    glyphIndex = 89;
                    break;
                }
                case 161: {
                    glyphIndex = 94;
                    break;
                }
                case 191: {
                    glyphIndex = 93;
                    break;
                }
                case 63: {
                    glyphIndex = 91;
                    break;
                }
                case 64: {
                    glyphIndex = 96;
                    break;
                }
                case 94: {
                    glyphIndex = 97;
                    break;
                }
                case 47: {
                    glyphIndex = 95;
                    break;
                }
                case 33: {
                    glyphIndex = 92;
                    break;
                }
            }
        }
        // The first four table entries are font header values
        if (glyphIndex != -1) {
            glyphIndex += 4;
        }
        glyphMetrics[0] = (short)glyphIndex;
        glyphMetrics[2] = (glyphMetrics[5] = 0);
        try {
            if (glyphIndex != -1) {
                glyphMetrics[1] = glyphWidthTable[glyphIndex];
                glyphMetrics[4] = (glyphMetrics[3] = (short)(glyphWidthTable[glyphIndex + 1] - glyphWidthTable[glyphIndex]));
            }
            else {
                // A character with no glyph keeps index -1, is not drawn, and takes table[2] as
                // width and advance, so spaces and unmapped marks still move the pen.
                GameEngine.glyphMetrics[3] = (GameEngine.glyphMetrics[4] = glyphWidthTable[2]);
            }
            // For font 0 some characters get an advance different from their image width, and 'p'
            // (112) is shifted 8 pixels left; measureText and layoutWrappedText add the same
            // offset and advance, so measured and drawn widths agree.
            if (GameEngine.fontIndex == 0) {
                if (ch == 112) {
                    glyphMetrics[5] = -8;
                }
                else if (ch == 76) {
                    GameEngine.glyphMetrics[4] = 9;
                }
                else if (ch == 81) {
                    GameEngine.glyphMetrics[4] = 14;
                }
                else if (ch == 82) {
                    GameEngine.glyphMetrics[4] = 13;
                }
                else if (ch == 90) {
                    GameEngine.glyphMetrics[4] = 13;
                }
                else if (ch == 72) {
                    GameEngine.glyphMetrics[4] = 12;
                }
                else if (ch == 107) {
                    GameEngine.glyphMetrics[4] = 7;
                }
            }
            else if (GameEngine.fontIndex == 1) {
                // The small font image holds its glyphs in five rows
                if ((glyphIndex -= 4) < 17) {
                    glyphMetrics[2] = 0;
                }
                else if (glyphIndex < 38) {
                    glyphMetrics[2] = 13;
                }
                else if (glyphIndex < 62) {
                    glyphMetrics[2] = 26;
                }
                else if (glyphIndex < 83) {
                    glyphMetrics[2] = 39;
                }
                else {
                    glyphMetrics[2] = 52;
                }
                // These overrides set both width and advance, so the drawn clip narrows along with
                // the spacing.
                if (ch == 81) {
                    GameEngine.glyphMetrics[4] = 8;
                    GameEngine.glyphMetrics[3] = 8;
                }
                else if (ch == 108) {
                    GameEngine.glyphMetrics[4] = 3;
                    GameEngine.glyphMetrics[3] = 3;
                }
                else if (ch == 57) {
                    GameEngine.glyphMetrics[4] = 5;
                    GameEngine.glyphMetrics[3] = 5;
                }
                else if (ch == 252) {
                    GameEngine.glyphMetrics[4] = 6;
                    GameEngine.glyphMetrics[3] = 6;
                }
            }
        }
        catch (Exception ex) {
            // An index past the table's end, or an empty table, yields a zero-size glyph instead
            // of an exception.
            GameEngine.glyphMetrics[4] = (GameEngine.glyphMetrics[3] = 0);
        }
    }

    /**
     * Sums, per glyph, the advance, x offset and spacing, the same step drawTextLine takes, so
     * spacing is counted after the last glyph too: three glyphs of advance 6 with spacing 1
     * measure 21. The system font measures the substring directly.
     */
    private static int measureText(final int startIndex, final int endIndex, final String text) {
        int totalWidth = 0;
        if (GameEngine.fontIndex == -1) {
            totalWidth = font.substringWidth(text, startIndex, endIndex - startIndex);
        }
        else {
            final short[] table = GameEngine.fontTables[GameEngine.fontIndex];
            for (int i = startIndex; i < endIndex; ++i) {
                loadGlyphMetrics(text.charAt(i), table);
                totalWidth += GameEngine.glyphMetrics[4] + GameEngine.glyphMetrics[5] + GameEngine.fontTables[GameEngine.fontIndex][3];
            }
        }
        return totalWidth;
    }

    /**
     * Works only with a bitmap font, since fontIndex -1 would index fontTables at -1. With
     * charWidth -1 the glyph is drawn at x; otherwise it is centred in a cell of that width, so
     * cell 12 and glyph 8 give x + 2.
     */
    public static void drawGlyph(final int ch, final int x, final int y, final int charWidth) {
        loadGlyphMetrics(ch, GameEngine.fontTables[GameEngine.fontIndex]);
        if (charWidth == -1) {
            drawImageFrame(x, y, GameEngine.glyphMetrics[1], GameEngine.glyphMetrics[2], GameEngine.glyphMetrics[3], GameEngine.fontTables[GameEngine.fontIndex][1], 0, GameEngine.images[30 + GameEngine.fontIndex], GameEngine.graphics);
        }
        else {
            drawImageFrame(x + (charWidth - GameEngine.glyphMetrics[3] >> 1), y, GameEngine.glyphMetrics[1], GameEngine.glyphMetrics[2], GameEngine.glyphMetrics[3], GameEngine.fontTables[GameEngine.fontIndex][1], 0, GameEngine.images[30 + GameEngine.fontIndex], GameEngine.graphics);
        }
    }

    /**
     * Draws text from startIndex up to endIndex (-1 for the end) in a box at (x, y) of width by
     * height. Alignment bits: 0x2 right, else 0x8 horizontal centre; 0x4 bottom, else 0x10
     * vertical centre; none leaves the text at the top left. Example: box width 100 and text width
     * 40 centred gives x + 30.
     */
    private static void drawTextLine(final String text, final int startIndex, int endIndex, int x, int y, final int width, final int height, final int alignment) {
        if (text == null) {
            return;
        }
        if (endIndex == -1) {
            endIndex = text.length();
        }
        final int textWidth = measureText(startIndex, endIndex, text);
        final int textHeight = (GameEngine.fontIndex >= 0) ? GameEngine.fontTables[GameEngine.fontIndex][1] : font.getHeight();
        if ((alignment & 0x2) != 0) {
            x += width - textWidth;
        }
        else if ((alignment & 0x8) != 0) {
            x += width - textWidth >> 1;
        }
        if ((alignment & 0x4) != 0) {
            y += height - textHeight;
        }
        else if ((alignment & 0x10) != 0) {
            y += height - textHeight >> 1;
        }
        // Each glyph is clipped to its own width and the font height, so that clip is still set
        // afterwards; unmapped characters are skipped but still advance the pen.
        if (GameEngine.fontIndex >= 0) {
            try {
                for (int i = startIndex; i < endIndex; ++i) {
                    loadGlyphMetrics(text.charAt(i), GameEngine.fontTables[GameEngine.fontIndex]);
                    final int glyphX = x + GameEngine.glyphMetrics[5];
                    if (GameEngine.glyphMetrics[0] != -1) {
                        GameEngine.graphics.setClip(glyphX, y, GameEngine.glyphMetrics[3], textHeight);
                        GameEngine.graphics.drawImage(GameEngine.images[30 + GameEngine.fontIndex], glyphX - GameEngine.glyphMetrics[1], y - GameEngine.glyphMetrics[2], 0);
                    }
                    x = glyphX + (GameEngine.glyphMetrics[4] + GameEngine.fontTables[GameEngine.fontIndex][3]);
                }
            }
            catch (Exception ex) {}
        }
        else {
            // The system font path resets the clip to the full screen and drops a trailing '~', so
            // a break marker kept at a line's end is not shown.
            GameEngine.graphics.setFont(GameEngine.font);
            GameEngine.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            if (endIndex > startIndex && text.charAt(endIndex - 1) == '~') {
                --endIndex;
            }
            if (endIndex > startIndex) {
                GameEngine.graphics.drawSubstring(text, startIndex, endIndex - startIndex, x, y, 0);
            }
        }
    }

    /**
     * Draws a whole string in the row's resolved box, shifted by the global offset.
     */
    public static void drawStringSprite(final int stringIndex, final int spriteIndex, final int alignment) {
        int y;
        if ((y = getSpriteValue(spriteIndex, 1)) == -2) {
            y = getScreenHeight() - getSpriteValue(spriteIndex, 3);
        }
        drawTextLine(getString(stringIndex), 0, -1, getSpriteValue(spriteIndex, 0) + GameEngine.offsetX, y + GameEngine.offsetY, getSpriteValue(spriteIndex, 2), getSpriteValue(spriteIndex, 3), alignment);
    }

    // Returns the first line that did not fit, or 0 when all lines were drawn
    public static int drawWrappedText(final int stringIndex, final int spriteIndex, final int startLine, int alignment, int lineHeight, final short[] lineData, final int yOffset) {
        try {
            final String text;
            if ((text = getString(stringIndex)) == null) {
                return 0;
            }
            final int x = getSpriteValue(spriteIndex, 0) + GameEngine.offsetX;
            int y = getSpriteValue(spriteIndex, 1) + GameEngine.offsetY;
            final int width = getSpriteValue(spriteIndex, 2);
            final int height = getSpriteValue(spriteIndex, 3);
            final int textHeight = (GameEngine.fontIndex >= 0) ? GameEngine.fontTables[GameEngine.fontIndex][1] : font.getHeight();
            final int maxBottom = y + height;
            // -1 shares the box height among the lines from startLine on, so height 120 with 6
            // lines left gives 20; -2 uses the font height; other values are used as given.
            if (lineHeight == -1) {
                lineHeight = height / (lineData[0] - startLine);
            }
            else if (lineHeight == -2) {
                lineHeight = textHeight;
            }
            // Vertical centring is applied once to the whole block, and only when the block fits;
            // the bit is then cleared so drawTextLine does not centre each line again within the
            // full box height.
            if ((alignment & 0x10) != 0) {
                final int yAdjust;
                if ((yAdjust = y + (height - lineHeight * (lineData[0] - startLine) >> 1)) > y) {
                    y = yAdjust;
                }
                alignment -= 16;
            }
            int lineIndex = startLine + 1;
            int charStart = lineData[1 + startLine];
            // Draws whole lines only while each fits above the box bottom, with yOffset shifting
            // the first line for scrolling. Line k spans lineData[1 + k] to lineData[2 + k].
            for (int currentY = y + yOffset; currentY + textHeight <= maxBottom; currentY += lineHeight) {
                // A line that ends before the text's end and is followed by a space is drawn
                // without that space, so right and centred alignment ignore it.
                if (text.length() > lineData[1 + lineIndex] && text.charAt(lineData[1 + lineIndex] - 1) == ' ') {
                    drawTextLine(text, charStart, lineData[1 + lineIndex] - 1, x, currentY, width, height, alignment);
                }
                else {
                    drawTextLine(text, charStart, lineData[1 + lineIndex], x, currentY, width, height, alignment);
                }
                charStart = lineData[1 + lineIndex];
                // Reaching the last line returns 0; otherwise the loop ends when the next line
                // would not fit, and that line's index is returned for the caller to pass back as
                // startLine.
                if (lineIndex >= lineData[0]) {
                    return 0;
                }
                ++lineIndex;
            }
            return lineIndex - 1;
        }
        catch (Exception ex) {
            return 0;
        }
    }

    // Fills breaks with the line count followed by the start index of each line; '~' forces a break
    public static void layoutWrappedText(final int stringIndex, final int spriteIndex, final short[] breaks) {
        final String text;
        if ((text = getString(stringIndex)) == null) {
            return;
        }
        final short[] table = (GameEngine.fontIndex >= 0) ? GameEngine.fontTables[GameEngine.fontIndex] : null;
        final short charSpace = (GameEngine.fontIndex >= 0) ? GameEngine.fontTables[GameEngine.fontIndex][3] : 0;
        final int maxWidth = getSpriteValue(spriteIndex, 2);
        final int textLength = text.length();
        int lineCount = 1;
        // breaks needs room for the count plus one more entry than there are lines; an overflow is
        // swallowed and, when it comes before the count is stored, leaves breaks[0] at 0.
        breaks[1] = (breaks[0] = 0);
        try {
            int index = 0;
            int lineWidth = 0;
            int prev = -1;
            int lastSpace = -1;
            // Greedy wrap: lastSpace holds the start of the latest word that follows a space. When
            // a character pushes the width past maxWidth, the line breaks at that word and
            // scanning resumes there with width 0; a line with no such word keeps growing past the
            // width. A '~' ends its line after itself. Example with maxWidth 50 and every glyph
            // plus spacing 10: "aa bb cc" overflows on the second space, giving breaks 2, 0, 3, 8.
            while (true) {
                if (index < textLength) {
                    final char ch;
                    if ((ch = text.charAt(index)) != ' ' && prev == 32) {
                        lastSpace = index;
                    }
                    loadGlyphMetrics(ch, table);
                    if (ch == '~') {
                        breaks[1 + lineCount] = (short)(index + 1);
                        lastSpace = -1;
                        lineWidth = 0;
                        ++lineCount;
                    }
                    else if ((lineWidth += GameEngine.glyphMetrics[5] + GameEngine.glyphMetrics[4] + charSpace) > maxWidth && lastSpace != -1) {
                        breaks[1 + lineCount] = (short)lastSpace;
                        index = lastSpace;
                        lastSpace = -1;
                        lineWidth = 0;
                        ++lineCount;
                        // prev is reset so the word's first letter, now first on its line, is not
                        // taken as a new word start, which would make the same break be chosen
                        // again.
                        prev = -1;
                        continue;
                    }
                    ++index;
                    prev = ch;
                    continue;
                }
                break;
            }
            breaks[0] = (short)lineCount;
            breaks[1 + lineCount] = (short)textLength;
        }
        catch (Exception ex) {}
    }

    // Reads every double-quoted string from the resource; string 28 gets the MIDlet version appended
    public static void loadStrings(final String resourcePath, final int count) {
        // The old table is dropped and collected before the new one is allocated.
        GameEngine.strings = null;
        System.gc();
        GameEngine.strings = new String[count];
        try {
            final InputStream resourceAsStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            final char[] charBuffer = new char[1024];
            int textLength = -1;
            int stringCount = 0;
            // Bytes are read one at a time and widened to char, so each byte becomes one
            // character. A quote opens a string and the next quote closes it; bytes outside quotes
            // are skipped, and a quote cannot be escaped. A string over 1024 bytes, or more
            // strings than count, throws, and the catch ends loading with the strings read so far.
            for (int b = resourceAsStream.read(); b != -1; b = resourceAsStream.read()) {
                if (b == 34 && textLength < 0) {
                    textLength = 0;
                }
                else if (b == 34) {
                    GameEngine.strings[stringCount++] = new String(charBuffer, 0, textLength);
                    textLength = -1;
                    // stringCount has already been incremented, so this appends to index 28. The '~'
                    // puts the version on its own line when wrapped.
                    if (stringCount == 29) {
                        GameEngine.strings[stringCount - 1] = GameEngine.strings[stringCount - 1] + "~v " + GameEngine.canvas.readAppProperty("MIDlet-Version");
                    }
                }
                else if (textLength >= 0) {
                    charBuffer[textLength++] = (char)b;
                }
            }
            resourceAsStream.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Any exception from the display call is ignored.
     */
    public static final void vibrate(final int duration) {
        try {
            Display.getDisplay(GameEngine.canvas.midlet).vibrate(duration);
        }
        catch (Exception ex) {}
    }

    /**
     * Disabling stops every player; enabling restarts none, so only later playSound calls are
     * heard.
     */
    public static void setSoundEnabled(final boolean enable) {
        GameEngine.soundEnabled = enable;
        if (!GameEngine.soundEnabled) {
            for (int i = 0; i < GameEngine.players.length; ++i) {
                stopPlayer(i);
            }
        }
    }

    /**
     * -1 releases every slot. A slot is stopped, closed if in state 2, then emptied and marked -1.
     */
    public static void releasePlayer(final int index) {
        if (index == -1) {
            for (int i = 0; i < GameEngine.players.length; ++i) {
                releasePlayer(i);
            }
            return;
        }
        if (GameEngine.players[index] == null) {
            return;
        }
        stopPlayer(index);
        if (GameEngine.playerStates[index] == 2) {
            GameEngine.players[index].close();
        }
        GameEngine.players[index] = null;
        GameEngine.playerStates[index] = -1;
        System.gc();
    }

    /**
     * Any old player in the slot is released first. Only type 2 builds a player, a MIDI one
     * realized at once so playSound only needs to prefetch and start it; other types, or a
     * failure, leave the slot empty.
     */
    public static void loadMusic(final String filename, final int requestedType, final int playerIndex) {
        releasePlayer(playerIndex);
        try {
            if (requestedType == 2) {
                final InputStream inputStream = filename.getClass().getResourceAsStream(filename);
                final Player player = Manager.createPlayer(inputStream, "audio/midi");
                player.realize();
                GameEngine.players[playerIndex] = player;
                GameEngine.playerStates[playerIndex] = 2;
            }
        }
        catch (Exception ex) {}
        System.gc();
    }

    /**
     * -1 stops every slot; only state-2 players are stopped, and errors are ignored.
     */
    public static void stopPlayer(final int index) {
        if (index == -1) {
            for (int i = 0; i < GameEngine.players.length; ++i) {
                stopPlayer(i);
            }
            return;
        }
        try {
            switch (GameEngine.playerStates[index]) {
                case 2: {
                    GameEngine.players[index].stop();
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    public static void playSound(final int index) {
        if (!GameEngine.soundEnabled || GameEngine.players[index] == null) {
            return;
        }
        // Stopping first matters because MMAPI's setLoopCount throws on a started player; a loop
        // count of 1 plays the sound once.
        stopPlayer(index);
        try {
            switch (GameEngine.playerStates[index]) {
                case 2: {
                    GameEngine.players[index].setLoopCount(1);
                    GameEngine.players[index].prefetch();
                    GameEngine.players[index].start();
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * glyphMetrics is static but allocated here, so text layout and bitmap text need an engine to
     * exist first. setCanvas runs before init so the screen size is known when GameLogic starts.
     */
    public GameEngine(final GameScreen gameScreen) {
        this.inputFlags = new boolean[7];
        this.setCanvas(gameScreen);
        this.lastFrameTime = -1L;
        this.done = false;
        GameEngine.glyphMetrics = new short[8];
        this.init();
    }

    /**
     * Empties every image slot, loads the two bitmap fonts into slots 30 and 31 (font indices 0
     * and 1), then creates and initialises GameLogic.
     */
    private void init() {
        for (int i = 0; i < GameEngine.images.length; ++i) {
            GameEngine.images[i] = null;
        }
        reloadImage("/ft_big.png", 30);
        reloadImage("/ft_small.png", 31);
        this.gameLogic = new GameLogic();
        this.gameLogic.init();
    }

    public static void togglePause() {
        GameEngine.paused = !GameEngine.paused;
        if (GameEngine.paused) {
            stopPlayer(-1);
        }
    }

    /**
     * Leaves the game paused however often it is called, so pauseApp and hideNotify for one
     * interruption do not toggle it back.
     */
    public static void pause() {
        if (!GameEngine.paused) {
            togglePause();
        }
    }

    public static boolean isPaused() {
        return GameEngine.paused;
    }

    public final void setCanvas(final GameScreen gameScreen) {
        GameEngine.canvas = gameScreen;
        // Caches the size at this moment in the instance fields.
        this.screenWidth = getScreenWidth();
        this.screenHeight = getScreenHeight();
        System.gc();
    }

    /**
     * Leaves white selected, so later draws that set no color draw in white.
     */
    private static void clearScreen() {
        resetClip();
        drawRect(0, 0, getScreenWidth(), getScreenHeight(), 0, 0, 0, true);
        GameEngine.graphics.setColor(16777215);
    }

    /**
     * Keeps g for the static helpers. When GameLogic sets inputLocked to 1, two paints each clear
     * to black, and the second resets it to 0 and switches to pendingState, so the new state takes
     * over only after two blank frames.
     */
    public final void paint(final Graphics g) {
        GameEngine.graphics = g;
        if (this.gameLogic.inputLocked == 1) {
            clearScreen();
            ++this.gameLogic.inputLocked;
            return;
        }
        if (this.gameLogic.inputLocked == 2) {
            clearScreen();
            this.gameLogic.inputLocked = 0;
            this.gameLogic.setState(this.gameLogic.pendingState);
            return;
        }
        if (!this.done) {
            this.gameLogic.paint();
        }
    }

    /**
     * Records only the latest key: all flags are cleared first, so a second press before update
     * replaces the first.
     */
    public final void handleKey(final int keyCode, final int gameAction) {
        for (int i = 0; i < 7; ++i) {
            this.inputFlags[i] = false;
        }
        // Codes -7 and -6 are checked before gameAction. Other keys are mapped by gameAction, and
        // unlisted values set no flag.
        if (keyCode == -7) {
            this.inputFlags[0] = true;
            return;
        }
        if (keyCode == -6) {
            this.inputFlags[1] = true;
            return;
        }
        switch (gameAction) {
            case Canvas.LEFT: {
                this.inputFlags[3] = true;
                break;
            }
            case Canvas.UP: {
                this.inputFlags[5] = true;
                break;
            }
            case Canvas.RIGHT: {
                this.inputFlags[4] = true;
                break;
            }
            case Canvas.FIRE: {
                this.inputFlags[2] = true;
                break;
            }
            case Canvas.DOWN: {
                this.inputFlags[6] = true;
                break;
            }
        }
    }

    /**
     * Passes the time since the previous update to GameLogic, then forwards at most one recorded
     * key, checked in the order below, and returns whether the game has ended.
     */
    public final boolean update() {
        if (!this.done) {
            final long currentTime = System.currentTimeMillis();
            if (this.lastFrameTime < 0L) {
                this.lastFrameTime = currentTime;
            }
            this.gameLogic.update(currentTime - this.lastFrameTime);
            // Once the end state (0) is reached, done stays true and updates stop.
            this.done = this.gameLogic.isEnded();
            this.lastFrameTime = currentTime;
            if (this.inputFlags[0]) {
                this.gameLogic.handleKey(-7, 0);
            }
            else if (this.inputFlags[1]) {
                this.gameLogic.handleKey(-6, 0);
            }
            else if (this.inputFlags[2]) {
                this.gameLogic.handleKey(0, Canvas.FIRE);
            }
            else if (this.inputFlags[3]) {
                this.gameLogic.handleKey(0, Canvas.LEFT);
            }
            else if (this.inputFlags[4]) {
                this.gameLogic.handleKey(0, Canvas.RIGHT);
            }
            else if (this.inputFlags[5]) {
                this.gameLogic.handleKey(0, Canvas.UP);
            }
            else if (this.inputFlags[6]) {
                this.gameLogic.handleKey(0, Canvas.DOWN);
            }
            // Clearing here delivers each key once, even if no new key event arrives before the
            // next update.
            for (int i = 0; i < 7; ++i) {
                this.inputFlags[i] = false;
            }
        }
        return this.done;
    }
    
    static {
        GameEngine.random = new Random();
        // 34 slots leave room for font images in slots 30 to 33.
        GameEngine.images = new Image[34];
        GameEngine.spriteData = new short[] { 0, 0, 176, 29, 0, 0, 3, 0, 0, 29, -1, -1, 0, 0, 4, 0, 35, 40, 0, 20, 0, 0, 0, 0, 35, 64, 0, 20, 0, 0, 0, 0, 35, 87, 0, 20, 0, 0, 0, 0, 35, 112, 0, 20, 0, 0, 0, 0, 35, 137, 0, 20, 0, 0, 0, 0, 14, 0, 96, 3, 0, 0, 5, 0, 12, 38, 134, 130, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 7, 0, -1, -1, -1, -1, 0, 0, 7, 0, -1, 78, 118, 60, 0, 0, 0, 0, 16, 169, 143, 22, 0, 0, 0, 0, 37, -1, 108, 110, 0, 0, 0, 0, 12, -1, 152, 170, 0, 0, 0, 16, -1, -1, -1, -1, 0, 0, 6, 0, 17, 17, 83, -1, 0, 0, 9, 16, 21, 102, -1, -1, 0, 0, 8, 16, -1, 39, 116, 23, 0, 0, 0, 59, -1, 68, -1, -1, 0, 0, 8, 59, -1, 156, 102, 7, 0, 0, 0, 59, 0, -2, 73, 70, 0, 0, 10, 0, 103, -2, 60, 58, 75, 13, 10, 0, 10, 0, 150, 78, 0, 0, 0, 40, 17, 4, 136, 70, 0, 0, 0, 40, 25, 10, 150, 78, 0, 0, 0, 40, 31, 14, 136, 70, 0, 0, 0, 40, 12, 21, 148, 19, 0, 0, 0, 0, 0, 0, 27, 36, 0, 0, 12, 0, 0, 0, 17, 36, 28, 0, 12, 0, 0, 0, 13, 36, 46, 0, 12, 0, 0, 0, 16, 36, 60, 0, 12, 0, 0, 0, 23, 36, 77, 0, 12, 0, 0, 0, 23, 36, 101, 0, 12, 0, 7, 11, 0, 0, 0, 0, 0, 2, 7, 57, 0, 0, 0, 0, 0, 2, 22, 103, 0, 0, 0, 0, 0, 2, 1, 13, 16, 13, 0, 0, 13, 0, 0, 0, 64, 64, 0, 0, 16, 0, 0, -2, 176, 145, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 176, 39, 0, 0, 2, 0, 2, 4, 140, 20, 0, 0, 0, 0, 0, 4, 20, 20, 0, 39, 2, 0, 145, 9, 0, 0, 0, 0, 0, 0, 0, 0, 9, 10, 0, 61, 2, 0, 73, 63, 30, 29, 0, 0, 7, 59, 73, 116, 30, 29, 30, 0, 7, 59, 0, 0, 21, 13, 42, 21, 11, 0, 149, 86, 15, 13, 0, 21, 11, 0, 149, 109, 15, 13, 15, 21, 11, 0, 0, 29, -1, -1, 0, 0, 22, 0, 0, 31, -1, -1, 0, 0, 2, 0, 0, 31, 176, 177, 0, 0, 2, 0, 133, -2, 12, 8, 30, 21, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, -2, 12, 8, 30, 21, 11, 0, 10, -1, 156, 170, 0, 0, 0, 0, -1, -1, 176, 208, 0, 0, 0, 0 };
        GameEngine.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameEngine.fontTables = new short[][] { { 90, 23, 6, 1, 0, 11, 25, 36, 50, 62, 73, 83, 99, 105, 117, 129, 156, 164, 171, 183, 200, 236, 255, 263, 277, 284, 289, 298, 311, 324, 342, 348, 353, 359, 365, 371, 378, 389, 396, 399, 403, 420, 425, 433, 438, 442, 458, 464, 469, 472, 478, 483, 489, 500, 511, 516, 523, 531, 536, 548, 554, 564, 574, 581, 589, 597, 604, 614, 624, 636, 648, 659, 671, 678, 685, 691, 697, 703, 709, 715, 722, 726, 729, 734, 738, 743, 748, 753, 758, 763, 771, 775, 779, 783, 797, 801, 814, 822, 835, 843, 852, 860 }, { 98, 13, 4, 0, 0, 8, 14, 20, 28, 36, 43, 51, 59, 62, 66, 75, 81, 90, 99, 107, 113, 0, 8, 13, 20, 28, 36, 47, 55, 63, 70, 74, 79, 83, 88, 92, 97, 102, 108, 111, 113, 119, 0, 9, 15, 19, 24, 29, 33, 36, 40, 46, 52, 61, 66, 71, 76, 81, 84, 89, 94, 99, 104, 109, 114, 119, 0, 8, 16, 24, 32, 40, 48, 56, 64, 68, 72, 76, 80, 84, 88, 91, 94, 98, 102, 108, 114, 0, 6, 12, 17, 20, 24, 27, 32, 36, 41, 44, 49, 52, 59, 72, 81 }, new short[0] };
        GameEngine.dynamicStrings = new String[10];
        GameEngine.players = new Player[10];
        // Player states start at 0, which no player operation acts on until loadMusic sets 2.
        GameEngine.playerStates = new byte[10];
        GameEngine.soundEnabled = false;
    }
}
