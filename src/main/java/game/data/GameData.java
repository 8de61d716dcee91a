/*
 * Loads the global game tables once and each level's actor records and sequences on demand. load
 * reads game.bin into static tables, reset then sizes the animation and sprite arrays from those
 * counts, and loadLevel replaces the level data. Actor records of different lengths are packed end
 * to end into actorData, with actorOffsets giving each record's start. loadLevel also sizes
 * GameCanvas.slotById and cellMasks to the actor count.
 */
package game.data;

import app.core.gfx.dialog.DialogStyle;
import app.sprite.Sprite;
import game.GameCanvas;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 游戏数据表（/bin/game.bin）与当前关卡的角色数据（/bin/levelN.bin）。
 * <pre>
 * game.bin：short 角色类型数 n；short[n] 行为号；short[n] 类型特性
 *           （1 敌人，4 可踩，8 固定于地面，16 接触伤害，32 平台）；
 *           short 精灵图数；byte 关卡数，每关 short 个数与 short[] 精灵图号；
 *           short 文字样式数，每个 short 颜色、short 字体；short 对话框动画号。
 *           动画定义与角色类型一一对应：第 i 个动画定义属于第 i 类角色。
 * levelN.bin：short 地图标记；short 角色数，每个 short 长度与 short[] 记录；
 *           short 序列数，每个 short 步数、short 角色数与 short[] 角色号。
 * 角色记录：0 类型，1 长度，2 标记（2 只在强制时激活，4 始终激活），3/4 位置 X/Y，5 起始动画，
 *           6 层次，7 初始属性（1 向左，8 可见，0x20 冻结，0x40 计入战斗区），8 生命，9 攻击力，
 *           10..13 活动区域，14 存活帧数（0 不限），15 起为参数。
 * </pre>
 */
public final class GameData {

    private static GameData instance;

    /** 类型号 → 行为号（activateActor 按行为号选择角色类）。 */
    public static short[] actorTypes;

    /** 类型号 → 类型特性。 */
    public static short[] kindFlags;

    public static int spriteCount;

    public static int animationCount;

    /** 每关用到的精灵图号。 */
    public static short[][] levelSprites;

    /** 文字样式：颜色、字体。 */
    public static short[][] textStyles;

    public static short dialogSprite;

    /** 动画定义（按类型号）与精灵图（按精灵图号）。 */
    public static DialogStyle[] animations;

    public static Sprite[] sprites;

    /** 当前关卡的标记（4：不画地图，主角从镜头左下角出发）。 */
    public static int mapFlags;

    public static int actorCount;

    public static short[] actorData;

    public static int[] actorOffsets;

    public static int[] sequenceLengths;

    public static int[] sequenceCounts;

    public static short[][] sequenceActors;

    /** 关卡文件中角色与序列之后的其余数据。 */
    public static byte[] spareData;

    private GameData() {
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /** 读取游戏数据表。 */
    public static void load() {
        DataInputStream in = open("/bin/game.bin");
        try {
            // The type count sizes both per-type tables and animationCount, one animation
            // definition per type.
            int types = in.readShort();
            actorTypes = readShorts(in, types);
            kindFlags = readShorts(in, types);
            animationCount = types;
            spriteCount = in.readShort();
            // Each level stores a short count followed by that many sheet numbers.
            levelSprites = new short[in.readByte()][];
            for (int i = 0; i < levelSprites.length; i++) {
                levelSprites[i] = readShorts(in, in.readShort());
            }
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = readShorts(in, 2);
            }
            dialogSprite = in.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
    }

    /** 清空动画、精灵图与关卡数据。 */
    public static void reset() {
        // The sizes come from load, so reset before load gives empty arrays.
        animations = new DialogStyle[animationCount];
        sprites = new Sprite[spriteCount];
        actorCount = 0;
        actorData = null;
        actorOffsets = null;
        mapFlags = 0;
    }

    /** 读取第 level 关的角色与序列，并为它们分配 GameCanvas 的槽位表。 */
    public final void loadLevel(int level) {
        // The file name is built from the level number: level 3 reads /bin/level3.bin.
        DataInputStream in = open("/bin/level" + level + ".bin");
        try {
            mapFlags = in.readShort();
            actorCount = in.readShort();
            // Records are read into separate arrays first, because the packed array's size is
            // known only after every length is read.
            short[][] records = new short[actorCount][];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                records[i] = readShorts(in, in.readShort());
                total += records[i].length;
            }
            actorData = new short[total];
            actorOffsets = new int[actorCount];
            total = 0;
            for (int i = 0; i < actorCount; i++) {
                // With record lengths 16 and 20, the offsets are 0 and 16 and actorData holds 36
                // shorts. Field k of actor i is actorData[actorOffsets[i] + k].
                actorOffsets[i] = total;
                System.arraycopy(records[i], 0, actorData, total, records[i].length);
                total += records[i].length;
            }
            int sequences = in.readShort();
            sequenceLengths = new int[sequences];
            sequenceCounts = new int[sequences];
            sequenceActors = new short[sequences][];
            for (int i = 0; i < sequences; i++) {
                sequenceLengths[i] = in.readShort();
                sequenceCounts[i] = in.readShort();
                sequenceActors[i] = readShorts(in, sequenceCounts[i]);
            }
            // available() is taken as the remaining length of the resource stream.
            spareData = new byte[in.available()];
            in.readFully(spareData);
            // The slot tables are rebuilt for every level, which drops the previous level's
            // mappings.
            GameCanvas.slotById = new short[actorCount];
            GameCanvas.cellMasks = new long[actorCount];
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
    }

    private static DataInputStream open(String path) {
        return new DataInputStream(GameData.class.getResourceAsStream(path));
    }

    private static void close(DataInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
