/*
 * About screen: the key mask 8192 returns to screen 2; each frame clears to white, draws the hero
 * badge and a title, then wraps a '|'-separated info text to 146 px and draws the lines centred on
 * x 88 from y 30.
 */
package game.screen;

import game.Collision;
import game.GameCanvas;
import game.input.Input;
import game.ui.Fonts;

import javax.microedition.lcdui.Graphics;

public final class AboutState implements
		Screen {
	public final void update() {
		if (Input.isPressed(8192)) {
			GameCanvas.setScreen(2);
		}
	}

	public final void unload() {

	}

	public final void load() {
		Collision.loadImage("bg");
	}

	public final void render(Graphics g) {

		GameCanvas.clearScreen(g, 0xFFFFFF);
		GameCanvas.drawHeroBadge(g);
		GameCanvas.font.draw(g, "\u5173\u4e8e", 88, 10, 3, 0, -1, (byte) 0);
		String[] lines = Collision.wrapText(
				"MM-\u6d82\u9e26\u5927\u5192\u9669|MM\u7248\u672c\uff1a1.0.0|\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u51fa\u7248  |\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u5ba2\u670demail\uff1asupport@mail.example",
				Fonts.SMALL_FONT, 0x92);
		Collision.drawLines(g, lines, 88, 30, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
	}
}
