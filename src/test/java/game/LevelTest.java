/*
 * Checks level loading, the waking and sleeping of actors, the actor pool's two linked lists, map
 * edges and camera clamping in level 1. The tests run in name order on one shared game. a_ starts
 * from the menu with only level 1 open. Each later test then works in that level as the one before
 * left it, until e_ returns to the menu. The tests read private state through reflection and
 * change the game on its own thread between frames.
 */
package game;

import app.core.gfx.map.MapData;
import game.actor.Actor;
import game.data.GameData;
import game.render.Camera;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTestBase {

    /** Level 1's data: 0 hero, 1 effect template, 2..5 coins, 6 and 7 walkers, 8 goal. */
    static final int WALKER = 6;

    /**
     * Follows nextActive from first until it reaches a negative index. A list that starts at -1
     * counts as 0.
     */
    static int count(int first) {
        int n = 0;
        for (int i = first; i >= 0; i = GameCanvas.nextActive[i]) {
            n++;
        }
        return n;
    }

    @Test
    public void a_levelSelectLoadsTheLevelAndPlaysIt() throws Exception {
        assertEquals("level 1 alone is open", 0, GameCanvas.unlockedLevel);
        openMenuItem(0, 31);
        // With only level 1 open, RIGHT and DOWN both wrap back to index 0.
        press(RIGHT);
        press(DOWN);
        assertEquals("the arrows wrap within the open levels", 0,
                nestedField(GameCanvas.class, "currentScreen", game.screen.LevelSelectState.class, "selectedIndex"));
        press(FIRE);
        waitScreen(3);
        waitFor("the play screen", () -> GameCanvas.screenId == 4, 15000);
        frames(2);
        // The level holds 9 actors, ids 0 to 8, as listed for level 1.
        assertEquals(9, GameData.actorCount);
        // The map is 96 columns wide (d_ finds column 96 outside it), and its width is checked as
        // 96 × 16 = 1536.
        assertEquals(96 * 16, GameCanvas.mapRenderer.tiles.width);
        assertEquals(32, hero().posX >> 8);
        assertTrue("coins in view are awake", GameCanvas.slotById[2] >= 0);
        assertEquals("the walker beyond the view sleeps", -1, GameCanvas.slotById[WALKER]);
        // levelScore works as a time counter that falls each frame while play runs.
        int time = GameCanvas.levelScore;
        frames(5);
        assertTrue("the time counter falls", GameCanvas.levelScore < time);
    }

    @Test
    public void b_actorsWakeInViewAndSleepOutOfIt() throws Exception {
        placeHero(400, 160);
        // With the hero at x 400 the walker at 460 is in view. Thirty frames, about 2.1 s, give it
        // time to wake.
        frames(30);
        assertTrue(GameCanvas.slotById[WALKER] >= 0);
        Actor walker = GameCanvas.actors[GameCanvas.slotById[WALKER]];
        assertEquals(17, walker.typeIndex);
        // Back at x 40 the walker is out of view. It goes to sleep, giving up both its slot and
        // its handle, which become -1.
        placeHero(40, 192);
        frames(30);
        assertEquals(-1, GameCanvas.slotById[WALKER]);
        assertEquals(-1, walker.handle);
    }

    @Test
    public void c_activeAndFreeListsHoldEveryShellOnce() throws Exception {
        // The first-free index is private, so it is read by reflection. Active and free shells
        // must add up to the pool of 70.
        int firstFree = (Integer) field(GameCanvas.class, "firstFreeActor");
        int active = count(GameCanvas.firstActiveActor);
        assertEquals(70, active + count(firstFree));
        Actor[] spawned = new Actor[1];
        onGameThread(() -> spawned[0] = Actor.spawn(1, hero().posX, hero().posY, false));
        assertEquals(active + 1, count(GameCanvas.firstActiveActor));
        // A killed actor leaves the active list only on a later frame, hence the wait.
        onGameThread(() -> spawned[0].setAlive(false));
        frames(2);
        assertEquals(active, count(GameCanvas.firstActiveActor));
        firstFree = (Integer) field(GameCanvas.class, "firstFreeActor");
        assertEquals(70, count(GameCanvas.firstActiveActor) + count(firstFree));
        // with every shell in use no actor more is made, and play goes on
        java.util.List<Actor> filled = new java.util.ArrayList<>();
        boolean[] refused = new boolean[1];
        onGameThread(() -> {
            // Spawning goes on until the pool returns null, so every one of the 70 shells ends up
            // active.
            for (Actor a; (a = Actor.spawn(1, hero().posX, hero().posY, false)) != null; ) {
                filled.add(a);
            }
            // One more spawn after that must also be refused, not fail.
            refused[0] = Actor.spawn(1, hero().posX, hero().posY, false) == null;
        });
        assertTrue("a full pool refuses the next actor", refused[0]);
        assertEquals(70, count(GameCanvas.firstActiveActor));
        int time = GameCanvas.levelScore;
        // The time counter still falls, which shows the frame loop keeps running with a full pool.
        frames(5);
        assertTrue("play goes on", GameCanvas.levelScore < time);
        // Killing the filled actors returns the active count to its value before the test.
        onGameThread(() -> filled.forEach(a -> a.setAlive(false)));
        frames(2);
        assertEquals(active, count(GameCanvas.firstActiveActor));
    }

    @Test
    public void d_mapTilesOutsideTheMapAreWallsAtTheSidesAndAirAboveAndBelow() throws Exception {
        MapData map = GameCanvas.mapRenderer.tiles;
        // Columns -1 and 96 read as walls (tile 1). Rows -1 and 14 read as air (0), so the map is
        // 14 rows tall.
        assertEquals(1, map.getTile(-1, 5));
        assertEquals(1, map.getTile(96, 5));
        assertEquals(0, map.getTile(10, -1));
        assertEquals(0, map.getTile(10, 14));
        assertEquals("ground", 1, map.getTile(10, 12));
        assertEquals("a thin floor the hero drops through", 17, map.getTile(42, 9));
    }

    @Test
    public void e_cameraStaysInsideTheMapAndInsideALockedZone() throws Exception {
        // Play is paused first, so game frames do not move the camera between these direct calls.
        press(SOFT_LEFT);
        waitScreen(7);
        Camera.setViewCenter(-500, -500);
        Camera.updateCamera(false);
        assertEquals(0, Camera.cameraX);
        assertEquals(0, Camera.cameraY);
        Camera.setViewCenter(5000, 5000);
        Camera.updateCamera(false);
        // The view is clamped to the map's far edge: 1536 − 177 = 1359 across and 224 − 221 = 3
        // down.
        assertEquals(96 * 16 - 177, Camera.cameraX);
        assertEquals(14 * 16 - 221, Camera.cameraY);
        // A locked zone from x 200 to 600 caps the camera at 600 − 177 = 423, and centring at 0
        // raises it to 200.
        Camera.innerBounds = new short[] {200, 0, 600, 224};
        Camera.limitY = true;
        Camera.updateCamera(false);
        assertEquals(600 - 177, Camera.cameraX);
        Camera.setViewCenter(0, 0);
        Camera.updateCamera(false);
        assertEquals(200, Camera.cameraX);
        Camera.limitY = false;
        // the pause menu's return item back to the main menu
        HeroTest.pauseItem(2);
        // As in HeroTest f_, the first FIRE asks about returning and the second confirms it.
        press(FIRE);
        press(FIRE);
        waitScreen(2);
    }
}
