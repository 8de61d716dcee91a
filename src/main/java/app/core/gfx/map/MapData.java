/*
 * Reads one level's tile grid from the map file and answers tile lookups by tile coordinate. load
 * walks the level headers in order, skipping the tiles of earlier levels and reading the requested
 * one. getTile gives a fixed answer outside the grid. The class keeps one shared instance, so
 * loading a level replaces the grid every user sees.
 */
package app.core.gfx.map;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 关卡地图：16 像素见方的图块。map.bin 的格式：byte 关卡数；每关 short 宽、short 高（图块数），
 * 随后按行存放的 byte 图块号。0 为空，17 为可从上方站立、按下键落下的平台，其余为实心，10 还挡住视线。
 */
public final class MapData {

    private static MapData instance;

    /** 地图宽高（像素）。 */
    public int width;

    public int height;

    private int columns;

    private int rows;

    private byte[] tiles;

    private MapData() {
    }

    public static MapData getInstance() {
        if (instance == null) {
            instance = new MapData();
        }
        return instance;
    }

    /** 读取第 level 关的地图。 */
    public final void load(int level, String path) {
        DataInputStream in = new DataInputStream(MapData.class.getResourceAsStream(path));
        try {
            int count = in.readByte();
            // Each level has a header, so the earlier levels are skipped one by one: for level 2,
            // the tiles of levels 0 and 1 are skipped before level 2's tiles are read.
            for (int i = 0; i < count && i <= level; i++) {
                columns = in.readShort();
                rows = in.readShort();
                if (i < level) {
                    in.skipBytes(columns * rows);
                } else {
                    tiles = new byte[columns * rows];
                    in.readFully(tiles);
                }
            }
            // One tile is 16 pixels: 50 columns give a width of 800.
            width = columns << 4;
            height = rows << 4;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 图块 (tx, ty) 的图块号：左右两侧之外为实心，上下之外为空。 */
    public final int getTile(int tx, int ty) {
        if (tx < 0 || tx >= columns) {
            // Columns outside the map count as solid tile 1, and rows above or below as empty 0.
            // Actors are thus walled in at the sides but can leave through the top or bottom.
            return 1;
        }
        if (ty < 0 || ty >= rows || tiles == null) {
            return 0;
        }
        // Tiles are stored row by row: (3, 2) in a 50-column map is index 103.
        return tiles[ty * columns + tx];
    }

    /** 释放图块数据；all 为真时连同尺寸一起清空。 */
    public final void release(boolean all) {
        tiles = null;
        if (all) {
            columns = rows = width = height = 0;
        }
    }
}
