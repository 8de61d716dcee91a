/*
 * Parses an animation file into per-definition frame tables and loads only the requested sprite
 * sheets. Every sheet's kind goes into ResourceCache.kinds, and only sheets whose index appears in
 * ids and whose sprites slot is empty are loaded and counted. Every definition is parsed in full
 * to keep the stream in step, but it is stored only when its sheet is requested and its styles
 * slot is empty. Each stored definition also bumps that sheet's owner count.
 */
package app.core.gfx.dialog;

import app.core.res.ResourceCache;
import app.sprite.Sprite;
import game.Collision;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 一类角色的动画定义：若干段动画，每段若干帧，帧从一张精灵图中截取。
 * animation.bin 的格式：
 * <pre>
 * short 精灵图数；每张：UTF 图名（/bin/名字.png），byte 种类
 * short 动画定义数；每个：short 精灵图号，byte 动画段数；
 *   每段：byte 帧数；每帧：short srcX, srcY, w, h, offX, offY，byte 时长，byte dx, dy，byte 标记，short[10] 边界
 * </pre>
 * 边界：0..3 身体框，4..7 攻击框，8..9 图像左右边（相对角色位置，朝右时）。
 */
public final class DialogStyle {

    /** 每帧的字段数：srcX, srcY, w, h, offX, offY, 时长, dx, dy, 标记 与 10 个边界值。 */
    static final int FRAME_SIZE = 20;

    /** Dialog 绘制时使用的精灵图表。 */
    public static Sprite[] activeSprites;

    /** 本定义使用的精灵图号。 */
    public final int sheet;

    /** frames[段][帧 * FRAME_SIZE + 字段]。 */
    final short[][] frames;

    private DialogStyle(int sheet, short[][] frames) {
        this.sheet = sheet;
        this.frames = frames;
    }

    /**
     * 读取动画文件：ids 中的精灵图载入 sprites，用到这些精灵图的动画定义放进 styles（按定义号）。
     */
    public static void load(String path, int[] ids, DialogStyle[] styles, Sprite[] sprites) {
        // The resource is looked up relative to this class, so path must be an absolute resource
        // path.
        DataInputStream in = new DataInputStream(DialogStyle.class.getResourceAsStream(path));
        try {
            int sheetCount = in.readShort();
            for (int i = 0; i < sheetCount; i++) {
                String name = in.readUTF();
                // The kind is recorded for every sheet, whether it is loaded or not.
                ResourceCache.kinds[i] = in.readByte();
                // Skipping occupied slots makes repeated loads with overlapping ids load each
                // sheet once, so loadedCount counts each sheet once.
                if (contains(ids, i) && sprites[i] == null) {
                    sprites[i] = new Sprite(Collision.loadImage(name));
                    ResourceCache.loadedCount++;
                }
            }
            int styleCount = in.readShort();
            for (int s = 0; s < styleCount; s++) {
                int sheet = in.readShort();
                short[][] frames = new short[in.readByte()][];
                for (int a = 0; a < frames.length; a++) {
                    frames[a] = new short[in.readByte() * FRAME_SIZE];
                    for (int f = 0; f < frames[a].length; f += FRAME_SIZE) {
                        // Fields 0..5 (source rectangle and draw offset) are shorts.
                        for (int k = 0; k < 6; k++) {
                            frames[a][f + k] = in.readShort();
                        }
                        for (int k = 6; k < 10; k++) {
                            // Fields 6..9 (duration, dx, dy, flags) are signed bytes widened to
                            // short, so a stored dx of -3 stays -3.
                            frames[a][f + k] = in.readByte();
                        }
                        for (int k = 10; k < FRAME_SIZE; k++) {
                            // Fields 10..19 are the ten bound values. The read order must match
                            // the file layout exactly, or every later frame is misread.
                            frames[a][f + k] = in.readShort();
                        }
                    }
                }
                // The definition's index s is its key in styles, which GameData uses as the actor
                // type number.
                if (contains(ids, sheet) && styles[s] == null) {
                    styles[s] = new DialogStyle(sheet, frames);
                    ResourceCache.ownerCounts[sheet]++;
                }
            }
        } catch (IOException e) {
            // On a read error, the sheets and definitions stored so far stay in place.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** 释放本定义（精灵图由 GameData.sprites 释放）。 */
    public final void release() {
        for (int a = 0; a < frames.length; a++) {
            frames[a] = null;
        }
    }
}
