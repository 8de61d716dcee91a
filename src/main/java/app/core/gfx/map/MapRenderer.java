/*
 * Draws the level map through a cached image that covers the view plus one tile each way. update
 * redraws the cache only when the camera crosses into another tile or a redraw is forced. render
 * then blits the cache with the sub-tile offset. The cache image is shared through MapLayer and
 * created lazily at screen size plus 16.
 */
package app.core.gfx.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 按镜头位置画出地图：视野内的图块先画进 MapLayer.cache，再整张贴到屏幕。
 */
public final class MapRenderer {

    public static int screenWidth;

    public static int screenHeight;

    /** 正在绘制的地图。 */
    public MapData tiles;

    /** 缓存图左上角对应的图块。 */
    private int cacheColumn;

    private int cacheRow;

    public MapRenderer(MapData tiles) {
        this.tiles = tiles;
    }

    /** 设定屏幕尺寸。 */
    public static void init() {
        screenWidth = 176;
        screenHeight = 220;
    }

    /** 镜头移到 (cameraX, cameraY)：缓存不再覆盖视野或 redraw 为真时重画缓存。 */
    public final void update(int cameraX, int cameraY, boolean redraw) {
        // The camera's tile column is cameraX divided by 16: cameraX 37 gives column 2.
        int column = cameraX >> 4;
        int row = cameraY >> 4;
        if (MapLayer.cache == null) {
            // One extra tile in each direction lets any 0..15 pixel offset within a tile still
            // fill the screen.
            MapLayer.cache = Image.createImage(screenWidth + 16, screenHeight + 16);
            redraw = true;
        }
        if (!redraw && column == cacheColumn && row == cacheRow) {
            return;
        }
        cacheColumn = column;
        cacheRow = row;
        Graphics g = MapLayer.cache.getGraphics();
        // The white fill wipes tiles left from the previous position, because empty tile 0 draws
        // nothing.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth + 16, screenHeight + 16);
        // Rows 0..14 and columns 0..11 are drawn, which is 240 by 192 pixels. The last row is
        // partly clipped by the 236-pixel cache height.
        for (int ty = 0; ty <= (screenHeight + 15) >> 4; ty++) {
            for (int tx = 0; tx <= screenWidth >> 4; tx++) {
                drawTile(g, tiles.getTile(column + tx, row + ty), tx << 4, ty << 4);
            }
        }
    }

    private static void drawTile(Graphics g, int tile, int x, int y) {
        switch (tile) {
            case 0:
                return;
            // Tile 17 is drawn as a 4-pixel ledge at the top of its cell.
            case 17:
                g.setColor(0x8B5A2B);
                g.fillRect(x, y, 16, 4);
                return;
            case 10:
                g.setColor(0x606060);
                break;
            default:
                g.setColor(0x4CAF50);
                break;
        }
        g.fillRect(x, y, 16, 16);
        g.setColor(0x2E7D32);
        g.drawRect(x, y, 15, 15);
    }

    /** 把缓存贴到屏幕上。 */
    public final void render(Graphics g, int cameraX, int cameraY) {
        if (MapLayer.cache == null) {
            // On first use the cache is built for this camera position before it is drawn.
            update(cameraX, cameraY, true);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The cache is drawn at the negative sub-tile offset: cameraX 37 with cacheColumn 2 draws
        // it at x -5.
        g.drawImage(MapLayer.cache, (cacheColumn << 4) - cameraX, (cacheRow << 4) - cameraY,
                Graphics.LEFT | Graphics.TOP);
    }
}
