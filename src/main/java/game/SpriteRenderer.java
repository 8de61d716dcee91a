/*
 * Shared single instance that draws a transformed image region, trimming the source rectangle to
 * the image bounds first, since Graphics.drawRegion throws IllegalArgumentException for a region
 * outside the source image.
 */
package game;

import app.core.gfx.map.MapRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
  private static SpriteRenderer instance;

  public static SpriteRenderer getInstance() {
    if (instance == null) {
      instance = new SpriteRenderer();
    }
    return instance;
  }

  /**
   * Maps the caller's index 0 to 7 onto Sprite transform constants; any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  private static int[] transformCodes = new int[] {
      Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
      Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90,
      Sprite.TRANS_MIRROR_ROT270 };

  private SpriteRenderer() {
  }

  public final void drawClippedRegion(Graphics g, Image img, int x, int y, int w, int h, int dx, int dy, int anchor,
      int trans) {
    int w2 = w, h2 = h;
    trans = transformCodes[trans];

    int x2 = x, y2 = y;
    // A negative source x is clamped to 0, shrinking the width and, unless mirrored, moving the
    // destination right by the cut amount.
    if (x < 0) {
      x2 = 0;
      w2 += x;
      if (trans != Sprite.TRANS_MIRROR) {
        dx -= x;
      }
    }
    if (y < 0) {
      y2 = 0;
      h2 += y;
      dy -= y;
    }
    // Width and height are trimmed against the image edge from the clamped origin.
    if (x2 + w > img.getWidth()) {
      w2 -= (x2 + w - img.getWidth());
    }
    if (y2 + h > img.getHeight()) {
      h2 -= (y2 + h - img.getHeight());
    }

    g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
    g.drawRegion(img, x2, y2, w2, h2, trans, dx, dy, anchor);
  }
}
