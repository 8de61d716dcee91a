/*
 * Final congratulations screen. Load starts a full-screen wipe and a fade. Render draws the
 * message, the hero badge and then the transition on top. Any key releases resources and returns
 * to the main menu.
 */
package game.screen;

import app.text.TextTable;
import game.GameCanvas;
import game.input.Input;
import game.render.ScreenEffects;

import javax.microedition.lcdui.Graphics;

/**
 * 胜利屏幕 - 游戏通关画面
 */
public final class VictoryScreen implements Screen {
    public final void update() {
        if (Input.anyKeyPressed()) {
            // 按键返回主菜单
            GameCanvas.releaseResources(true);
            GameCanvas.setScreen(2);
        }
    }

    public final void unload() {
    }

    public final void load() {
        // The wipe covers the whole 176 by 220 area in 16 steps.
        ScreenEffects.initWipe(0, 0, 176, 220, 16, false);
        ScreenEffects.startFade((byte) 0);
    }

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);
        GameCanvas.drawWrappedText(g, TextTable.getInstance().getText("STR_CONGRATULATIONS"), 0, 5, 110 - GameCanvas.bottomBarHeight, 20, 1, 16, false, 0, 0);

        GameCanvas.drawHeroBadge(g);

        // Drawn last so the transition overlays the text and the badge.
        ScreenEffects.drawTransition(g);
    }
}
