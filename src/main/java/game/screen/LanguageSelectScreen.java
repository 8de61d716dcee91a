/*
 * Language picker. Load points the shared dialog options at the language names and sets the dialog
 * range. Update lets GameCanvas.cycleOption move the static selectedIndex, and leaves for the main
 * menu on mask 20480. Render stacks the names centred on x 88 and brackets the selected one with
 * arrows.
 */
package game.screen;

import app.font.BitmapFont;
import game.GameCanvas;
import game.input.Input;
import game.ui.MenuStrings;

import javax.microedition.lcdui.Graphics;

/**
 * 语言选择屏幕
 */
public final class LanguageSelectScreen implements Screen {
    /**
     * Static, so the choice outlives this screen. MainMenuScreen.load reads it to pick the logo
     * image.
     */
    public static int selectedIndex;

    public final void update() {
        selectedIndex = GameCanvas.cycleOption(selectedIndex);
        if (Input.isPressed(20480)) {
            // 返回主菜单
            GameCanvas.setScreen(2);
        }
    }

    public final void unload() {
    }

    public final void load() {
        GameCanvas.dialogOptions = MenuStrings.LANGUAGE_NAMES;
        // Same dialog setup call MainMenuScreen makes, with first argument 6 here versus 4 there.
        GameCanvas.setDialogRange((byte) 6, (byte) GameCanvas.dialogOptions.length);
    }

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);

        // 绘制语言选择
        for (int i = 0; i < MenuStrings.LANGUAGE_NAMES.length; i++) {
            int x = 88 - BitmapFont.computeWidth(MenuStrings.LANGUAGE_NAMES[i]) / 2;
            // Rows are spaced lineHeight+10 and centred vertically on y 110. With line height 12
            // and 6 names the step is 22, the first row is at 110-22*6/2 = 44, and row i is at
            // 44+22*i. The multiplication runs before the integer division.
            int y = 110 - (BitmapFont.getLineHeight() + 10) * MenuStrings.LANGUAGE_NAMES.length / 2 + (BitmapFont.getLineHeight() + 10) * i;
            GameCanvas.drawWrappedText(g, MenuStrings.LANGUAGE_NAMES[i], 0, x, y, 3, 1, 10, false, 0, 1);
        }

        // The arrows sit 10 pixels outside the selected name's left and right edges, on the same
        // row as the name.
        int x1 = 88 - BitmapFont.computeWidth(MenuStrings.LANGUAGE_NAMES[selectedIndex]) / 2;
        int x2 = 88 + BitmapFont.computeWidth(MenuStrings.LANGUAGE_NAMES[selectedIndex]) / 2;
        int y = 110 - (BitmapFont.getLineHeight() + 10) * MenuStrings.LANGUAGE_NAMES.length / 2 + (BitmapFont.getLineHeight() + 10) * selectedIndex;
        GameCanvas.drawWrappedText(g, "<", 0, x1 - 10, y, 3, 1, 10, false, 0, 1);
        GameCanvas.drawWrappedText(g, ">", 0, x2 + 10, y, 3, 1, 10, false, 0, 1);
    }
}
