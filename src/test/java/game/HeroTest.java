/*
 * Drives the hero through level 1 and the screens around play, one test after another in name
 * order. The tests share the running MIDlet, so b_ and c_ start inside the level that the test
 * before them left in play. e_ also counts on d_ having unlocked level 2 already. Positions are
 * fixed point, with pixels shifted left by 8. In level 1 the ground is at y 192, a block top at y
 * 160 and the thin floor at y 144.
 */
package game;

import game.actor.Actor;
import game.render.Camera;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest extends GameTestBase {

    /** Level 1: the walker with id 6 starts at x 460; a thin floor spans x 640..767 at y 144. */
    static Actor walker() {
        // A negative slot means the walker is asleep with no actor shell, so null comes back and
        // callers wait for it to wake.
        return GameCanvas.slotById[6] < 0 ? null : GameCanvas.actors[GameCanvas.slotById[6]];
    }

    /** Wakes the walker and puts it still, dx pixels in front of the hero standing at x 420. */
    static void walkerBeforeHero(int dx) throws Exception {
        placeHero(420, 192);
        // The walker only gets a slot once it is awake, so this waits after moving the hero next
        // to its start at x 460.
        waitFor("the walker", () -> walker() != null, 5000);
        // These changes run between two frames, so the game never sees the walker half placed.
        onGameThread(() -> {
            hero().setFacing(1);
            // dx is shifted into fixed point: dx 20 puts the walker 20 pixels, or 5120 units, from
            // the hero. dx 0 puts it right on him.
            walker().posX = hero().posX + (dx << 8);
            walker().velX = walker().accelX = 0;
            // Velocity and acceleration are cleared and state is set to 0, so the walker stays
            // where it was put.
            walker().setState(0);
        });
    }

    /** Moves the pause menu's selection to item. */
    static void pauseItem(int item) throws Exception {
        // The private dialogIndex is read again after each DOWN press, so the loop stops once the
        // selection reaches item.
        while ((Integer) field(GameCanvas.class, "dialogIndex") != item) {
            press(DOWN);
        }
    }

    @Test
    public void a_walkJumpLandDropAndStrike() throws Exception {
        playLevel(0);
        int x = hero().posX;
        // Ten frames of 70 ms each must carry the hero more than 20 pixels, or 5120 units.
        hold(RIGHT, 10);
        assertTrue("walks right", hero().posX - x > 20 << 8);
        press(UP);
        // A smaller y is higher, so right after the press the hero must be above the ground at y
        // 192.
        assertTrue("jumps", hero().posY < 192 << 8);
        waitFor("landing", () -> hero().grounded && hero().posY == 192 << 8 && hero().state == 0, 3000);
        // Dropped at y 120 over the block, he must come to rest on its top at y 160.
        placeHero(333, 120);
        waitFor("landing on the block", () -> hero().state == 0 && hero().posY == 160 << 8, 3000);
        assertEquals("a landing keeps x", 333 << 8, hero().posX);
        placeHero(680, 140);
        waitFor("standing on the thin floor", () -> hero().state == 0 && hero().posY == 144 << 8, 3000);
        // On the thin floor, DOWN lets him fall through to the ground at y 192.
        press(DOWN);
        waitFor("dropped to the ground", () -> hero().grounded && hero().posY == 192 << 8, 3000);
        waitFor("the camera to follow", () -> Camera.cameraX > 500, 5000);
        walkerBeforeHero(20);
        // Four frames give the strike time to hit. The walker's hp in stats[1] falls from 3 to 1.
        press(FIRE);
        frames(4);
        assertEquals("the sword took 2 of the walker's 3 hp", 1, walker().stats[1]);
    }

    @Test
    public void b_damageToDeathThenContinueFromTheSnapshotWithALifeFewer() throws Exception {
        walkerBeforeHero(0);
        onGameThread(() -> {
            // With hp at 1 and blink cleared, the walker that sits on the hero kills him, and the
            // continue screen (23) opens.
            hero().stats[1] = 1;
            hero().blink = 0;
        });
        waitScreen(23);
        // RIGHT is not confirm or back, so the screen must stay 23.
        press(RIGHT);
        assertEquals("only confirm or back leave the screen while lives are left", 23, GameCanvas.screenId);
        press(SOFT_LEFT);
        waitScreen(4);
        // Continuing restores hp to the value in stats[2]. The lives in stats[8] read 2, and the
        // hero is back at the level start, x 32.
        assertEquals(hero().stats[2], hero().stats[1]);
        assertEquals(2, hero().stats[8]);
        assertEquals(32, hero().posX >> 8);
    }

    @Test
    public void c_withoutLivesAnyKeyReturnsToTheMenu() throws Exception {
        walkerBeforeHero(0);
        onGameThread(() -> {
            // With no lives left, the continue screen takes any key back to the main menu.
            hero().stats[8] = 0;
            hero().stats[1] = 1;
            hero().blink = 0;
        });
        waitScreen(23);
        press(RIGHT);
        waitScreen(2);
    }

    @Test
    public void d_goalOpensTheTallyRecordsTheBestScoreAndUnlocksTheNextLevel() throws Exception {
        playLevel(0);
        // x 1480 is at the goal, which opens the tally (screen 24).
        placeHero(1480, 192);
        waitScreen(24);
        // The best score is written while the tally runs, so the test waits for it instead of
        // reading it at once.
        waitFor("the tally's score", () -> GameCanvas.bestScores[0] > 0, 3000);
        assertEquals(GameCanvas.currentScore, GameCanvas.bestScores[0]);
        press(FIRE);
        waitScreen(31);
        assertEquals(1, GameCanvas.unlockedLevel);
        assertEquals(1, GameCanvas.levelIndex);
        // From the level select (31), the right soft key goes back to the menu.
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void e_skipKeyJumpsToTheTally() throws Exception {
        playLevel(0);
        // The pound key skips straight to the tally.
        press(Canvas.KEY_POUND);
        waitScreen(24);
        press(FIRE);
        waitScreen(31);
        // d_ already unlocked level 2, so replaying level 1 leaves unlockedLevel at 1.
        assertEquals("an earlier level unlocks nothing", 1, GameCanvas.unlockedLevel);
        assertEquals("the next level is chosen", 1, GameCanvas.levelIndex);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void f_pauseMenuContinuesHelpsAndReturns() throws Exception {
        playLevel(0);
        // pauseApp is called from the test thread, as the platform would call it, and play moves
        // to the pause menu (7).
        CMIDlet.midlet.pauseApp();
        waitScreen(7);
        int x = hero().posX;
        pauseItem(0);
        press(FIRE);
        waitScreen(4);
        // The x taken while paused must be unchanged after continuing.
        assertEquals("play resumes where it was", x, hero().posX);
        press(SOFT_LEFT);
        waitScreen(7);
        pauseItem(1);
        press(FIRE);
        // Pause item 1 opens the help screen (9). The right soft key leaves it again.
        waitScreen(9);
        press(SOFT_RIGHT);
        waitScreen(7);
        pauseItem(2);
        press(FIRE);
        // Item 2 first opens a confirmation, flagged in the private returnMenuOpen.
        assertTrue("asks before returning", (Boolean) field(GameCanvas.class, "returnMenuOpen"));
        // The right soft key turns the return down and stays on the pause menu.
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenId);
        // The first FIRE reopens the question and the second confirms it, which leads to the main
        // menu.
        press(FIRE);
        press(FIRE);
        waitScreen(2);
    }

    @Test
    public void g_victoryAfterTheEighthLevel() throws Exception {
        // Setting unlockedLevel to 7 directly opens level index 7, the eighth level, for playLevel
        // to pick.
        GameCanvas.unlockedLevel = 7;
        playLevel(7);
        press(Canvas.KEY_POUND);
        waitScreen(24);
        press(FIRE);
        // After the last level's tally comes the victory screen (6), and LEFT leaves it for the
        // menu.
        waitScreen(6);
        press(LEFT);
        waitScreen(2);
    }
}
