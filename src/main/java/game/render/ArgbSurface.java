/*
 * Fills rectangles with a colour that has alpha. It builds one translucent row image and draws it
 * once per pixel row, because this Graphics takes only opaque colours for fills.
 */
package game.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 以 ARGB 颜色（带透明度）填充矩形。
 */
public final class ArgbSurface {

    /**
     * The row buffer is reused between calls and grows only when a wider rectangle needs it.
     */
    private static int[] row = new int[176];

    private ArgbSurface() {
    }

    /** 用 ARGB 颜色填充矩形，透明度按像素混合。 */
    public static void fillRect(Graphics g, int x, int y, int width, int height, int argb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (row.length < width) {
            row = new int[width];
        }
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        // The row image is made with alpha, so each drawn row blends with what is already on the
        // target.
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 用不透明黑色盖住从 (x, y) 到屏幕右缘、高 height 的区域。 */
    public static void fillArea(Graphics g, int x, int y, int height) {
        // The width runs to the right edge of a 176-pixel screen: x 40 gives 136.
        fillRect(g, x, y, 176 - x, height, 0xFF000000);
    }
}
