/*
 * Plays one animation segment from a DialogStyle frame table at a world position. setState and
 * setFrame choose the frame, and update counts ticks against the frame's duration field to move
 * through the segment. Each frame change or turn reloads bounds from the table and mirrors them
 * when facing left. render draws the frame's source rectangle from the style's sprite sheet,
 * shifted by the camera. Every frame read goes through frameCount, so a null style or a state past
 * the last segment gives zero frames, and update, displacement, render and loadBounds then do
 * nothing.
 */
package app.core.gfx.dialog;

import app.sprite.Sprite;
import game.SpriteRenderer;
import game.render.Camera;

import javax.microedition.lcdui.Graphics;

/**
 * 一段正在播放的动画：世界坐标中的位置、朝向、当前帧与帧标记。
 * 标记：1 暂停，4 已播完一遍，8 只播一遍（停在最后一帧）。
 * 帧标记：1 动作帧，2 帧开始时给出 X 速度，4 给出 Y 速度。
 */
public final class Dialog {

    private DialogStyle style;

    /** 当前播放的动画段。 */
    public int state;

    /**
     * Index of the frame within the current segment; its fields start at frame * FRAME_SIZE in
     * style.frames[state].
     */
    private int frame;

    /**
     * Ticks spent on the current frame. It is reset to 0 on every frame change, which is what
     * makes isFrameStart and isActionFrame true for exactly one tick.
     */
    private int frameTime;

    private int flags;

    private int x;

    private int y;

    /**
     * 1 faces right and -1 faces left. Starting at 1 means the first loadBounds copies bounds
     * unmirrored.
     */
    private int facing = 1;

    /** 当前帧的边界（朝向已计入）：0..3 身体框，4..7 攻击框，8..9 图像左右边。 */
    public short[] bounds = new short[10];

    public Dialog(DialogStyle style) {
        this(style, 0, 0, 0);
    }

    public Dialog(DialogStyle style, int x, int y) {
        this(style, x, y, 0);
    }

    public Dialog(DialogStyle style, int x, int y, int state) {
        this.style = style;
        this.x = x;
        this.y = y;
        setState(state);
    }

    /** 从头播放第 state 段动画。 */
    public final void setState(int state) {
        this.state = state;
        frame = 0;
        frameTime = 0;
        // Only the played-once bit is cleared, so the new segment can report its own end. The
        // pause bit and the play-once bit carry over.
        flags &= ~4;
        loadBounds();
    }

    /** 跳到当前段的第 index 帧（超出时取最后一帧，负数时不变）。 */
    public final void setFrame(int index) {
        if (index < 0) {
            return;
        }
        int count = frameCount();
        // Indexes past the end clamp to the last frame: with 5 frames, index 9 gives frame 4. With
        // 0 frames, count - 1 is -1, and the next check turns it into 0.
        frame = index < count ? index : count - 1;
        if (frame < 0) {
            frame = 0;
        }
        frameTime = 0;
        loadBounds();
    }

    /** 推进一帧时间；只播一遍的动画停在最后一帧。 */
    public final void update() {
        if ((flags & 1) != 0 || frameCount() == 0) {
            return;
        }
        // Field 6 is the frame duration. With a duration of 3, frameTime reaches 1, 2, then 3, so
        // the frame advances on the third call. A duration of 0 or 1 advances on every call.
        if (++frameTime < field(6)) {
            return;
        }
        if (frame + 1 < frameCount()) {
            frame++;
        } else {
            // The end bit is set each time the last frame finishes. With play-once set, the method
            // returns before frameTime resets, so frameTime keeps growing and isFrameStart stays
            // false.
            flags |= 4;
            if ((flags & 8) != 0) {
                return;
            }
            frame = 0;
        }
        frameTime = 0;
        loadBounds();
    }

    public final boolean testFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void addFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    /** 朝向：-1 向左，1 向右，0 不变。 */
    public final void setFacing(int facing) {
        if (facing != 0 && facing != this.facing) {
            this.facing = facing;
            // Bounds are rebuilt from the frame table rather than flipped in place. Turning twice
            // therefore restores the original values, and any values written with setBound are
            // lost.
            loadBounds();
        }
    }

    public final void setBound(int index, int value) {
        // The value is truncated to a short and is overwritten at the next frame change or turn.
        bounds[index] = (short) value;
    }

    /** 当前帧给出的速度（1/16 像素每帧，X 按朝向）：axis 为 0 取 X，为 1 取 Y。 */
    public final int displacement(int axis) {
        if (frameCount() == 0) {
            return 0;
        }
        // Only X follows facing: a frame dx of 16 gives -16 when facing left.
        return axis == 0 ? field(7) * facing : field(8);
    }

    /** 当前帧是否给出 X（axis 0，标记 2）或 Y（axis 1，标记 4）速度。 */
    public final boolean setsVelocity(int axis) {
        return frameCount() > 0 && (field(9) & (axis == 0 ? 2 : 4)) != 0;
    }

    /** 当前帧刚开始。 */
    public final boolean isFrameStart() {
        return frameTime == 0;
    }

    /** 当前帧是否为动作帧（标记 1），在该帧的第一刻为真。 */
    public final boolean isActionFrame() {
        return frameCount() > 0 && (field(9) & 1) != 0 && frameTime == 0;
    }

    /**
     * 绘制当前帧；sprites 为空时使用 DialogStyle.activeSprites。
     */
    public final void render(Graphics g, Sprite[] sprites) {
        if (style == null || frameCount() == 0) {
            return;
        }
        Sprite[] sheets = sprites != null ? sprites : DialogStyle.activeSprites;
        if (sheets == null || sheets[style.sheet] == null || sheets[style.sheet].image == null) {
            return;
        }
        int w = field(2);
        // Facing left mirrors the image span about the actor: offX 4 and w 20 give -24, so the
        // image covers -24..-4 instead of 4..24.
        int offX = facing < 0 ? -field(4) - w : field(4);
        SpriteRenderer.getInstance().drawClippedRegion(g, sheets[style.sheet].image, field(0), field(1), w,
                field(3), x + offX - Camera.cameraX, y + field(5) - Camera.cameraY, Graphics.LEFT | Graphics.TOP,
                facing < 0 ? 4 : 0);
    }

    /** 释放动画。 */
    public final void release() {
        style = null;
    }

    private int frameCount() {
        // Frame count is the segment length divided by FRAME_SIZE. A 60-short segment holds 3
        // frames.
        return style == null || state >= style.frames.length ? 0 : style.frames[state].length / DialogStyle.FRAME_SIZE;
    }

    private int field(int index) {
        // There is no range check here; every caller tests frameCount() first.
        return style.frames[state][frame * DialogStyle.FRAME_SIZE + index];
    }

    private void loadBounds() {
        if (frameCount() == 0) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            // Fields 10..19 of the frame become bounds 0..9.
            bounds[i] = (short) field(10 + i);
        }
        if (facing < 0) {
            // Each pair swaps and negates its two edges: a box edge pair of -5 and 10 becomes -10
            // and 5, which mirrors the box about x 0.
            mirror(0, 2);
            mirror(4, 6);
            mirror(8, 9);
        }
    }

    private void mirror(int left, int right) {
        short l = bounds[left];
        bounds[left] = (short) -bounds[right];
        bounds[right] = (short) -l;
    }
}
