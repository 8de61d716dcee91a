/*
 * Wraps one loaded image from which animation frames are cut. release drops the image reference.
 */
package app.sprite;

import javax.microedition.lcdui.Image;

/**
 * 一张精灵图（动画帧从中截取）。
 */
public final class Sprite {

    public Image image;

    public Sprite(Image image) {
        this.image = image;
    }

    /** 释放图像。 */
    public final void release() {
        image = null;
    }
}
