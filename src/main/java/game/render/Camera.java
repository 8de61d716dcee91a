/*
 * Keeps a 176 by 220 pixel view over the tile map, where cameraX and cameraY are the view's
 * top-left corner in world pixels and viewCenterX and viewCenterY are the point the view aims to
 * center on. Callers set the center with setViewCenter, then updateCamera turns it into a target
 * corner, clamps that target to an optional limit region and then to the map size, and either
 * jumps to it or eases toward it. Every update also refreshes viewRect, so code that reads
 * viewRect sees the rectangle from the latest update. All state is static and shared.
 */
package game.render;

import game.GameCanvas;

public final class Camera {
    /**
     * Initial values are half the view size (88 = 176 / 2, 110 = 220 / 2), so the starting target
     * corner is (0, 0).
     */
    public static int viewCenterX = 88;
    public static int viewCenterY = 110;
    /**
     * Top-left of the view in world pixels; ScreenEffects.updateShake also adds and subtracts
     * offsets here directly between updates.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Visible rectangle as left, top, right, bottom, rewritten at the end of each updateCamera
     * call and narrowed to short.
     */
    public static short[] viewRect = new short[4];
    /**
     * 相机限幅区域（左、上、右、下）：limitX / limitY 置位时，
     * updateCamera 把相机位置裁到对应区域内。
     */
    public static short[] outerBounds = new short[4];
    /**
     * Same left, top, right, bottom layout as outerBounds; gives the Y limits when both flags are
     * set and all four limits when only limitY is set.
     */
    public static short[] innerBounds = new short[4];
    public static boolean limitX;
    public static boolean limitY;

    /**
     * With smooth false the camera jumps to the clamped target and the center is rewritten to
     * match; with smooth true it moves part of the way and the center is left alone. Example with
     * no limits and a map 500 wide: viewCenterX 450 gives targetX 362, which is at least 500 -
     * 176, so it is clamped to 323.
     */
    public static void updateCamera(boolean smooth) {
        int targetX = viewCenterX - 88;
        int targetY = viewCenterY - 110;

        if (limitX || limitY) {
            // 同时存在 X/Y 限制
            if (limitX && limitY) {
                // X 取两组边界的交集，Y 使用内层边界
                if (innerBounds[0] >= outerBounds[0]) {
                    outerBounds[0] = innerBounds[0];
                }
                if (innerBounds[2] <= outerBounds[2]) {
                    outerBounds[2] = innerBounds[2];
                }

                if (targetX < outerBounds[0]) {
                    targetX = outerBounds[0];
                }
                // The largest allowed corner is right - 177 and not right - 176, so the view stops
                // one pixel short of the region's right edge; the Y checks below do the same with
                // 220.
                if (targetX >= outerBounds[2] - 176) {
                    targetX = outerBounds[2] - 176 - 1;
                }
                if (targetY < innerBounds[1]) {
                    targetY = innerBounds[1];
                }
                if (targetY >= innerBounds[3] - 220) {
                    targetY = innerBounds[3] - 220 - 1;
                }
            } else if (limitY) {
                // 只使用内层边界
                if (targetX < innerBounds[0]) {
                    targetX = innerBounds[0];
                }
                if (targetX >= innerBounds[2] - 176) {
                    targetX = innerBounds[2] - 176 - 1;
                }
                if (targetY < innerBounds[1]) {
                    targetY = innerBounds[1];
                }
                if (targetY >= innerBounds[3] - 220) {
                    targetY = innerBounds[3] - 220 - 1;
                }
            } else if (limitX) {
                // 只使用外层边界
                if (targetX < outerBounds[0]) {
                    targetX = outerBounds[0];
                }
                if (targetX >= outerBounds[2] - 176) {
                    targetX = outerBounds[2] - 176 - 1;
                }
                if (targetY < outerBounds[1]) {
                    targetY = outerBounds[1];
                }
                if (targetY >= outerBounds[3] - 220) {
                    targetY = outerBounds[3] - 220 - 1;
                }
            }

            // The map clamp runs after the region clamp, so if a region reaches past the map, the
            // map edge wins.
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= GameCanvas.mapRenderer.tiles.width - 176) {
                targetX = GameCanvas.mapRenderer.tiles.width - 176 - 1;
            }

            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameCanvas.mapRenderer.tiles.height - 220) {
                targetY = GameCanvas.mapRenderer.tiles.height - 220 - 1;
            }
        } else {
            // 没有 X Y 的限制
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= GameCanvas.mapRenderer.tiles.width - 176) {
                targetX = GameCanvas.mapRenderer.tiles.width - 176 - 1;
            }
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= GameCanvas.mapRenderer.tiles.height - 220) {
                targetY = GameCanvas.mapRenderer.tiles.height - 220 - 1;
            }
        }

        // Example: delta (100, 50) gives slope (50 << 8) / 100 = 128, limitedX 30, limitedY 30 *
        // 128 >> 8 = 15, and the camera moves 15 in X and 8 in Y this call.
        if (smooth) {
            // 每步最多移动 30 像素（按斜率缩放另一轴），再取一半
            int deltaX = targetX - cameraX;
            int deltaY = targetY - cameraY;
            int absX = deltaX >= 0 ? deltaX : -deltaX;
            int absY = deltaY >= 0 ? deltaY : -deltaY;

            int limitedX = deltaX;
            int limitedY = deltaY;

            if (absX >= absY) {
                if (absX > 30) {
                    // The slope is in 8.8 fixed point, so the other axis keeps the direction of
                    // travel; the shift rounds down, so limitedX -30 with slope 128 gives -15.
                    int slope = (deltaY << 8) / deltaX;
                    limitedX = deltaX > 0 ? 30 : -30;
                    limitedY = limitedX * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (deltaX << 8) / deltaY;
                limitedY = deltaY > 0 ? 30 : -30;
                limitedX = limitedY * slope >> 8;
            }

            // Subtracting half, rounded toward zero, keeps a delta of 1 or -1 as a full step, so
            // the camera keeps closing in on the target and does not stall one pixel short.
            cameraX += limitedX - limitedX / 2;
            cameraY += limitedY - limitedY / 2;
        } else {
            // An instant jump also recomputes the center from the clamped corner, so a clamped
            // center stays in step with what is shown.
            cameraX = targetX;
            cameraY = targetY;
            viewCenterX = targetX + 88;
            viewCenterY = targetY + 110;
        }

        // 更新相机边界
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        // Right and bottom are the corner plus the view size, so they lie one pixel past the last
        // visible column and row.
        viewRect[2] = (short) (cameraX + 176);
        viewRect[3] = (short) (cameraY + 220);

    }

    /** 镜头锁进区域时：clamped 为真则立刻跳进区域，否则平滑移过去。 */
    public static void setClamped(boolean clamped) {
        // With false the call returns without touching the camera.
        if (clamped) {
            updateCamera(false);
        }
    }

    public static void setViewCenter(int x, int y) {
        // Only stores the target; nothing moves until the next updateCamera call.
        viewCenterX = x;
        viewCenterY = y;
    }
}
