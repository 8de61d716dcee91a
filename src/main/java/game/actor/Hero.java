/*
 * Runs the player character's per-frame behaviour. update first calls the inherited update. It
 * then sweeps the actors that overlap the hero while shakeTimer runs, handles getting hurt or
 * dying, and dispatches on state. Each state branch polls Input through small try* helpers; each
 * helper may switch state and returns whether it did, so they are chained with short-circuit
 * operators in priority order. enterState sets the state and chooses its first animation. State 26
 * is a pendulum swing: updateSwing advances it and Trig turns it into a position around an anchor.
 * The static counters and timers are shared and also decide whether render draws the popup.
 */
package game.actor;

import app.core.gfx.dialog.Dialog;
import app.text.Trig;
import game.Collision;
import game.GameCanvas;
import game.data.GameData;
import game.input.Input;
import game.render.Camera;
import game.render.ScreenEffects;

import javax.microedition.lcdui.Graphics;

/**
 * Implementing AnimationTable gives access to anims; the rows read here are indexed by the state
 * number they are set for, with the column choosing a variant.
 */
public final class Hero extends Actor implements AnimationTable {

    Actor linkedActor;
    Actor otherLinkedActor;
    public static int killCount;
    public static int hitCount;
    public static int comboCount;
    /**
     * While positive, tryJump enters state 2 instead of 1, and render keeps drawing the popup;
     * state 2 decrements it once per frame in which no helper changed state.
     */
    public static int bounceCount;
    /**
     * Decremented once per render call rather than per update; the popup stays visible while it is
     * positive.
     */
    public static int flashTimer;
    /**
     * Decremented at the start of each update before it is tested, so a value of 1 gives no sweep
     * and a value of n gives n - 1 frames of knocking out overlapping actors.
     */
    public static int shakeTimer;
    /**
     * render sets this to null once bounceCount, flashTimer and shakeTimer are all idle, and calls
     * it without a null test otherwise, so it must be assigned whenever one of those counters is
     * made active.
     */
    public static Dialog popup;
    /** probeX saved by saveOffsets() and restored after the probe. */
    private int previousX;
    /** probeY saved by saveOffsets() and restored after the probe. */
    private int previousY;
    /** Animation played when state 21 finishes its preparing animation. */
    public static int fallbackState;
    /**
     * Upper limit for aimHeight in state 26: lengthening the rope to this value drops the hero out
     * of the swing.
     */
    int maxHeight;
    /**
     * Gates both rope-length adjustments in state 26; without it the up and down keys do not
     * change aimHeight.
     */
    boolean ducking;
    /**
     * Rope length in whole units; it is shifted left by 8 before it is passed to Trig, and
     * shortening stops at 5.
     */
    int aimHeight;
    /**
     * Signed angle change per update; its sign gives the swing direction and updateSwing caps its
     * size at maxSwingSpeed.
     */
    private int swingSpeed;
    /** Swing acceleration added each update. */
    private int swingStep = 2;
    /** Swing anchor X (center of rotation). */
    int anchorX;
    /** Swing anchor Y (center of rotation). */
    int anchorY;
    /**
     * Kept within 0..128 by updateSwing; 64 is the starting angle used by initSwing and the centre
     * value the swing is tested against.
     */
    int swingAngle;
    /** 正在荡的绳索（关卡角色号）。 */
    int railId = -1;
    /**
     * Requested from outside between frames: while pending in state 6 it moves the hero into state
     * 26, and update clears it at the end of every frame, so a request lasts one frame.
     */
    boolean shooting;
    int reserved;
    /**
     * While true, updateSwing returns at once and the next push in state 26 restarts the swing
     * from speed 8 or -8.
     */
    boolean swingIdle = true;
    /**
     * Allows one leftward push per half swing: cleared after a push and set again at each
     * reversal, each stop and in initSwing.
     */
    private boolean leftSwingReady;
    /**
     * Mirror of leftSwingReady for the rightward push key.
     */
    private boolean rightSwingReady;
    /**
     * Direction of the current half swing; updateSwing flips it when swingSpeed reaches zero
     * against it, so toward-left corresponds to positive swingSpeed.
     */
    private boolean swingTowardLeft;
    /**
     * Set at a reversal and cleared at the next centre check, so the damping and stop test in
     * updateSwing runs once per half swing.
     */
    private boolean swingTurned;
    /**
     * Magnitude cap for swingSpeed, applied after every step.
     */
    private int maxSwingSpeed = 15;
    /**
     * Magnitude of swingStep when a swing is started, either in initSwing or by a push from idle.
     */
    private int swingAcceleration = 2;

    /**
     * Sets flag bits, loads the sprite, and then enters state 0 with reset so the standing
     * animation is chosen.
     */
    public final void onEnter() {
        super.onEnter();
        flags |= 0x1000001;
        initSprite();
        enterState(0, -1, true);
    }

