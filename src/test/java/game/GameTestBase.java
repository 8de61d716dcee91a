package game;

import game.actor.Actor;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless device inside the test JVM (once for all tests)
 * and drives GameCanvas with MicroEmulator key codes.
 */
public abstract class GameTestBase {

    /**
     * MicroEmulator key codes, passed straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Frame length of GameCanvas.run. */
    static final int FRAME = 70;

    /** How long the start showed the splash screen (0) before the language list, in ms. */
    static long splashMillis;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // CMIDlet.core stays set after the first class starts the MIDlet, so later classes reuse
        // the running game.
        synchronized (GameTestBase.class) {
            if (CMIDlet.core == null) {
                Thread t = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "game.CMIDlet"}));
                // Daemon, so the emulator thread does not keep the JVM alive.
                t.setDaemon(true);
                t.start();
                waitFor("the game canvas", () -> CMIDlet.core != null, 20000);
                long start = System.currentTimeMillis();
                // Checked as soon as the canvas exists. If the splash is already over,
                // splashMillis stays 0.
                boolean splash = field(GameCanvas.class, "currentScreen") instanceof game.screen.SplashState;
                waitScreen(32);
                splashMillis = splash ? System.currentTimeMillis() - start : 0;
            }
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Fails instead of looping forever; the condition is polled every 10 ms.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void frames(int n) throws InterruptedException {
        // Only sleeps, so the game may run a frame more or fewer.
        Thread.sleep((long) n * FRAME);
    }

    static int lastKeys() {
        try {
            return ((Integer) field(game.input.Input.class, "lastState")).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the key and holds it until the game has seen it (or dropped it), then for n frames more. */
    static void hold(int keyCode, int n) throws InterruptedException {
        int mask = game.input.Input.mapKey(keyCode);
        GameCanvas.instance.keyPressed(keyCode);
        // The wait ends once the game has read the key into lastState, or once the key state was
        // cleared unseen.
        waitFor("the game to see key " + keyCode,
                () -> (lastKeys() & mask) != 0 || (game.input.Input.keyState & mask) == 0, 10000);
        frames(n);
        GameCanvas.instance.keyReleased(keyCode);
        // Waiting for the release keeps the next press from merging with this one.
        waitFor("the game to see key " + keyCode + " released", () -> (lastKeys() & mask) == 0, 10000);
    }

    /** Presses the key and lets go of it once the game has handled it. */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 0);
    }

    static void waitScreen(int id) throws InterruptedException {
        waitFor("screen " + id, () -> GameCanvas.screenId == id, 10000);
    }

    static Actor hero() {
        return GameCanvas.heroActor;
    }

    /** Runs code on the game's event thread, between two frames. */
    static void onGameThread(Runnable code) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the code between frames, so fields change without racing the game
        // loop.
        javax.microedition.lcdui.Display.getDisplay(CMIDlet.midlet).callSerially(() -> {
            try {
                code.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue("game thread did not run the code", done.await(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** Puts the hero at (x, y) in pixels, off any platform he stood on. */
    static void placeHero(int x, int y) throws Exception {
        onGameThread(() -> {
            // Pixels become 8.8 fixed point; for example, x 32 is 32 << 8 = 8192.
            hero().posX = x << 8;
            hero().posY = y << 8;
            hero().velX = hero().velY = 0;
            // Without this, a platform the hero stood on would carry him back.
            hero().grabbed = null;
        });
    }

    /** Leaves the level being played (or the continue screen) for the main menu. */
    static void toMenu() throws Exception {
        if (GameCanvas.screenId == 23) {
            press(SOFT_RIGHT);
        } else if (GameCanvas.screenId == 4) {
            press(SOFT_LEFT);
            waitScreen(7);
            // Pause menu item 2 returns to the menu; the second FIRE confirms it.
            HeroTest.pauseItem(2);
            press(FIRE);
            press(FIRE);
        }
        waitScreen(2);
    }

    /** From the main menu: start, choose the unlocked level 'level' and wait for the play screen. */
    static void playLevel(int level) throws Exception {
        openMenuItem(0, 31);
        // Presses DOWN until the level screen's private selectedIndex equals level.
        while (((Integer) nestedField(GameCanvas.class, "currentScreen", game.screen.LevelSelectState.class, "selectedIndex")) != level) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(3);
        // Screen 3 comes first; reaching the play screen (4) may take up to 15 s.
        waitFor("the play screen", () -> GameCanvas.screenId == 4, 15000);
        frames(2);
    }

    /** Reads a private field of the object in owner's static field staticName (the current screen, as the tests use it). */
    static Object nestedField(Class<?> owner, String staticName, Class<?> type, String name) throws Exception {
        return field(type, field(owner, staticName), name);
    }

    /** A private static field of the game, read as the test sees the screen. */
    static Object field(Class<?> type, String name) throws Exception {
        return field(type, null, name);
    }

    /** A private field of owner (null for a static one). */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** From the main menu, moves right to item and confirms it. */
    static void openMenuItem(int item, int screen) throws Exception {
        waitScreen(2);
        // Presses RIGHT until the main menu's private selected equals item.
        while (((Integer) field(game.screen.MainMenuScreen.class, "selected")).intValue() != item) {
            press(RIGHT);
        }
        press(FIRE);
        waitScreen(screen);
    }
}
