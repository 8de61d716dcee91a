package game.actor;

import app.core.gfx.dialog.Dialog;
import app.core.gfx.dialog.DialogStyle;
import app.core.gfx.map.MapData;
import app.core.res.ResourceCache;
import game.ActorDebug;
import game.Collision;
import game.GameCanvas;
import game.data.GameData;
import game.render.Camera;
import game.render.ScreenEffects;

import javax.microedition.lcdui.Graphics;

/**
 * 角色：关卡数据中的一个角色（或由模板生成的角色）在角色池中的外壳。
 * 坐标与速度为 8 位定点像素，位置在角色脚下。
 * <p>
 * 标记分三组，由 hasFlag/setFlag/clearFlag 的高位选择：
 * 0x80000000 属性（1 向左，8 在视野内（每帧由 tick 重算，画出与可被剑击中都看它），0x20 冻结，0x40 计入战斗区，0x200 已触发），
 * 0x40000000 事件（0x10000 攻击已命中，0x80000 刚激活待读参数，0x100000 受到攻击，
 * 0x400000 动画帧给出速度，0x800000 被主角击退），
 * 无高位时为 flags：激活时取类型特性（1 敌人，4 可踩，8 落地放置，16 接触伤害，32 平台），
 * 运行中 0x1000000 表示受重力与地形约束。
 */
public class Actor {

    /** 共用的临时矩形。 */
    public static short[] rectA = new short[4];

    public static short[] rectB = new short[4];

    public static short[] scratchBounds = new short[4];

    /** 游戏开始后的帧数。 */
    public static int frameCounter;

    /** 最近由 spawn 生成的角色（或镜头区域指定的角色）。 */
    public static Actor lastSpawned;

    /** 镜头区域已生成的角色数。 */
    public static int spawnCount;

    /** 镜头控制：0x2000000 跟随 focusX，0x4000000 跟随 focusY，0x8000000 两者， 0x20000000/0x40000000 纵/横卷轴，低 12 位为前视量。 */
    public static int cameraFlags;

    public static int focusX;

    public static int focusY;

    /** spawn 时使用的模板角色号。 */
    private static int spawnTemplate = -1;

    private static final int GRAVITY = 128;

    private static final int MAX_FALL = 8 << 8;

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int homeX;
    public int homeY;

    /** 上一帧的位置（落到单向平台上、载着站在上面的角色时用）。 */
    private int prevX;
    private int prevY;

    public int state;
    public int prevState;
    public int anim;
    public int timer;

    public int flags;
    private int attrs;
    private int events;

    /** 0 未用，1 生命，2 生命上限，5 攻击力，8 主角的命数，11 主角收集的分数。 */
    public short[] stats = new short[38];

    public int[] vars = new int[32];

    public Dialog sprite;

    /** 类型号、关卡角色号（生成的角色为 -1）与在角色池中的槽位。 */
    public int typeIndex;
    public int instanceId = -1;
    public int handle = -1;
    private int templateId;

    public short zOrder;

    /** 关卡序列中的路径号与步数，-1 表示不在序列中。 */
    public int pathIndex = -1;
    public int pathStep;

    public int blink;
    public int lifetime;
    public boolean flagged;
    public boolean enabled;
    public boolean engaged;
    public boolean outOfView;
    public boolean grounded;
    public boolean hitWall;

    /** 脚下站着的角色与接触的边。 */
    public Actor grabbed;
    public int grabOffset;
    public int platformVelX;
    public int boostVel;
    public int airTime;

    /** 主角的空中水平推动（每帧清零）、碰撞探测偏移与本帧动画位移。 */
    public int momentum;
    public int probeX;
    public int probeY;
    public int dirX;
    public int dirY;
    public boolean pending;
    public boolean reversible;
    public int inputMask;

    public boolean knockbackPending;
    public boolean useAltDeath;
    public short moveSpeed;
    public short[] attackValues = new short[2];
    public short attackBonus;

    /** 击退本角色的角色。 */
    private Actor attacker;

    /** 动画使用的精灵图号。 */
    private int sheet;

    // ------------------------------------------------------------------
    // 角色池
    // ------------------------------------------------------------------

