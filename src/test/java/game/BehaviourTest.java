/*
 * Exercises actor behaviours level by level in the running game. Each test places the hero, waits
 * for a level actor to get a slot, then polls game state with waitFor until the expected change
 * shows. The tests share one session and run in name order, and level(n) restarts only when
 * another level is in play. Later tests of a level therefore see what earlier ones did, such as
 * killed actors. Game state is changed inside onGameThread. Some tests patch GameData.actorData
 * records before an actor wakes, and these patches stay for the rest of the level.
 */
package game;

import game.actor.Actor;
import game.actor.Hero;
import game.data.GameData;
import game.render.Camera;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each behaviour the actor code implements, in the level that holds it (README lists them). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BehaviourTest extends GameTestBase {

    static Actor actor(int id) {
        // slotById maps a level actor id to its slot. A negative slot means the actor currently
        // has no slot.
        int slot = GameCanvas.slotById[id];
        return slot < 0 ? null : GameCanvas.actors[slot];
    }

    /** Plays level n (1-based), leaving the level being played through the pause menu. */
    static void level(int n) throws Exception {
        // Screen 4 is in-level play, and levelIndex is 0-based, hence n - 1.
        if (GameCanvas.screenId == 4 && GameCanvas.levelIndex == n - 1) {
            return;
        }
        toMenu();
        GameCanvas.unlockedLevel = 7;
        playLevel(n - 1);
    }

    /** Puts the hero at (x, y) and waits until actor id is awake. */
    static Actor wake(int id, int x, int y) throws Exception {
        placeHero(x, y);
        waitFor("actor " + id, () -> actor(id) != null, 5000);
        return actor(id);
    }

    static int count(int type) {
        int n = 0;
        // Only enabled actors of the type on the active list are counted.
        for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.nextActive[i]) {
            n += GameCanvas.actors[i].typeIndex == type && GameCanvas.actors[i].enabled ? 1 : 0;
        }
        return n;
    }

    static boolean removed(int id) {
        // An actor counts as removed when it has no slot and flag 2 is set in field 2 of its
        // record.
        return actor(id) == null && (GameData.actorData[GameData.actorOffsets[id] + 2] & 2) != 0;
    }

    static void heroHp(int hp) throws Exception {
        onGameThread(() -> {
            // stats[1] is the hero's life, which later waits compare against this value.
            hero().stats[1] = (short) hp;
            hero().blink = 0;
        });
    }

    // ---------------------------------------------------------------- level 1

    @Test
    public void a1_walkerTurnsAtWallsApproachesTheHeroAndDiesForItsReward() throws Exception {
        level(1);
        Actor walker = wake(6, 560, 192);
        onGameThread(() -> {
            // Positions are in 1/256 pixels: 430 << 8 is pixel 430.
            walker.posX = 430 << 8;
            walker.setFacing(-1);
            walker.setState(1);
        });
        waitFor("the walker to turn at the block", () -> walker.facing() == 1, 3000);
        onGameThread(() -> {
            walker.posX = hero().posX - (40 << 8);
            walker.velX = 0;
            walker.setState(0);
        });
        waitFor("the walker to go for the hero", () -> walker.state != 0, 3000);
        // The stomp kill must add exactly 100 to the score captured here.
        int score = GameCanvas.currentScore;
        onGameThread(() -> {
            walker.velX = 0;
            walker.setState(0);
            hero().posX = walker.posX;
            // The hero is dropped from 40 pixels above the stopped walker.
            hero().posY = walker.posY - (40 << 8);
        });
        waitFor("the stomp", () -> hero().velY < 0, 3000);
        waitFor("the walker's death", () -> removed(6), 3000);
        assertEquals(score + 100, GameCanvas.currentScore);
        waitFor("standing again after the bounce", () -> hero().grounded && hero().state == 0, 3000);
        press(UP);
        waitFor("a jump", () -> hero().state == 6 && hero().velY < 0, 2000);
        // a walker that only stands or, for rolls from 50 up, takes its special behaviour
        short[] bands = {30, 30, 0, 50, 101}; // 0x4014 walk, 0x4015 run, unused, 0x4017 stand, 0x4018 special
        // Field 0x14 is record field 20, so fields 20..24 are written while actor 7 has not yet
        // woken.
        System.arraycopy(bands, 0, GameData.actorData, GameData.actorOffsets[7] + 0x14, bands.length);
        Actor special = wake(7, 820, 192);
        waitFor("the special behaviour", () -> special.state == 6, 15000);
        waitFor("a new behaviour after it", () -> special.state != 6, 5000);
    }

    @Test
    public void a2_coinFliesToTheScoreAndAddsItsValue() throws Exception {
        Actor coin = wake(2, 40, 192);
        int score = GameCanvas.currentScore;
        int collected = hero().stats[11];
        // posX >> 8 converts the coin's fixed-point position to pixels.
        placeHero(coin.posX >> 8, 192);
        waitFor("the coin to arrive", () -> removed(2), 5000);
        assertEquals(score + 50, GameCanvas.currentScore);
        // The coin's value of 50 is also added to stats[11].
        assertEquals(collected + 50, hero().stats[11]);
    }

    // ---------------------------------------------------------------- level 2

    @Test
    public void b1_shuttlesTravelTheirAreasAndFallToTheSword() throws Exception {
        level(2);
        Actor across = wake(2, 330, 192);
        Actor up = wake(3, 450, 192);
        int x = across.posX;
        int y = up.posY;
        frames(5);
        assertTrue(across.posX != x);
        assertTrue(up.posY != y);
        // The shuttle is put at pixel 401. The assertion expects it below 401 three frames later.
        onGameThread(() -> across.posX = 401 << 8);
        frames(3);
        assertTrue("turns at the end of its area", across.posX < 401 << 8);
        onGameThread(() -> {
            hero().setFacing(1);
            across.posX = hero().posX + (20 << 8);
            across.posY = hero().posY - (4 << 8);
            across.vars[3] = 0;
        });
        press(FIRE);
        waitFor("the shuttle to go", () -> removed(2), 3000);
    }

    @Test
    public void b2_springThrowsTheHeroUp() throws Exception {
        wake(4, 690, 192);
        placeHero(700, 180);
        waitFor("the launch", () -> hero().anim == 10 && hero().velY < 0, 3000);
        waitFor("the hero high above", () -> hero().posY < 120 << 8, 3000);
        placeHero(600, 150);
        waitFor("the landing", () -> hero().grounded && hero().state == 0, 3000);
        int x = hero().posX;
        hold(RIGHT, 6);
        // Six frames of RIGHT must move the hero more than 8 pixels.
        assertTrue("walks after the landing", hero().posX - x > 8 << 8);
    }

    @Test
    public void b3_sweepingSpikesHurtTheHeroOnTheirLine() throws Exception {
        wake(9, 990, 192);
        heroHp(10);
        // Starting from 10, the spikes must take exactly 2 life.
        waitFor("the spikes to reach the hero", () -> hero().stats[1] == 8, 5000);
    }

    // ---------------------------------------------------------------- level 3

    @Test
    public void c1_platformsMoveInTheirThreeStyles() throws Exception {
        level(3);
        Actor timed = wake(2, 250, 192);
        waitFor("the timed platform to move", () -> timed.posX > timed.homeX, 5000);
        Actor ridden = wake(3, 500, 192);
        frames(5);
        // After 5 frames without a rider, posY still equals homeY.
        assertEquals("waits for a rider", ridden.homeY, ridden.posY);
        placeHero(560, 150);
        waitFor("the hero on board", () -> hero().grabbed == ridden, 3000);
        waitFor("the ridden platform to rise", () -> ridden.posY < ridden.homeY - (8 << 8), 3000);
        // The riding hero sits exactly 8 pixels above the platform's position.
        assertEquals(ridden.posY - (8 << 8), hero().posY);
        Actor shuttle = wake(4, 760, 192);
        int x = shuttle.posX;
        waitFor("the waypoint platform to move", () -> shuttle.posX > x, 5000);
    }

    @Test
    public void c2_gateOpensClosesAndSlams() throws Exception {
        Actor gate = wake(5, 950, 192);
        waitFor("opening", () -> gate.state == 1, 5000);
        waitFor("closing", () -> gate.state == 2, 5000);
        waitFor("slamming", () -> gate.state == 3, 5000);
        waitFor("waiting again", () -> gate.state == 0, 5000);
    }

    @Test
    public void c3_carrierWalksItsAreaAndCarriesTheHeroWhenHitEitherWay() throws Exception {
        Actor carrier = wake(6, 1120, 192);
        int x = carrier.posX;
        frames(4);
        assertTrue(carrier.posX != x);
        // The loop runs once with way 1 and once with way -1.
        for (int way = 1; way >= -1; way -= 2) {
            final int dir = way;
            // near the left of its area (1100..1300), so that a carry left takes it far out of its area
            waitFor("walking its way", () -> carrier.state == 1 && carrier.facing() == dir
                    && Math.abs((carrier.posX >> 8) - 1160) < 20, 15000);
            // There are at most four swings, stopping as soon as anim 3 shows.
            for (int hits = 0; carrier.anim != 3 && hits < 4; hits++) {
                // in its way, so that it rolls into the sword for two hits in one swing
                onGameThread(() -> {
                    hero().setFacing(-carrier.facing());
                    hero().posX = carrier.posX + carrier.facing() * (40 << 8);
                });
                press(FIRE);
                frames(12);
            }
            assertEquals("carrying", 2, carrier.state);
            onGameThread(() -> {
                hero().posX = carrier.posX;
                hero().posY = carrier.posY - (20 << 8);
            });
            waitFor("the hero on board", () -> hero().grabbed == carrier, 3000);
            // The array lets the lambdas pass values out: slots 0 and 1 hold positions before 5
            // frames, slots 2 and 3 after.
            int[] ride = new int[4];
            onGameThread(() -> {
                ride[0] = carrier.posX;
                ride[1] = hero().posX;
            });
            frames(5);
            onGameThread(() -> {
                ride[2] = carrier.posX;
                ride[3] = hero().posX;
            });
            // The carrier must move more than 10 pixels the chosen way, and the hero the same
            // distance within 6 pixels.
            assertTrue("the carrier moves its way", (ride[2] - ride[0]) * dir > 10 << 8);
            assertTrue("the hero rides along", Math.abs(ride[3] - ride[1] - (ride[2] - ride[0])) <= 6 << 8);
            waitFor("let go, standing in the map",
                    () -> hero().grabbed == null && hero().grounded && hero().posY == 192 << 8, 8000);
            waitFor("the way back", () -> carrier.state == 10, 8000);
            // After the way back, the carrier stands exactly at homeX.
            assertEquals(carrier.homeX, carrier.posX);
        }
    }

    // ---------------------------------------------------------------- level 4

    @Test
    public void d0_decorationPlaysOutAndGoes() throws Exception {
        level(4);
        placeHero(120, 192);
        waitFor("the decoration to go", () -> removed(4), 5000);
    }

    @Test
    public void d1_shooterFiresShotsThatHurtTheHeroOnce() throws Exception {
        wake(5, 420, 192);
        heroHp(10);
        waitFor("a shot", () -> count(21) > 0, 5000);
        // One hit takes life from 10 to 9.
        waitFor("the hit", () -> hero().stats[1] == 9, 5000);
        waitFor("the shot to play out", () -> count(21) == 0 || hero().blink > 0, 3000);
    }

    @Test
    public void d2_spikeTriggerFiresOnceAndReleasesItsCoin() throws Exception {
        Actor coin = wake(6, 560, 192);
        // The coin starts with hasFlag(0x80000020) true and must lose it when the trigger fires.
        assertTrue(coin.hasFlag(0x80000020));
        Actor trigger = wake(7, 600, 192);
        int decorations = count(16);
        placeHero(640, 192);
        waitFor("the trigger", () -> trigger.vars[1] == 1, 3000);
        assertFalse("the coin is released", coin.hasFlag(0x80000020));
        waitFor("the released coin to show", () -> coin.hasFlag(0x80000008), 1000);
        // The trigger must add exactly one type-16 actor.
        assertEquals(decorations + 1, count(16));
        placeHero(600, 192);
        frames(2);
        placeHero(640, 192);
        frames(2);
        // Touching again must not push the type-16 count past one extra.
        assertTrue("a second touch spawns nothing", count(16) <= decorations + 1);
        // the coin taken, the trigger, woken again and now without a spawn type, is touched again
        placeHero(700, 160);
        waitFor("the coin taken", () -> removed(6), 3000);
        placeHero(1100, 192);
        waitFor("the trigger asleep", () -> actor(7) == null, 5000);
        GameData.actorData[GameData.actorOffsets[7] + 15] = -1;
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream failures = new java.io.ByteArrayOutputStream();
        // System.err is captured so that any printed failure during the re-touch makes the final
        // assertion fail. It is restored in finally.
        System.setErr(new java.io.PrintStream(failures, true));
        try {
            wake(7, 600, 192);
            placeHero(640, 192);
            frames(3);
            int x = hero().posX;
            hold(RIGHT, 6);
            assertTrue("play goes on", hero().posX > x);
        } finally {
            System.setErr(err);
        }
        assertEquals("no frame fails", "", failures.toString());
    }

    @Test
    public void d3_crumblingLedgeFallsAwayUnderTheHero() throws Exception {
        wake(8, 880, 192);
        placeHero(900, 140);
        waitFor("the ledge to crumble", () -> removed(8), 5000);
    }

    // ---------------------------------------------------------------- level 5

    @Test
    public void e1_zoneLocksTheCameraWhileTheHeroIsInside() throws Exception {
        level(5);
        wake(2, 400, 192);
        waitFor("the lock", () -> Camera.limitY, 3000);
        // The locked bounds must equal the zone's 250, 0, 600, 224.
        assertArrayEquals(new short[] {250, 0, 600, 224}, Camera.innerBounds);
        frames(30);
        // The upper limit is 600 minus 177.
        assertTrue(Camera.cameraX >= 250 && Camera.cameraX <= 600 - 177);
        placeHero(700, 192);
        waitFor("the unlock", () -> !Camera.limitY, 3000);
    }

    @Test
    public void e2_arenaHoldsTheViewUntilItsWalkersAreGone() throws Exception {
        wake(4, 740, 192);
        placeHero(760, 192);
        waitFor("the arena", () -> Camera.limitX, 3000);
        // Three walkers must be counted in Actor.spawnCount.
        waitFor("all its walkers", () -> Actor.spawnCount == 3, 6000);
        // the hero dies in the arena and continues: the arena locks and spawns again
        heroHp(0);
        // Life 0 leads to screen 23, and SOFT_LEFT there returns to play on screen 4.
        waitScreen(23);
        press(SOFT_LEFT);
        waitScreen(4);
        wake(4, 740, 192);
        frames(20); // the view catches up with the hero
        placeHero(760, 192);
        waitFor("the arena again", () -> Camera.limitX, 3000);
        waitFor("walkers", () -> count(17) > 0, 3000);
        waitFor("the arena to end by the sword", () -> {
            try {
                // the hero steps beside a walker still standing, facing it, and strikes
                onGameThread(() -> {
                    for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.nextActive[i]) {
                        Actor a = GameCanvas.actors[i];
                        if (a.typeIndex == 17 && a.stats[1] > 0) {
                            int side = (a.posX >> 8) < Camera.viewCenterX ? -1 : 1;
                            hero().setFacing(side);
                            // The hero is put 14 pixels from a living type-17 walker, on the side
                            // facing it.
                            hero().posX = a.posX - side * (14 << 8);
                            hero().posY = a.posY;
                        }
                    }
                    hero().blink = 50;
                });
                press(FIRE);
                frames(6);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !Camera.limitX;
        }, 20000);
        waitFor("the zone to go", () -> removed(4), 3000);
        // Ending the arena must bring spawnCount back to 0.
        assertEquals(0, Actor.spawnCount);
    }

    @Test
    public void e3_zoneSteersTheCamera() throws Exception {
        wake(5, 1200, 192);
        waitFor("the steering", () -> (Actor.cameraFlags & 0x8000000) != 0, 3000);
        // The steering zone must set the focus to 1200, 100.
        assertEquals(1200, Actor.focusX);
        assertEquals(100, Actor.focusY);
        placeHero(1400, 192);
        waitFor("the hero's own camera", () -> Actor.cameraFlags == 0, 3000);
    }

    // ---------------------------------------------------------------- level 6

    @Test
    public void f1_viewScrollsDownThenRightAndLosesTheHeroLeftBehind() throws Exception {
        level(6);
        // a view 10 pixels into a row still shows the map down to its bottom edge (the wall at x 0)
        Image view = Image.createImage(176, 220);
        onGameThread(() -> {
            // Camera y 202 is tile row 12 plus 10 pixels, so the cache is drawn at y -10. Screen y
            // 217 is cache y 227, which falls in cache row 14 (224..239) below the 236-pixel cache
            // height.
            GameCanvas.mapRenderer.update(0, 202, true);
            GameCanvas.mapRenderer.render(view.getGraphics(), 0, 202);
        });
        int[] pixel = new int[1];
        // The pixel read is at x 8, y 217, inside map column 0.
        view.getRGB(pixel, 0, 1, 8, 217, 1, 1);
        assertTrue("the bottom strip shows tiles", (pixel[0] & 0xffffff) != 0xffffff);
        // the right scroller spawns the effect (template 1) at the view's edge once
        GameData.actorData[GameData.actorOffsets[3] + 18] = 1;
        wake(2, 240, 192);
        int y = Camera.viewCenterY;
        frames(10);
        // viewCenterY must grow within 10 frames.
        assertTrue("scrolls down", Camera.viewCenterY > y);
        wake(3, 720, 416);
        frames(3);
        int x = Camera.viewCenterX;
        frames(10);
        assertTrue("scrolls right", Camera.viewCenterX > x);
        // Exactly one type-1 actor must exist while scrolling.
        assertEquals("one actor spawned while scrolling", 1, count(1));
        waitScreen(23);
        // When screen 23 shows, the hero must be marked outOfView.
        assertTrue(hero().outOfView);
    }

    // ---------------------------------------------------------------- level 7

    @Test
    public void g1_heroSwingsOnTheRailAndLetsGo() throws Exception {
        level(7);
        wake(2, 300, 192);
        frames(5);
        press(UP);
        waitFor("the swing", () -> hero().state == 26, 3000);
        // swingAngle is private, so it is read through reflection.
        java.lang.reflect.Field angle = Hero.class.getDeclaredField("swingAngle");
        angle.setAccessible(true);
        hold(RIGHT, 4);
        // After four frames of RIGHT, the angle must differ from 64.
        assertTrue("swings", angle.getInt(hero()) != 64);
        press(FIRE);
        waitFor("letting go", () -> hero().state == 6, 3000);
    }

    @Test
    public void g2_everySwitcherThrowsTheHeroItsWay() throws Exception {
        // ids 3, 4, 5 at x 600, 700, 800: thrown left, right and straight up
        for (int id = 3; id <= 5; id++) {
            // Switcher 3 throws left (-1), 4 throws right (1) and 5 throws straight up (0).
            int direction = id == 3 ? -1 : id == 4 ? 1 : 0;
            wake(id, 300 + 100 * id, 150);
            waitFor("the throw by switcher " + id, () -> hero().state == 21 && hero().velY < 0, 3000);
            // Only the sign of velX is compared.
            assertEquals(direction, Integer.signum(hero().velX));
            waitFor("the flight to end", () -> hero().state != 21, 3000);
        }
    }

    @Test
    public void g3_panelWakesTheTurret() throws Exception {
        Actor turret = wake(7, 1060, 192);
        assertTrue(turret.hasFlag(0x80000020));
        waitFor("the panel", () -> !turret.hasFlag(0x80000020), 10000);
        waitFor("a shot", () -> count(21) > 0, 5000);
        // woken again with the tag of an actor not in play (the goal, far off), the panel fires on
        placeHero(1300, 192);
        waitFor("the panel asleep", () -> actor(8) == null, 5000);
        // Field 16 of actor 8's record is set to 9 before it wakes again.
        GameData.actorData[GameData.actorOffsets[8] + 16] = 9;
        Actor panel = wake(8, 1000, 192);
        waitFor("the panel to fire", () -> panel.state == 3, 10000);
    }

    // ---------------------------------------------------------------- level 8

    @Test
    public void h1_powerUpsGiveSpeedShieldLaunchAndInk() throws Exception {
        level(8);
        wake(2, 180, 192);
        placeHero(200, 192);
        waitFor("the shoes", () -> removed(2), 3000);
        assertTrue(Hero.bounceCount > 0);
        // keyPressed and keyReleased are called directly, so RIGHT stays down until the running
        // state is seen.
        GameCanvas.instance.keyPressed(RIGHT);
        waitFor("running", () -> hero().state == 2, 3000);
        GameCanvas.instance.keyReleased(RIGHT);
        wake(3, 380, 192);
        placeHero(400, 192);
        waitFor("the shield", () -> removed(3), 3000);
        assertTrue(Hero.flashTimer > 0 && hero().blink > 100);
        assertFalse("no damage under the shield", hero().onDamaged(1));
        wake(4, 580, 192);
        placeHero(600, 192);
        waitFor("the launch", () -> hero().state == 11, 3000);
        // The launch speed is exactly 6 pixels per frame in 1/256 units.
        assertEquals(6 << 8, hero().velX);
        waitFor("the launch to end", () -> hero().state != 11, 3000);
        Actor walker = wake(6, 850, 192);
        placeHero(800, 192);
        waitFor("the ink", () -> removed(5), 3000);
        assertTrue(Hero.shakeTimer > 0);
        onGameThread(() -> walker.posX = hero().posX);
        // Under the ink effect, touching the walker must bring its life to 0.
        waitFor("the walker to die on touch", () -> walker.stats[1] == 0, 3000);
    }

    @Test
    public void h2_rotatingSpikesAndSpikeShootersHurtTheWayTheyFace() throws Exception {
        wake(7, 1000, 192);
        heroHp(10);
        waitFor("the rotating spikes", () -> hero().stats[1] < 10, 5000);
        wake(8, 1230, 192);
        heroHp(10);
        frames(50);
        // After 50 frames at the shooter's position, life must still be 10.
        assertEquals("the left-facing shooter spares the hero at its back", 10, hero().stats[1]);
        // At x 1170 the hero stands left of the shooter, in front of it.
        placeHero(1170, 192);
        waitFor("its beam to the left", () -> hero().stats[1] < 10, 5000);
    }
}
