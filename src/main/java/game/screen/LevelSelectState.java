/*
 * Level-select map: load makes one marker image per unlocked level, a selection frame and the
 * '|'-split level names; update moves the selection, returns to screen 2, or starts the chosen
 * level; render draws the markers at fixed points, the frame, the selected group's name and the
 * 1-based level number.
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

public final class LevelSelectState implements Screen {
	private Image levelImages[];
	private int selectedIndex;
	/**
	 * Marker centres as x, y pairs, level i at indices 2i and 2i + 1; 24 values cover levels 0 to
	 * 11.
	 */
	private int buttonPositions[] = { 13, 31, 49, 41, 79, 33, 116, 39, 162, 55, 151, 82, 113, 83, 64, 72, 30, 93,
			16, 118, 53, 131, 96, 140 };
	private String[] levelNames;
	private Image selectImage;
	
	public final void update() {
		if (Input.isPressed(8192)) {
			Sound.play("KINGOFHADES_GAME", 1);
			GameCanvas.setScreen(2);
			return;
		}
		// A held key also steps, and the selection wraps, e.g. stepping back from 0 jumps to
		// unlockedLevel.
		if (Input.isPressed(9)
				|| Input.isDown(9)) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = GameCanvas.unlockedLevel;
			}
			Input.clearKeys();
		} else if (Input.isPressed(6)
				|| Input.isDown(6)) {
			selectedIndex++;
			if (selectedIndex > GameCanvas.unlockedLevel) {
				selectedIndex = 0;
			}
			Input.clearKeys();
		}
		// Caches and levelState are reset before startLevel, and the chosen index is stored as
		// levelIndex.
		if (Input.isPressed(20480)) {
			GameCanvas.clearCaches();
            GameCanvas.levelState = 0;
            
            GameCanvas.startLevel(GameCanvas.levelIndex = selectedIndex);
            Sound.play("KINGOFHADES_GAME", 1);
		}
	}

	public final void unload() {
		for (int i = 0; i < levelImages.length; i++) {
			levelImages[i] = null;
		}
		selectImage = null;
	}

	public final void load() {
		// Sized from unlockedLevel at load; render loops to the same bound, so unlockedLevel must
		// not rise while this screen is shown.
		levelImages = new Image[GameCanvas.unlockedLevel + 1];
		for (int i = 0; i < GameCanvas.unlockedLevel + 1; i++) {
			levelImages[i] = Collision.loadImage("opened");
		}
		selectImage = Collision.loadImage("select");
		// Selection starts on the last played level.
		selectedIndex = GameCanvas.levelIndex;
		levelNames = Collision.splitByDelimiter(
				TextTable.getInstance().getText("STR_LEVEL_NAME"), "|");
	}

	public final void render(Graphics g) {
		GameCanvas.clearScreen(g, 0xFFFFFF);
		for (int i = 0; i < GameCanvas.unlockedLevel + 1; i++) {
			g.drawImage(levelImages[i], buttonPositions[i << 1],
					buttonPositions[(i << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
		}
		g.drawImage(selectImage, buttonPositions[selectedIndex << 1],
				buttonPositions[(selectedIndex << 1) + 1], Graphics.HCENTER | Graphics.VCENTER);
		
		// Names cover four levels each, so indices 0 to 3 show name 0 and 4 to 7 name 1;
		// subtracting half the bitmap-font width centres each string on x 88.
		int tmp = BitmapFont.computeWidth(levelNames[selectedIndex / 4]) / 2;
		GameCanvas.drawWrappedText(g, levelNames[selectedIndex / 4], 0, 88 - tmp, 220 - BitmapFont.getLineHeight() *3, Graphics.LEFT | Graphics.TOP, 2, 15, false, 0,
				1);
		String levelStr = TextTable.getInstance().getText("STR_LEVEL");
		tmp = BitmapFont.computeWidth(levelStr) / 2;
		GameCanvas.drawWrappedText( g, levelStr, 0, 88 - tmp, 5, Graphics.LEFT | Graphics.TOP, 2, 15, false, 0, 1);
		// The number sits 10 px right of the centred label.
		GameCanvas.drawWrappedText( g , String.valueOf(selectedIndex + 1), 0, 88 + tmp + 10,  5, Graphics.LEFT | Graphics.TOP,  2, 15,false, 0, 1);
		GameCanvas.drawCheckBadge(g);

		GameCanvas.drawHeroBadge(g);
	}
}
