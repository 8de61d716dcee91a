/*
 * Turns device key events into bit masks and derives per-frame edges. mapKey translates key codes,
 * keyState holds the keys now down, and poll compares that with the previous frame to set
 * pressedState and releasedState. poll must run once per frame before the isPressed or isReleased
 * queries. Calling it twice in one frame clears the edges, because lastState then equals keyState.
 */
package game.input;

import javax.microedition.lcdui.Canvas;

/**
 * 按键状态：keyPressed/keyReleased 经 mapKey 写入 keyState，poll 每帧求出新按下的键。
 */
public final class Input {

    /** 方向键：上 1，下 2，左 4，右 8。 */
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    /** 其他键：# 16，1 键（左上）32，3 键（右上）64。 */
    private static final int SKIP = 16;
    private static final int UP_LEFT = 32;
    private static final int UP_RIGHT = 64;
    /** 左软键 4096，右软键 8192，中间键（5 键）16384；确定为中间键或左软键 20480。 */
    private static final int SOFT_LEFT = 4096;
    private static final int SOFT_RIGHT = 8192;
    private static final int FIRE = 16384;

    /** 当前按住的键。 */
    public static int keyState;

    /** 上一帧按住的键。 */
    private static int lastState;

    /** 本帧新按下的键。 */
    private static int pressedState;

    /** 本帧松开的键。 */
    private static int releasedState;

    private Input() {
    }

    /**
     * 把设备键码换成按键掩码，未知的键为 0。
     */
    public static int mapKey(int keyCode) {
        // Each direction and fire has two codes: a negative device code and the matching number
        // pad key. Both give the same mask.
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2:
                return UP;
            case -2:
            case Canvas.KEY_NUM8:
                return DOWN;
            case -3:
            case Canvas.KEY_NUM4:
                return LEFT;
            case -4:
            case Canvas.KEY_NUM6:
                return RIGHT;
            case -5:
            case Canvas.KEY_NUM5:
                return FIRE;
            case -6:
                return SOFT_LEFT;
            case -7:
                return SOFT_RIGHT;
            case Canvas.KEY_NUM1:
                return UP_LEFT;
            case Canvas.KEY_NUM3:
                return UP_RIGHT;
            case Canvas.KEY_POUND:
                return SKIP;
            default:
                // Unknown keys map to 0, so setting or clearing their mask changes nothing.
                return 0;
        }
    }

    /**
     * 每帧调用一次：求出新按下与松开的键。
     */
    public static void poll() {
        int state = keyState;
        // If UP was down last frame and UP and FIRE are down now (16385), pressed is FIRE (16384)
        // and released is 0.
        pressedState = state & ~lastState;
        releasedState = lastState & ~state;
        lastState = state;
    }

    /** 掩码中的键在本帧刚按下。 */
    public static boolean isPressed(int mask) {
        return (pressedState & mask) != 0;
    }

    /** 掩码中的键正被按住。 */
    public static boolean isDown(int mask) {
        return (keyState & mask) != 0;
    }

    /** 掩码中的键在本帧刚松开。 */
    public static boolean isReleased(int mask) {
        return (releasedState & mask) != 0;
    }

    /** 本帧有任意键刚按下。 */
    public static boolean anyKeyPressed() {
        return pressedState != 0;
    }

    /** 忘掉所有按键，按住的键须重新按下才算数。 */
    public static void clearKeys() {
        keyState = 0;
        // Zeroing lastState as well keeps the next poll from reporting releases for the keys
        // cleared here.
        lastState = 0;
        pressedState = 0;
        releasedState = 0;
    }
}
