package app.text;

/**
 * 定点三角函数。角度以 256 为一周（0 向右，64 向下，128 向左），
 * 长度与速度按原样缩放；unit 以度为单位，返回 64 倍的单位向量分量。
 */
public final class Trig {

    /** 一周 256 份的正弦表，放大 64 倍。 */
    private static final byte[] SIN = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            SIN[i] = (byte) Math.floor(Math.sin(i * Math.PI / 128) * 64 + 0.5);
        }
    }

    private Trig() {
    }

    private static int sin(int angle) {
        return SIN[angle & 255];
    }

    private static int cos(int angle) {
        return SIN[(angle + 64) & 255];
    }

    /** 长度为 length、角度为 angle 的向量的 X 分量。 */
    public static int polarX(int length, int angle) {
        return length * cos(angle) >> 6;
    }

    /** 长度为 length、角度为 angle 的向量的 Y 分量（向下为正）。 */
    public static int polarY(int length, int angle) {
        return length * sin(angle) >> 6;
    }

    /** 速度 speed 沿 angle 方向的 X 分量。 */
    public static int velocityX(int speed, int angle) {
        return polarX(speed, angle);
    }

    /** 速度 speed 沿 angle 方向的 Y 分量。 */
    public static int velocityY(int speed, int angle) {
        return polarY(speed, angle);
    }

    /** 向量 (dx, dy) 的角度（256 份一周）。 */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * cos(a) + (long) dy * sin(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** 向量 (dx, dy) 的长度（取整）。 */
    public static int distance(int dx, int dy) {
        long sq = (long) dx * dx + (long) dy * dy;
        long r = 0;
        long bit = 1L << 62;
        while (bit > sq) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (sq >= r + bit) {
                sq -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /**
     * 以度为单位的角度 degrees 上单位向量的分量，放大 64 倍：axis 为 0 取余弦，为 1 取正弦。
     */
    public static int unit(int axis, int degrees) {
        int angle = ((degrees % 360) + 360) % 360 * 256 / 360;
        return axis == 0 ? cos(angle) : sin(angle);
    }
}
