/*
 * Title menu. Load reads the background, picks a logo by the language chosen in
 * LanguageSelectScreen, and splits the localized menu string into the shared dialog options.
 * Update acts on mask 20480 by dispatching on the static selected index, then lets
 * GameCanvas.cycleOption move it. Render draws the background, the logo and only the selected item
 * between two arrows. During render it swaps DialogStyle.activeSprites and restores it afterwards.
 */
package game.screen;

import app.font.BitmapFont;
import app.sprite.Sprite;
import app.core.gfx.dialog.DialogStyle;
import app.text.TextTable;
import app.ui.ItemCache;
import game.Collision;
import game.GameCanvas;
import game.input.Input;
import game.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主菜单屏幕
 */
public final class MainMenuScreen implements Screen {

    private Image title;
    private Screen nextScreen;
    private static String[] menuItems;
    private static int[] menuOffsets = {100, 125, 160, 195, 225};
    /**
     * Static, so the highlighted item is kept when the menu is rebuilt.
     */
    private static int selected;

    public final void update() {
        if (Input.isPressed(20480)) {
            switch (selected) {
                // This case and cases 2 and 4 record the current screen as previous, set screenId,
                // then build and load a new screen before setScreen. HelpScreen reads
                // previousScreenId to choose where back goes.
                case -1:
                    GameCanvas.previousScreenId = GameCanvas.screenId;
                    GameCanvas.screenId = 21;
                    nextScreen = ScreenFactory.createScreen((byte)21);
                    nextScreen.load();

                    GameCanvas.setScreen(21);
                    break;
                case 0:
                    // Starts the sound before switching to screen 31, which ScreenFactory maps to
                    // LevelSelectState. ScoreScreen.load makes the same call.
                    Sound.load("KINGOFHADES_GAME", 1);
                    GameCanvas.setScreen(31);
                    break;
                case 1:
                    GameCanvas.setScreen(25);
                    break;
                case 2:
                    GameCanvas.previousScreenId = GameCanvas.screenId;
                    GameCanvas.screenId = 9;
                    nextScreen = ScreenFactory.createScreen((byte)9);
                    nextScreen.load();

                    GameCanvas.setScreen(9);
                    break;
                case 3:
                    GameCanvas.setScreen(10);
                    break;
                case 4:
                    GameCanvas.previousScreenId = GameCanvas.screenId;
                    GameCanvas.screenId = 8;
                    nextScreen = ScreenFactory.createScreen((byte)8);
                    nextScreen.load();

                    GameCanvas.setScreen(8);
            }
        }
        // Runs after the dispatch, so confirm acts on the item that was drawn in the last frame.
        selected = GameCanvas.cycleOption(selected);
    }

    public final void unload() {
        title = null;
        menuItems = null;
        // The logo lives in GameCanvas and is cleared here along with this screen's own image.
        GameCanvas.logoImage = null;
    }

    public final void load() {
        title = Collision.loadImage("mainMenu");

        // 根据语言选择不同的图片
        switch (LanguageSelectScreen.selectedIndex) {
            case 0:
                GameCanvas.logoImage = Collision.loadImage("en_240");
                break;
            case 1:
                GameCanvas.logoImage = Collision.loadImage("en_240");
                break;
            case 2:
                GameCanvas.logoImage = Collision.loadImage("en_240");
                break;
            case 3:
                GameCanvas.logoImage = Collision.loadImage("it_240");
                break;
            case 4:
                GameCanvas.logoImage = Collision.loadImage("sp_240");
                break;
            case 5:
                GameCanvas.logoImage = Collision.loadImage("en_240");
                break;
        }

        // The same array becomes both menuItems and GameCanvas.dialogOptions, so the canvas cycles
        // through exactly these items.
        GameCanvas.dialogOptions = menuItems = Collision.splitByDelimiter(TextTable.getInstance().getText("STR_MAIN_MENU"), "|");
        GameCanvas.setDialogRange((byte) 4, (byte) menuItems.length);
    }

    public final void render(Graphics g) {
        Sprite[] sprites = DialogStyle.activeSprites;
        // While this paint runs, code that reads DialogStyle.activeSprites sees ItemCache.slots.
        // The previous value is restored at the end of render.
        DialogStyle.activeSprites = ItemCache.slots;
        g.drawImage(title, 88, 110, 3);

        // Anchor 3 centres the image. A centre of half the height plus 10 puts the top 10 pixels
        // down, so a 60-pixel logo is centred at y 40.
        int md = GameCanvas.logoImage.getHeight()/2;
        g.drawImage(GameCanvas.logoImage, 88, md+10, 3);

        // k is half the item's width. The arrows go 20 pixels beyond each edge of the centred
        // text.
        int k = BitmapFont.computeWidth(menuItems[selected]) / 2;
        GameCanvas.drawWrappedText(g, menuItems[selected], 0, 88 - k, 220 - GameCanvas.bottomBarHeight, 20, 2, 15, false, 0, 1);

        GameCanvas.drawWrappedText(g, "<", 0, 88 - k - 20, 220 - GameCanvas.bottomBarHeight, 20, 1, 10, false, 0, 0);
        GameCanvas.drawWrappedText(g, ">", 0, 88 + k + 20, 220 - GameCanvas.bottomBarHeight, 20, 1, 10, false, 0, 0);

        DialogStyle.activeSprites = sprites;
    }
}
