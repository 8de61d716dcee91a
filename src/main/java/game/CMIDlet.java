/*
 * Hosts the game as a MIDlet: it publishes itself and one lazily created GameCanvas through static
 * fields, shows that canvas on every start, and clears both fields on destroy.
 */
package game;

import game.input.Input;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    public static CMIDlet midlet = null;
    public static GameCanvas core;
    
    public CMIDlet()
    {
        midlet = this;
    }
    
    public void startApp()
    {
        // Built only once, so a resume after pauseApp reuses the same canvas.
        if(core == null){
            core = new GameCanvas();
        }
        Display.getDisplay(midlet).setCurrent( core);
        Input.clearKeys();
    }

    public void pauseApp()
    {
        core.hideNotify();
    }

    public void destroyApp(boolean unconditional)
    {
        midlet.notifyDestroyed();
        midlet = null;
        core = null;
    }
    
}
