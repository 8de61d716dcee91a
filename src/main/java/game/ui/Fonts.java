/*
 * Builds shared MIDP fonts in small, medium and large sizes with the default face and style. It
 * also derives a line height and a baseline from the small font and holds a 16-entry int table;
 * every value is fixed at class load.
 */
package game.ui;

import javax.microedition.lcdui.Font;

public final class Fonts {
    public static final Font SMALL_FONT = Font.getFont(0, 0, 8);
    public static final Font DEFAULT_FONT = Font.getFont(0, 0, 0);
    public static final Font LARGE_FONT = Font.getFont(0, 0, 16);

    /**
     * One pixel less than the small font's height; e.g. a font 12 pixels high gives 11.
     */
    public static final int LINE_HEIGHT = SMALL_FONT.getHeight() - 1;
    private static final int BASELINE;

    public static final int[] PALETTE = {
        0xffff, 0x0000, 0x00ff, 0xff00ff,
        0x808080, 0x008000, 0x00ff00, 0x800000,
        0x000080, 0x808000, 0x800080, 0xff0000,
        0xc0c0c0, 0x008080, 0xffffff, 0xffff00,
    };

    static {
        int width = SMALL_FONT.stringWidth("\u5bbd");
        int baseline = SMALL_FONT.getBaselinePosition();
        BASELINE = baseline;
        int[] anchors = {20, 33, 17};
    }

}
