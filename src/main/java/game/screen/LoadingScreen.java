/*
 * Level loading screen. Load resets the counters, reads the level names and starts a LoaderThread.
 * That thread raises stage from 1 to 100 through advanceStage, doing real work at stages 1, 25,
 * 59, 80 and 90 while the UI thread calls update and render. Update starts the game only once both
 * the frame count and the stage reach 100. Stage 59 needs GameCanvas.preloadIds from stage 25, so
 * the stage order must be kept.
 */
package game.screen;

import app.core.gfx.dialog.DialogStyle;
import app.core.gfx.map.MapData;
import app.core.gfx.map.MapRenderer;
import app.text.TextTable;
import game.Collision;
import game.GameCanvas;
import game.data.GameData;
import game.render.ScreenEffects;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏加载屏幕 - 显示资源加载进度
 */
public final class LoadingScreen implements Screen {

    /**
     * Volatile because LoaderThread writes it while update and render read it on the UI thread.
     */
    private volatile int stage;
    /**
     * Counts update calls. It enforces a minimum display time of 100 updates even if loading
     * finishes sooner.
     */
    private int frame;
    private int barY;
    private String[] levelNames;

    public final void update() {
        // Both conditions are needed. frame keeps growing while stage is below 100, and the game
        // starts on the first update after loading completes.
        if (++this.frame >= 100 && this.stage >= 100) {
            this.frame = 0;
            GameCanvas.newGame();
            return;
        }
    }

    public final void unload() {
        ScreenEffects.clearWindows();
        this.levelNames = null;
    }

    public final void load() {
        this.stage = 0;
        this.frame = 0;
        // Each name covers four levels, since render indexes it by levelIndex / 4. Level 5 uses
        // name 1 and shows number 2.
        this.levelNames = Collision.splitByDelimiter(TextTable.getInstance().getText("STR_LEVEL_NAME"), "|");
        this.barY = 190;
        // The thread starts last, after stage and frame are reset, so it never sees the previous
        // run's values.
        new LoaderThread(this).start();
    }

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);
        switch (this.stage) {
            case 0:
            default:
                // 关卡名
                GameCanvas.drawWrappedText(g, this.levelNames[GameCanvas.levelIndex / 4], 0, 15, 110, 20, 1, 15, false, 0, 1);
                // 关卡数字
                GameCanvas.drawWrappedText(g, String.valueOf(GameCanvas.levelIndex % 4 + 1), 0, 88, 140, 20, 1, 15, false, 0, 1);
                // The line runs from x = frame*176/100 to 176, so it shrinks as frames pass. At
                // frame 50 it spans 88 to 176.
                int i = this.frame * 176 / 100;
                g.setColor(0x000000);
                g.drawLine(i, this.barY, 176, this.barY);
                return;
        }

    }

    /**
     * Static accessor used by LoaderThread to poll progress.
     */
    static int getStage(LoadingScreen loadingscreen) {
        return loadingscreen.stage;
    }

    /**
     * Increments first, so the work for a stage runs the first time that value is reached. Stages
     * without a case are empty steps that only advance the count.
     */
    static int advanceStage(LoadingScreen loadingscreen) {
        loadingscreen.stage++;
        switch (loadingscreen.stage) {
            case 0:
            default:
                break;

            case 1:
                if (loadingscreen.stage == 1) {
                    GameCanvas.releaseResources(true);
                    System.gc();
                }
                break;

            case 25:
                // 统计本关用到的精灵
                int levelIndex = GameCanvas.levelIndex;
                // One bit per sprite, 64 per long. 130 sprites need 130/64+1 = 3 longs.
                long[] usedSprites = new long[GameData.spriteCount / 64 + 1];
                int k;
                for (int l = 0; l < usedSprites.length; l++) {
                    usedSprites[l] = 0;
                }

                int span = levelIndex;
                int spriteListLength = GameData.levelSprites[span].length;
                for (int idx = spriteListLength - 1; idx >= 0; idx--) {
                    short spriteIndex = GameData.levelSprites[span][idx];
                    // Sprite 70 sets bit 6 of word 1. A sprite listed twice sets the same bit, so
                    // duplicates collapse.
                    usedSprites[spriteIndex / 64] |= 1L << spriteIndex % 64;
                }

                // The first pass counts set bits to size the array, and the second pass fills it.
                // The ids come out unique and ascending.
                k = 0;
                for (int j = 0; j < GameData.spriteCount; j++) {
                    long bit = 1L << j % 64;
                    if ((usedSprites[j / 64] & bit) != 0L) {
                        k++;
                    }
                }

                int[] preloadIds = new int[k];
                k = 0;
                for (int i = 0; i < GameData.spriteCount; i++) {
                    long bit = 1L << i % 64;
                    if ((usedSprites[i / 64] & bit) != 0L) {
                        preloadIds[k] = i;
                        k++;
                    }
                }

                GameCanvas.preloadIds = preloadIds;
                break;

            case 59:
                // 加载动画
                DialogStyle.load("/bin/animation.bin", GameCanvas.preloadIds, GameData.animations, GameData.sprites);
                // MainMenuScreen temporarily swaps this field during its render and then restores
                // it.
                DialogStyle.activeSprites = GameData.sprites;
                break;

            case 80:
                // 关卡数据
                GameCanvas.gameData.loadLevel(GameCanvas.levelIndex);
                break;

            case 90:
                // 地图与渲染器
                MapData map = MapData.getInstance();
                // The renderer is built only after the map data has loaded.
                map.load(GameCanvas.levelIndex, "/bin/map.bin");
                GameCanvas.mapRenderer = new MapRenderer(map);
                break;
        }
        return loadingscreen.stage;
    }
}
