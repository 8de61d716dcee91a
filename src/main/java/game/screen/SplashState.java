/*
 * Splash screen: shows the logo centred on white and, on the 21st update after load, switches to
 * screen 32; unload drops the logo and resets the counter.
 */
package game.screen;

import game.Collision;
import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashState implements Screen {
	private Image logo;
	private int timer;

	public final void update() {
		if (++timer > 20) {
			GameCanvas.setScreen(32);
			return;
		} else {
			return;
		}
	}

	public final void unload() {
		logo = null;
		timer = 0;
	}

	public final void load() {
		timer = 0;
		logo = Collision.loadImage("logo");
	}

	public final void render(Graphics g) {
		GameCanvas.clearScreen(g, 0xFFFFFF);
		g.drawImage(logo, 88, 110, 3);
	}
}