    /**
     * Zeroes every stat, including health in stats[1], then switches to state 1 through setState.
     * Because enterState is not used, the animation is not changed and pending is not cleared.
     */
    public final void resetState() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        setState(1);
    }

    /**
     * Flag bit 1 is set only in states 0, 1, 2 and 10, and only while no platform actor is held in
     * grabbed. Every state change also resets inputMask, and entering state 26 initialises the
     * swing.
     */
    public final boolean setState(int action) {
        super.setState(action);
        if (action == 1 || action == 0 || action == 2 || action == 10) {
            if (grabbed == null) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
        } else {
            flags &= ~1;
        }
        inputMask = 1547;
        switch (action) {
            case 26:
                // When state 26 is entered through enterState with reset, initSwing runs twice. It
                // only copies anchor, facing and aimHeight into fields, so the second call gives
                // the same result.
                initSwing();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Initializes a new state with all per-state setup.
     */
    public final boolean enterState(int state, int ang, boolean reset) {
        // setState runs first so its flag and swing setup apply, then pending is cleared. The
        // animation is chosen only when reset is true; a state without a case here (for example
        // 22) keeps whatever animation is current.
        setState(state);
        pending = false;
        if (reset) {
            switch (state) {
                case 0:
                    setAnim(AnimationTable.anims[0][0]);
                    break;
                case 1:
                    setAnim(AnimationTable.anims[1][0]);
                    break;
                case 2:
                    setAnim(AnimationTable.anims[2][0]);
                    break;
                case 3:
                    setAnim(AnimationTable.anims[3][0]);
                    break;
                case 5:
                    setAnim(AnimationTable.anims[5][0]);
                    break;
                case 6:
                    setAnim(AnimationTable.anims[6][1]);
                    break;
                case 7:
                    setAnim(AnimationTable.anims[7][0]);
                    break;
                case 9:
                    setAnim(AnimationTable.anims[9][0]);
                    break;
                case 10:
                    // Landing picks variant 1 when the hero arrives from the anims[6][12] attack
                    // animation and variant 0 otherwise. Both are applied with the same offset
                    // pair (8, -1).
                    if (anim == AnimationTable.anims[6][12]) {
                        setAnimOffset(AnimationTable.anims[10][1], 8, -1);
                    } else {
                        setAnimOffset(AnimationTable.anims[10][0], 8, -1);
                    }
                    break;
                case 11:
                    setAnim(AnimationTable.anims[11][0]);
                    break;
                case 12:
                    setAnim(AnimationTable.anims[12][1]);
                    break;
                case 17:
                    setAnim(AnimationTable.anims[17][1]);
                    break;
                case 26:
                    initSwing();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns the direction key mask (8 or 4) for the requested side.
     */
    private int getFacingMask(boolean toTargetBehind) {
        // XOR flips the answer when the flag is set. With the flag clear, true gives 8 and false
        // gives 4; with the flag set, true gives 4 and false gives 8.
        if (toTargetBehind ^ hasFlag(-2147483647)) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * Returns the direction key mask (64 or 32) for the requested side.
     */
    private int getOppositeFacingMask(boolean toTargetBehind) {
        // For booleans, != behaves like the XOR above. With the flag clear, true gives 64 and
        // false gives 32, and both swap when the flag is set.
        if (toTargetBehind != hasFlag(-2147483647)) {
            return 64;
        } else {
            return 32;
        }
    }

    /**
     * Only an accepted hit starts blink at 20; render then draws the sprite only on even blink
     * values, which makes it flicker.
     */
    public final boolean onDamaged(int amount) {
        if (super.onDamaged(amount)) {
            blink = 20;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts moving (state 2 while bouncing, else state 1) when the facing direction is held.
     * Returns whether the state was changed.
     */
    private boolean tryJump() {
        // Needs the forward key held, not just pressed, and a living hero. While bounceCount is
        // positive the hero enters state 2 instead of 1.
        if (Input.isDown(getFacingMask(true)) && !isDead()) {
            if (bounceCount > 0) {
                enterState(2, -1, true);
            } else {
                enterState(1, -1, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for starting a turn-around.
     */
    private boolean tryTurnAround() {
        // Either holding or newly pressing the backward key is enough to turn.
        if (!Input.isDown(getFacingMask(false)) && !Input.isPressed(getFacingMask(false))) {
            return false;
        } else {
            turnAround();
            return true;
        }
    }

    /**
     * Checks for starting an attack.
     */
    private boolean tryAttack() {
        // Key 1 attacks in place. The forward attack key attacks with a push of 8 * facing() << 8,
        // which is 2048 or -2048. The backward attack key turns first, so facing() is already the
        // new direction and the push follows it.
        if (Input.isPressed(1) || Input.isDown(1)) {
            enterState(6, -1, true);
            return true;
        } else if (Input.isPressed(getOppositeFacingMask(true))) {
            enterState(6, -1, true);
            velX = 8 * facing() << 8;
            return true;
        } else if (Input.isPressed(getOppositeFacingMask(false))) {
            turnAround();
            enterState(6, -1, true);
            velX = 8 * facing() << 8;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts falling when grounded is not set, or drops through a tile of type 17 when down is pressed.
     */
    private boolean tryDescend() {
        // Goes straight into the airborne state through setState rather than enterState, because
        // enterState would clear the pending flag that is set just before.
        if (!grounded) {
            pending = true;
            setState(6);
            setAnim(AnimationTable.anims[6][10]);
            return true;
        } else {
            // Positions carry 8 fractional bits, so >> 8 gives whole units and / 16 gives a tile
            // index. The +1 samples the row just below the feet: posY 47 << 8 gives 48 / 16, which
            // is tile row 3.
            int tx = (posX >> 8) / 16;
            int ty = ((posY >> 8) + 1) / 16;
            if (GameCanvas.mapRenderer.tiles.getTile(tx, ty) == 17 &&
                    Input.isPressed(2)) {
                grounded = false;
                // 4096 is 16 << 8, one tile row, which moves the hero below the top of the tile it
                // drops through.
                posY += 4096;
                pending = true;
                setState(6);
                setAnim(AnimationTable.anims[6][10]);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Enters state 3 when key 16384 is pressed.
     */
    private boolean tryFloat() {
        // State 3 lasts until its animation ends, calling strikeNearby every frame.
        if (Input.isPressed(16384)) {
            enterState(3, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Air control. Pressing backward turns the hero and pressing or holding forward keeps the
     * current facing; either way momentum becomes 3072 (12 << 8) toward the facing side. With no
     * key, the momentum is left as it was.
     */
    private void updateMomentum() {
        if (Input.isPressed(getFacingMask(false))) {
            turnAround();
            momentum = facing() * 3072;
        }
        if (Input.isPressed(getFacingMask(true)) || Input.isDown(getFacingMask(true))) {
            momentum = facing() * 3072;
        }
    }

    /**
     * Enters the landing state when grounded is set.
     */
    private boolean tryGrab() {
        // Only grounded is tested. Clearing pending stops states 6 and 12 from treating the hero
        // as airborne, and enterState clears it again.
        if (grounded) {
            pending = false;
            enterState(10, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hits actors overlapping the attack bounds.
     */
    private void strikeNearby() {
        // Rectangle 2 is the attack area. When its left equals its right, or its top equals its
        // bottom, the current frame has no attack area and nothing is hit.
        getRect(2, Actor.rectA);
        if (Actor.rectA[0] != Actor.rectA[2] &&
                Actor.rectA[1] != Actor.rectA[3]) {
            if (!canAct()) {
                return;
            }

            // Active actors form a linked list: firstActiveActor is the head, nextActive holds the
            // next index, and -1 ends the list.
            int idx = GameCanvas.firstActiveActor;
            while (idx != -1) {
                Actor other = GameCanvas.actors[idx];
                // Three actor types are only flagged when hit, and only in particular states or
                // animations. Any other actor must have kind bit 1, positive stats[1], no blink,
                // the flag, a state other than 4 or 124, and a type other than 56.
                if (GameData.actorTypes[other.typeIndex] == 40
                        && other.state == 0) {
                    if (tryHitTarget(other)) {
                        other.setFlag(1074790400);
                    }
                } else if (GameData.actorTypes[other.typeIndex] == 42
                        && other.state != 4) {
                    if (tryHitTarget(other)) {
                        other.setFlag(1074790400);
                    }
                } else if (GameData.actorTypes[other.typeIndex] == 57
                        && (other.anim == 0 || other.anim == 1)) {
                    if (tryHitTarget(other)) {
                        other.setFlag(1074790400);
                    }
                } else if ((GameData.kindFlags[other.typeIndex] & 1) != 0
                        && other.stats[1] > 0
                        && other.blink <= 0
                        && other.hasFlag(-2147483640)
                        && other.state != 4
                        && other.state != 124
                        && GameData.actorTypes[other.typeIndex] != 56) {
                    if (tryHitTarget(other)) {
                        // A regular target is flagged and attached to the hero, and the hero's
                        // links are cleared first so it holds only this one.
                        setFlag(1073807360);
                        clearLinks();
                        other.setFlag(1082130432);
                        other.attachTo(this);

                        // The effect is centred on Actor.rectB: the midpoint is taken in whole
                        // units and then shifted left by 8 to match actor positions.
                        Actor star = Actor.spawn(param(16399), (
                                Actor.rectB[0] + Actor.rectB[2]) / 2
                                << 8, (
                                Actor.rectB[1] + Actor.rectB[3]) / 2
                                << 8, facing() == -1);
                        if (star != null) {
                            star.setAnim(2);
                            star.lifetime = 100;
                        }
                    }
                }
                idx = GameCanvas.nextActive[idx];
            }
        }
    }

    /**
     * Attaches to or detaches from the platform actors that are touched.
     */
    public final void checkCollisions() {
        // Decides which platform actor the hero rests on (grabbed and grabOffset). Only actors
        // with flag 32 are tested, and those for which collidesWithSelf(30, 30) holds are skipped.
        int idx = GameCanvas.firstActiveActor;
        while (idx != -1) {
            Actor otherActor = GameCanvas.actors[idx];
            if (otherActor.hasFlag(32)) {
                if (otherActor.collidesWithSelf(30, 30)) {
                    idx = GameCanvas.nextActive[idx];
                    continue;
                }

                // Shifting probeX by momentum makes the test account for this frame's horizontal
                // drift; the shift is undone after the test so probeX is unchanged afterwards.
                if (momentum != 0) {
                    probeX += momentum;
                }

                if (otherActor != this) {
                    Actor self = this;
                    Actor other = otherActor;
                    boolean attached;
                    // The labelled blocks act as a three-way exit. Breaking to resolved keeps
                    // attached as set; breaking to detached, or falling through, ends with
                    // attached false.
                    resolved:
                    {
                        detached:
                        {
                            switch (GameData.actorTypes[other.typeIndex]) {
                                case 31:
                                case 33:
                                case 34:
                                case 37:
                                case 41: {
                                    // An actor already held stays held until the two rectangle-1
                                    // boxes stop overlapping; it is then dropped and grabOffset is
                                    // reset to 0.
                                    if (self.grabbed == other && self.grabbed != null) {
                                        self.grabbed.getRect(1, Actor.rectA);
                                        self.getRect(1, Actor.rectB);
                                        if (self.grabbed == other
                                                && !Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                                            self.grabOffset = 0;
                                            self.grabbed = null;
                                            break detached;
                                        }
                                        break;
                                    }
                                    int sides;
                                    // checkHit returns a mask of touching sides. Bit 2 is required
                                    // to stand on these types, and the whole mask is kept in
                                    // grabOffset.
                                    if (((sides = self.checkHit(other, 2)) & 2) != 0) {
                                        self.grabOffset = sides;
                                        self.grabbed = other;
                                        attached = true;
                                        break resolved;
                                    }
                                    break;
                                }
                                case 42:
                                    if (self.grabbed == other && self.grabbed != null
                                            || other.state == 4) {
                                        if (self.grabbed == other) {
                                            self.grabbed.getRect(1, Actor.rectA);
                                            self.getRect(1, Actor.rectB);
                                            if (!Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                                                self.grabOffset = 0;
                                                self.grabbed = null;
                                                break detached;
                                            }
                                        }
                                    } else {
                                        int sides;
                                        // This type can be grabbed from any side, because any of
                                        // the low four bits (mask 15) counts.
                                        if (((sides = self.checkHit(other, 15)) & 15) != 0) {
                                            self.grabOffset = sides;
                                            self.grabbed = other;
                                            attached = true;
                                            break resolved;
                                        }
                                    }

                                    // An actor of this type in state 4 is dropped even while its
                                    // box still overlaps.
                                    if (other.state == 4 && self.grabbed == other) {
                                        self.grabOffset = 0;
                                        self.grabbed = null;
                                        break detached;
                                    }
                                    break;
                                case 57:
                                    // This type is solid only while it plays animation 3; in any
                                    // other animation a held one is released.
                                    if (other.anim == 3) {
                                        int sides;
                                        if (self.grabbed == other && self.grabbed != null
                                                || ((sides = self.checkHit(other, 2)) & 2) == 0) {
                                            if (self.grabbed != null && self.grabbed == other) {
                                                self.grabbed.getRect(1, Actor.rectA);
                                                self.getRect(1, Actor.rectB);
                                                if (self.grabbed == other &&
                                                        !Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                                                    self.grabOffset = 0;
                                                    self.grabbed = null;
                                                    break detached;
                                                }
                                            }
                                            break;
                                        }
                                        self.grabOffset = sides;
                                        self.grabbed = other;
                                        attached = true;
                                        break resolved;
                                    }
                                    if (self.grabbed == other) {
                                        self.grabOffset = 0;
                                        self.grabbed = null;
                                        break detached;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Any held actor, not only the one tested in this pass, makes the
                            // result attached.
                            if (self.grabbed != null) {
                                attached = true;
                                break resolved;
                            }
                        }
                        attached = false;
                    }

                    if (attached) {
                        release();
                    }
                }

                if (momentum != 0) {
                    probeX -= momentum;
                }
            }
            idx = GameCanvas.nextActive[idx];
        }
    }

    public final boolean update() {
        // When the inherited update declines, nothing here runs and true is still returned; false
        // is returned only on screens 2 and 23.
        if (super.update()) {
            Hero player = this;
            if (shakeTimer > 0) {
                shakeTimer--;
            }

            if (shakeTimer > 0) {
                player.getRect(1, Actor.rectA);
                int idx = GameCanvas.firstActiveActor;
                while (idx != -1) {
                    Actor other = GameCanvas.actors[idx];
                    // The hero, dying actors (state 4) and actors in state 124 are skipped. Every
                    // other overlapping actor has its health stat set to 0 and is flagged.
                    if (other != player && other.state != 4 && other.state != 124) {
                        other.getRect(1, Actor.rectB);
                        if (Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                            other.stats[1] = 0;
                            other.setFlag(1074790400);
                            other.flagged = true;
                        }
                    }
                    idx = GameCanvas.nextActive[idx];
                }
            }

            // Reads as (alive and in view) or already dying. Only that case checks for a pending
            // hit; health at 0 or leaving the view starts the death state.
            if (player.stats[1] > 0 && !player.outOfView || player.state == 4) {
                // Hurt reaction: state 5, an effect with animation 4 at the centre of the body
                // box, 20 frames of blink, and clearing the hit flag so the reaction happens once
                // per hit.
                if (player.hasFlag(1074790400)) {
                    player.flags |= 16777216;
                    player.flags &= -33;
                    player.setFlag(1077936128);
                    player.setState(5);
                    player.setAnim(AnimationTable.anims[5][0]);
                    player.getRect(1, Actor.rectA);
                    Actor bubble = Actor.spawn(player.param(16399), (
                            Actor.rectA[0] + Actor.rectA[2]) / 2 << 8, (
                            Actor.rectA[1] + Actor.rectA[3]) / 2 << 8, player.facing() == -1);
                    if (bubble != null) {
                        bubble.setAnim(4);
                        bubble.lifetime = 100;
                    }
                    player.blink = 20;
                    player.clearFlag(1074790400);
                    Input.clearKeys();
                }
            } else {
                // State 4 plays the death animation; its branch below switches to screen 23 when
                // that animation finishes.
                player.setState(4);
                player.setAnim(AnimationTable.anims[4][0]);
                player.flags |= 16777216;
                player.flags &= -33;
                player.shooting = false;
                player.clearFlag(1074790400);
                Input.clearKeys();
            }

            // Turns each 1000 in stats[11] into one stats[8], at most once per frame. For example,
            // 2500 becomes 1500 and then 500 over two frames, adding 2.
            if (player.stats[11] >= 1000) {
                player.stats[11] -= 1000;
                player.stats[8]++;
            }

            switch (player.state) {
                case 0: {
                    Hero self = player;
                    int standAnim = AnimationTable.anims[0][0];
                    int glanceAnim = AnimationTable.anims[0][1];
                    if (ScreenEffects.active) {
                        ScreenEffects.active = false;
                    }

                    // Descending or floating wins over anything else. On the standing animation an
                    // idle timer advances by tickRate and, at 30, switches to the glance
                    // animation.
                    if (!self.tryDescend() && !self.tryFloat()) {
                        if (self.anim == standAnim) {
                            self.timer = self.timer + self.tickRate();
                            if (!self.tryTurnAround()) {
                                // Both helpers run even when the first succeeds. If both fire,
                                // tryJump's enterState runs last and its state stands.
                                self.tryAttack();
                                self.tryJump();
                                if (self.timer >= 30) {
                                    self.timer = 0;
                                    self.setAnim(glanceAnim);
                                }
                            }
                        } else if (self.anim == glanceAnim) {
                            if (!self.tryTurnAround()) {
                                self.tryAttack();
                                self.tryJump();
                                if (self.timer >= 30) {
                                    self.timer = 0;
                                    self.setAnim(glanceAnim);
                                }
                            }

                            // sprite.testFlag(4) is the check every state here makes before
                            // leaving a one-shot animation; here it returns the glance to
                            // standing.
                            if (self.sprite.testFlag(4)) {
                                self.setAnim(standAnim);
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    Hero self = player;
                    int jumpAnim = AnimationTable.anims[1][0];
                    // The hero keeps moving while the forward key is held. On release, holding
                    // backward turns and restarts the move, otherwise the hero stands.
                    if (!self.tryAttack()
                            && !self.tryDescend()
                            && !self.tryFloat()
                            && self.anim == jumpAnim
                            && !Input.isDown(self.getFacingMask(true))) {
                        if (Input.isDown(self.getFacingMask(false))) {
                            self.turnAround();
                            self.enterState(1, -1, true);
                        } else {
                            self.enterState(0, -1, true);
                        }
                    }
                    break;
                }
                case 2: {
                    Hero self = player;
                    player.timer += self.tickRate();
                    int springAnim = AnimationTable.anims[2][0];
                    if (!self.tryDescend()
                            && !self.tryAttack()
                            && !self.tryFloat()
                            && !self.tryAttack()) {
                        // For example, bounceCount 1 reaches 0 after one frame, where holding
                        // forward changes nothing. The next frame brings it to -1 and the hero
                        // switches to state 1.
                        bounceCount--;
                        if (self.anim == springAnim) {
                            if (!Input.isDown(self.getFacingMask(true))) {
                                self.enterState(0, -1, true);
                            } else if (bounceCount < 0 && Input.isDown(self.getFacingMask(true))) {
                                self.enterState(1, -1, true);
                            } else if (bounceCount > 0 && Input.isDown(self.getFacingMask(false))) {
                                self.turnAround();
                                self.enterState(2, -1, true);
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    Hero self = player;
                    // State 3 is left for standing when its animation finishes, and the flag set
                    // by a successful strike is cleared then.
                    if (!player.tryDescend()) {
                        if (self.sprite.testFlag(4)) {
                            self.enterState(0, -1, true);
                            self.clearFlag(1073807360);
                        }
                        self.strikeNearby();
                    }
                    break;
                }
                case 4:
                    // The screen changes only after the death animation has played through.
                    if (player.anim == AnimationTable.anims[4][0] && player.sprite.testFlag(4)) {
                        GameCanvas.setScreen(23);
                        Input.clearKeys();
                    }
                    break;
                case 5: {
                    Hero self = player;
                    // An attack can cut the hurt animation short; otherwise the hero stands once
                    // it ends.
                    if (!player.tryAttack() && self.sprite.testFlag(4)) {
                        self.enterState(0, -1, true);
                    }
                    break;
                }
                case 6: {
                    Hero self = player;
                    int attack1Anim = AnimationTable.anims[6][1];
                    int attack2Anim = AnimationTable.anims[6][2];
                    int attack3Anim = AnimationTable.anims[6][4];
                    int attack4Anim = AnimationTable.anims[6][9];
                    int attack5Anim = AnimationTable.anims[6][12];
                    int attack6Anim = AnimationTable.anims[6][3];
                    self.timer += self.tickRate();
                    boolean handled;
                    // pending marks the hero as airborne. Landing is tested first, then stomping
                    // an actor, then a shooting request, and only then air control.
                    if (self.pending) {
                        if (self.tryGrab()) {
                            handled = true;
                        } else if (self.tryPickUp()) {
                            handled = true;
                        } else {
                            boolean changedState;
                            // A request made within a few ticks of leaving state 26 is ignored
                            // until timer exceeds 5, so the hero does not reattach at once.
                            if (self.shooting
                                    && (self.prevState != 26 || self.timer > 5)) {
                                self.setAnimOffset(AnimationTable.anims[26][0], -1, 1);
                                self.setState(26);
                                self.sprite.addFlag(8);
                                changedState = true;
                            } else {
                                changedState = false;
                            }

                            if (changedState) {
                                handled = true;
                            } else {
                                self.updateMomentum();
                                // With reversible set, upward or zero vertical speed is mirrored,
                                // which turns the jump into a fall.
                                if (self.velY <= 0 && self.reversible) {
                                    self.velY = -self.velY;
                                }
                                handled = false;
                            }
                        }
                    } else {
                        handled = false;
                    }

                    if (!handled) {
                        // Rising attack animations switch to the falling one (anims[6][2]) once
                        // vertical speed stops being negative.
                        if (self.anim == attack1Anim || self.anim == attack6Anim) {
                            if (self.anim != AnimationTable.anims[6][0]) {
                                self.pending = true;
                            }
                            if (self.velY >= 0) {
                                self.setFlag(1077936128);
                                self.setAnim(attack2Anim);
                            }
                        } else if (self.anim == attack4Anim) {
                            // When this animation ends, tryDescend starts a fall if the hero is
                            // not grounded; pending is set in any case.
                            if (self.sprite.testFlag(4)) {
                                self.tryDescend();
                            }
                            self.pending = true;
                        } else if (self.anim == attack2Anim || self.anim == attack3Anim) {
                            self.tryGrab();
                        } else if (self.anim == attack5Anim) {
                            self.tryGrab();
                        }
                    }
                    break;
                }
                case 7: {
                    Hero self = player;
                    if (player.sprite.testFlag(4)) {
                        self.turnAround();
                        self.enterState(0, -1, true);
                    }
                    break;
                }
                case 9: {
                    Hero self = player;
                    int standAnim9 = AnimationTable.anims[9][0];
                    int pickUpAnim = AnimationTable.anims[9][1];
                    int pickUpLandAnim = AnimationTable.anims[9][2];
                    int throwAnim = AnimationTable.anims[9][4];
                    int swingAnim9 = AnimationTable.anims[9][5];
                    int turnAnim9 = AnimationTable.anims[9][7];
                    if (!self.tryDescend()) {
                        // Carrying state. The landing and throw animations return to the carry
                        // stance, the pick-up animation ends the carry, and the swing animations
                        // strike every frame.
                        if (self.anim == pickUpLandAnim) {
                            if (self.sprite.testFlag(4)) {
                                self.setAnim(standAnim9);
                            }
                        } else if (self.anim == pickUpAnim) {
                            if (self.sprite.testFlag(4)) {
                                self.endPickUp();
                            }
                        } else if (self.anim == standAnim9) {
                            if (self.anim == standAnim9) {
                                self.sprite.addFlag(1);
                            }

                            boolean released;
                            // Key 1 ends the carry and then forces state 0, whatever endPickUp
                            // chose.
                            if (Input.isPressed(1)) {
                                self.endPickUp();
                                self.enterState(0, -1, true);
                                Input.clearKeys();
                                released = true;
                            } else {
                                released = false;
                            }

                            if (!released) {
                                if (Input.isPressed(self.getFacingMask(false))) {
                                    self.turnAround();
                                } else if (Input.isReleased(self.getFacingMask(true))) {
                                    self.sprite.addFlag(1);
                                    self.setAnim(turnAnim9);
                                }
                            }
                        } else if (self.anim == throwAnim) {
                            if (self.sprite.testFlag(4)) {
                                self.setAnim(standAnim9);
                            }
                        } else if (self.anim == swingAnim9 || self.anim == swingAnim9 + 1) {
                            if (self.sprite.testFlag(4)) {
                                self.setAnim(standAnim9);
                            }

                            self.strikeNearby();
                        } else if (self.anim == turnAnim9 && self.sprite.testFlag(4)) {
                            self.setAnim(standAnim9);
                        }
                    }
                    break;
                }
                case 10: {
                    Hero self = player;
                    // The landing state can be cut short by any action; otherwise it ends with its
                    // animation.
                    if (!player.tryDescend()
                            && !self.tryJump()
                            && !self.tryAttack()
                            && !self.tryDescend()
                            && !self.tryFloat()
                            && self.sprite.testFlag(4)) {
                        self.enterState(0, -1, true);
                    }
                    break;
                }
                case 11: {
                    Hero self = player;
                    // Speed against the facing direction is cancelled. With facing -1 and velX
                    // positive, or facing 1 and velX negative, velX becomes 0 and a fall is
                    // checked.
                    if (player.velX <= 0 || self.facing() != -1) {
                        if (self.velX < 0 && self.facing() == 1) {
                            self.velX = 0;
                            self.tryDescend();
                        }
                    } else {
                        self.velX = 0;
                        self.tryDescend();
                    }
                    break;
                }
                case 12: {
                    Hero self = player;
                    int startFallAnim = AnimationTable.anims[12][0];
                    int fallAnim = AnimationTable.anims[12][1];
                    int attack2AnimCopy1 = AnimationTable.anims[6][2];
                    // State 12 follows a stomp. It can chain into another stomp, allows air
                    // control, and moves from the start animation to falling when that ends.
                    if (!self.tryPickUp()) {
                        self.updateMomentum();
                        if (self.anim == startFallAnim) {
                            if (self.sprite.testFlag(4)) {
                                self.setFlag(1077936128);
                                self.setAnim(fallAnim);
                            }
                            self.pending = true;
                        } else if (self.anim == fallAnim) {
                            // The fall animation switches to the attack fall once probeY is no
                            // longer negative.
                            if (self.probeY >= 0) {
                                self.setAnim(attack2AnimCopy1);
                            }
                        } else {
                            self.tryGrab();
                        }
                    }
                    break;
                }
                case 17: {
                    Hero self = player;
                    int prepSwingAnim = AnimationTable.anims[17][0];
                    int swingAnim17 = AnimationTable.anims[17][1];
                    if (self.anim == prepSwingAnim) {
                        if (self.sprite.testFlag(4)) {
                            self.setAnim(swingAnim17);
                        }
                    } else if (self.anim == swingAnim17) {
                        // During the swing animation, each active actor is tested with the hero's
                        // velocity as probe. Type 42 is only flagged; other vulnerable actors take
                        // 6 damage and start a screen shake.
                        for (int i = GameCanvas.firstActiveActor; i != -1; i = GameCanvas.nextActive[i]) {
                            Actor target = GameCanvas.actors[i];
                            if (GameData.actorTypes[target.typeIndex] == 42) {
                                if (self.collidesWith(target, 2)) {
                                    target.setFlag(1074790400);
                                }
                            } else if (target.hasFlag(1)
                                    && target.hasFlag(4)
                                    && target.state != 4
                                    && target.state != 124
                                    && self.collidesWith(target, 2)) {
                                ScreenEffects.startShake(2, 1000);
                                target.onDamaged(6);
                                self.blink = 20;
                            }
                        }
                        self.tryGrab();
                    }
                    break;
                }
                case 21: {
                    Hero self = player;
                    int prepAnim = AnimationTable.anims[21][3];
                    int risingAnim = AnimationTable.anims[21][0];
                    int peakAnim = AnimationTable.anims[21][1];
                    if (self.anim == prepAnim) {
                        if (self.sprite.testFlag(4)) {
                            self.sprite.clearFlag(8);
                            // fallbackState is passed to setAnim, so it holds an animation id.
                            self.setAnim(fallbackState);
                        }
                    } else if (self.anim == risingAnim) {
                        if (self.grounded) {
                            self.enterState(0, -1, true);
                        } else {
                            // In the rising animation, reaching the top (velY not negative) starts
                            // a fall. Holding either direction key sets horizontal speed to 768 (3
                            // << 8) toward the facing side.
                            if (self.velY >= 0) {
                                self.setFlag(8);
                                self.tryDescend();
                            }

                            if (Input.isDown(self.getFacingMask(false))) {
                                self.turnAround();
                                self.velX = 768 * self.facing();
                            } else if (Input.isDown(self.getFacingMask(true))) {
                                self.velX = 768 * self.facing();
                            }
                        }
                    } else if (self.anim == peakAnim) {
                        if (self.velY >= 0) {
                            self.tryDescend();
                        }
                    }
                    break;
                }
                case 26: {
                    Hero self = player;
                    // After a push animation has played, releasing its key returns to the base
                    // swing animation. The pairs are key 4 with [26][1], 8 with [26][2], 2 with
                    // [26][4] and 1 with [26][3].
                    if (player.sprite.testFlag(4)
                            && (self.anim == AnimationTable.anims[26][1] && !Input.isDown(4)
                            || self.anim == AnimationTable.anims[26][2] && !Input.isDown(8)
                            || self.anim == AnimationTable.anims[26][4] && !Input.isDown(2)
                            || self.anim == AnimationTable.anims[26][3] && !Input.isDown(1))) {
                        self.setAnim(AnimationTable.anims[26][0]);
                    }

                    // Jumping off the rope: the hero enters state 6 with a push of 8 << 8 toward
                    // the facing side, and the swing flag is cleared, since -33 is ~0x20.
                    if (Input.isPressed(16384)) {
                        self.setState(6);
                        self.setAnimOffset(AnimationTable.anims[6][1], 0, 1);
                        self.setFlag(8);
                        self.velX = 8 * self.facing() << 8;
                        self.flags |= 16777216;
                        self.flags &= -33;
                        self.shooting = false;
                        break;
                    }

                    // Holding key 1 while ducking shortens the rope by 2 each frame, never below
                    // 5.
                    if (self.ducking && (Input.isPressed(1) || Input.isDown(1))) {
                        self.aimHeight -= 2;
                        if (self.aimHeight < 5) {
                            self.aimHeight = 5;
                        }

                        if (self.anim != AnimationTable.anims[26][3]) {
                            self.setAnim(AnimationTable.anims[26][3]);
                            self.sprite.addFlag(8);
                        }
                    }

                    // Holding key 2 lengthens it by 5 each frame. Reaching maxHeight leaves the
                    // swing with the attack-fall animation.
                    if (self.ducking && (Input.isPressed(2) || Input.isDown(2))) {
                        self.aimHeight += 5;
                        if (self.anim != AnimationTable.anims[26][4]) {
                            self.setAnim(AnimationTable.anims[26][4]);
                            self.sprite.addFlag(8);
                        }

                        if (self.aimHeight >= self.maxHeight) {
                            self.tryDescend();
                            self.setAnimOffset(AnimationTable.anims[6][2], -1, 3);
                            self.flags |= 16777216;
                            self.flags &= -33;
                            break;
                        }
                    }

                    // The first push from idle starts at speed 8 with swingStep set to
                    // -swingAcceleration. Otherwise a non-positive speed grows by half its size
                    // (-6 becomes -9) and a positive one gains 4.
                    if (Input.isDown(4) && self.leftSwingReady) {
                        if (self.anim != AnimationTable.anims[26][1]) {
                            self.setAnim(AnimationTable.anims[26][1]);
                            self.setFlag(8);
                        }

                        if (self.swingIdle) {
                            self.swingSpeed = 8;
                            self.swingIdle = false;
                            self.swingTowardLeft = true;
                            self.swingTurned = false;
                            self.swingStep = -self.swingAcceleration;
                        } else if (self.swingSpeed <= 0) {
                            self.swingSpeed -= Math.abs(self.swingSpeed / 2);
                        } else {
                            self.swingSpeed += 4;
                        }

                        self.leftSwingReady = false;
                    }

                    // The mirror case: from idle the swing starts at -8. A non-negative speed
                    // grows by half (6 becomes 9) and a negative one loses 4.
                    if (Input.isDown(8) && self.rightSwingReady) {
                        if (self.anim != AnimationTable.anims[26][2]) {
                            self.setAnim(AnimationTable.anims[26][2]);
                            self.setFlag(8);
                        }

                        if (self.swingIdle) {
                            self.swingSpeed = -8;
                            self.swingIdle = false;
                            self.swingTowardLeft = false;
                            self.swingTurned = false;
                            self.swingStep = self.swingAcceleration;
                        } else if (self.swingSpeed >= 0) {
                            self.swingSpeed += Math.abs(self.swingSpeed / 2);
                        } else {
                            self.swingSpeed -= 4;
                        }

                        self.rightSwingReady = false;
                    }

                    self.updateSwing();
                    // The hero's position is the anchor plus a polar offset of radius aimHeight <<
                    // 8 at swingAngle. initSwing's placement directly below the anchor is the
                    // position at angle 64.
                    int offsetX = Trig.polarX(self.aimHeight << 8, self.swingAngle);
                    int offsetY = Trig.polarY(self.aimHeight << 8, self.swingAngle);
                    self.posX = self.anchorX + offsetX;
                    self.posY = self.anchorY + offsetY;
                    break;
                }
                default:
                    break;
            }

            player.shooting = false;
            // On screens 2 and 23 the frame ends before physics and camera updates, and the caller
            // receives false.
            if (GameCanvas.screenId == 2 || GameCanvas.screenId == 23) {
                return false;
            }

            applyPhysics();

            // The camera centre follows the hero only while Camera.limitX is set.
            if (Camera.limitX) {
                setViewCenter(Camera.viewRect);
            }
        }
        return true;
    }

    public final void render(Graphics g) {
        // Nothing is drawn before a sprite exists. The popup counters are also not advanced in
        // that case.
        if (sprite == null) {
            return;
        }
        preRender(g);
        // While blink is positive only even values draw, so the sprite shows on alternate values.
        if (blink <= 0 || blink % 2 == 0) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.render(g, null);
        }
        if (flashTimer > 0) {
            flashTimer--;
        }

        // When all three counters are idle, the popup reference is dropped and drawing stops here.
        if (bounceCount <= 0 && flashTimer <= 0 && shakeTimer <= 0) {
            popup = null;
            return;
        }
        // The popup is placed over GameCanvas.heroActor, 20 units above its sprite's bounds[1]
        // offset, and mirrored to this actor's facing.
        int effectX = GameCanvas.heroActor.posX >> 8;
        int effectY = (GameCanvas.heroActor.posY >> 8) + GameCanvas.heroActor.sprite.bounds[1] - 20;
        popup.setPosition(effectX, effectY);
        popup.setFacing(facing());
        popup.update();
        popup.render(g, null);
    }

    /**
     * Leaves the carrying animations and picks the next state.
     */
    private void endPickUp() {
        // The animation is chosen before the state changes on purpose. enterState(22) has no
        // animation case, so anims[22][0] set here survives and is reapplied with offset (1, 1).
        // States 9 and 0 pick their own animations.
        if (state == 15) {
            setAnimOffset(AnimationTable.anims[0][0], 8, -1);
        }
        if (anim == AnimationTable.anims[9][8]) {
            setAnim(AnimationTable.anims[22][0]);
        } else {
            setAnim(AnimationTable.anims[0][0]);
        }

        getRect(1, Actor.rectA);
        // The body box is resolved against solid bounds before the next state is chosen.
        collideBounds(Actor.rectA, facing());
        if (reversible) {
            enterState(9, -1, true);
        } else if (anim == AnimationTable.anims[22][0]) {
            enterState(22, -1, true);
            setAnimOffset(anim, 1, 1);
        } else {
            enterState(0, -1, true);
        }
    }

    /**
     * Bounces off an overlapping stompable actor and damages it.
     */
    private boolean tryPickUp() {
        // Only the first matching actor in the active list is used. Type 57 in animation 3 acts as
        // a platform and is not stomped.
        int idx = GameCanvas.firstActiveActor;
        while (idx != -1) {
            Actor otherActor = GameCanvas.actors[idx];
            if (otherActor.hasFlag(1)
                    && otherActor.state != 4
                    && otherActor.state != 124
                    && otherActor.hasFlag(4)
                    && collidesWith(otherActor, 2)) {
                if (GameData.actorTypes[otherActor.typeIndex] != 57
                        || otherActor.anim != 3) {
                    otherActor.flagged = true;
                    // The hero is snapped to the top edge of the stomped actor, with bounds[1]
                    // converted to 8-bit fixed point.
                    posY = otherActor.posY + (otherActor.sprite.bounds[1] << 8);
                    int velxbak = velX;
                    int velybak = velY;
                    // In state 17 the hero stays put and only the damage below applies; in any
                    // other state it bounces into state 12.
                    if (state != 17) {
                        setFlag(1077936128);
                        enterState(12, -1, true);
                        // Slow falls get a fixed upward speed of -2560. Faster ones rebound at two
                        // thirds of the speed: velY 6000 gives -(12000 / 3) = -4000.
                        if (velybak < 3840) {
                            velY = -2560;
                        } else {
                            velY = -((velybak << 1) / 3);
                        }

                        // Horizontal speed is saved before the state change and put back after it,
                        // so the bounce keeps the run.
                        velX = velxbak;
                        Actor bubble = Actor.spawn(
                                param(16399),
                                posX,
                                posY,
                                facing() == -1);
                        if (bubble != null) {
                            bubble.setAnim(0);
                        }
                    }

                    otherActor.onDamaged(3);
                    return true;
                }
            }
            idx = GameCanvas.nextActive[idx];
        }
        return false;
    }

    /**
     * Tests the attack sides against another actor using the current velocity as probe offset.
     */
    public final boolean collidesWith(Actor other, int sides) {
        // The test uses the next-frame offset from saveOffsets and reads bit 2 of the side mask.
        // The previous probe is restored before returning, so callers see probeX and probeY
        // unchanged.
        saveOffsets();
        int hit = checkHit(other, 2);
        probeX = previousX;
        probeY = previousY;
        return (hit & 2) != 0;
    }

    /**
     * Stores the current probe offsets and replaces them with the velocity-based ones.
     */
    public final void saveOffsets() {
        // The previous values must be restored by the caller, as collidesWith does. A second call
        // before that would overwrite the saved pair.
        previousX = probeX;
        previousY = probeY;
        int xDiff = velX + Actor.offsetOf(dirX);
        int yDiff = velY + Actor.offsetOf(dirY);
        probeX = xDiff;
        probeY = yDiff;
    }

    /**
     * A pendulum. swingStep accelerates toward the centre until the centre check flips its sign,
     * which then slows the outward swing. Starting from initSwing facing left (speed 8, step +2,
     * angle 64), the first update flips the step and gives speed 6 at angle 70. Speed then falls
     * to 4, 2 and 0, reaching angle 76, and the next update reverses at -2.
     */
    public final void updateSwing() {
        if (swingIdle) {
            return;
        }
        // Speed has reached zero against the current direction: the direction flips, both pushes
        // are allowed again, and the next centre pass may damp.
        if ((!swingTowardLeft && swingSpeed >= 0)
                || (swingTowardLeft && swingSpeed <= 0)) {
            swingTowardLeft = !swingTowardLeft;
            swingSpeed = 0;
            swingTurned = true;
            rightSwingReady = true;
            leftSwingReady = true;
        } else if (((swingTowardLeft && swingAngle >= 64)
                || (!swingTowardLeft && swingAngle <= 64))
                && swingTurned) {
            // A pass through the centre at speed 2 or less ends the swing. In state 26 the hero is
            // also snapped to anchorX.
            if (Math.abs(swingSpeed) <= 2) {
                swingIdle = true;
                swingSpeed = 0;
                if (state == 26) {
                    posX = anchorX;
                }
                rightSwingReady = true;
                leftSwingReady = true;
                return;
            }
            // Reversing the step at the centre makes the outward half decelerate, and the angle is
            // reset to exactly 64.
            swingStep = -swingStep;
            swingTurned = false;
            swingAngle = 64;
        }
        swingSpeed += swingStep;
        // The cap keeps the sign, so -20 becomes -15 and 20 becomes 15.
        if (Math.abs(swingSpeed) >= maxSwingSpeed) {
            swingSpeed = swingSpeed > 0 ? maxSwingSpeed : -maxSwingSpeed;
        }
        swingAngle += swingSpeed;
        // The angle is clamped to 0..128 even when a large speed would carry it past an end.
        if (swingAngle < 0) {
            swingAngle = 0;
        } else if (swingAngle > 128) {
            swingAngle = 128;
        }
    }

    /**
     * The swing starts at the centre angle, hanging aimHeight below the anchor. It moves toward
     * the facing side with speed 8 and a step that grows it, and the first updateSwing call then
     * flips the step. The 0x20 flag bit is cleared again on the exits from state 26.
     */
    private void initSwing() {
        posX = anchorX;
        posY = anchorY + (aimHeight << 8);
        swingTowardLeft = facing() == -1;
        swingAngle = 64;
        swingTurned = true;
        swingIdle = false;
        rightSwingReady = true;
        leftSwingReady = true;
        swingSpeed = facing() == -1 ? 8 : -8;
        swingStep = facing() == -1 ? swingAcceleration : -swingAcceleration;
        flags |= 0x20;
    }
}
