/*
 * Draws full-screen overlay effects for the game canvas, all kept in static state: a stripe wipe,
 * black top and bottom bars that grow and shrink in a chain of modes, a short camera shake, a
 * per-frame queue of world-space lines, and up to six framed windows that open, stay, pulse or
 * close. The animations advance inside the draw calls themselves, so drawTransition and
 * drawWindows are expected to run once per frame, and the number of calls sets their speed.
 * setMode, startFade, initWipe, addWindow and finishWindow only set state for those draw calls to
 * act on. reset returns the windows, event flags, shake and line queue to idle.
 */
package game.render;

import com.nokia.mid.ui.DirectUtils;

import game.ActorDebug;
import game.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenEffects {
    /**
     * Mode ids for the bar animation; drawTransition moves from one to the next when a count
     * reaches its end: 1 goes to 3, 2 goes to 6, 4 goes to 0 and 5 goes to 3.
     */
    public static final int MODE_ZOOM_IN = 1;
    public static final int MODE_ZOOM_OUT = 2;
    public static final int MODE_COMPLEX_IN = 3;
    public static final int MODE_COMPLEX_REVERSE = 4;
    public static final int MODE_ZOOM_ALT_IN = 5;
    public static final int MODE_ZOOM_ALT_MID = 6;

    /**
     * Bar animation step, kept in the range 0 to 18; 18 means fully covered for modes 0 to 2.
     */
    public static int stepCount;
    public static int mode;
    public static int[] flags;  // 转场开关：[2] 条纹擦除，[8] 上下遮罩

    public static boolean active;
    // ARGB 色值：overlayColor 为不透明黑 0xFF000000。
    public static int tintColor = -1081657055;
    private static int overlayColor = -16777216;
    /**
     * Animation passes run per window per frame, of which only the last is drawn, so 2 advances an
     * opening or closing window two steps each frame.
     */
    private static int repeatCount = 2;
    public static int selectedIndex = -1;
    // 窗口槽位，每槽 10 项：0:state 1:x 2:y 3:width 4:height 5:color 6:offsetX 7:offsetY 8:stage 9:lastState。
    private static int[][] windows = new int[6][10];

    /** 上下遮罩的起始高度（上 / 下）。 */
    private static int slideStartX;
    private static int slideStartY;

    /** 淡入淡出的步数与计时，开始新一局时清零。 */
    public static int fadeStep;
    /**
     * Not changed by reset, so any code using them has to clear them itself.
     */
    public static int fadeTimer;

    /** 开始新一局：关闭窗口、摇屏与转场，清空画线队列。 */
    public static void reset() {
        clearWindows();
        clearEventFlags();
        shakeRemaining = 0;
        lineCount = 0;
        selectedIndex = -1;
        active = false;
    }

    /**
     * Each start mode resets its step count and bar origins and sets event flag 8 to 1; mode 3
     * sets it to 0 instead. Modes 1 and 2 keep the current slideStartX and slideStartY, so their
     * bars grow from wherever the previous mode left them.
     */
    public static void setMode(int modeId) {
        if (modeId == MODE_ZOOM_IN) {
            mode = MODE_ZOOM_IN;
            stepCount = 18;
            setEventFlag(1, 8);
        } else if (modeId == MODE_ZOOM_OUT) {
            mode = MODE_ZOOM_OUT;
            stepCount = 0;
            setEventFlag(1, 8);
        } else if (modeId == MODE_COMPLEX_REVERSE) {
            slideStartX = 0;
            slideStartY = 0;
            mode = MODE_COMPLEX_REVERSE;
            stepCount = 0;
            setEventFlag(1, 8);
        } else if (modeId == MODE_ZOOM_ALT_IN) {
            slideStartX = 44;
            slideStartY = 22;
            mode = MODE_ZOOM_ALT_IN;
            stepCount = 18;
            setEventFlag(1, 8);
        } else if (modeId == 0) {
            stepCount = 0;
            slideStartX = 44;
            slideStartY = 22;
            mode = 0;
            setEventFlag(1, 8);
        } else if (modeId == MODE_COMPLEX_IN) {
            mode = MODE_COMPLEX_IN;
            slideStartX = 0;
            slideStartY = 0;
            stepCount = 0;
            setEventFlag(0, 8);
        } else if (modeId == MODE_ZOOM_ALT_MID) {
            // Fills the screen and does not touch the event flags or stepCount.
            ArgbSurface.fillArea(GameCanvas.currentGraphics, 0, 0, screenHeight);
            mode = MODE_ZOOM_ALT_MID;
        }
    }

    private static int shakeOffset;
    private static int shakeRemaining;

    /** 触发摇屏；幅度与时长固定，参数不使用。 */
    public static void startShake(int amplitude, int duration) {
        // The 14 frames alternate +2 and -2, seven of each, so after a full shake the camera is
        // back where it started as long as nothing else moved it.
        shakeOffset = 2;
        shakeRemaining = 14;
    }

    /** 每步更新摇屏：按剩余帧数的奇偶交替偏移相机。 */
    public static void updateShake() {
        if (shakeRemaining > 0) {
            // The counter starts even, so the first step moves right and down and the last step
            // moves left and up.
            if ((shakeRemaining & 1) == 0) {
                Camera.cameraX += shakeOffset;
                Camera.cameraY += shakeOffset;
            } else {
                Camera.cameraX -= shakeOffset;
                Camera.cameraY -= shakeOffset;
            }
            shakeRemaining--;
        }
    }

    /** 开始条纹擦除并置位事件标记 2。 */
    public static void startFade(byte direction) {
        // Direction 0 makes the stripes shrink from full size, and the end of a wipe sets the
        // direction to -1, so the next wipe grows unless startFade is called again.
        fadeDirection = 0;
        setEventFlag(1, 2);
    }

    /** 条纹擦除的区域与条纹参数。 */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int stripeSize;
    private static int stripeCount;
    private static boolean stripesHorizontal;

    public static void initWipe(int x, int y, int width, int height, int stripe, boolean vertical) {
        // Always covers the whole screen with 16-pixel stripes: 220 / 16 + 1 = 14 stripes, laid
        // out as full-width rows.
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        stripeSize = 16;
        stripeCount = clipHeight / stripeSize + 1;
        stripesHorizontal = false;
        // Restarting the tick at 0 starts the wipe from its first frame the next time
        // drawTransition runs.
        fadeTick = 0;
    }

    // 条纹擦除的进度与方向。
    private static int fadeTick = -1;
    private static byte fadeDirection;

    /** 加入一条待画的线段（世界坐标），队列满时丢弃。 */
    public static void addLine(int color, int x1, int y1, int x2, int y2) {
        // Each line uses five ints in a row (color, x1, y1, x2, y2), so line n starts at index n *
        // 5.
        if (lineCount < 20) {
            lineBuffer[lineCount * 5] = color;
            lineBuffer[lineCount * 5 + 1] = x1;
            lineBuffer[lineCount * 5 + 2] = y1;
            lineBuffer[lineCount * 5 + 3] = x2;
            lineBuffer[lineCount * 5 + 4] = y2;
            lineCount++;
        }
    }

    private static int screenWidth = 176;
    private static int screenHeight = 220;

    public static void drawLines(Graphics g) {
        // Lines are drawn newest first and the queue is emptied, so each queued line shows for one
        // frame only.
        while (lineCount > 0) {
            lineCount--;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(lineBuffer[lineCount * 5] | 0x8D000000);
            // World coordinates are turned into screen coordinates by subtracting the camera
            // corner, including any current shake offset.
            g.drawLine(lineBuffer[lineCount * 5 + 1] - Camera.cameraX,
                    lineBuffer[lineCount * 5 + 2] - Camera.cameraY,
                    lineBuffer[lineCount * 5 + 3] - Camera.cameraX,
                    lineBuffer[lineCount * 5 + 4] - Camera.cameraY);
        }

    }

    /** 画线队列容量 20 条，每条 5 个 int 共 100 项，addLine 满时静默丢弃。 */
    private static int lineCount;
    private static int[] lineBuffer = new int[100];
    /** 事件标记数组，容量 19 项。 */
    private static int[] eventFlags = new int[19];

    /** 写入事件标记，越界的索引被忽略。 */
    private static void setEventFlag(int value, int index) {
        // Out-of-range indices are ignored here, while clearEventFlag does no such check.
        if (index < 0 || index >= 19) {
            return;
        }
        eventFlags[index] = value;
        if (value <= 0) {
            return;
        }
    }

    public static void clearEventFlag(int index) {
        eventFlags[index] = 0;
    }

    public static final int[] getEventFlags() {
        return eventFlags;
    }

    public static void clearEventFlags() {
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = 0;
        }

    }

    /**
     * 绘制转场：条纹擦除与上下遮罩的缩放，两者可在同一帧进行。
     *
     * <p>擦除跑满 fadeTick == 2*clipWidth 后关闭事件标记 2；遮罩到达端点后切换到下一个 mode。
     */
    public static void drawTransition(Graphics g) {
        // The wipe moves one tick per call and ends at 2 * clipWidth, 352 for a 176-wide screen,
        // long after the stripes are already gone.
        if (flags[2] > 0) {
            fadeTick++;
            if ((fadeTick < -clipWidth) || (fadeTick >= 2 * clipWidth)) {
                setEventFlag(0, 2);
                fadeDirection = -1;
                fadeTick = 0;
            } else {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.setColor(0);
                int barSize;
                // With direction 0, tick 1 gives bar size 15, so row 0 is 15 pixels tall, row 1 is
                // 14 and so on; from tick 16 on every size is zero or less and nothing is filled.
                if (fadeDirection == 0) {
                    barSize = stripeSize - fadeTick;
                } else {
                    barSize = fadeTick;
                }
                if (stripesHorizontal) {
                    for (int i = 0; i < stripeCount; i++) {
                        g.fillRect(i * stripeSize, 0, barSize - i, clipHeight);
                    }
                } else {
                    for (int i = 0; i < stripeCount; i++) {
                        g.fillRect(0, i * stripeSize, clipWidth, barSize - i);
                    }
                }

            }
        }
        if (flags[8] > 0) {
            // Counting down modes (1 and 5) stop at 0 and counting up modes (2 and 4) stop at 18,
            // and reaching that end starts the next mode through setMode.
            if (mode == MODE_ZOOM_IN) {
                stepCount--;
                if (stepCount < 0) {
                    stepCount = 0;
                    setMode(3);
                }
            } else if (mode == MODE_ZOOM_OUT) {
                stepCount++;
                if (stepCount > 18) {
                    stepCount = 18;
                    setMode(6);
                }
            } else if (mode == 4) {
                stepCount++;
                if (stepCount > 18) {
                    stepCount = 18;
                    setMode(0);
                }
            } else if (mode == 5) {
                stepCount--;
                if (stepCount < 0) {
                    stepCount = 0;
                    setMode(3);
                }
            } else if (mode == 0) {
                // Mode 0 holds the count at 0, so its bars stay at slideStartX and slideStartY,
                // which are 44 and 22 after setMode(0).
                stepCount = 0;
            }

            int progress = 0;
            int topHeight;
            int bottomHeight;
            if ((mode == MODE_ZOOM_OUT) || (mode == MODE_ZOOM_IN) || (mode == 0)) {
                if (stepCount > 18) {
                    progress = 18;
                } else {
                    progress = stepCount;
                }
                // The bars move from their start heights to 111 pixels each, just over half of
                // 220. Example: start 44 and progress 9 give 44 + 9 * 67 / 18 = 77 for the top;
                // start 22 gives 22 + 801 / 18 = 66 for the bottom.
                topHeight = slideStartX + progress * (110 - slideStartX + 1) / 18;
                bottomHeight = slideStartY + progress * (110 - slideStartY + 1) / 18;
            } else if ((mode == 4) || (mode == 5)) {
                progress = stepCount;
                // These bars grow to 44 and 22 at step 18, the same heights mode 0 starts from, so
                // mode 4 passes into mode 0 without a jump.
                topHeight = progress * 44 / 18;
                bottomHeight = progress * 22 / 18;
            } else {
                // Modes 3 and 6 draw zero-height bars, but the edge lines below are still drawn at
                // the top and at the bottom row.
                topHeight = 0;
                bottomHeight = 0;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            ArgbSurface.fillRect(g, 0, 0, screenWidth, topHeight, overlayColor);
            ArgbSurface.fillRect(g, 0, screenHeight - bottomHeight, screenWidth, bottomHeight, overlayColor);
            // Two-tone edge lines are left out only when the bars have fully closed at step 18.
            if (progress != 18) {
                int bottomEdge = screenHeight - bottomHeight - 1;
                g.setColor(4276545);
                g.drawLine(0, topHeight, screenWidth, topHeight);
                g.drawLine(0, bottomEdge, screenWidth, bottomEdge);
                g.setColor(6974058);
                g.drawLine(0, topHeight + 1, screenWidth, topHeight + 1);
                g.drawLine(0, bottomEdge - 1, screenWidth, bottomEdge - 1);
            }
        }
    }

    /**
     * 在第一个空闲槽中加入窗口并返回槽号，没有空槽时返回 -1。
     * 位置、尺寸与展开方式固定，参数中只用到颜色。
     */
    public static int addWindow(int left, int top, int width, int height, int speed, int color, int windowId) {
        // Only a free slot is taken, one whose state is 0; the loop ends by setting i to 6 once a
        // slot is filled.
        int count = 0;
        int result = -1;

        for (int i = 0; i < 6; i++) {
            if (windows[i][0] == 0) {
                // New windows always start in opening state 6 at a fixed 160 by 61 rectangle
                // placed at (40, 96) on screen.
                windows[i][0] = 6;
                windows[i][1] = 40;
                windows[i][2] = 160;
                windows[i][3] = 96;
                windows[i][4] = 61;
                windows[i][5] = color;
                if (windows[i][0] == 4) {
                    windows[i][6] = 23;
                    windows[i][7] = 14;
                } else if (windows[i][0] == 2) {
                    windows[i][6] = 7;
                    windows[i][7] = 4;
                } else if (windows[i][0] == 6) {
                    // State 6 opens vertically only; offset step 6 times 4 pixels starts the
                    // window 24 pixels shorter at top and bottom.
                    windows[i][7] = 6;
                } else if (windows[i][0] == 5) {
                    windows[i][6] = 11;
                }

                // The stage value is only read by state 4.
                windows[i][8] = 3;
                result = i;
                i = 6;
            }
        }

        return result;
    }

    /** 关闭所有窗口。 */
    public static void clearWindows() {
        // Only the state is zeroed; the stored offsets stay in the slot until it is used again.
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            windows[i][0] = 0;
        }

    }

    /** 立即关闭指定窗口。 */
    public static void closeWindow(int windowId) {
        // Unlike clearWindows, this also zeroes the X offset. A windowId of 6 or more is not
        // checked.
        if (windows == null) {
            return;
        }
        if (windowId < 0) {
            return;
        }
        windows[windowId][0] = 0;
        windows[windowId][6] = 0;
    }

    /** 按窗口打开时的方式开始收起。 */
    public static void finishWindow(int windowId) {
        if (windows == null) {
            return;
        }
        // The closing state is picked from the last opening state: 1 goes to 3, 5 goes to 7 and 6
        // goes to 8; any other value leaves the window as it is.
        if (windows[windowId][9] == 1) {
            windows[windowId][0] = 3;
            return;
        }
        if (windows[windowId][9] == 5) {
            windows[windowId][0] = 7;
            return;
        }
        if (windows[windowId][9] == 6) {
            windows[windowId][0] = 8;
        }

    }

    /** 窗口静止显示的帧计数。 */
    private static int windowTick;

    /**
     * State codes: 0 free, 1 static, 2, 5 and 6 opening, 3, 7 and 8 closing, 4 pulsing. Each
     * slot's offsets at indices 6 and 7 are counted in steps of 6 pixels for state 2, 4 pixels for
     * the other opening and closing states, and 1 pixel for state 4.
     */
    public static void drawWindows(Graphics g) {
        int offsetX;
        int offsetY;
        int maxOffsetX;
        int maxOffsetY;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i < 0) {
                ActorDebug.check(false, "windowID \u4e0d\u6b63\u786e");
            } else {
                switch (windows[i][0]) {
                    case 1: // 静止显示
                        drawWindowFrame(g, windows[i][1], windows[i][2],
                                windows[i][3], windows[i][4], windows[i][5], 0);
                        // A single counter is shared by all slots, so it counts calls since any
                        // window last animated, not one window's display time.
                        windowTick++;
                        break;

                    case 2: // 展开：偏移递减到 0 后转为静止
                    case 5:
                    case 6:
                        windowTick = 0;
                        for (int pass = 0; pass < repeatCount; pass++) {
                            if (windows[i][0] == 2) {
                                offsetX = windows[i][6] * 6;
                                offsetY = windows[i][7] * 6;
                            } else {
                                // Example for state 6 with offsetY 6 and two passes: frame one
                                // draws at 5 * 4 = 20 pixels, frame two at 12, and frame three at
                                // 4, after which the offset is 0 and the window turns static.
                                offsetX = windows[i][6] << 2;
                                offsetY = windows[i][7] << 2;
                            }

                            if (pass == repeatCount - 1) {
                                drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], 0);
                            }

                            if (windows[i][0] == 2) {
                                if (windows[i][6] > 0) {
                                    windows[i][6]--;
                                }
                                if (windows[i][7] > 0) {
                                    windows[i][7]--;
                                }
                            } else if (windows[i][0] == 5) {
                                if (windows[i][6] > 0) {
                                    windows[i][6]--;
                                }

                            } else if ((windows[i][0] == 6) && (windows[i][7] > 0)) {
                                windows[i][7]--;
                            }
                            if ((windows[i][6] == 0) && (windows[i][7] == 0)) {
                                // The opening state is saved so finishWindow can pick the matching
                                // way to close.
                                windows[i][9] = windows[i][0];
                                windows[i][0] = 1;
                            }
                        }
                        break;

                    case 3: // 收起：偏移递增到上限后关闭
                    case 7:
                    case 8:
                        windowTick = 0;
                        for (int pass = 0; pass < repeatCount; pass++) {
                            if (windows[i][0] == 2) {
                                offsetX = windows[i][6] * 6;
                                offsetY = windows[i][7] * 6;
                                maxOffsetX = windows[i][3] / 2 / 6 - 1;
                                maxOffsetY = windows[i][4] / 2 / 6 - 1;
                            } else {
                                offsetX = windows[i][6] << 2;
                                offsetY = windows[i][7] << 2;
                                // For a 61-pixel-tall window, maxOffsetY = 61 / 2 / 4 - 1 = 6, so
                                // state 8 shrinks over six steps, three frames at two passes,
                                // before the slot is freed.
                                maxOffsetX = windows[i][3] / 2 / 4 - 1;
                                maxOffsetY = windows[i][4] / 2 / 4 - 1;
                            }

                            if (pass == repeatCount - 1) {
                                drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], 0);
                            }

                            if (windows[i][0] == 3) {
                                if (windows[i][6] < maxOffsetX) {
                                    windows[i][6]++;
                                }
                                if (windows[i][7] < maxOffsetY) {
                                    windows[i][7]++;
                                }
                            } else if (windows[i][0] == 7) {
                                if (windows[i][6] < maxOffsetX) {
                                    windows[i][6]++;
                                }

                            } else if ((windows[i][0] == 8) && (windows[i][7] < maxOffsetY)) {
                                windows[i][7]++;
                            }
                            if (windows[i][0] == 3) {
                                if ((windows[i][6] == maxOffsetX) && (windows[i][7] == maxOffsetY)) {
                                    windows[i][0] = 0;
                                }
                            } else if (windows[i][0] == 7) {
                                if (windows[i][6] == maxOffsetX) {
                                    windows[i][0] = 0;
                                }
                            } else if ((windows[i][0] == 8)
                                    && (windows[i][7] == maxOffsetY)) {
                                windows[i][0] = 0;
                            }
                        }
                        break;

                    case 4: // 来回缩放：stage 0 时收缩，到底后反向
                        windowTick = 0;
                        // repeatCount is a shared field, so after any pulsing window is drawn,
                        // every slot runs three passes per frame from then on.
                        repeatCount = 3;
                        // Stage 0 shrinks the window by one pixel per side each pass until the
                        // offsets reach width / 4 - 1 and height / 4 - 1, then stage 1 grows it
                        // back to zero offsets and sets stage 0 again.
                        if (windows[i][8] == 0) {
                            for (int pass = 0; pass < repeatCount; pass++) {
                                offsetX =
                                        windows[i][6];
                                offsetY = windows[i][7];
                                if (pass == repeatCount - 1) {
                                    // The window's own state, 4, is passed as the state, so
                                    // drawWindowFrame skips the fill and border for pulsing
                                    // windows.
                                    drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], windows[i][0]);
                                }

                                if (windows[i][6] < windows[i][3] / 4 - 1) {
                                    windows[i][6]++;
                                }
                                if (windows[i][7] < windows[i][4] / 4 - 1) {
                                    windows[i][7]++;
                                }
                                if ((windows[i][6] == windows[i][3] / 4 - 1)
                                        && (windows[i][7] == windows[i][4] / 4 - 1)) {
                                    windows[i][8] = 1;
                                }
                            }
                            break;
                        }
                        for (int pass = 0; pass < repeatCount; pass++) {
                            offsetX = windows[i][6];
                            offsetY = windows[i][7];
                            if (pass == repeatCount - 1) {
                                drawWindowFrame(g, windows[i][1] + offsetX, windows[i][2] + offsetY, windows[i][3] - offsetX * 2, windows[i][4] - offsetY * 2, windows[i][5], windows[i][0]);
                            }

                            if (windows[i][6] > 0) {
                                windows[i][6]--;
                            }
                            if (windows[i][7] > 0) {
                                windows[i][7]--;
                            }
                            if ((windows[i][6] == 0) && (windows[i][7] == 0)) {
                                windows[i][8] = 0;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /** 画窗口底色与双层边框；state 为 4 时不画边框。 */
    private static void drawWindowFrame(Graphics g, int left, int top, int width, int height,
            int color, int state) {
        // The fill spreads 2 pixels past each side. Two outer border lines sit 4 and 5 pixels out
        // and an inner line sits 3 pixels out, drawn in a second color.
        if (state != 4) {
            ArgbSurface.fillRect(g, left - 2, top - 2, width + 5, height + 5, color);
            g.setColor(10629659);
            g.drawLine(left, top - 4, left + width, top - 4);
            g.drawLine(left, top - 5, left + width, top - 5);
            g.drawLine(left, top + height + 4, left + width, top + height + 4);
            g.drawLine(left, top + height + 5, left + width, top + height + 5);
            g.drawLine(left - 4, top, left - 4, top + height);
            g.drawLine(left - 5, top, left - 5, top + height);
            g.drawLine(left + width + 4, top, left + width + 4, top + height);
            g.drawLine(left + width + 5, top, left + width + 5, top + height);
            g.setColor(8655378);
            g.drawLine(left, top - 3, left + width, top - 3);
            g.drawLine(left, top + height + 3, left + width, top + height + 3);
            g.drawLine(left - 3, top, left - 3, top + height);
            g.drawLine(left + width + 3, top, left + width + 3, top + height);
        }
        DirectUtils.getDirectGraphics(g);
        Image head = null;
        if (head != null) {
            head.getWidth();
            head.getHeight();
        }
    }
}
