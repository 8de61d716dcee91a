/*
 * Lifecycle hooks each game screen state implements.
 */
package game.screen;

import javax.microedition.lcdui.Graphics;

public interface Screen {
	public void load();
	
	public void update();

	public void render(Graphics graphics);

	public void unload();
}
