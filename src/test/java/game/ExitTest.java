/*
 * Opens main-menu item 4 from the menu, confirms with the left soft key and waits up to five
 * seconds for the MIDlet and its core to be gone.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest extends GameTestBase {

    @Test
    public void exitConfirmedWithTheLeftSoftKeyEndsTheMidlet() throws Exception {
        toMenu();
        openMenuItem(4, 8);
        GameCanvas.instance.keyPressed(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> CMIDlet.midlet == null, 5000);
        assertFalse(GameCanvas.running);
        assertNull(CMIDlet.core);
    }
}
