/*
 * Static helpers used by the screens and actors: PNG loading from /bin, random ranges, overlap
 * tests on {x1, y1, x2, y2} short arrays, outlined, scrolling and digit-strip text drawing on a
 * 176×220 screen, big-endian decoding, a tile line-of-sight test, steering in 8.8 fixed point, and
 * string splitting. Each drawing helper that sets a clip ends by resetting it to the full screen.
 * drawScrollingText and splitWords keep static state between calls.
 */
package game;

import game.actor.Actor;
import game.ui.Fonts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Collision {

    private static Random random = new Random();

    public Collision() {
    }

    /**
     * Returns null if the resource is missing or cannot be decoded; the exception is printed, not
     * rethrown.
     */
    public static final Image loadImage(String id) {
        Image img = null;
        try {
            img = Image.createImage("/bin/" + id + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Result lies in [min, max] inclusive, e.g. min 5 and max 8 give 5 plus a remainder of 4, so 5
     * to 8.
     */
    public static int randomPercent(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Touching edges count as overlap, and a rectangle whose x1 equals x2 never overlaps anything.
     */
    public static boolean rectsOverlap(short[] a, short[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] <= b[2] && a[2] >= b[0]
                && a[1] <= b[3] && a[3] >= b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Moves the rectangle in place; compound assignment on shorts truncates results outside the
     * short range.
     */
    public static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    public static void clearScreen(Graphics g, int clearColor, int w, int h) {
        g.setClip(0, 0, 176, 220);
        g.setColor(clearColor);
        g.fillRect(0, 0, w, h);
        g.setClip(0, 0, 176, 220);
    }

    /** 在 (x, y, width, height) 中画一项选项文字，带 1 像素描边。 */
    public static final void drawOption(Graphics g, String s, int x, int y, int width, int height,
            int color, int outlineColor) {
        // Drawing the outline colour at four one-pixel offsets and the main colour on top yields
        // the outline; anchor 20 is TOP | LEFT.
        g.setClip(x, y, width, height);
        g.setFont(Fonts.SMALL_FONT);
        g.setColor(outlineColor);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.drawString(s, x, y - 1, 20);
        g.setColor(color);
        g.drawString(s, x, y, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Restores the caller's colour so later drawing is unaffected.
     */
    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(oldColor);
    }

    /**
     * Reads length bytes big-endian from offset, the last byte landing in the low 8 bits, e.g.
     * {0x01, 0x02} gives 258; masking with 255 << shift stops each byte's sign bits spreading.
     */
    public static final int bytesToInt(byte bytes[], int offset, int length) {
        int k = 0;
        int i = length - 1;
        do {
            if (i < 0) {
                break;
            }
            int shift = ((length - i) - 1) * 8;
            k |= bytes[offset + i] << shift & 255 << shift;
            i--;
        } while (true);
        // Lengths 1 and 2 come back sign-extended, so 0xFF alone gives -1 and 0xFF 0xFE gives -2;
        // longer lengths keep the raw bits.
        switch (length) {
            case 1:
                k = bytes[offset];
                // fall through

            case 2:
                k = (short) k;
                // fall through

            default:
                return k;
        }
    }

    /**
     * Each call shifts the text left 6 px more, so calling it every frame scrolls it; past the
     * text's width the offset becomes -width and the text re-enters from the right. A different
     * string restarts at offset 0.
     */
    public static final void drawScrollingText(Graphics g, String s, int x, int y,
            int width, int height, int color, int style) {
        if (s == null || s == "") {
            return;
        }
        if (!lastScrollText.equals(s)) {
            scrollOffset = 0;
            lastScrollText = s;
        }
        g.setClip(x, y, width-3, height);
        drawText(g, s, x - scrollOffset, y, 20, color);
        scrollOffset += 6;
        if (scrollOffset > Fonts.SMALL_FONT.stringWidth(s)) {
            scrollOffset = -width;
        }
        g.setClip(0, 0, 176, 220);
    }
    /**
     * Shared by all callers, so only one scrolling string animates at a time.
     */
    private static int scrollOffset = 0;
    private static String lastScrollText = "";

    /**
     * img is a strip of 11 equal glyphs, digits 0 to 9 then '-' at index 10; each character clips
     * one cell and shifts the strip left by digit × width, e.g. 8-px glyphs put digit 3 of
     * position 0 at x - 24. Placement comes from positions[1] and positions[2].
     */
    public static final void drawNumber(Graphics g, Image img, String s, int positions[], int style) {
        int digitWidth = img.getWidth() / 11;
        int height = img.getHeight();
        int x = positions[1];
        int y = positions[2];
        for (int i = 0; i < s.length(); i++)
        {
            int digit = 0;
            switch (s.charAt(i)) {
                case 45: // '-'
                    digit = 10;
                    break;

                default:
                    digit = s.charAt(i) - 48;
                    break;
            }
            g.setClip(x + i * digitWidth, y, digitWidth, height);
            g.drawImage(img, x + i * digitWidth - digit * digitWidth, y, 20);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Writes a 16-bit count then that many big-endian shorts, the layout readShortArray expects.
     */
    public static final void writeShortArray(short values[], DataOutputStream out) throws IOException {
        int i = values.length;
        out.writeShort(i);
        for (int j = 0; j < i; j++) {
            out.writeShort(values[j]);
        }

    }

    /**
     * A negative count read from the stream makes the allocation throw NegativeArraySizeException.
     */
    public static final short[] readShortArray(DataInputStream in) throws IOException {
        short count = 0;
        short values[] = new short[count = in.readShort()];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }

        return values;
    }

    /**
     * Masking the low byte stops its sign extension, e.g. 0x01 and 0xFF give 511.
     */
    public static short bytesToShort(byte high, byte low) {
        return (short) (high << 8 | low & 255);
    }

    /**
     * An x of -1 centres the string on the 176-px width using the small font.
     */
    public static void drawText(Graphics g, String str, int x, int y, int position, int color) {
        if (x == -1) {
            x = (176 - Fonts.SMALL_FONT.stringWidth(str)) / 2;
        }
        g.setFont(Fonts.SMALL_FONT);
        g.setColor(color);
        g.drawString(str, x, y, position);
    }

    /**
     * Walks the segment in 8.8 fixed point at about half-tile steps and returns false as soon as a
     * sample falls in a 16-px tile with id 10; the start point is not sampled. E.g. dx 64, dy 16
     * gives steps = max(4, 1) << 1 = 8, moving 8 px in x and 2 in y each step.
     */
    public static boolean isLineClear(int startX, int startY, int endX, int endY) {
        int dx = endX - startX;
        int dy = endY - startY;
        int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        // Under 16 px on both axes the step count is 0; forcing 1 avoids a division by zero and
        // still tests the end point.
        if (steps < 1) {
            steps = 1;
        }
        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int posX = startX << 8;
        int posY = startY << 8;
        for (int i = 0; i < steps; i++) {
            posX += stepX;
            posY += stepY;
            int tile = GameCanvas.mapRenderer.tiles.getTile((posX >> 8) / 16, (posY >> 8) / 16);
            // tile 10 blocks the line
            if (tile == 10) {
                return false;
            }
        }
        return true;
    }

    /**
     * Greedy wrap: characters are appended until the next would pass maxWidth, then the line
     * closes; '|' forces a break and is dropped, so adjacent bars give an empty line. Returns null
     * when no line results, e.g. for an empty text.
     */
    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector(10, 5);
        int index = 0;
        StringBuffer sb = new StringBuffer();
        int textLength = text.length();
        int i = 0;
        for (i = 0; i < textLength; i++) {
            char ch;
            if ((ch = text.charAt(i)) == '|') {
                lines.addElement(sb.toString());
                sb.delete(0, sb.length());
            } else {
                if ((index = font.stringWidth(sb.toString())) + font.charWidth(ch) > maxWidth) {
                    lines.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                sb.append(ch);
            }
        }
        // Flushes the unfinished last line; a trailing '|' leaves nothing to flush.
        if (i == textLength && sb.length() > 0) {
            lines.addElement(sb.toString());
        }
        index = lines.size();
        if (index > 0) {
            String[] result = new String[index];
            for (int j = 0; j < index; j++) {
                result[j] = (String) lines.elementAt(j);
            }
            return result;
        }
        return null;
    }

    /**
     * Lines are spaced LINE_HEIGHT apart and anchored HCENTER | TOP (17) at x.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int startY, int position, int color, int interval) {
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, startY + (i * Fonts.LINE_HEIGHT), 17, 0);
        }
    }

    /**
     * Returns true, leaving velocity untouched, when the actor is on the target, within one step,
     * or speed is 0; otherwise sets velX and velY in 8.8 to a vector of length about speed toward
     * the target and returns false. E.g. speed 2, dx 1024, dy 0 gives velX 512.
     */
    public static final boolean steerToward(Actor actor, int targetX, int targetY, int speed) {
        int posX = actor.posX;
        int posY = actor.posY;
        int dx = targetX - posX;
        int dy = targetY - posY;
        int absDx = dx >= 0 ? dx : -dx;
        int absDy = dy >= 0 ? dy : -dy;
        // octagonal approximation of the distance
        int approxDist = absDx + absDy - (absDx > absDy ? absDy >> 1 : absDx >> 1) - (absDx > absDy ? absDy >> 2 : absDx >> 2) + (absDx > absDy ? absDy >> 3 : absDx >> 3);
        // The estimate works out to the larger axis plus about 3/8 of the smaller, e.g. 400 and
        // 300 give 512 against a true 500.
        if (approxDist == 0) {
            return true;
        }
        if (speed << 8 >= approxDist) {
            return true;
        }
        if (speed == 0) {
            return true;
        }
        int dxNorm = speed * (targetX - posX) / approxDist;
        int dyNorm = speed * (targetY - posY) / approxDist;
        actor.velX = dxNorm << 8;
        actor.velY = dyNorm << 8;
        return false;
    }
    /**
     * Scratch list emptied at the start of every splitWords call.
     */
    private static Vector tempList = new Vector();
    private static String[] lastSplit = null;

    /**
     * Cuts s after each delimiter, keeping it on the word it ends, e.g. "ab cd" split on ' ' gives
     * "ab " and "cd"; an empty string gives null.
     */
    public static String[] splitWords(String s, char delimiter) {
        lastSplit = null;
        int k = 0;
        int i = 0;
        tempList.removeAllElements();
        for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) == delimiter) {

                tempList.addElement(s.substring(k, i + 1));
                // the character after a delimiter always starts the next word
                i++;
                k = i;
            }
            if (i == s.length() - 1 && k <= i) {

                tempList.addElement(s.substring(k, i + 1));
            }
        }
        if (tempList.size() > 0) {
            lastSplit = new String[tempList.size()];
            tempList.copyInto(lastSplit);
            return lastSplit;
        } else {
            return null;
        }
    }

    /**
     * Counts the parts in a first pass, then fills them in a second. A closing delimiter adds no
     * empty part, e.g. "a|b|" gives {"a", "b"}, while "a||b" keeps the middle empty part; no
     * delimiter returns the whole string as one part.
     */
    public static String[] splitByDelimiter(String source, String delimiter) {
        String reminder = source;
        String[] parts = null;
        int count = 0;
        int pos = 0;
        // Only single-character delimiters work, since each match is skipped by one character.
        int length = 1;
        if ((pos = source.indexOf(delimiter)) == -1) {
            parts = new String[1];
            parts[0] = source;
            return parts;
        }


        while (pos != -1 && pos < reminder.length() - length) {
            count++;
            reminder = reminder.substring(pos + 1, reminder.length());
            if ((pos = reminder.indexOf(delimiter)) == -1) {
                count++;
                break;
            }
        }
        if (pos != -1) {
            count++; // the part before a closing delimiter
        }

        int index = 0;
        parts = new String[count];

        if (count > 0) {
            for (pos = source.indexOf(delimiter); pos != -1; pos = source.indexOf(delimiter)) {
                parts[index] = source.substring(0, pos);
                index++;
                if (pos >= source.length() - length) {
                    return parts;
                }
                source = source.substring(pos + 1, source.length());
                if ((pos = source.indexOf(delimiter)) == -1) {
                    parts[index] = source;
                }
            }
        }

        return parts;
    }
}
