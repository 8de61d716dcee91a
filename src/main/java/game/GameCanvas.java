/*
 * Runs the game's single MIDP canvas. A background thread repaints about every 70 ms, and each
 * paint first updates and then renders whichever Screen setScreen installed. The class is also a
 * Screen itself: its load, update, render and unload switch on the static screenId to handle
 * gameplay, pause, dialog, camera-pan, level-script and death screens. Game state lives in static
 * fields. These hold a pool of 70 actor slots threaded into an active list and a free list through
 * shared index arrays, a per-record slot map, and per-record map-cell masks that decide which
 * actors wake or sleep as the camera moves. They also hold a snapshot of hero and actor data that
 * is restored when the player continues after dying.
 */
package game;

import app.font.BitmapFont;
import app.core.gfx.dialog.Dialog;
import app.core.gfx.dialog.DialogBox;
import app.core.gfx.dialog.DialogStyle;
import app.core.gfx.map.MapLayer;
import app.core.gfx.map.MapRenderer;
import app.core.res.ResourceCache;
import app.ui.ItemCache;
import app.text.TextTable;
import app.text.Trig;

import game.actor.Actor;
import game.actor.Monster;
import game.actor.Hero;
import game.actor.ScriptedActor;
import game.data.GameData;
import game.input.Input;
import game.render.Camera;
import game.render.ScreenEffects;
import game.screen.Screen;
import game.screen.ScreenFactory;
import game.sound.Sound;
import game.ui.Fonts;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: runs the frame loop, dispatches to the current screen,
 * manages the actor pool and draws the HUD and text.
 */
public final class GameCanvas extends Canvas implements Screen, Runnable, PlayerListener {

    // ***********************************************************************
    // Fields
    // ***********************************************************************
    public static Hero heroActor;
    /**
     * Id of the screen being shown. setScreen writes it before calling load, so load, update and
     * render switch on the new id, while unload still sees the old one.
     */
    public static int screenId;
    /**
     * Id shown before the last setScreen call; the level-script screen 19 returns to it when its
     * sequence ends.
     */
    public static int previousScreenId;
    public static boolean debugMode = false;
    public static GameData gameData;
    private static ItemCache itemCache;
    public static MapRenderer mapRenderer;
    /**
     * Screen whose update and render paint drives. It is null until the first setScreen call
     * completes, and paint tolerates that by printing a message.
     */
    private static Screen currentScreen;
    public static BitmapFont font;
    /**
     * Line step for the wrapped texts on the skip, return-menu and death screens, derived from the
     * font's glyph height in the constructor.
     */
    public static int lineHeight;
    public static GameCanvas instance;

    // Camera pan used by screen 17
    private static int cameraScale;
    /**
     * Per-frame pan step in 8-bit fixed point. cameraScale is the step length, so 1280 moves 5
     * pixels per frame along the chosen angle.
     */
    private static int panStepX;
    private static int panStepY;
    /**
     * Current pan centre in 8-bit fixed point; update shifts it right by 8 to get the pixel view
     * centre.
     */
    private static int panX;
    private static int panY;
    /**
     * Frames left in the pan; when it reaches zero, update switches to screen 16.
     */
    private static int panFrames;

    public static byte byteFlag;
    private static int spareTimer;
    /**
     * True while the pause screen shows its return-to-menu confirmation instead of the option
     * list.
     */
    private static boolean returnMenuOpen;
    /**
     * While true, paint shows only the skip message, and keyPressed drops every key except mask
     * 16384, which clears the flag.
     */
    public static boolean showingSkip;
    /**
     * Y positions of the selection icon for the three pause-menu rows, indexed by dialogIndex.
     */
    private static int[] menuCursorY;

    private static Image selectIcon;
    public static Image timeImage;
    public static Image scoreImage;
    public static Image hpTileImage;
    public static Image hpImage;
    public static Image spareImage;
    public static Image spareImage2;
    private static Image heroBadgeImage;
    private static Image checkBadgeImage;
    private static Image pauseImage;
    private static Image startImage;

    /**
     * Hero value captured in the death snapshot and restored on continue.
     */
    private static int heroValue;
    private static Actor selectionActor;
    private static String inputText;
    private static short[] inputMarks;
    private static int textColor;
    /**
     * Colour in effect just before the latest dialog character's outline was drawn; screen 15
     * copies it into textColor when paging.
     */
    private static int savedColor;
    /**
     * Index of the first character of the page being shown; lineEnd is one past the last one
     * drawn, and paging moves lineStart to it.
     */
    private static int lineStart;
    private static int lineEnd;
    /**
     * Text area as {x0, x, y, width, height}; the drawing code reads indices 1 to 3 and never
     * index 0.
     */
    private static int[] boxRect;
    private static int[] optionRect;
    public static int spareCount;
    /**
     * Selected option row, changed by cycleOption or by the screen 18 key handling, and wrapping
     * at both ends.
     */
    private static int dialogIndex;
    public static String[] dialogOptions;
    private static String dialogText;
    private static short[] dialogMarks;
    /**
     * Number of option rows visible at once (the first argument of setDialogRange); optionEnd is
     * the total option count and optionScroll the first visible row.
     */
    private static byte optionStart;
    private static byte optionEnd;
    private static byte optionScroll;
    private static Dialog inputDialog;
    private static Dialog cursorDialog;
    /**
     * Set at the start of every paint call.
     */
    public static Graphics currentGraphics;
    /**
     * Clearing it ends the run loop, which then shuts the MIDlet down.
     */
    public static boolean running;
    public static int[] stateValues;
    /**
     * Index into levelTargets and bestScores; startLevel sets it.
     */
    public static int levelIndex;
    public static int spareIndex;

    // Actor pool: doubly linked active list and free list
    public static int[] nextActive;
    /**
     * Links for both pool lists. Each slot is either in the active list headed by firstActiveActor
     * or in the free list headed by firstFreeActor. nextActive and prevActive hold its neighbours
     * in that list, and -1 ends a list.
     */
    private static int[] prevActive;
    public static int firstActiveActor;
    private static int firstFreeActor;
    /**
     * Scratch links rebuilt on every render to chain visible actors in ascending zOrder.
     */
    private static int[] renderNext;
    /**
     * Shared cursor: update loops store the next slot here before ticking an actor, so an actor
     * can leave the active list during its own tick without breaking the walk.
     */
    public static int nextIndex;
    /**
     * Maps an actor record id to its pool slot, or -1 while the record has no active shell.
     */
    public static short[] slotById;
    /**
     * Per-record bit mask of the map cells covered by the record's bounds. It is computed once in
     * resetGame and tested against the view's mask every frame.
     */
    public static long[] cellMasks;
    public static Actor[] actors;
    /**
     * Actor type chosen by selectActor for the next activation without a record id; -1 when none
     * is pending.
     */
    private static int pendingType;
    /**
     * True until the first updateFrame after a reset; passed to the map renderer's update.
     */
    private static boolean firstFrame;

    // Level script state
    public static int sequenceIndex;
    /**
     * Script progress: sequenceIndex selects the running sequence (-1 for none), and sequenceStep
     * counts its steps from 0 (-1 until it starts). sequenceSubstep paces the steps while screen
     * effects run.
     */
    public static int sequenceStep;
    public static int sequenceSubstep;
    /**
     * Record id of the actor whose parameters steer the camera during a script.
     */
    public static int sequenceActorId;
    private static Actor sequenceActor;

    /**
     * Emptied by clearCaches.
     */
    private static Hashtable cachedStates;
    /**
     * Start time of play in milliseconds. Each pause moves it forward by the pause's length, so
     * paused time is left out.
     */
    private static long elapsedBase;
    private static long pauseStart;

    // Snapshot restored when the hero continues after dying
    private static short[] savedData;
    /**
     * Copy of the first 38 hero stats. savedData above receives the whole actorData array in
     * saveSnapshot, so it must be at least as long as that array.
     */
    private static int[] savedStats;
    private static int savedPosX;
    private static int savedPosY;
    private static int savedHeroValue;

    public static boolean pendingLoad;
    public static boolean pendingSave;
    private static boolean muted;
    public static boolean hudHidden;
    /**
     * Countdown drawn beside the time image. It is set from levelTargets on reset, decremented
     * once per gameplay frame, and added into the score by computeScore.
     */
    public static int levelScore;
    public static int currentScore;
    public static int previousScore;
    /**
     * Best score per level, one entry for each of the nine levelTargets.
     */
    public static int[] bestScores;
    public static Image bestScoreImage;
    public static Image logoImage;
    public static int bottomBarHeight = 40;
    public static int levelState;
    public static int[] preloadIds;
    public static int unlockedLevel;
    /**
     * Starting countdown per level; at 70 ms per frame, 1500 frames last about 105 seconds.
     */
    private static int[] levelTargets;
    /**
     * Characters indexed by the derived constants below; a character's position in this string is
     * its index.
     */
    private static final String CHAR_TABLE = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.!?-:";
    /**
     * Derived indexes: lower case starts at 1, upper case at 27 and digits at 53, and MAX_CHARS is
     * 69.
     */
    private static final int DIGIT_START_INDEX = CHAR_TABLE.indexOf('0');
    private static final int UPPER_START_INDEX = CHAR_TABLE.indexOf('A');
    private static final int LOWER_START_INDEX = CHAR_TABLE.indexOf('a');
    private static final int MAX_CHARS = CHAR_TABLE.length();
    public static int baseLineHeight;
    /**
     * Line step drawWrappedText uses when font is null: 20 + 1 = 21.
     */
    private static int fallbackLineHeight;

