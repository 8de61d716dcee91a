package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves.
 * It holds the one member the game calls. The Nokia call wraps a Graphics for direct
 * drawing; on a device without that API the plain Graphics is the drawing surface.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static Object getDirectGraphics(Graphics g) {
        // Gives back g itself; Nokia's returns a DirectGraphics.
        return g;
    }
}
