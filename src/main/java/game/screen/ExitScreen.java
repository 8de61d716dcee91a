/*
 * Confirmation screen for quitting. Each update checks two keys. Mask 4096 clears
 * GameCanvas.running, and mask 8192 switches to screen 2, which ScreenFactory maps to the main
 * menu. Render draws a white page with the hero and check badges and the wrapped exit prompt.
 */
package game.screen;

import app.text.TextTable;
import game.GameCanvas;
import game.input.Input;

import javax.microedition.lcdui.Graphics;

/**
 * 退出屏幕 - 确认退出游戏
 */
public final class ExitScreen implements Screen {
    public final void update() {
        // Mask 4096 is tested first, so if both keys register in one frame the game stops rather
        // than returning to the menu.
        if (Input.isPressed(4096)) {
            GameCanvas.running = false;
        } else if (Input.isPressed(8192)) {
            GameCanvas.setScreen(2);
        }
    }

    public final void unload() {
    }

    public final void load() {
    }

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);

        GameCanvas.drawHeroBadge(g);

        GameCanvas.drawCheckBadge(g);

        GameCanvas.drawWrappedText(g, TextTable.getInstance().getText("STR_EXIT_GAME"), 0, 5, 90, 20, 6, GameCanvas.lineHeight, false, 0, 0);
    }
}