    static {
        // Runs once when the class loads, before the constructor, so every static table exists by
        // the time the canvas is built.
        Bootstrap.init();
        gameData = GameData.getInstance();
        itemCache = ItemCache.getInstance();
        // Pan step length in 8-bit fixed point: 1280 >> 8 = 5 pixels per frame.
        cameraScale = 1280;
        spareTimer = 0;
        returnMenuOpen = false;
        showingSkip = false;
        menuCursorY = new int[]{40, 86, 131};
        int[] styleColors = {255, 255, 65280, 16711680, 16777215};
        Font[] styleFonts = {Fonts.SMALL_FONT, Fonts.DEFAULT_FONT, Fonts.LARGE_FONT};
        int[] styleIds = {0, 1, 2};
        int[] styleSizes = {0, 1, 2};
        int[] styleFaces = {0, 1, 2};
        running = true;
        // The pool size of 70 must match the literals 70 and 69 that resetGame uses to chain the
        // lists.
        actors = new Actor[70];
        nextActive = new int[70];
        prevActive = new int[70];
        renderNext = new int[70];
        MapRenderer.init();
        pendingType = -1;
        firstFrame = true;
        cachedStates = new Hashtable();
        // Sized to receive the whole actorData array for the continue snapshot.
        savedData = new short[6000];
        savedStats = new int[38];
        pendingLoad = false;
        pendingSave = false;
        muted = false;
        hudHidden = false;
        bestScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelTargets = new int[]{1500, 1500, 1500, 1500, 1000, 1500, 1500, 1500, 1500};
        baseLineHeight = 20;
        fallbackLineHeight = 20 + 1;
    }

    // ------------------------------------------------------------------------
    // Main game loop
    // ------------------------------------------------------------------------

    public GameCanvas() {
        // Drawing code assumes a 176 by 220 area: clips, clears and centering all use those
        // numbers.
        setFullScreenMode(true);
        GameData.load();
        ResourceCache.init();
        GameData.reset();

        // Images are loaded by name through Collision.loadImage; the HUD and menus draw them every
        // frame, so they are loaded once here.
        timeImage = Collision.loadImage("time");
        scoreImage = Collision.loadImage("score");
        hpTileImage = Collision.loadImage("hpTile");
        hpImage = Collision.loadImage("hp");
        pauseImage = Collision.loadImage("pause");
        startImage = Collision.loadImage("start");

        font = new BitmapFont();
        // The font must be loaded before lineHeight is derived from its glyph height below. For
        // example, a glyph height of 16 gives 156 / (8 + 2) = 15.
        BitmapFont.loadFont();

        // Cal line height
        lineHeight = 156 / (BitmapFont.getGlyphHeight() / 2 + 2);

        // Launch a new thread!
        new Thread(this).start();
        // The frame thread is already running at this point, so its first repaints may find no
        // current screen; paint handles that until setScreen(0) installs one.
        instance = this;

        // Show the first screen
        setScreen(0);
    }

    // ------------------------------------------------------------------------
    // Public / protected method declarations
    // ------------------------------------------------------------------------

    public static void setScreen(int screen) {
        // unload runs while screenId still holds the old id, and this class's own unload relies on
        // that to pick its cleanup. System.gc then lets the released data be reclaimed before the
        // next screen allocates.
        if (currentScreen != null) {
            currentScreen.unload();
            System.gc();
        }

        previousScreenId = screenId;
        screenId = screen;

        // ScreenFactory receives the id as a byte, so ids above 127 arrive as negative values.
        if ((currentScreen = ScreenFactory.createScreen((byte) screen)) == null) {
            System.out.println("current screen is null, plz check ScreenFactory Class");
        }

        // A null result leaves no screen, and paint then only prints a message each frame.
        if (currentScreen != null) {
            currentScreen.load();
        }
    }