    /**
     * 把外壳交给关卡角色 id（id 为 -1 时交给 spawn 的模板）；只在强制时激活的角色不强制时返回假。
     */
    public boolean activate(short slot, int id, boolean force) {
        int template = id >= 0 ? id : spawnTemplate;
        if (template < 0) {
            return false;
        }
        int offset = GameData.actorOffsets[template];
        if (id >= 0 && (GameData.actorData[offset + 2] & 2) != 0 && !force) {
            return false;
        }
        handle = slot;
        instanceId = id;
        templateId = template;
        typeIndex = GameData.actorData[offset];
        posX = homeX = GameData.actorData[offset + 3] << 8;
        posY = homeY = GameData.actorData[offset + 4] << 8;
        prevY = posY;
        zOrder = GameData.actorData[offset + 6];
        attrs = GameData.actorData[offset + 7] & 0xffff;
        lifetime = GameData.actorData[offset + 14];
        flags = GameData.kindFlags[typeIndex];
        events = 0;
        velX = velY = accelX = accelY = 0;
        state = prevState = timer = 0;
        anim = GameData.actorData[offset + 5];
        blink = 0;
        enabled = true;
        flagged = engaged = outOfView = grounded = hitWall = false;
        grabbed = null;
        attacker = null;
        pathIndex = -1;
        if (this != GameCanvas.heroActor) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
        }
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        return true;
    }

    /** 停止下落；站在平台上时落到平台顶上，并随平台本帧的位移移动。可以放回角色池时返回真。 */
    public boolean release() {
        if (grabbed != null) {
            platformVelX = grabbed.posX - grabbed.prevX;
        }
        if (grabbed != null && grabbed.sprite != null && velY >= 0) {
            velY = 0;
            posY = grabbed.posY + (grabbed.sprite.bounds[1] << 8);
            grounded = true;
        }
        return true;
    }

    /** 激活之后：建立动画并做初始化；主角进场时镜头回到主角身上。 */
    public void onEnter() {
        initialize();
        if (this == GameCanvas.heroActor) {
            cameraFlags = 0;
            followCamera();
        }
    }

    /** 建立动画，置“刚激活”与“动画帧给出速度”两个事件。 */
    public void initialize() {
        initSprite();
        setFlag(0x40080000);
        setFlag(0x40400000);
    }

    /** 按类型建立动画。 */
    public void initSprite() {
        DialogStyle style = GameData.animations[typeIndex];
        ActorDebug.check(style != null, "no animation for actor type " + typeIndex);
        if (sprite == null) {
            sheet = style.sheet;
            ResourceCache.refCounts[sheet]++;
        }
        sprite = new Dialog(style, posX >> 8, posY >> 8, anim);
        refresh();
    }

    /** 放回角色池之后：释放动画。 */
    public void onRemove() {
        if (sprite != null) {
            ResourceCache.refCounts[sheet]--;
            sprite.release();
            sprite = null;
        }
        handle = -1;
    }

    /** alive 为假时移除角色（它下一次 tick 时放回角色池）；被移除的关卡角色本关不再出现。 */
    public void setAlive(boolean alive) {
        enabled = alive;
        if (!alive && instanceId >= 0) {
            GameData.actorData[GameData.actorOffsets[instanceId] + 2] |= 2;
        }
    }

    // ------------------------------------------------------------------
    // 每帧
    // ------------------------------------------------------------------

    /** 推进动画与计时；已移除的角色在这里放回角色池。 */
    public void tick() {
        if (!enabled) {
            if (handle >= 0 && GameCanvas.actors[handle] == this) {
                GameCanvas.deactivateActor(handle);
                onRemove();
            }
            return;
        }
        if (sprite != null) {
            sprite.update();
        }
        if (blink > 0) {
            blink--;
        }
        getRect(1, rectA);
        attrs = Collision.rectsOverlap(rectA, Camera.viewRect) ? attrs | 8 : attrs & ~8;
        if (lifetime > 0 && --lifetime == 0) {
            setAlive(false);
        }
    }

    public void beforeUpdate() {
        prevX = posX;
        prevY = posY;
        if (this == GameCanvas.heroActor) {
            frameCounter++;
        }
    }

    /** 更新角色；被移除或冻结（属性 0x20）的角色返回假。 */
    public boolean update() {
        if (!enabled || hasFlag(0x80000020)) {
            return false;
        }
        return stepState();
    }

    /** 各类角色的状态更新，子类先调用这里。 */
    public boolean stepState() {
        return enabled;
    }

    /** 动画的位置与朝向跟上角色。 */
    public void refresh() {
        if (sprite != null) {
            sprite.setFacing(facing());
            sprite.setPosition(posX >> 8, posY >> 8);
        }
    }

    public void render(Graphics g) {
        if (sprite == null) {
            return;
        }
        preRender(g);
        if (blink <= 0 || (frameCounter & 1) == 0) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.render(g, null);
        }
    }

    public void preRender(Graphics g) {
        g.setClip(0, 0, 176, 220);
        sprite.setFacing(facing());
    }

    /** 调试时在角色的屏幕位置上画出身体框。 */
    public void renderAt(Graphics g, int x, int y) {
        if (ActorDebug.enabled && sprite != null) {
            g.setColor(0xFF0000);
            g.drawRect(x + sprite.bounds[0], y + sprite.bounds[1], sprite.bounds[2] - sprite.bounds[0],
                    sprite.bounds[3] - sprite.bounds[1]);
        }
    }

    // ------------------------------------------------------------------
    // 标记、参数、状态
    // ------------------------------------------------------------------

    public boolean hasFlag(int flag) {
        int bits = flag & 0x3fffffff;
        if ((flag & 0x80000000) != 0) {
            return (attrs & bits) != 0;
        }
        if ((flag & 0x40000000) != 0) {
            return (events & bits) != 0;
        }
        return (flags & bits) != 0;
    }

    public void setFlag(int flag) {
        int bits = flag & 0x3fffffff;
        if ((flag & 0x80000000) != 0) {
            attrs |= bits;
        } else if ((flag & 0x40000000) != 0) {
            events |= bits;
        } else {
            flags |= bits;
        }
    }

    public void clearFlag(int flag) {
        int bits = flag & 0x3fffffff;
        if ((flag & 0x80000000) != 0) {
            attrs &= ~bits;
        } else if ((flag & 0x40000000) != 0) {
            events &= ~bits;
        } else {
            flags &= ~bits;
        }
    }

    /**
     * 参数：0x4000 | n 为角色记录的第 n 项（记录之外为 0），其余为当前帧的边界第 n 项。
     */
    public short param(int id) {
        if ((id & 0x4000) == 0) {
            return sprite == null ? 0 : sprite.bounds[id];
        }
        int offset = GameData.actorOffsets[templateId];
        int index = id & 0x3fff;
        return index < GameData.actorData[offset + 1] ? GameData.actorData[offset + index] : 0;
    }

    /**
     * 进入新状态，计时清零，动画帧重新给出速度（弹簧弹出时关掉）；
     * 还没有生命上限的角色（新生成或主角重置后）从记录中取生命与攻击力。
     */
    public boolean setState(int newState) {
        if (stats[2] == 0) {
            stats[1] = stats[2] = param(0x4008);
            stats[5] = param(0x4009);
        }
        prevState = state;
        state = newState;
        timer = 0;
        setFlag(0x40400000);
        return true;
    }

    public void setAnim(int newAnim) {
        anim = newAnim;
        if (sprite != null) {
            sprite.setState(newAnim);
        }
    }

    /** 播放动画 newAnim，从第 frame 帧开始（负数表示接着当前帧）；loops 为负时循环，否则只播一遍。 */
    public void setAnimOffset(int newAnim, int frame, int loops) {
        setAnim(newAnim);
        if (sprite != null) {
            sprite.setFrame(frame);
            if (loops < 0) {
                sprite.clearFlag(8);
            } else {
                sprite.addFlag(8);
            }
        }
    }

    /** 每次更新计时增加的量。 */
    public int tickRate() {
        return 1;
    }

    public void setLayer(short offset, short base) {
        zOrder = (short) (base + offset);
    }

    public void resetInput() {
        momentum = 0;
    }

    public void resetPath() {
        pathIndex = -1;
        pathStep = 0;
    }

    public boolean isDead() {
        return stats[1] <= 0 || state == 4;
    }

    /** 本次攻击还没有命中时可以出手。 */
    public boolean canAct() {
        return !hasFlag(0x40010000);
    }

    /** 当前帧是动作帧。 */
    public boolean isActionFrame() {
        return sprite != null && sprite.isActionFrame();
    }

    // ------------------------------------------------------------------
    // 朝向与移动
    // ------------------------------------------------------------------

    public int facing() {
        return (attrs & 1) != 0 ? -1 : 1;
    }

    /** -1 向左，1 向右，0 不变。 */
    public void setFacing(int direction) {
        if (direction < 0) {
            attrs |= 1;
        } else if (direction > 0) {
            attrs &= ~1;
        }
        refresh();
    }

    public void turnAround() {
        attrs ^= 1;
        velX = -velX;
        refresh();
    }

    public boolean isFacing(Actor other) {
        return (other.posX > posX) == (facing() > 0);
    }

    public void alignX(int x) {
        posX = x;
    }

    /** 按速度移动。 */
    public void move() {
        posX += velX;
        posY += velY;
    }

    /** 加速度计入速度，动画帧给出的速度（需事件 0x400000）计入后移动。 */
    public void animate() {
        dirX = dirY = 0;
        if (sprite != null && hasFlag(0x40400000) && sprite.isFrameStart()) {
            if (sprite.setsVelocity(0)) {
                velX = sprite.displacement(0) << 4;
            }
            if (sprite.setsVelocity(1)) {
                velY = sprite.displacement(1) << 4;
            }
            dirX = velX >> 8;
            dirY = velY >> 8;
        }
        velX += accelX;
        velY += accelY;
        move();
    }

    /** 行走、奔跑、冲刺状态按 moveSpeed 设定水平速度。 */
    public void stepMotion(int extra) {
        int speed;
        switch (state) {
            case 1:
                speed = moveSpeed;
                break;
            case 2:
            case 9:
                speed = moveSpeed * 2;
                break;
            default:
                return;
        }
        velX = (speed + extra) * facing() << 4;
    }

    public void stopMotion() {
        velX = velY = accelX = accelY = 0;
    }

    /** 落到下方的地面上，并清除“落地放置”特性。 */
    public void snapToGround() {
        MapData map = GameCanvas.mapRenderer.tiles;
        int tx = (posX >> 8) >> 4;
        for (int ty = (posY >> 8) >> 4; ty < map.height >> 4; ty++) {
            if (map.getTile(tx, ty) != 0) {
                posY = ty << 12;
                grounded = true;
                break;
            }
        }
        flags &= ~8;
        refresh();
    }

    /** 移动、受重力与地形约束；主角还处理脚下的平台并让镜头跟随。 */
    public void applyPhysics() {
        animate();
        updatePhysics();
        if (this == GameCanvas.heroActor) {
            GameCanvas.heroActor.checkCollisions();
            followCamera();
        }
        refresh();
    }

    /** 重力与地形：落地、撞墙、顶头。 */
    public void updatePhysics() {
        if ((flags & 0x1000000) == 0 || sprite == null) {
            return;
        }
        MapData map = GameCanvas.mapRenderer.tiles;
        if (grabbed != null) {
            grounded = velY >= 0;
            posX += platformVelX;
        } else {
            platformVelX = 0;
            if (!grounded || velY < 0) {
                velY += GRAVITY;
                if (velY > MAX_FALL) {
                    velY = MAX_FALL;
                }
            }
        }
        if (momentum != 0) {
            posX += momentum >> 2;
        }
        // 墙（下落时脚下本帧陷进的地面不算墙）
        hitWall = false;
        int top = (posY >> 8) + sprite.bounds[1];
        int bottom = (Math.min(posY, prevY) >> 8) - 1;
        for (int side = 0; side < 2; side++) {
            int edge = (posX >> 8) + sprite.bounds[side == 0 ? 0 : 2] - side;
            if (solidBetween(map, edge >> 4, top, bottom)) {
                int tileEdge = side == 0 ? ((edge >> 4) + 1) << 4 : (edge >> 4) << 4;
                posX = (tileEdge - sprite.bounds[side == 0 ? 0 : 2]) << 8;
                if (velX * (side == 0 ? -1 : 1) > 0) {
                    velX = 0;
                }
                hitWall |= facing() == (side == 0 ? -1 : 1);
            }
        }
        // 顶
        int left = (posX >> 8) + sprite.bounds[0];
        int right = (posX >> 8) + sprite.bounds[2] - 1;
        if (velY < 0 && solidRow(map, left, right, top >> 4, false)) {
            velY = 0;
            posY = ((((top >> 4) + 1) << 4) - sprite.bounds[1]) << 8;
        }
        // 地
        if (grabbed == null) {
            int foot = posY >> 8;
            int row = foot >> 4;
            boolean wasAbove = (prevY >> 8) <= (row << 4);
            if (velY >= 0 && solidRow(map, left, right, row, wasAbove)) {
                posY = row << 12;
                velY = 0;
                grounded = true;
                airTime = 0;
            } else {
                grounded = velY >= 0 && foot == row << 4 && solidRow(map, left, right, row, true);
                if (!grounded) {
                    airTime++;
                }
            }
        }
    }

    /** 图块列 tx 在 top..bottom 之间是否有墙（单向平台不算）。 */
    private static boolean solidBetween(MapData map, int tx, int top, int bottom) {
        for (int y = top >> 4; y <= bottom >> 4; y++) {
            int tile = map.getTile(tx, y);
            if (tile != 0 && tile != 17) {
                return true;
            }
        }
        return false;
    }

    /** 图块行 ty 在 left..right 之间是否可站（oneWay 为真时单向平台也算）。 */
    private static boolean solidRow(MapData map, int left, int right, int ty, boolean oneWay) {
        for (int x = left >> 4; x <= right >> 4; x++) {
            int tile = map.getTile(x, ty);
            if (tile != 0 && (tile != 17 || oneWay)) {
                return true;
            }
        }
        return false;
    }

    /** 身体框与墙重叠时沿 -direction 推出。 */
    public void collideBounds(short[] rect, int direction) {
        MapData map = GameCanvas.mapRenderer.tiles;
        for (int i = 0; i < 16 && solidBetween(map, (direction > 0 ? rect[2] - 1 : rect[0]) >> 4, rect[1], rect[3] - 1); i++) {
            posX -= direction << 8;
            Collision.offsetRect(rect, -direction, 0);
        }
    }

    /** 正在行走的方向上有墙或前方没有地面。 */
    public boolean isBlocked() {
        if (hitWall) {
            return true;
        }
        if (!grounded || sprite == null) {
            return false;
        }
        int front = (posX >> 8) + (facing() > 0 ? sprite.bounds[2] : sprite.bounds[0] - 1);
        return GameCanvas.mapRenderer.tiles.getTile(front >> 4, (posY >> 8) >> 4) == 0;
    }

    /** 不离开矩形（左、上、右、下）；顶着矩形的边走时像撞墙一样。 */
    public void clampTo(short[] rect) {
        if (sprite == null) {
            return;
        }
        int x = posX >> 8;
        if (x + sprite.bounds[0] < rect[0]) {
            posX = (rect[0] - sprite.bounds[0]) << 8;
            hitWall |= facing() < 0;
        } else if (x + sprite.bounds[2] > rect[2]) {
            posX = (rect[2] - sprite.bounds[2]) << 8;
            hitWall |= facing() > 0;
        }
    }

    /** 本角色留在视野 bounds 里；镜头照常跟随本角色，由 Camera 限在战斗区内。 */
    public void setViewCenter(short[] bounds) {
        clampTo(bounds);
    }

    private void followCamera() {
        int x = (posX >> 8) + ((cameraFlags >> 8) & 0xf) * 8 * facing();
        int y = (posY >> 8) - 40 + (cameraFlags & 0xf) * 8;
        if ((cameraFlags & 0x8000000) != 0) {
            x = focusX;
            y = focusY;
        }
        if ((cameraFlags & 0x2000000) != 0) {
            x = focusX;
        }
        if ((cameraFlags & 0x4000000) != 0) {
            y = focusY;
        }
        if ((cameraFlags & 0x20000000) != 0) {
            y = Camera.viewCenterY;
        }
        if ((cameraFlags & 0x40000000) != 0) {
            x = Camera.viewCenterX;
        }
        Camera.setViewCenter(x, y);
    }

    // ------------------------------------------------------------------
    // 碰撞
    // ------------------------------------------------------------------

    /** 矩形：which 为 1 取身体框，为 2 取攻击框（世界像素）。 */
    public void getRect(int which, short[] rect) {
        int x = posX >> 8;
        int y = posY >> 8;
        if (sprite == null) {
            rect[0] = rect[2] = (short) x;
            rect[1] = rect[3] = (short) y;
            return;
        }
        int base = which == 2 ? 4 : 0;
        rect[0] = (short) (x + sprite.bounds[base]);
        rect[1] = (short) (y + sprite.bounds[base + 1]);
        rect[2] = (short) (x + sprite.bounds[base + 2]);
        rect[3] = (short) (y + sprite.bounds[base + 3]);
    }

    /** 关卡角色 id 的活动区域。 */
    public static void templateRect(int id, short[] rect) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[id] + 10, rect, 0, 4);
    }

    /** 身体框相交。 */
    public boolean touches(Actor other) {
        getRect(1, rectA);
        other.getRect(1, rectB);
        return Collision.rectsOverlap(rectA, rectB);
    }

    /**
     * 身体框（按 probeX/probeY 偏移）与另一角色身体框相交时，返回本角色接触的边：
     * 1 顶，2 底（落在对方上面），4 左，8 右；不相交为 0。
     */
    public int checkHit(Actor other, int sides) {
        getRect(1, rectA);
        Collision.offsetRect(rectA, probeX >> 8, probeY >> 8);
        other.getRect(1, rectB);
        if (!Collision.rectsOverlap(rectA, rectB)) {
            return 0;
        }
        int bottom = rectA[3] - rectB[1];
        int top = rectB[3] - rectA[1];
        int right = rectA[2] - rectB[0];
        int left = rectB[2] - rectA[0];
        int least = Math.min(Math.min(bottom, top), Math.min(left, right));
        int hit = least == bottom ? 2 : least == top ? 1 : least == left ? 4 : 8;
        return hit & sides;
    }

    /** 本角色的身体框扩大 (dx, dy) 后仍碰不到主角。 */
    public boolean collidesWithSelf(int dx, int dy) {
        getRect(1, rectA);
        rectA[0] -= dx;
        rectA[1] -= dy;
        rectA[2] += dx;
        rectA[3] += dy;
        GameCanvas.heroActor.getRect(1, rectB);
        return !Collision.rectsOverlap(rectA, rectB);
    }

    /** 站在另一角色上面。 */
    public boolean grab(Actor other) {
        return grabbed == other;
    }

    /**
     * 从角色位置画一条到 (dx, dy) 处的线（dx 顺着朝向，颜色 color）；hitHero 为真且线碰到主角时返回主角。
     */
    public Actor hitTest(int dx, int dy, boolean hitHero, int color) {
        dx *= facing();
        int x = posX >> 8;
        int y = posY >> 8;
        ScreenEffects.addLine(color, x, y, x + dx, y + dy);
        if (!hitHero) {
            return null;
        }
        GameCanvas.heroActor.getRect(1, rectB);
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 4 + 1;
        for (int i = 0; i <= steps; i++) {
            int px = x + dx * i / steps;
            int py = y + dy * i / steps;
            if (px >= rectB[0] && px <= rectB[2] && py >= rectB[1] && py <= rectB[3]) {
                return GameCanvas.heroActor;
            }
        }
        return null;
    }

    /** 攻击框碰到对方身体框时按攻击力伤害对方（对方身体框留在 rectB）。 */
    public boolean tryHitTarget(Actor other) {
        getRect(2, rectA);
        other.getRect(1, rectB);
        if (!Collision.rectsOverlap(rectA, rectB)) {
            return false;
        }
        other.onDamaged(stats[5] > 0 ? stats[5] : 1);
        return true;
    }

    /** 受到伤害；闪烁中或已移除时不受伤并返回假。 */
    public boolean onDamaged(int amount) {
        if (blink > 0 || !enabled) {
            return false;
        }
        stats[1] -= amount;
        if (stats[1] < 0) {
            stats[1] = 0;
        }
        setFlag(0x40100000);
        return true;
    }

    /** 被 other 击中：向 other 的朝向击退。 */
    public void attachTo(Actor other) {
        attacker = other;
        knockbackPending = true;
        velX = other.facing() << 10;
        accelX = -(other.facing() << 6);
    }

    /** 放开所有被本角色击退的角色。 */
    public void clearLinks() {
        for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.nextActive[i]) {
            if (GameCanvas.actors[i].attacker == this) {
                GameCanvas.actors[i].attacker = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // 生成
    // ------------------------------------------------------------------

    /**
     * 以关卡角色 template 为模板生成角色，位于 (x, y)（为 -1 时取模板的位置），flip 为真时向左。
     */
    public static Actor spawn(int template, int x, int y, boolean flip) {
        if (template < 0 || template >= GameData.actorCount) {
            return null;
        }
        GameCanvas.selectActor(template);
        spawnTemplate = template;
        Actor actor = GameCanvas.activateActor(-1, true);
        spawnTemplate = -1;
        if (actor != null) {
            if (x != -1) {
                actor.posX = x;
            }
            if (y != -1) {
                actor.posY = y;
            }
            actor.setFacing(flip ? -1 : 1);
            actor.onEnter();
            lastSpawned = actor;
        }
        return actor;
    }

    /** 像素位移换成定点偏移。 */
    public static int offsetOf(int pixels) {
        return pixels << 8;
    }
}
