/*
 * Level-end score screen: load starts a wipe and fade, computes the score and loads the best-score
 * label; render draws the hpImage bar clipped by the hero's stats[1] over stats[2], four score
 * values and their labels; confirming advances to the next level via screen 31, or after level 7
 * goes to screen 6.
 */
package game.screen;

import game.Collision;
import game.GameCanvas;
import game.input.Input;
import game.render.ScreenEffects;
import game.sound.Sound;

import javax.microedition.lcdui.Graphics;

public final class BestScoreState implements Screen {
	public final void update() {
		if (Input.isPressed(20480)) {
			if (GameCanvas.levelIndex < 7) {
				// The next level opens if it is already unlocked or unlockedLevel has reached 7;
				// otherwise the unlock counter is raised and becomes the current level, e.g.
				// levelIndex 2 and unlockedLevel 2 both become 3.
				if (GameCanvas.unlockedLevel >= 7 || GameCanvas.unlockedLevel > GameCanvas.levelIndex) {
					GameCanvas.levelIndex++;
				} else if (GameCanvas.unlockedLevel <= GameCanvas.levelIndex) {
					GameCanvas.levelIndex = GameCanvas.unlockedLevel += 1;
				}
				

				GameCanvas.setScreen( 31 );
			} else {
				GameCanvas.setScreen(6);
				Sound.play("KINGOFHADES_GAME", 1);
			}
		}
	}

	/**
	 * Drops the label image and zeroes currentScore on leaving.
	 */
	public final void unload() {
		GameCanvas.bestScoreImage = null;
		GameCanvas.currentScore = 0;
	}

	public final void load() {
		ScreenEffects.initWipe(0, 0, 176, 220, 16, false);
		ScreenEffects.startFade((byte) 0);
		GameCanvas.computeScore();
		GameCanvas.bestScoreImage = Collision.loadImage("bestscore");
	}

	public final void render(Graphics g) {
		GameCanvas.clearScreen(g, 0xFFFFFF);
		int width = GameCanvas.hpImage.getWidth();
		int height = GameCanvas.hpImage.getHeight();
		// The clip width is the image width scaled by stats[1] over stats[2], e.g. 100 px with 30
		// of 60 shows 50 px; stats[2] of 0 throws ArithmeticException.
		g.setClip(60, 43,
				(width * GameCanvas.heroActor.stats[1])  / GameCanvas.heroActor.stats[2], height);
		g.drawImage(GameCanvas.hpImage, 60, 43, 20);
		GameCanvas.drawWrappedText(g, String.valueOf(GameCanvas.previousScore), 0, 60, 10, 20, 1, 15, false, 0, 0);
		GameCanvas.drawWrappedText(g, String.valueOf(GameCanvas.levelScore), 0, 60, 70, 20, 1, 15, false, 0, 0);
		GameCanvas.drawWrappedText(g, String.valueOf(GameCanvas.currentScore), 0, 60, 100, 20, 1, 15, false, 0, 0);
		GameCanvas.drawWrappedText(g, String.valueOf(GameCanvas.bestScores[GameCanvas.levelIndex]), 0, 60, 150, 20,
				1, 15, false, 0, 0);
		g.drawImage(GameCanvas.scoreImage, 10, 10, 20);
		g.drawImage(GameCanvas.hpTileImage, 10, 40, 20);
		g.drawImage(GameCanvas.timeImage, 10, 70, 20);
		g.drawImage(GameCanvas.scoreImage, 10, 100, 20);
		g.drawImage(GameCanvas.bestScoreImage, 10, 150, 20);
		GameCanvas.drawCheckBadge(g);
		ScreenEffects.drawTransition(g);
	}
}