    /**
     * Rebuilds the actor pool for a fresh level. Every slot's sprite is released and replaced by a
     * new Actor shell, slot 0 holds the single Hero, all slots are chained into the free list 0 to
     * 69, and each data record gets no slot and a fresh cell mask. Needs slotById, cellMasks,
     * actorData and mapRenderer to be in place.
     */
    private static void resetGame() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
            actors[i] = new Actor();
        }
        if (heroActor == null) {
            heroActor = new Hero();
        }
        heroActor.sprite = null;
        // The hero object survives resets. Slot 0 is the first free slot after the chain below is
        // built, so record 0's activation lands there; if record 0's type falls into the default
        // shell case, the hero object stays in the slot.
        actors[0] = heroActor;
        if (ActorDebug.enabled) {
            ActorDebug.activeCount = 0;
        }
        // Chains slot i to i + 1 forward and i - 1 back; the two ends are set to -1 just below.
        for (int i = 0; i < 70; i++) {
            nextActive[i] = (short) (i + 1);
            prevActive[i] = (short) (i - 1);
            actors[i].handle = -1;
        }
        prevActive[0] = -1;
        nextActive[69] = -1;
        firstActiveActor = -1;
        firstFreeActor = 0;
        // For every data record: no slot yet, and a cell mask computed from its stored bounds,
        // with Actor.scratchBounds used as the buffer.
        for (int i = 0; i < GameData.actorCount; i++) {
            slotById[i] = -1;
            readActorBounds(i, Actor.scratchBounds);
            cellMasks[i] = computeCellMask(Actor.scratchBounds);
        }
        Camera.limitX = false;
        Camera.limitY = false;
        ScreenEffects.reset();
        // Record 0 is activated with force, which bypasses the record flag that otherwise stops a
        // new shell from being built.
        activateActor(0, true);
        heroActor.onEnter();
        Actor.frameCounter = 0;
        ResourceCache.loading = false;
        heroActor.resetInput();
        Camera.updateCamera(false);
        ResourceCache.loadedCount = 0;
        ResourceCache.requestCount = 0;
        firstFrame = true;
        ScreenEffects.fadeStep = 0;
        ScreenEffects.fadeTimer = 0;
        Actor.lastSpawned = null;
        Actor.spawnCount = 0;
        Input.clearKeys();
        // The map is updated with firstFrame true, so it starts from the camera position computed
        // just above.
        mapRenderer.update(Camera.cameraX, Camera.cameraY, firstFrame);
        elapsedBase = System.currentTimeMillis();
        int level = levelIndex;
        // For example, levelIndex 4 starts the countdown at 1000, and every other level starts at
        // 1500.
        levelScore = levelTargets[level];
        currentScore = 0;
        Hero.killCount = 0;
        Hero.hitCount = 0;
        Hero.comboCount = 0;
    }

    /**
     * Starts play on the current levelIndex. It resets the pool and gives the hero three lives in
     * stats[8]; screen 23 spends one per continue and ends the game at zero. It then switches to
     * gameplay screen 4 and snapshots the starting state for later continues.
     */
    public static void newGame() {
        resetGame();
        heroActor.resetState();
        heroActor.stats[8] = 3;
        setScreen(4);
        // Zeroes reference counts only for resources of kind 2; every other kind keeps its count.
        for (int i = 0; i < ResourceCache.refCounts.length; i++) {
            if (ResourceCache.kinds[i] == 2) {
                ResourceCache.refCounts[i] = 0;
            }
        }
        Camera.updateCamera(false);
        // When map flag 4 is set, the hero starts 40 pixels in from the view's left edge and 40 up
        // from its bottom edge. The addition binds before the shift, so (viewRect[0] + 40) as a
        // whole is converted to 8-bit fixed point.
        if (isSkipHeld((byte) 4)) {
            heroActor.posX = Camera.viewRect[0] + 40 << 8;
            heroActor.posY = Camera.viewRect[3] - 40 << 8;
        }
        // The snapshot is taken after positioning, so a continue restores this start.
        saveSnapshot();
        Sound.play("KINGOFHADES_GAME", 1);
        Input.clearKeys();
    }

    private static void renderGame(Graphics g) {
        // Draw order sets the layering: map and actors first, then a line at x 22, the dialog box,
        // transition and window effects, and the HUD last so it sits on top.
        clearScreen(g, 0);
        ScreenEffects.updateShake();
        renderActors(g);

        g.setColor(16301247);
        g.drawLine(22, 0, 22, 220);

        DialogBox.render(g);
        ScreenEffects.drawTransition(g);
        ScreenEffects.drawWindows(g);
        drawHud(g);
    }

    private static void drawHud(Graphics g) {
        // Draws the health bar, score and countdown at the top left, then a screen-specific image
        // in the bottom-left corner.
        int width = hpImage.getWidth();
        int height = hpImage.getHeight();
        short hp = heroActor.stats[1];
        short hpMax = heroActor.stats[2];
        g.drawImage(hpTileImage, 1, 1, 20);
        g.setColor(0);
        g.drawRect(20, 5, width + 2, height + 1);
        // Health bar is clipped to the current share of maximum health
        g.setClip(21, 6, width * hp / hpMax, height);
        // Example: a 50-pixel bar with hp 30 of 60 is clipped to 50 * 30 / 60 = 25 pixels;
        // multiplying before dividing keeps the integer width exact.
        g.drawImage(hpImage, 21, 6, 20);
        // The clip goes back to the full 176 by 220 area so later drawing is not cut to the bar.
        g.setClip(0, 0, 176, 220);
        g.drawImage(scoreImage, 1, 20, 20);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawWrappedText(g, String.valueOf(currentScore), 0, 40, 22, 20, 1, 15, false, 0, 0);
        g.drawImage(timeImage, 1, 38, 20);
        drawWrappedText(g, String.valueOf(levelScore), 0, 40, 40, 20, 1, 15, false, 0, 0);
        // On screen 4 the pause image is drawn at the bottom left and the method returns; screen 7
        // draws the start image there instead.
        if (screenId == 4) {
            g.drawImage(pauseImage, 0, 220 - pauseImage.getHeight(), 20);
            return;
        }
        if (screenId == 7) {
            g.drawImage(startImage, 0, 220 - startImage.getHeight(), 20);
        }
    }

    /**
     * start is the number of rows shown at once and end is the total option count, as screens 7
     * and 18 call it; scrolling restarts at the top.
     */
    public static void setDialogRange(byte start, byte end) {
        optionStart = start;
        optionEnd = end;
        optionScroll = 0;
    }

    public static int cycleOption(int index) {
        // Mask 5 moves the selection back and mask 10 forward, wrapping at both ends and scrolling
        // to keep the selection visible. Example with five options and three rows: forward from 2
        // to 3 sets scroll 1, to 4 sets scroll 2, and forward again wraps to 0 with scroll 0. Back
        // from 0 wraps to 4 with scroll 5 - 3 = 2.
        if (!Input.isPressed(5) && !Input.isDown(5)) {
            if (Input.isPressed(10) || Input.isDown(10)) {
                index++;
                if (index >= optionStart && index <= optionEnd && optionScroll + optionStart < optionEnd) {
                    optionScroll++;
                }
                // Wrapping compares with the option array length, so dialogOptions must be set
                // before this runs.
                if (index == dialogOptions.length) {
                    index = 0;
                    optionScroll = 0;
                }
                // Clearing keys makes each press move exactly one row.
                Input.clearKeys();
            }
        } else {
            index--;
            if (index < optionEnd - optionStart && optionScroll >= index && optionScroll > 0) {
                optionScroll--;
            }
            if (index == -1) {
                index = dialogOptions.length - 1;
                optionScroll = (byte) (optionEnd - optionStart);
            }
            Input.clearKeys();
        }
        return index;
    }

    private static void drawOptions(Graphics g, int[] rect, int color, int outlineColor) {
        // Draws optionStart rows starting at optionScroll, each Fonts.LINE_HEIGHT apart, and gives
        // the selected row colour 126 instead of the passed one. optionStart must not exceed the
        // option count; screen 18's load ensures this by showing two rows when there are fewer
        // than three options.
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int rowHeight = Fonts.LINE_HEIGHT;
        for (int row = optionScroll; row < optionStart + optionScroll; row++) {
            if (dialogIndex == row) {
                Collision.drawOption(g, dialogOptions[row], x, y + rowHeight * (row - optionScroll), width,
                        Fonts.LINE_HEIGHT, 126, outlineColor);
            } else {
                Collision.drawOption(g, dialogOptions[row], x, y + rowHeight * (row - optionScroll), width,
                        Fonts.LINE_HEIGHT, color, outlineColor);
            }
        }
    }

    public static void updateActors() {
        // Ticks every active actor once, without the wake/sleep pass or the update calls of
        // updateSprites; screens 15 and 18 call it each frame.
        for (int i = firstActiveActor; i >= 0; i = nextIndex) {
            nextIndex = nextActive[i];
            actors[i].tick();
        }
    }

    private static Font styleFont(int style) {
        // Column 1 of a text style row picks font size 0, 1 or 2; any other value falls back to
        // the small font.
        switch (GameData.textStyles[style][1]) {
            case 0:
                return Fonts.SMALL_FONT;
            case 1:
                return Fonts.DEFAULT_FONT;
            case 2:
                return Fonts.LARGE_FONT;
            default:
                return Fonts.SMALL_FONT;
        }
    }

    private static int styleColor(int style) {
        // Column 0 is a palette index. Value 0 returns 16777215 directly instead of reading the
        // palette.
        short color = GameData.textStyles[style][0];
        switch (color) {
            case 0:
                return 16777215;
            default:
                return Fonts.PALETTE[color];
        }
    }

    protected final void paint(Graphics g) {
        // Each paint refreshes the event flags, then runs the current screen's update before its
        // render, so game logic advances once per repaint on the painting thread.
        ScreenEffects.flags = ScreenEffects.getEventFlags();

        currentGraphics = g;
        // While the skip message is up, neither update nor render runs, so the game does not
        // advance.
        if (showingSkip) {
            clearScreen(g, 16777215);
            drawWrappedText(g, TextTable.getInstance().getText("STR_SKIP"), 0,
                    88 - lineHeight * BitmapFont.getGlyphHeight() / 2 / 2, 90, 20, 4, lineHeight, false, 0, 0);
            return;
        }
        if (currentScreen == null) {
            System.out.println("CGame.paint():Current Screen is null");
        }
        if (currentScreen != null) {
            currentScreen.update();
            currentScreen.render(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Input.mapKey turns the device key code into a bit mask. Held keys build up in
        // Input.keyState until keyReleased clears the same bits.
        int mask = Input.mapKey(keyCode);
        if (showingSkip) {
            if (mask == 16384) {
                showingSkip = false;
            }
            return;
        }
        Input.keyState |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = Input.mapKey(keyCode);
        if (screenId == 4) {
            Hero hero = heroActor;
        }
        Input.keyState &= ~mask;
    }

    public final void run() {
        // Each frame gets a deadline 70 ms after it starts, polls input, forces a synchronous
        // paint through serviceRepaints, then yields until the deadline. A 50 ms frame waits about
        // 20 ms more, while a 90 ms frame starts the next one at once, so the rate tops out near
        // 14 frames a second.
        long lastTick = 0L;
        while (running) {
            long delay = System.currentTimeMillis() + 70L;
            System.currentTimeMillis();
            Input.poll();

            repaint();
            serviceRepaints();

            // Spend extra time just sleeping/waiting until the next frame
            while (delay > System.currentTimeMillis()) {
                Thread.yield();
            }
        }

        // Clean up time !!
        if (!running) {
            // Leaving the loop shuts the MIDlet down through CMIDlet.midlet.
            CMIDlet.midlet.notifyDestroyed();
            CMIDlet.midlet.destroyApp(true);
        }
    }

    // ***********************************************************************
    // Internal helper methods
    // ***********************************************************************
    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        // The clip is reset to the whole area before filling, so an earlier clip cannot leave part
        // of the screen uncleared.
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
    }

    public static void releaseResources(boolean isDeepClear) {
        // Drops the level data: actor records, slot map, cell masks, map tiles, every animation
        // and sprite, the map layer cache, script tables and resource caches. It then resets the
        // script indexes and asks for garbage collection. slotById and cellMasks must be assigned
        // again before resetGame or updateSprites use them.
        GameData.actorData = null;
        GameData.actorOffsets = null;
        slotById = null;
        cellMasks = null;
        if (mapRenderer != null) {
            mapRenderer.tiles.release(true);
        }
        int releaseAll = 1;
        if (releaseAll != 0) {
            for (int i = 0; i < GameData.animationCount; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                    System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
                }
            }
            for (int i = 0; i < GameData.sprites.length; i++) {
                if (GameData.sprites[i] != null) {
                    GameData.sprites[i].release();
                    GameData.sprites[i] = null;
                }
            }
            MapLayer.cache = null;
        }
        GameData.sequenceLengths = null;
        GameData.sequenceCounts = null;
        GameData.sequenceActors = null;
        GameData.spareData = null;
        sequenceIndex = -1;
        sequenceStep = -1;
        sequenceActorId = -1;
        ResourceCache.tileCache = null;
        ResourceCache.paletteCache = null;
        ResourceCache.spriteCache = null;
        System.gc();
    }

    // *******************************************************************
    // BEGIN ACTOR RELATED METHODS
    // *******************************************************************
    public static void selectActor(int id) {
        // Stores the type of record id in pendingType, so the next activateActor call with a
        // negative id builds a shell of that type.
        pendingType = GameData.actorTypes[id < 0 ? (short) -1
                : GameData.actorData[0 + GameData.actorOffsets[id]]];
    }

    public static Actor activateActor(int id, boolean forceActivation) {
        // Takes the slot at the head of the free list, replaces its shell with the class its actor
        // type needs, and asks that shell to activate. Only on success does the slot move to the
        // front of the active list and, for a record id, into slotById. Returns null when no slot
        // is free or activation fails, and the slot then stays at the head of the free list.
        ActorDebug.check(firstFreeActor >= 0, "No available actor shells!");
        ActorDebug.check(id < 0 || slotById[id] < 0, "actor #" + id
                + " has been already activated.");

        short newActor = (short) firstFreeActor;
        final boolean force = forceActivation;
        final short i = newActor;
        int actorId = id;

        createShell:
        {
            // A shell is built only when a slot is free and either a record id or force is given;
            // otherwise the slot's existing object is used as it is.
            if (newActor >= 0 && (actorId >= 0 || force)) {
                int actorType;

                if (actorId >= 0) {
                    // Record layout: word 0 is the type index into actorTypes, word 2 the flag
                    // bits, and words 10 to 13 the bounds that readActorBounds copies.
                    short flags = GameData.actorData[2 + GameData.actorOffsets[actorId]];
                    // Actors with this flag only get a new shell when forced
                    if ((flags & 2) != 0 && !force) {
                        // Leaving the block keeps the slot's existing object, which is still asked
                        // to activate below.
                        break createShell;
                    }

                    short type = GameData.actorData[0 + GameData.actorOffsets[actorId]];
                    actorType = GameData.actorTypes[type];
                } else {
                    // Without a record, the type comes from selectActor; -1 there means no shell
                    // is built.
                    actorType = pendingType;
                }

                if (actorType >= 0) {
                    // Actor types map to three shell classes: the listed ids get ScriptedActor,
                    // six others get Monster, and the rest get a plain Actor. A slot that already
                    // holds the hero keeps it.
                    switch (actorType) {
                        case 3:
                        case 4:
                        case 5:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 36:
                        case 37:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 60:
                        case 81:
                        case 102:
                        case 103:
                        case 104:
                            actors[i] = new ScriptedActor();
                            break;

                        case 52:
                        case 53:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                            actors[i] = new Monster();
                            break;

                        default:
                            if (actors[i] != heroActor) {
                                actors[i] = new Actor();
                            }
                            break;
                    }

                    // Any pending type is cleared once a shell has been built, whether or not it
                    // was the type used.
                    actors[i].handle = -1;
                    if (pendingType >= 0) {
                        pendingType = -1;
                    }
                }
            }
        }

        // Activate the new actor
        if (newActor < 0) {
            return null;
        }

        // The shell's activate receives the slot, record id and force flag, and its result decides
        // whether the slot leaves the free list.
        if (actors[newActor].activate(newActor, id, force)) {
            // Mark the new actor as active
            if (id >= 0) {
                slotById[id] = newActor;
            }

            // Move the new actor from the free list to the active list
            firstFreeActor = nextActive[newActor];
            if (firstFreeActor >= 0) {
                prevActive[firstFreeActor] = -1;
            }

            // Pushing onto the front makes the active list run from the newest activation to the
            // oldest: activating slots 0, 1 and 2 in turn gives 2, 1, 0.
            nextActive[newActor] = firstActiveActor;
            if (firstActiveActor >= 0) {
                prevActive[firstActiveActor] = newActor;
            }

            firstActiveActor = newActor;

            ActorDebug.verify();

            return actors[newActor];
        } else {
            return null;
        }
    }

    // -------------------------------------------------------------------
    // Deactivates an active actor
    // -------------------------------------------------------------------
    public static Actor deactivateActor(int actorIndex) {
        // instanceId is the record id the shell was activated for; a negative value means no
        // record, and slotById is then left alone.
        int id = actors[actorIndex].instanceId;

        ActorDebug.check(id < 0 || slotById[id] >= 0, "actor " + id
                + " has not been activated yet.");

        // The shell's release decides whether the slot is freed. If it returns false, the actor
        // stays in the active list and null is returned.
        if (actors[actorIndex].release()) {
            // Unmark the actor
            if (id >= 0) {
                slotById[id] = -1;
            }

            // Move the actor from the active list to the free list
            if (prevActive[actorIndex] >= 0) {
                // A slot with no predecessor is the active head, so the head moves to its
                // successor. The slot is then pushed onto the front of the free list with its back
                // link set to -1.
                nextActive[prevActive[actorIndex]] = nextActive[actorIndex];
            } else {
                firstActiveActor = nextActive[actorIndex];
            }
            if (nextActive[actorIndex] >= 0) {
                prevActive[nextActive[actorIndex]] = prevActive[actorIndex];
            }

            prevActive[actorIndex] = -1;
            nextActive[actorIndex] = firstFreeActor;
            if (firstFreeActor >= 0) {
                prevActive[firstFreeActor] = (short) actorIndex;
            }
            firstFreeActor = (short) actorIndex;

            // The counter drops on every successful release, but the log line is written only in
            // debug mode.
            ActorDebug.activeCount--;
            if (ActorDebug.enabled) {
                ActorDebug.log(" -- _active_actors_count "
                        + ActorDebug.activeCount);
            }

            return actors[actorIndex];
        } else {
            return null;
        }
    }

    public static Actor getActor(int actorId) {
        // Returns the live shell for a record, first activating it with force and calling onEnter
        // if it has no slot, as long as a free slot exists.
        if (slotById[actorId] < 0) {
            Actor act = activateActor(actorId, true);
            act.onEnter();
        }
        return actors[slotById[actorId]];
    }

    // ------------------------------------------------------------------------
    // Sprite rendering
    // ------------------------------------------------------------------------
    private static void renderActors(Graphics g) {
        // 地图绘制部分
        if (!isSkipHeld((byte) 4)) {
            // The map is skipped when map flag 4 is set.
            mapRenderer.render(g, Camera.cameraX, Camera.cameraY);
        }
        Graphics buffer = g;
        int sortedHead = -1;
        // Builds a list through renderNext sorted by ascending zOrder, inserting each eligible
        // actor before the first entry with an equal or higher zOrder; actors with negative zOrder
        // or failing the flag test are left out. Example: active order 2, 1, 0 with zOrders 5, 3,
        // 5 gives 1, 0, 2, so of two equal values the actor visited later draws first.
        for (int i = firstActiveActor; i >= 0; i = nextActive[i]) {
            int zo = actors[i].zOrder;
            if (zo < 0 || !actors[i].hasFlag(-2147483640)) {
                continue;
            }

            int iter = sortedHead;
            int prev = -1;
            while (iter >= 0) {
                if (actors[iter].zOrder >= zo) {
                    break;
                }
                prev = iter;
                iter = renderNext[iter];
            }

            if (prev < 0) {
                sortedHead = i;
            } else {
                renderNext[prev] = i;
            }

            renderNext[i] = iter;
        }
        // Render sorted actors
        nextIndex = sortedHead;
        // This walk uses the shared nextIndex field. Because paint runs update before render, it
        // never overlaps an update loop that uses the same field.
        while (nextIndex >= 0) {
            actors[nextIndex].render(buffer);
            nextIndex = renderNext[nextIndex];
        }

        // Render every active actor at its screen position
        for (int i = firstActiveActor; i >= 0; i = nextActive[i]) {
            // Positions are 8-bit fixed point, so shifting right by 8 gives world pixels and
            // subtracting the camera gives screen pixels. For example, posX 25600 with cameraX 60
            // draws at x 40.
            actors[i].renderAt(buffer, (actors[i].posX >> 8) - Camera.cameraX, (actors[i].posY >> 8) - Camera.cameraY);
        }
    }

    // -------------------------------------------------------------------
    // Updates the actors, the camera and the map
    // -------------------------------------------------------------------
    private static void updateFrame() {
        // Wake/sleep and actor updates run first, so the camera follows this frame's positions.
        // While a script runs, the script moves the camera instead.
        updateSprites();
        if (sequenceIndex >= 0) {
            updateLevelProgress();
        } else if (screenId == 17) {
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(true);
        }
        // The map is brought to the final camera position; firstFrame is true only for the first
        // update after a reset.
        mapRenderer.update(Camera.cameraX, Camera.cameraY, firstFrame);
        firstFrame = false;
    }

    // -------------------------------------------------------------------
    // Awakes actors in view, puts actors out of range to sleep and updates
    // the active ones
    // -------------------------------------------------------------------
    private static void updateSprites() {
        long vis = computeCellMask(Camera.viewRect);
        // Records are visited from last to first. Each record whose state must change is activated
        // (then onEnter) or deactivated (then onRemove). These activations are not forced, so a
        // record with flag 2 reuses the shell already in its slot.
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];

            boolean visibleFlag = (flags & 4) == 4;
            boolean mapOverlapFlag = (cellMasks[i] & vis) != 0L;
            boolean spriteOverlapFlag = Collision.rectsOverlap(Camera.viewRect,
                    readActorBounds(i, Actor.scratchBounds));
            // A record with flag 4 stays active anywhere. Any other record needs both its cell
            // mask and its exact bounds to overlap the view rectangle.
            boolean shouldBeActive = visibleFlag || (mapOverlapFlag
                    && spriteOverlapFlag);
            boolean shouldBeSleeping = !shouldBeActive;

            // The value read here is the record's pool slot, or -1 while the record sleeps.
            short actorId = slotById[i];
            if (shouldBeActive) {
                if (actorId < 0) {
                    final Actor temp;
                    if ((temp = activateActor(i, false)) != null) {
                        // Exceptions from onEnter are printed and swallowed, so one failing actor
                        // does not stop the pass; the actor stays active.
                        try {
                            temp.onEnter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (shouldBeSleeping) {
                if (actorId >= 0) {
                    final Actor temp;
                    if ((temp = deactivateActor(actorId)) != null) {
                        temp.onRemove();
                    }
                }
            }
        }

        // Update active actors
        boolean hasScript = (sequenceStep >= 0) && (sequenceIndex >= 0);

        // Actors on a script path (pathIndex 0 or more while a script step runs) only tick and
        // refresh. The rest also get beforeUpdate and update, except the hero on pan screen 17.
        for (int i = firstActiveActor; i >= 0; i = nextIndex) {
            nextIndex = nextActive[i];
            final Actor temp = actors[i];

            if (hasScript && temp.pathIndex >= 0) {
                // Actors driven by the level script only follow the script
                temp.tick();
                temp.refresh();
            } else {
                temp.tick();
                if (screenId == 17) {
                    if (temp != heroActor) {
                        temp.beforeUpdate();
                        temp.update();
                    }
                } else {
                    temp.beforeUpdate();
                    temp.update();
                    // If the screen is 16 after an actor's update, the pass ends there, and later
                    // actors in the list are not updated this frame.
                    if (screenId == 16) {
                        return;
                    }

                    // The hero's input is reset right after its own update.
                    if (heroActor == temp) {
                        heroActor.resetInput();
                    }
                }
            }
        }
    }

    /**
     * Returns a bit mask where each bit represents one map cell that is
     * overlapping the rectangle
     */
    private static long computeCellMask(short[] rect) {
        // Map cells are 256 units on a side and numbered row by row, one bit per cell. Example:
        // tiles 1024 by 512 give 4 columns and 2 rows, and rectangle {300, 100, 700, 400} covers
        // columns 1 to 2 in rows 0 to 1. That sets bits 1, 2, 5 and 6, for a mask of 102.
        long mask = 0L;

        // Size minus 1, shifted by 8, is the last valid column or row. Far edges are clamped to it
        // and near edges to 0; a rectangle entirely outside the map leaves the loops empty and
        // returns 0.
        int cellColsMap = mapRenderer.tiles.width - 1 >> 8;
        int cellRowsMap = mapRenderer.tiles.height - 1 >> 8;

        int cellX2 = rect[2] >> 8;
        if (cellX2 > cellColsMap) {
            cellX2 = cellColsMap;
        }
        int cellY2 = rect[3] >> 8;
        if (cellY2 > cellRowsMap) {
            cellY2 = cellRowsMap;
        }

        int cellY = rect[1] >> 8;
        if (cellY < 0) {
            cellY = 0;
        }

        int cellX = rect[0] >> 8;
        if (cellX < 0) {
            cellX = 0;
        }
        int rowStride = cellColsMap + 1;
        // rowBit is the bit for column 0 of the current row, and shifting it by the row stride
        // moves to the next row. A long has 64 bits, so the grid must have at most 64 cells for
        // each cell to keep its own bit.
        long rowBit = 1L << cellY * rowStride;
        while (cellY <= cellY2) {
            for (int i = cellX; i <= cellX2; i++) {
                mask |= (rowBit << i);
            }
            rowBit <<= rowStride;
            cellY++;
        }
        return mask;
    }

    // -------------------------------------------------------------------
    // Reads actor's rx1, ry1, rx2, ry2
    // -------------------------------------------------------------------
    private static short[] readActorBounds(int actorId, short[] array) {
        // Copies words 10 to 13 of the record, in the order x1, y1, x2, y2, into array and returns
        // that same array. Callers passing Actor.scratchBounds must use the result before the next
        // call overwrites it.
        System.arraycopy(GameData.actorData, GameData.actorOffsets[actorId] + 10, array, 0, 4);
        return array;
    }

    // -------------------------------------------------------------------
    // Aborts playing an event sequence or terminates the level
    // -------------------------------------------------------------------
    public static void endLevel() {
        // The script state is cleared first, so later frames no longer run the script.
        sequenceIndex = -1;
        sequenceStep = -1;
        sequenceSubstep = -1;

        // The steering actor is killed through setAlive(false) if it has a slot, and then its
        // record id is cleared.
        short index = slotById[sequenceActorId];

        if (index >= 0) {
            actors[index].setAlive(false);
        }

        sequenceActorId = -1;
        sequenceActor = null;

        ScreenEffects.setMode(3);

        // Reset the hero if it was following a path
        if (heroActor.pathIndex >= 0) {
            heroActor.resetPath();
            heroActor.enterState(0, -1, true);
            heroActor.flags &= 0x300000ff;
            heroActor.setFlag(1077936128);
        }
    }

    // -------------------------------------------------------------------
    // Advances the active level script
    // -------------------------------------------------------------------
    private static void updateLevelProgress() {
        // The first call after a script is chosen (step still -1) starts it and returns. Later
        // calls advance one step per frame, or one per three frames while screen effects are
        // active.
        if (sequenceStep < 0) {
            // Stop any active actors
            for (int iter = firstActiveActor; iter >= 0; iter = nextActive[iter]) {
                actors[iter].pathIndex = -1;
            }

            // Start level progress sequence
            sequenceActor = getActor(sequenceActorId);
            sequenceStep = 0;
            sequenceSubstep = 0;

            // Launch initial actors in progress sequence
            for (int i = 0; i < GameData.sequenceCounts[sequenceIndex]; i++) {
                // Each listed record is fetched or activated and given its list position as
                // pathIndex, starting at path step 0.
                short actor = GameData.sequenceActors[sequenceIndex][i];
                Actor temp = getActor(actor);
                temp.pathIndex = i;
                temp.pathStep = 0;
                temp.refresh();
            }
            // Parameter 16399 of the steering actor selects a camera mode. Values 0 and 1 also set
            // screen effects mode 0 here; 1 and 2 leave the camera to its normal update below; any
            // other value centres the view on the steering actor.
            if (sequenceActor.param(16399) == 0
                    || sequenceActor.param(16399) == 1) {
                ScreenEffects.setMode(0);
            }
            return;
        }

        if (ScreenEffects.active) {
            // Step only every third substep while effects are active
            if (++sequenceSubstep % 3 == 0) {
                sequenceStep++;
            }
        } else {
            sequenceSubstep += 3;
            sequenceStep++;
        }

        // When the step count reaches the sequence length the script ends; on screen 19 the game
        // also returns to the previous screen.
        if (sequenceStep >= GameData.sequenceLengths[sequenceIndex]) {
            // End of progress, end level
            endLevel();
            if (screenId == 19) {
                setScreen(previousScreenId);
                return;
            }
        } else if (sequenceActor.param(16399) != 2
                && sequenceActor.param(16399) != 1) {
            // The view centre becomes the steering actor's position in pixels. At path step 0 the
            // camera update gets true; at later steps it gets false.
            Camera.viewCenterX = sequenceActor.posX >> 8;
            Camera.viewCenterY = sequenceActor.posY >> 8;

            if (sequenceActor.pathStep == 0) {
                Camera.updateCamera(true);
                return;
            }
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(true);

            if (sequenceActor.param(16399) == 1) {
                heroActor.resetInput();
                return;
            }
        }
    }

    // ************************************************************************
    // Service methods
    // ************************************************************************
    public static void startLevel(int id) {
        // Sets the level index that resetGame and computeScore read, then switches to screen 3.
        levelIndex = id;
        setScreen(3);
    }

    public static void clearCaches() {
        // Zeroes every resource reference and owner count and empties cachedStates; unlike
        // newGame, this covers every resource kind.
        for (int i = 0; i < ResourceCache.refCounts.length; i++) {
            ResourceCache.refCounts[i] = 0;
        }

        for (int i = 0; i < ResourceCache.ownerCounts.length; i++) {
            ResourceCache.ownerCounts[i] = 0;
        }

        cachedStates.clear();
    }

    protected final void hideNotify() {
        // The platform calls this when the canvas is hidden. During play (screen 4) the game moves
        // to the pause screen; on any other screen except pause, the skip message stays up until
        // its key is pressed. The second check also clears the flag after the first branch has
        // moved to screen 7.
        if (screenId == 4) {
            setScreen(7);
            showingSkip = false;
        } else {
            showingSkip = true;
        }
        if (screenId == 7) {
            showingSkip = false;
        }
    }

    protected final void showNotify() {
        // Clears key state when the canvas returns, so no key counts as held from before it was
        // hidden.
        Input.clearKeys();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // At end of media the player is rewound to time 0, and any error from that is ignored;
        // every other event is ignored.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                player.setMediaTime(0L);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static boolean isSkipHeld(byte flag) {
        // The result depends only on bit value 4 of GameData.mapFlags.
        if ((GameData.mapFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    private static void saveSnapshot() {
        // Captures what a continue on screen 23 restores: the 38 hero stats, position, heroValue,
        // resource reference counts and the whole actorData array. The hero's stats array must
        // have at least 38 entries.
        for (int i = 0; i < savedStats.length; i++) {
            savedStats[i] = heroActor.stats[i];
        }
        savedPosX = heroActor.posX;
        savedPosY = heroActor.posY;
        savedHeroValue = heroValue;
        for (int i = 0; i < ResourceCache.savedRefCounts.length; i++) {
            ResourceCache.savedRefCounts[i] = ResourceCache.refCounts[i];
        }
        System.arraycopy(GameData.actorData, 0, savedData, 0, GameData.actorData.length);
    }

    public final void update() {
        // Per-frame logic for the screens this class implements, selected by screenId; paint calls
        // it right before render.
        switch (screenId) {
            case 4: {
                // Mask 4096 opens the pause screen and mask 16 opens screen 24; the frame still
                // runs below in the same call.
                if (Input.isPressed(4096)) {
                    setScreen(7);
                }
                if (Input.isPressed(16)) {
                    setScreen(24);
                }
                // The countdown drops once per gameplay frame, and computeScore later adds
                // whatever is left.
                levelScore--;
                boolean scripted = sequenceIndex >= 0;
                updateFrame();
                return;
            }

            case 7:
                // While the return confirmation is open, mask 20480 releases level data and goes
                // to screen 2, and mask 8192 closes the confirmation.
                dialogIndex = cycleOption(dialogIndex);

                if (returnMenuOpen) {
                    if (Input.isPressed(20480)) {
                        releaseResources(true);
                        setScreen(2);
                        ScreenEffects.clearEventFlag(14);
                        break;
                    }
                    if (Input.isPressed(8192)) {
                        returnMenuOpen = false;
                    }
                    return;
                }
                // Row 0 resumes play on screen 4, row 1 opens screen 9, and row 2 opens the return
                // confirmation.
                if (Input.isPressed(20480)) {
                    switch (dialogIndex) {
                        case -1:
                            setScreen(21);
                            return;
                        case 0:
                            setScreen(4);
                            return;
                        case 1:
                            setScreen(9);
                            return;
                        case 2:
                            returnMenuOpen = true;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 15:
                updateActors();
                // Once the bubble animation sets flag 4, state 0 moves to 1 and state 2 moves to
                // 3. Only in the later states does mask 16384 page the text, switching to screen
                // 16 when the last page is already shown.
                cursorDialog.update();
                if (cursorDialog.testFlag(4)) {
                    if (cursorDialog.state == 0) {
                        cursorDialog.setState(1);
                    } else if (cursorDialog.state == 2) {
                        cursorDialog.setState(3);
                    }
                }
                if (cursorDialog.state != 0 && cursorDialog.state != 2) {
                    if (Input.isPressed(16384)) {
                        if (lineEnd == inputText.length()) {
                            ScreenEffects.closeWindow(ScreenEffects.selectedIndex);
                            setScreen(16);
                        } else {
                            // The next page starts where the previous wrapped draw stopped.
                            lineStart = lineEnd;
                            lineEnd = inputText.length();
                            textColor = savedColor;
                        }
                        Input.clearKeys();
                    }
                    return;
                }
                break;

            case 16:
                // Screen 16 only processes resource loading; actors are not updated.
                ResourceCache.process();
                return;

            case 17:
                // Screen 17 pans the view one step per frame toward the map origin and hands over
                // to screen 16 when the frame count runs out.
                if (panFrames == 0) {
                    setScreen(16);
                    break;
                }
                panFrames--;
                panX += panStepX;
                panY += panStepY;
                Camera.setViewCenter(panX >> 8, panY >> 8);
                updateFrame();
                return;

            case 18:
                updateActors();
                cursorDialog.update();
                // Screen 18 repeats cycleOption's logic inline, with masks 1 and 2 moving the
                // selection back and forward instead of 5 and 10.
                if (cursorDialog.testFlag(4) && cursorDialog.state == 0) {
                    cursorDialog.setState(1);
                }
                if (cursorDialog.state != 0) {
                    if (!Input.isPressed(1) && !Input.isDown(1)) {
                        if (Input.isPressed(2) || Input.isDown(2)) {
                            if (++dialogIndex >= optionStart && dialogIndex <= optionEnd
                                    && optionScroll + optionStart < optionEnd) {
                                optionScroll++;
                            }
                            if (dialogIndex == dialogOptions.length) {
                                dialogIndex = 0;
                                optionScroll = 0;
                            }
                            Input.clearKeys();
                        }
                    } else {
                        if (--dialogIndex < optionEnd - optionStart && optionScroll >= dialogIndex
                                && optionScroll > 0) {
                            optionScroll--;
                        }
                        if (dialogIndex == -1) {
                            dialogIndex = dialogOptions.length - 1;
                            optionScroll = (byte) (optionEnd - optionStart);
                        }
                        Input.clearKeys();
                    }

                    // Mask 8 shows the next page of the dialog text, or the first page again when
                    // the last page is already on screen.
                    if (Input.isPressed(8)) {
                        if (lineEnd == dialogText.length()) {
                            lineStart = 0;
                            lineEnd = dialogText.length();
                        } else {
                            lineStart = lineEnd;
                            lineEnd = dialogText.length();
                        }
                        Input.clearKeys();
                    }
                    if (Input.isPressed(16384)) {
                        ((int[]) null)[0] = dialogIndex;
                        setScreen(16);
                        Input.clearKeys();
                    }
                }
                return;

            case 19:
                // Screen 19 runs the wake/sleep pass, the script and the map each frame, with no
                // input handling.
                updateSprites();
                updateLevelProgress();
                mapRenderer.update(Camera.cameraX, Camera.cameraY, firstFrame);
                firstFrame = false;
                return;

            case 23:
                // With no lives left in stats[8], any key releases the level data and returns to
                // screen 2.
                if (heroActor.stats[8] <= 0) {
                    if (Input.anyKeyPressed()) {
                        releaseResources(true);
                        setScreen(2);
                        break;
                    }
                } else {
                    if (Input.isPressed(20480)) {
                        // Continue: resetGame rebuilds fresh shells first, then actorData, stats,
                        // position and heroValue come back from the snapshot. Health is refilled
                        // to the maximum in stats[2], one life is spent, and play resumes. A new
                        // snapshot is taken for the next death.
                        heroActor.resetState();
                        resetGame();
                        System.arraycopy(savedData, 0, GameData.actorData, 0, GameData.actorData.length);
                        for (int i = 0; i < savedStats.length; i++) {
                            if (i < 38) {
                                heroActor.stats[i] = (short) savedStats[i];
                            }
                        }
                        heroActor.posX = savedPosX;
                        heroActor.posY = savedPosY;
                        heroValue = savedHeroValue;
                        heroActor.stats[1] = heroActor.stats[2];
                        heroActor.resetInput();
                        Camera.updateCamera(false);
                        // Kind-2 counts are zeroed first, then every index the saved copy covers
                        // is overwritten from it, so the saved values win.
                        for (int i = 0; i < ResourceCache.refCounts.length; i++) {
                            if (ResourceCache.kinds[i] == 2) {
                                ResourceCache.refCounts[i] = 0;
                            }
                        }
                        for (int i = 0; i < ResourceCache.savedRefCounts.length; i++) {
                            ResourceCache.refCounts[i] = ResourceCache.savedRefCounts[i];
                        }
                        heroActor.stats[8]--;
                        setScreen(4);
                        saveSnapshot();
                        break;
                    }
                    // Mask 8192 gives up instead, releasing level data and returning to screen 2.
                    if (Input.isPressed(8192)) {
                        releaseResources(true);
                        setScreen(2);
                    }
                }
                return;

            default:
                break;
        }
    }

    public final void unload() {
        // Screen-specific cleanup, run by setScreen before screenId changes.
        switch (screenId) {
            case 4:
                return;

            case 7:
                // Leaving pause moves elapsedBase forward by the pause length, so the pause is not
                // counted as play. For example, a pause from 10000 to 13000 ms adds 3000.
                elapsedBase += System.currentTimeMillis() - pauseStart;
                returnMenuOpen = false;
                selectIcon = null;
                break;

            case 15:
                if (selectionActor != null) {
                    selectionActor = null;
                }
                // Screen 15 drops its dialog objects and text; the input dialog is released before
                // it is dropped.
                cursorDialog = null;
                inputText = null;
                inputMarks = null;
                boxRect = null;

                if (inputDialog != null) {
                    inputDialog.release();
                    inputDialog = null;
                }
                return;

            case 16:
                // Leaving screen 16 stops resource loading and clears keys pressed during it.
                ResourceCache.loading = false;
                Input.clearKeys();
                return;

            case 17:
                return;

            case 18:
                Input.clearKeys();
                // Screen 18 finishes and closes the window its load opened.
                ScreenEffects.finishWindow(ScreenEffects.selectedIndex);
                ScreenEffects.closeWindow(ScreenEffects.selectedIndex);
                cursorDialog = null;
                return;

            default:
                break;
        }
    }

    public final void load() {
        // Screen setup, run by setScreen after screenId holds the new id.
        switch (screenId) {
            case 4:
                DialogStyle.activeSprites = GameData.sprites;
                return;

            case 7:
                // Pause records its start time for unload and sets up three options that are all
                // visible at once.
                pauseStart = System.currentTimeMillis();
                dialogOptions = new String[]{"continue", "help", "return"};
                setDialogRange((byte) 3, (byte) (dialogOptions.length));
                selectIcon = Collision.loadImage("selectLine");
                break;

            case 15: {
                selectionActor = ResourceCache.loadActor(0);
                inputText = null;
                inputMarks = null;
                int dialogFrame = 0;
                if (dialogFrame != -1) {
                    short inputSpriteIndex = GameData.dialogSprite;
                    if (inputDialog == null) {
                        inputDialog = new Dialog(GameData.animations[inputSpriteIndex], 30, 162, dialogFrame);
                    }
                }
                lineStart = 0;
                lineEnd = inputText.length();
                textColor = 0xffffff;
                // The speech bubble is placed over the selected actor's rectangle 1, centred on
                // its horizontal middle at its top edge.
                if (selectionActor != null) {
                    selectionActor.getRect(1, Actor.scratchBounds);
                    if (cursorDialog == null) {
                        cursorDialog = new Dialog(GameData.animations[22],
                                (Actor.scratchBounds[0] + Actor.scratchBounds[2]) / 2,
                                Actor.scratchBounds[1]);
                        cursorDialog.setState(2);
                        // Mirror the bubble bounds when the actor faces left
                        if (selectionActor.facing() == -1) {
                            // Negating and swapping the horizontal bounds mirrors the box around
                            // its anchor: bounds -10 to 60 become -60 to 10.
                            short oldMin = cursorDialog.bounds[0];
                            short oldMax = cursorDialog.bounds[2];
                            cursorDialog.setBound(0, -oldMax);
                            cursorDialog.setBound(2, -oldMin);
                            short oldBound8 = cursorDialog.bounds[8];
                            short oldBound9 = cursorDialog.bounds[9];
                            cursorDialog.setBound(8, -oldBound8);
                            cursorDialog.setBound(9, -oldBound9);
                        }
                        cursorDialog.setFacing(selectionActor.facing());
                    }
                    // The first four bounds are moved to world coordinates by the dialog's
                    // position before they are compared with the view.
                    short[] tempDialogBounds = new short[4];
                    System.arraycopy(cursorDialog.bounds, 0, tempDialogBounds, 0, 4);
                    Collision.offsetRect(tempDialogBounds, cursorDialog.getX(), cursorDialog.getY());

                    // Keep the bubble inside the view horizontally
                    int boxX;
                    // A box that sticks out on the left is shifted right into view, and its text
                    // starts at screen x 5. One that sticks out on the right is shifted left, and
                    // its text starts at 176 minus the box width. Otherwise text starts 5 pixels
                    // inside the box: a box from 100 to 220 in a view starting at 60 gives boxX
                    // 45.
                    if (tempDialogBounds[0] < Camera.viewRect[0]) {
                        boxX = 5;
                        cursorDialog.setX(cursorDialog.getX() + (Camera.viewRect[0] - tempDialogBounds[0]));
                    } else if (tempDialogBounds[2] > Camera.viewRect[2]) {
                        cursorDialog.setX(cursorDialog.getX() - (tempDialogBounds[2] - Camera.viewRect[2]));
                        boxX = 176 - (tempDialogBounds[2] - tempDialogBounds[0]);
                    } else {
                        boxX = tempDialogBounds[0] + 5 - Camera.viewRect[0];
                    }
                    // The text area is inset 5 pixels on each side, hence the 10 taken from width
                    // and height; the box above has width 220 - 100 - 10 = 110.
                    int boxY = tempDialogBounds[1] + 5 - Camera.viewRect[1];
                    int boxW = tempDialogBounds[2] - tempDialogBounds[0] - 10;
                    int boxH = tempDialogBounds[3] - tempDialogBounds[1] - 10;
                    boxRect = new int[]{0, boxX, boxY, boxW, boxH};
                }
                return;
            }

            case 16:
                return;

            case 17: {
                // The pan starts at the view centre (camera position plus half of 176 by 220) in
                // 8-bit fixed point and heads toward the map origin.
                panX = Camera.cameraX + 88 << 8;
                panY = Camera.cameraY + 110 << 8;
                int panAngle = Trig.angleOf(0 - panX, 0 - panY);
                panStepX = Trig.velocityX(cameraScale, panAngle);
                panStepY = Trig.velocityY(cameraScale, panAngle);
                if (cameraScale <= 0) {
                    cameraScale = 1280;
                }
                // Frames needed equal the pixel distance divided by the 5-pixel step, so a
                // distance of 640 takes 128 frames.
                panFrames = Trig.distance(Math.abs(panX) >> 8, Math.abs(panY) >> 8) / (cameraScale >> 8);
                return;
            }

            case 18:
                dialogText = null;
                dialogMarks = null;
                dialogOptions = null;

                lineStart = 0;
                lineEnd = dialogText.length();

                // With three or more options, three rows show at once; otherwise two.
                if (dialogOptions.length >= 3) {
                    setDialogRange((byte) 3, (byte) (dialogOptions.length));
                } else {
                    setDialogRange((byte) 2, (byte) (dialogOptions.length));
                }

                // The bubble is created once, centred on the view, and reused until unload drops
                // it.
                if (cursorDialog == null) {
                    cursorDialog = new Dialog(GameData.animations[22],
                            (Camera.viewRect[0] + Camera.viewRect[2]) >> 1,
                            (Camera.viewRect[1] + Camera.viewRect[3]) >> 1);
                    cursorDialog.setState(0);
                }

                dialogIndex = 0;

                // The text box and option rectangle share the {x0, x, y, width, height} layout;
                // the option rectangle matches the window added just above.
                boxRect = new int[]{0, 16, 83, 148, 55};

                ScreenEffects.selectedIndex = ScreenEffects.addWindow(40, 160, 96, 61, 6,
                        ScreenEffects.tintColor, 3);

                optionRect = new int[]{0, 40, 160, 96, 61};

                Input.clearKeys();
                return;

            default:
                break;
        }
    }

    public final void render(Graphics g) {
        // Drawing for each screen this class implements, selected by screenId.
        switch (screenId) {
            case 4:
                renderGame(g);
                return;

            case 7: {
                if (returnMenuOpen) {
                    clearScreen(g, 16777215);
                    drawHeroBadge(g);
                    drawCheckBadge(g);
                    drawWrappedText(g, TextTable.getInstance().getText("STR_RETURN_MENU"),
                            0, 5, 90, 20, 2, lineHeight, false, 0, 0);
                    return;
                }
                clearScreen(g, 16777215);
                String menuText = TextTable.getInstance().getText("STR_CONTINUE");
                // Each menu line is centred on x 88, half of the 176-pixel width.
                int menuTextX = 88 - BitmapFont.computeWidth(menuText) / 2;
                drawWrappedText(g, menuText, 0, menuTextX, 20, 20, 1, 30, false, 0, 1);

                menuText = TextTable.getInstance().getText("STR_HELP");
                menuTextX = 88 - BitmapFont.computeWidth(menuText) / 2;
                drawWrappedText(g, menuText, 0, menuTextX, 70, 20, 1, 30, false, 0, 1);

                menuText = TextTable.getInstance().getText("STR_RETURN");
                menuTextX = 88 - BitmapFont.computeWidth(menuText) / 2;
                drawWrappedText(g, menuText, 0, menuTextX, 110, 20, 2, 30, false, 0, 1);

                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the icon is centred on the
                // selected row's y from menuCursorY; dialogIndex must be 0 to 2 here.
                g.drawImage(selectIcon, 88, menuCursorY[dialogIndex], 3);
                drawCheckBadge(g);
                break;
            }

            case 15: {
                clearScreen(g, 0);
                renderActors(g);
                drawHud(g);
                g.drawImage(null, 0, 220, 36);
                cursorDialog.render(g, null);
                // The text is shown once the bubble has left state 2, starting at lineStart and in
                // lower case.
                if (cursorDialog.state != 2) {
                    g.setColor(4007452);
                    int[] rect = boxRect;
                    inputText = inputText.toLowerCase();
                    drawWrappedText(g, inputText, lineStart, rect[1], rect[2], 20, 2, 30, false, 0, 0);
                }
                return;
            }

            case 16:
                renderGame(g);
                return;

            case 17:
                renderGame(g);
                return;

            case 18: {
                renderGame(g);
                cursorDialog.render(g, null);
                if (cursorDialog.state != 0) {
                    // Screen 18 draws the page character by character into boxRect. It wraps at
                    // the box width or at a line-break mark and stops after four lines.
                    String text = dialogText;
                    short[] marks = dialogMarks;
                    int[] rect = boxRect;
                    int outlineColor = 11010048;
                    int x = rect[1];
                    int y = rect[2] + 3;
                    int line = 0;
                    g.setColor(textColor);
                    g.setFont(Fonts.SMALL_FONT);
                    for (int pos = lineStart; pos < lineEnd; pos++) {
                        // Apply the mark (line break or style change) set at this position
                        boolean newLine = false;
                        int markOffset = 0;
                        int mark = 0;
                        // marks holds triples of (position, kind, argument), and the scan applies
                        // only the first triple whose position equals pos. Kind 0 forces a new
                        // line, 2 switches to the style in the argument, 3 returns to style 0, and
                        // 1 does nothing.
                        while (mark < marks.length / 3) {
                            if (pos != marks[markOffset]) {
                                markOffset += 3;
                                mark++;
                                continue;
                            }
                            switch (marks[markOffset + 1]) {
                                case 0:
                                    newLine = true;
                                    break;
                                case 1:
                                    break;
                                case 2: {
                                    short style = marks[markOffset + 2];
                                    g.setColor(styleColor(style));
                                    g.setFont(styleFont(style));
                                    break;
                                }
                                case 3:
                                    g.setColor(styleColor(0));
                                    g.setFont(styleFont(0));
                                    break;
                                default:
                                    System.out.println("matchDialogSign():no match the dialog text sign = "
                                            + marks[markOffset + 1]);
                                    break;
                            }
                            break;
                        }
                        char ch = text.charAt(pos);
                        // A fifth line is never drawn: lineEnd becomes this position and the loop
                        // ends, so the next page starts with this character.
                        if (newLine || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                            line++;
                            x = rect[1];
                            y += Fonts.LINE_HEIGHT;
                            if (line >= 4) {
                                lineEnd = pos;
                                continue;
                            }
                        }
                        // Outlined character
                        savedColor = g.getColor();
                        // The outline is the character drawn four times at one-pixel offsets in
                        // outlineColor, then the character itself in the saved colour on top.
                        g.setColor(outlineColor);
                        g.drawChar(ch, x + 1, y, 20);
                        g.drawChar(ch, x - 1, y, 20);
                        g.drawChar(ch, x, y + 1, 20);
                        g.drawChar(ch, x, y - 1, 20);
                        g.setColor(savedColor);
                        g.drawChar(ch, x, y, 20);
                        x += g.getFont().charWidth(ch);
                        // Reaching the text's last character marks this page as the final one,
                        // which the mask 8 handler uses to start over.
                        if (pos == text.length() - 1) {
                            lineEnd = text.length();
                        }
                    }
                    // The options are drawn after the text, with colour 65535 and the same outline
                    // colour.
                    drawOptions(g, optionRect, 65535, 11010048);
                }
                return;
            }

            case 19:
                renderGame(g);
                return;

            case 23: {
                clearScreen(g, 16777215);
                drawHeroBadge(g);
                drawCheckBadge(g);
                // Example: lineHeight 15 and glyph height 16 give 15 * 16 / 2 / 2 = 60, so the
                // text starts at x 28.
                int heroDieXOffset = lineHeight * BitmapFont.getGlyphHeight() / 2 / 2;
                drawWrappedText(g, TextTable.getInstance().getText("STR_HERO_DIE"),
                        0, 88 - heroDieXOffset, 90, 20, 2, lineHeight, false, 0, 0);
                return;
            }

            default:
                break;
        }
    }

    public static void computeScore() {
        // New total = remaining countdown + 10 per health point + previous total. For example, 400
        // + 30 * 10 + 1000 = 1700, which replaces the level's best if higher.
        previousScore = currentScore;
        if ((currentScore = levelScore + heroActor.stats[1] * 10 + previousScore) > bestScores[levelIndex]) {
            bestScores[levelIndex] = currentScore;
        }
    }

    /**
     * Draws text word-wrapped, character by character with the bitmap font.
     *
     * @param g         The Graphics used to draw this text
     * @param text      The text to be output
     * @param start     Index of the string where to start drawing
     * @param x         The X position of the text
     * @param y         The Y position of the first line
     * @param anchor    Anchor passed to the font
     * @param lineCount The number of lines to print
     * @param lineChars The max number of chars per line
     * @return true if the last line handled lies above the screen
     */
    public static boolean drawWrappedText(Graphics g, String text, int start,
                                          int x, int y, int anchor, int lineCount, int lineChars,
                                          boolean center, int len, int effectLen) {
        // The clip is reset first, so text is never cut by a clip left over from earlier drawing.
        g.setClip(0, 0, 176, 220);
        int endIndex = start;
        int textLen = text.length();

        // Example with lineChars 7 on "hello big world": the limit at index 7 backs up to the
        // space at 5, so line one draws "hello ". From 6, the limit 13 backs up to the space at 9,
        // and line two draws "big ".
        for (; lineCount > 0; lineCount--) {
            // Break the line at the last space before the char limit
            if ((endIndex += lineChars) < textLen) {
                // The search backs up from the limit to the last space, and the line ends just
                // after it. If no space follows start, the line is cut hard at lineChars.
                while (endIndex > start && text.charAt(endIndex) != ' ') {
                    endIndex--;
                }
                if (endIndex > start) {
                    endIndex++;
                } else {
                    endIndex = start + lineChars;
                }
            } else {
                endIndex = textLen;
            }
            // A line below the 220-pixel screen ends drawing at once; lines at y 0 or above are
            // skipped but still use up text.
            if (y > 220) {
                return false;
            }
            if (y > 0) {
                int offset = 0;
                for (int i = start; i < endIndex; i++) {
                    char ch = text.charAt(i);
                    // Each character is drawn and measured on its own, so the advance is the sum
                    // of single-character widths.
                    font.draw(g, String.valueOf(ch), x + offset, y, anchor, 0, -1, (byte) 0);
                    offset += BitmapFont.computeWidth(String.valueOf(ch));
                }
            }
            // Finishing the text returns without touching lineEnd; only running out of lines
            // records where drawing stopped.
            if (endIndex == textLen) {
                if (y < 0) {
                    return true;
                }
                return false;
            }
            if (font != null) {
                y += BitmapFont.getLineHeight();
            } else {
                y += fallbackLineHeight;
            }
            start = endIndex;
        }

        // lineEnd then holds the first undrawn character, which screen 15 uses as its next page
        // start.
        lineEnd = start;
        if (y < 0) {
            return true;
        }
        return false;
    }

    public static void drawHeroBadge(Graphics g) {
        // The image loads on the first call, which draws nothing; later calls draw it 4 pixels in
        // from the bottom-right corner.
        if (heroBadgeImage == null) {
            heroBadgeImage = Collision.loadImage("cha");
            return;
        }
        g.drawImage(heroBadgeImage,
                176 - heroBadgeImage.getWidth() - 4,
                220 - heroBadgeImage.getHeight() - 4,
                20);
    }

    public static void drawCheckBadge(Graphics g) {
        // Loaded lazily the same way; once loaded, it is drawn 4 pixels in from the bottom-left
        // corner.
        if (checkBadgeImage == null) {
            checkBadgeImage = Collision.loadImage("gou");
            return;
        }
        g.drawImage(checkBadgeImage,
                4,
                220 - checkBadgeImage.getHeight() - 4,
                20);
    }
}
