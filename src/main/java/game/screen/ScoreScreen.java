/*
 * Best-score table. It is shown in two pages of four levels, switched with masks 4 and 8 and
 * wrapping at either end. Mask 8192 returns to the main menu. Load fetches the two arrow images
 * that render places along the bottom, and also starts the same sound the main menu starts before
 * level select. Render reads GameCanvas.bestScores for the current page.
 */
package game.screen;

import app.font.BitmapFont;
import app.text.TextTable;
import game.Collision;
import game.GameCanvas;
import game.input.Input;
import game.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 分数屏幕 - 显示玩家最佳成绩
 */
public final class ScoreScreen implements Screen {
    private Image leftImage;
    private Image rightImage;
    /**
     * The highest page index, so pages 0 and 1 exist. bestScores needs at least (maxIndex+1)*4
     * entries.
     */
    private static int maxIndex = 1;
    /**
     * Static, so the page shown is kept between visits.
     */
    private static int index = 0;

    public final void update() {
        if (Input.isPressed(8192)) {
            // 返回主菜单
            GameCanvas.setScreen(2);
        } else if (Input.isPressed(4)) {
            // Moving left from page 0 wraps to maxIndex, and moving right from maxIndex wraps to
            // 0.
            --index;
            if (index < 0) {
                index = maxIndex;
            }
        } else if (Input.isPressed(8)) {
            index++;
            if (index > maxIndex) {
                index = 0;
            }
        }
    }

    public final void unload() {
        leftImage = null;
        rightImage = null;
    }

    public final void load() {
        leftImage = Collision.loadImage("a_left");
        rightImage = Collision.loadImage("a_right");
        Sound.load("KINGOFHADES_GAME", 1);
    }

    public final void render(Graphics g) {
        GameCanvas.clearScreen(g, 0xFFFFFF);
        GameCanvas.drawHeroBadge(g);

        String score = TextTable.getInstance().getText("STR_SCORE");

        GameCanvas.drawWrappedText(g, score, 0, 58, 1, 20, 1, 15, false, 0, 0);
        GameCanvas.drawWrappedText(g, TextTable.getInstance().getText("STR_LEVEL"), 0, 14, 16, 20, 1, 15, false, 0, 0);
        GameCanvas.drawWrappedText(g, score, 0, 108, 16, 20, 1, 15, false, 0, 0);

        // Row i shows level index*4+i and bestScores[index*4+i-1]. On page 1, row 2 shows level 6
        // with bestScores[5].
        for(int i = 1; i<5; i++){
            final int lineHeight = 30 + BitmapFont.getLineHeight() * i;
            GameCanvas.font.draw(g, String.valueOf(index * 4 + i), 44, lineHeight, 3, 0, -1, (byte) 0);
            GameCanvas.font.draw(g, String.valueOf(GameCanvas.bestScores[index * 4 + i-1]), 132, lineHeight, 3, 0, -1, (byte) 0);
        }

        // Both arrows use the right image's height, placed so their centres sit that many pixels
        // above 220.
        int imageY = 220 - rightImage.getHeight();
        g.drawImage(leftImage, 58, imageY, 3);
        // The page number is 1-based and drawn between the arrows, 10 pixels above their centre
        // line.
        GameCanvas.drawWrappedText(g, String.valueOf(index + 1), 0, 78, imageY-10, 20, 1, 15, false, 0, 0);
        g.drawImage(rightImage, 118, imageY, 3);

        GameCanvas.drawHeroBadge(g);
    }
}
