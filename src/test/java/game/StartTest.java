package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends GameTestBase {

    @Test
    public void splashThenLanguageList() throws Exception {
        // startMidlet waited for screen 32; the splash (0) came before it
        assertEquals(32, GameCanvas.screenId);
        assertEquals(0, GameCanvas.previousScreenId);
    }
}
