package game;

import app.ui.TextPanel;
import game.input.Input;
import game.screen.HelpScreen;
import game.screen.MainMenuScreen;
import game.screen.ScoreScreen;
import game.sound.Sound;

import javax.microedition.lcdui.Canvas;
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

    static int selected() throws Exception {
        return ((Integer) field(MainMenuScreen.class, "selected")).intValue();
    }

    @Test
    public void a_itemsWrapAndStartExitAreReachedAndLeft() throws Exception {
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

    @Test
    public void b_leaderboardShowsEveryLevelAndItsArrowsWrap() throws Exception {
        openMenuItem(1, 25);
        assertArrayEquals(new int[9], GameCanvas.bestScores);
        assertEquals(0, field(ScoreScreen.class, "index"));
        press(LEFT);
        assertEquals(1, field(ScoreScreen.class, "index"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, field(ScoreScreen.class, "index"));
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void c_helpPagesTurnAndWrap() throws Exception {
        openMenuItem(2, 9);
        TextPanel view = (TextPanel) field2(GameCanvas.class, "currentScreen", HelpScreen.class, "view");
        assertTrue("the help text fills more than one page", view.pageCount > 1);
        press(RIGHT);
        assertEquals(1, view.pageIndex);
        press(LEFT);
        press(LEFT);
        assertEquals("left from the first page wraps to the last", view.pageCount - 1, view.pageIndex);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void d_aboutOpensFromItsItemAndGoesBack() throws Exception {
        openMenuItem(3, 10);
        press(FIRE);
        assertEquals("only the right soft key leaves About", 10, GameCanvas.screenId);
        press(SOFT_RIGHT);
        waitScreen(2);
    }

    @Test
    public void e_interruptShowsSkipUntilFire() throws Exception {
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
        RecordingPlayer player = new RecordingPlayer();
        GameCanvas.instance.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals(0L, player.mediaTime);
        player.mediaTime = 5;
        GameCanvas.instance.playerUpdate(player, PlayerListener.STARTED, null);
        assertEquals("other events leave the player alone", 5L, player.mediaTime);
    }
}
