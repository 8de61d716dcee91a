/*
 * Holds the shared off-screen image that MapRenderer fills with visible tiles and copies to the
 * screen.
 */
package app.core.gfx.map;

import javax.microedition.lcdui.Image;

/**
 * 地图层的缓存：MapRenderer 把视野内的图块画进这张图，镜头移过一个图块时重画。
 */
public final class MapLayer {

    public static Image cache;

    private MapLayer() {
    }
}
