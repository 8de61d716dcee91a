/*
 * Tracks sprite sheet usage in arrays indexed by sheet number and frees unused effect sheets. init
 * must run after GameData.load, because it sizes the arrays from GameData.spriteCount. process
 * releases a sheet only when its kind is 2, no actor references it and it is still loaded, keeping
 * loadedCount and requestCount in step with each release.
 */
package app.core.res;

import game.GameCanvas;
import game.actor.Actor;
import game.data.GameData;

import java.util.Hashtable;

/**
 * 精灵图的使用计数。kinds 为精灵图的种类（animation.bin 中给出，2 表示用完即可释放的特效图），
 * ownerCounts 为画在每张图上的动画定义数，refCounts 为正在使用每张图的角色数；
 * 主角的存档点连同 refCounts 一起保存（savedRefCounts）。
 */
public final class ResourceCache {

    public static int[] refCounts;

    public static int[] kinds;

    public static int[] ownerCounts;

    public static int[] savedRefCounts;

    /** process 仍在整理缓存时为真。 */
    public static boolean loading;

    /** 已载入的精灵图数。 */
    public static int loadedCount;

    /** process 释放精灵图的次数。 */
    public static int requestCount;

    /** 按名字缓存的图块、调色板与精灵图，随关卡资源一起释放。 */
    public static Hashtable tileCache;

    public static Hashtable paletteCache;

    public static Hashtable spriteCache;

    private ResourceCache() {
    }

    public static void init() {
        // All four arrays have one entry per sprite sheet. Calling init again drops every count.
        refCounts = new int[GameData.spriteCount];
        kinds = new int[GameData.spriteCount];
        ownerCounts = new int[GameData.spriteCount];
        savedRefCounts = new int[GameData.spriteCount];
    }

    /** 释放没有角色使用的特效精灵图，做完时 loading 为假。 */
    public static void process() {
        loading = true;
        for (int i = 0; i < refCounts.length; i++) {
            // A count at or below zero both count as unused.
            if (kinds[i] == 2 && refCounts[i] <= 0 && GameData.sprites[i] != null) {
                GameData.sprites[i].release();
                GameData.sprites[i] = null;
                loadedCount--;
                requestCount++;
            }
        }
        loading = false;
    }

    /** 取得关卡中的第 id 个角色，需要时先把它激活。 */
    public static Actor loadActor(int id) {
        // The call only forwards to GameCanvas.getActor.
        return GameCanvas.getActor(id);
    }
}
