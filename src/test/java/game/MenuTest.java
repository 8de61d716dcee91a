package game;

import app.font.BitmapFont;
import app.ui.TextPanel;
import game.input.Input;
import game.screen.HelpScreen;
import game.screen.MainMenuScreen;
import game.screen.Screen;
import game.screen.ScoreScreen;
import game.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {

    /**
     * Reads the menu's selected field by name and unboxes it, so each step can compare the cursor
     * after a key press.
     */
    static int selected() throws Exception {
        return ((Integer) field(MainMenuScreen.class, "selected")).intValue();
    }

    @Test
    public void a_itemsWrapAndStartExitAreReachedAndLeft() throws Exception {
        // The menu has five items, 0 to 4: LEFT from 0 lands on 4, and RIGHT from 4 comes back to
        // 0. Fire on each end item opens a different screen (8, then 31), and the right soft key
        // returns to screen 2 before the next step.
        assertEquals(0, selected());
        press(LEFT);
        assertEquals("left from the first item wraps to exit", 4, selected());
        press(FIRE);
        waitScreen(8);
        press(SOFT_RIGHT);
        waitScreen(2);
        press(RIGHT);
        assertEquals("right from exit wraps to start", 0, selected());
        press(FIRE);
        waitScreen(31);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    /** The pixels the current screen draws in the given rectangle. */
    static int[] screenPixels(int x, int y, int width, int height) throws Exception {
        // The current screen renders into a fresh 176×220 image through onGameThread. The lambda
        // cannot throw checked exceptions, so a reflection failure is rethrown unchecked. getRGB
        // then copies only the asked rectangle with a scan length of its width, so a 76×120
        // request yields 9120 pixels.
        Image image = Image.createImage(176, 220);
        onGameThread(() -> {
            try {
                ((Screen) field(GameCanvas.class, "currentScreen")).render(image.getGraphics());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    @Test
    public void b_leaderboardShowsEveryLevelAndItsArrowsWrap() throws Exception {
        openMenuItem(1, 25);
        // A fresh run has no best scores, so all nine entries are zero and the list opens at index
        // 0.
        assertArrayEquals(new int[9], GameCanvas.bestScores);
        assertEquals(0, field(ScoreScreen.class, "index"));
        // A score goes into slot 4 before the first page is captured, so the two pages can be told
        // apart by their pixels. It is reset to 0 afterwards so later tests see an empty table
        // again.
        GameCanvas.bestScores[4] = 4321;
        int[] firstPage = screenPixels(100, 30, 76, 120);
        press(LEFT);
        assertEquals(1, field(ScoreScreen.class, "index"));
        assertFalse("the second page shows the later levels' scores",
                java.util.Arrays.equals(firstPage, screenPixels(100, 30, 76, 120)));
        GameCanvas.bestScores[4] = 0;
        // With two pages, RIGHT twice from index 1 goes 1 → 0 → 1, so the index is back at 1.
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, field(ScoreScreen.class, "index"));
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void c_helpPagesTurnAndWrap() throws Exception {
        openMenuItem(2, 9);
        // The panel is taken from the help screen that is current, so the page checks below see
        // the same object the keys change.
        TextPanel view = (TextPanel) nestedField(GameCanvas.class, "currentScreen", HelpScreen.class, "view");
        assertTrue("the help text fills more than one page", view.pageCount > 1);
        int perPage = ((Integer) field(TextPanel.class, view, "linesPerPage")).intValue();
        // Null slots in the lines array are not counted, so lines is the number of filled text
        // lines.
        int lines = 0;
        for (String line : (String[]) field(TextPanel.class, view, "lines")) {
            lines += line == null ? 0 : 1;
        }
        // Every line must fit in the pages, and one page's lines times the font's line height must
        // stay within the panel's height.
        assertTrue("the pages hold every line", view.pageCount * perPage >= lines);
        assertTrue("a page fits the panel's 130 pixels", perPage * BitmapFont.getLineHeight() <= 130);
        press(RIGHT);
        assertEquals(1, view.pageIndex);
        // From page 1, the first LEFT goes to page 0 and the second wraps to pageCount - 1.
        press(LEFT);
        press(LEFT);
        assertEquals("left from the first page wraps to the last", view.pageCount - 1, view.pageIndex);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void d_aboutOpensFromItsItemAndGoesBack() throws Exception {
        openMenuItem(3, 10);
        // Fire must leave screen 10 current; only the right soft key returns to the menu.
        press(FIRE);
        assertEquals("only the right soft key leaves About", 10, GameCanvas.screenId);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void e_interruptShowsSkipUntilFire() throws Exception {
        // Pausing the MIDlet sets showingSkip. A key that maps to 0 and the right soft key leave
        // it set; only fire clears it, and the menu, screen 2, is current again.
        CMIDlet.midlet.pauseApp();
        assertTrue(GameCanvas.showingSkip);
        assertEquals("a key that maps to nothing", 0, Input.mapKey(Canvas.KEY_NUM9));
        press(Canvas.KEY_NUM9);
        press(SOFT_RIGHT);
        assertTrue(GameCanvas.showingSkip);
        press(FIRE);
        assertFalse(GameCanvas.showingSkip);
        assertEquals(2, GameCanvas.screenId);
    }

    @Test
    public void f_musicRewindsAtTheEndAndTheGameGoesOnWithoutASoundDevice() throws Exception {
        Sound.play("KINGOFHADES_GAME", 1);
        // The player's media time starts at -1, so reading 0 after END_OF_MEDIA shows the listener
        // rewound it. The time set to 5 must still be 5 after STARTED.
        RecordingPlayer player = new RecordingPlayer();
        GameCanvas.instance.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals(0L, player.mediaTime);
        player.mediaTime = 5;
        GameCanvas.instance.playerUpdate(player, PlayerListener.STARTED, null);
        assertEquals("other events leave the player alone", 5L, player.mediaTime);
    }
}
