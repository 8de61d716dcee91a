/*
 * Keeps at most one open dialog animation. Each render call advances it one tick and draws it with
 * DialogStyle.activeSprites. The dialog is dropped once it has played through.
 */
package app.core.gfx.dialog;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面上打开的对话框动画，画在角色之上、转场之下；播完一遍后关闭。
 */
public final class DialogBox {

    /** 打开的对话框，没有时为 null。 */
    public static Dialog current;

    private DialogBox() {
    }

    public static void render(Graphics g) {
        if (current == null) {
            return;
        }
        current.update();
        current.render(g, null);
        // Bit 4 is set by Dialog.update at the end of its last frame.
        if (current.testFlag(4)) {
            current = null;
        }
    }
}
