/*
 * Runs the per-frame behaviour of several actor kinds. stepState dispatches on
 * GameData.actorTypes[typeIndex]: type 52 is a state machine that picks moves, charges and deaths
 * by weighted random rolls, 57 a patrolling carrier, 59 a one-shot contact hazard, 53 a shuttling
 * block and 58 a projectile spawner. Each kind loads its settings from param() once, while flag
 * 0x40080000 is set, and reacts to flag 0x40100000 in later frames. Positions use fixed point with
 * 8 fractional bits and are shifted by 8 before they are compared with pixel rectangles. Every
 * kind reads or hurts the shared GameCanvas.heroActor and reuses the scratch rectangles
 * Actor.rectA and rectB.
 */
package game.actor;

import game.Collision;
import game.GameCanvas;
import game.data.GameData;
import game.render.Camera;

public final class Monster extends Actor {
    /**
     * Gates movement, animation and state handling for type 52; while it is false the monster
     * still runs physics and deals contact damage.
     */
    private boolean active;
    /**
     * Percent chance of turning around; it starts at 40 and is replaced by param 0x401d during
     * type-52 setup.
     */
    private short turnChance;
    /**
     * Set to 0, 1 or 2 by chooseBehavior; mode 2 makes isTargetInRange skip both its vertical-gap
     * test and its line-of-sight test.
     */
    private short attackMode;
    /**
     * The idle, mode, walk, run, stand and special chances are cumulative thresholds that
     * chooseBehavior tests in that order, so a threshold lower than the one tested before it can
     * never win.
     */
    private short walkChance;
    private short specialChance;
    private short standChance;
    private short runChance;
    private short idleChance;
    private short modeOneChance;
    private short modeTwoChance;
    private short stunTime;
    /**
     * Chase, charge and wait times are in ticks and are multiplied by tickRate() before they are
     * compared with timer.
     */
    private short chaseTime;
    private short chargeTime;
    private short waitTime;
    /**
     * Horizontal pixel reach for tryAttack; attackDistance plays the same role for entering state
     * 9, and dashSpeed for the state-1 roll.
     */
    private short attackRange;
    private short dashSpeed;
    private short recoverTime;
    private short escapeTime;
    private short attackDistance;
    /**
     * Added to GameCanvas.currentScore when the state-4 death animation finishes.
     */
    private short rewardScore;

    /**
     * Indices into vars for type 57: left edge, right edge and travel time.
     */
    private static byte SLOT_START = 0, SLOT_MID = 1, SLOT_END = 2;
    // animation ids per state; entry 4 holds the normal and the alternate death animation
    private static int[][] ANIM_TABLE =
        {{0}, {1}, {}, {2}, {5, 6}, {3, 4}};


    /**
     * Only active and turnChance get non-zero defaults; the other fields wait for the type-52
     * setup in stepState.
     */
    public Monster() {
        active = true;
        turnChance = 40;
    }

    /**
     * While flag 8 is set the actor is stopped, put on the ground and given flags 0x1000001 before
     * the base update runs in the same frame.
     */
    public final boolean update() {
        if (hasFlag(8)) {
            stopMotion();
            snapToGround();
            flags |= 0x1000001;
        }
        return super.update();
    }

    /**
     * Returns false without acting when the base step does; otherwise it runs the branch for this
     * type and returns true, and an unlisted type does nothing.
     */
    public final boolean stepState() {
        if (!super.stepState()) return false;
        switch (GameData.actorTypes[typeIndex]) {
            case 52:
                Monster mon = this;
                // Clearing the flag first makes setup run once; later frames take the else branch.
                // stats[1] and stats[2] both start at param 0x400f, and stats[1] is later tested
                // against zero to pick the death state.
                if (mon.hasFlag(0x40080000)) {
                    mon.clearFlag(0x40080000);
                    mon.stats[1] = mon.stats[2] = mon.param(0x400f);
                    mon.stats[5] = mon.param(0x4010);
                    mon.idleChance = mon.param(0x4011);
                    mon.modeOneChance = mon.param(0x4012);
                    mon.modeTwoChance = mon.param(0x4013);
                    mon.walkChance = mon.param(0x4014);
                    mon.runChance = mon.param(0x4015);
                    mon.standChance = mon.param(0x4017);
                    mon.specialChance = mon.param(0x4018);
                    mon.turnChance = mon.param(0x401d);
                    mon.moveSpeed = mon.param(0x4019);
                    mon.chaseTime = mon.param(0x4020);
                    mon.chargeTime = mon.param(0x4021);
                    mon.waitTime = mon.param(0x4022);
                    mon.attackRange = mon.param(0x4023);
                    mon.dashSpeed = mon.param(0x4024);
                    mon.recoverTime = mon.param(0x4025);
                    mon.escapeTime = mon.param(0x4026);
                    mon.attackDistance = mon.param(0x4027);
                    mon.attackValues[0] = mon.param(0x4029);
                    mon.attackBonus = mon.param(0x4028);
                    mon.stunTime = mon.param(0x402d);
                    mon.rewardScore = mon.param(0x402e);
                    mon.refresh();
                    mon.setState(0);
                } else {
                    // On a hit, stats[1] at or below zero starts death state 4. Otherwise a
                    // pending knockback plays state 11, unless the hero is in state 13, which also
                    // resets blink, and the monster turns to face the hero.
                    if (mon.hasFlag(0x40100000)) {
                        mon.clearFlag(0x40100000);
                        if (mon.stats[1] <= 0) {
                            mon.playAnimation(4, true);
                        } else {
                            if (GameCanvas.heroActor.state == 13) {
                                mon.blink = 0;
                                mon.knockbackPending = false;
                            }
                            if (mon.knockbackPending) {
                                mon.knockbackPending = false;
                                mon.playAnimation(11, true);
                            }
                            mon.clearFlag(0x40100000);
                            mon.sprite.clearFlag(4);
                            mon.sprite.addFlag(8);
                            if (!mon.isFacing(GameCanvas.heroActor)) mon.turnAround();
                        }
                    }

                    // Physics and contact damage run every frame, even while active is false.
                    mon.updatePhysics();
                    mon.checkContact();
                    if (mon.active) {
                        mon.stepMotion(0);
                        mon.animate();
                        // Keeps the monster inside Camera.outerBounds while the camera limits X,
                        // except in state 15.
                        if (Camera.limitX && mon.hasFlag(0x80000040) && mon.state != 15) mon.clampTo(Camera.outerBounds);
                        switch (mon.state) {
                            // Waiting: tryAttack can switch to state 1 at once, and after waitTime
                            // ticks a new behaviour is rolled unless the state is 16.
                            case 0:
                                mon.timer += mon.tickRate();
                                mon.tryAttack();
                                if (mon.state != 16 && mon.timer >= mon.waitTime * mon.tickRate()) mon.chooseBehavior();
                                break;
                            case 1:
                                mon.timer += mon.tickRate();
                                if (mon.state != 16) {
                                    if (mon.isBlocked()) mon.turnAround();
                                    // When the hero is within dashSpeed pixels on the facing side,
                                    // a roll under idleChance switches to state 3.
                                    if (mon.isTargetInRange(mon.dashSpeed, true) && rollChance(mon.idleChance)) mon.playAnimation(3, true);
                                }
                                break;
                            case 2:
                                mon.timer += mon.tickRate();
                                if (mon.isBlocked()) mon.turnAround();
                                // E.g. chargeTime 30 and tickRate 2: timer grows by 2 per frame
                                // and the reroll comes after 30 frames, once timer reaches 60.
                                if (mon.timer >= mon.chargeTime * mon.tickRate()) mon.chooseBehavior();
                                mon.move();
                                break;
                            case 3:
                                // Returns to waiting once the sprite reports flag 4, which the
                                // animation-driven states here wait for before moving on.
                                if (mon.sprite.testFlag(4)) mon.playAnimation(0, true);
                                mon.move();
                                break;
                            case 4:
                                if (mon.sprite.testFlag(4)) {
                                    // Removes the monster and pays rewardScore in the same frame
                                    // the flag appears.
                                    mon.setAlive(false);
                                    GameCanvas.currentScore += mon.rewardScore;
                                }
                                break;
                            case 5:
                                // After the hurt animation, positive stats[1] resumes waiting and
                                // anything else starts the death state.
                                if (mon.sprite.testFlag(4)) {
                                    if (mon.stats[1] > 0) mon.playAnimation(0, true);
                                    else if (mon.stats[1] <= 0) mon.playAnimation(4, true);
                                }
                                break;
                            case 8:
                                // Counts up by one per frame, whatever tickRate is, so a negative
                                // timer delays the reroll until it reaches zero; a timer already
                                // at zero or above rerolls at once.
                                mon.timer++;
                                if (mon.timer >= 0) mon.chooseBehavior();
                                break;
                            case 9:
                                mon.timer += mon.tickRate();
                                // The chase ends after chaseTime ticks, on hitting a wall or on
                                // leaving the ground.
                                if(mon.timer >= mon.chaseTime * mon.tickRate() || mon.hitWall || !mon.grounded) mon.chooseBehavior();
                                break;
                            case 11:
                                // velX times facing() is negative while the monster slides
                                // backward; once the product is zero or positive, horizontal
                                // motion stops. E.g. facing 1 with velX -512 keeps sliding, and
                                // velX 0 stops it.
                                if (mon.velX * mon.facing() >= 0) {
                                    mon.accelX = 0;
                                    mon.velX = 0;
                                }
                                if (mon.sprite.testFlag(4)) mon.chooseBehavior();
                                break;
                            case 6:
                            case 16:
                                if (mon.sprite.testFlag(4)) mon.chooseBehavior();
                                break;
                            // Unlike state 4, this removal pays no score.
                            case 124:
                                if (mon.sprite.testFlag(4)) mon.setAlive(false);
                        }
                    }
                }
                break;
            case 57:
                // carries the hero while it stands on it
                if (hasFlag(0x40080000)) {
                    clearFlag(0x40080000);
                    setState(1);
                    setAnim(0);
                    // Patrol edges are the template rectangle's entries 0 and 2, shifted into the
                    // fixed point of posX; the travel time from param 0x400f is stored unshifted.
                    Actor.templateRect(instanceId, Actor.rectA);
                    vars[0] = Actor.rectA[0] << 8;
                    vars[SLOT_MID] = Actor.rectA[2] << 8;
                    vars[SLOT_END] = param(0x400f);
                } else {
                    animate();
                    checkContact();
                    // A hit in patrol state 1 starts state 5 with anim 1; a second hit while anim
                    // 1 plays switches to anim 2.
                    if (hasFlag(0x40100000)) {
                        if (state == 1) {
                            setState(5);
                            setAnim(1);
                        } else if (state == 5 && anim == 1) setAnim(2);
                        clearFlag(0x40100000);
                    }
                    switch (state) {
                        case 1:
                            // Turns back once posX passes the edge it is heading toward: the right
                            // edge when facing 1, the left edge when facing -1.
                            if ((facing() == 1) && posX >= vars[SLOT_MID]) turnAround();
                            else if ((facing() == -1) && posX <= vars[0]) turnAround();
                            break;
                        case 2:
                            move();
                            timer += tickRate();
                            // Unlike the other timers here, vars[SLOT_END] is not scaled by
                            // tickRate, and timer must exceed it, not just reach it.
                            if (timer > vars[SLOT_END]) {
                                setState(9);
                                setAnim(4);
                            }
                            // A grabbed hero is pinned to this posY plus sprite.bounds[1] in fixed
                            // point, so the hero rides along.
                            if (GameCanvas.heroActor.grabbed == this) GameCanvas.heroActor.posY = posY + (sprite.bounds[1] << 8);
                            break;
                        case 5:
                            // When anim 1 ends, patrol resumes; when anim 2 ends, state 2 starts
                            // travel with anim 3.
                            if (anim == 1) {
                                if(sprite.testFlag(4)) {
                                    setState(1);
                                    setAnim(0);
                                }
                            } else if (anim == 2 && sprite.testFlag(4)) {
                                setState(2);
                                setAnim(3);
                            }
                            break;
                        case 9:
                            if (sprite.testFlag(4)) {
                                setState(10);
                                setAnim(5);
                                // When the return animation ends, the actor jumps to homeX and
                                // homeY, and state 10 then restarts the patrol and calls refresh.
                                posX = homeX;
                                posY = homeY;
                            }
                            break;
                        case 10:
                            if (sprite.testFlag(4)) {
                                setState(1);
                                setAnim(0);
                                refresh();
                            }
                    }
                }
                break;
            case 59:
                // hurts the hero once on contact
                animate();
                if (anim == 1) {
                    move();
                    if (sprite.testFlag(4)) setAlive(false);
                } else if (anim == 0) {
                    // Damage needs the hero's blink at or below zero; either a hit or flagged
                    // switches to anim 1, which moves until it ends and then removes the actor.
                    getRect(1, Actor.rectA);
                    GameCanvas.heroActor.getRect(1, Actor.rectB);
                    if (Collision.rectsOverlap(Actor.rectA, Actor.rectB) && GameCanvas.heroActor.blink <= 0) {
                        GameCanvas.heroActor.onDamaged(1);
                        setAnim(1);
                    } else if(flagged) setAnim(1);
                }
                break;
            case 53:
                // shuttles between the ends of its area, horizontally or vertically
                if (hasFlag(0x40080000)) {
                    clearFlag(0x40080000);
                    // vars[0] picks the axis (0 for X, 1 for Y), vars[3] is the step in fixed
                    // point, vars[5..8] is the template rectangle in pixels, and vars[9] is the
                    // direction: 2 toward larger X, 0 toward smaller X, 3 toward larger Y, 1
                    // toward smaller Y.
                    vars[0] = param(0x400f);
                    vars[3] = (param(0x4010)) << 8;
                    vars[1] = vars[2] = param(0x4011);
                    vars[4] = param(0x4012);
                    Actor.templateRect(instanceId, Actor.rectA);
                    vars[5] = Actor.rectA[0];
                    vars[6] = Actor.rectA[1];
                    vars[7] = Actor.rectA[2];
                    vars[8] = Actor.rectA[3];
                    setState(2);
                    setAnim(0);
                    // Motion starts toward larger X on the X axis and toward smaller Y otherwise.
                    vars[9] = vars[0] == 0 ? 2 : 1;
                } else {
                    animate();
                    checkContact();
                    // A hit starts state 4, which removes the block when its animation ends.
                    if (hasFlag(0x40100000)) {
                        setState(4);
                        setAnim(1);
                        clearFlag(0x40100000);
                    }
                    switch (state) {
                        case 2:
                            if (vars[0] == 0) {
                                // E.g. with edges 100 and 200 and vars[9] at 2, posX gains vars[3]
                                // each frame until posX >> 8 reaches 200; then the first two tests
                                // fail and vars[9] becomes 0, so each reversal costs one frame
                                // without movement.
                                if ((posX >> 8) < vars[7] && (vars[9] == 2)) posX += vars[3];
                                else if ((posX >> 8) > vars[5] && (vars[9] == 0)) posX -= vars[3];
                                else if ((posX >> 8) <= vars[5]) vars[9] = 2;
                                else if ((posX >> 8) >= vars[7]) vars[9] = 0;
                            } else if (vars[0] == 1){
                                if((posY >> 8) < vars[8] && (vars[9] == 3)) posY += vars[3];
                                else if((posY >> 8) > vars[6] && (vars[9] == 1)) posY -= vars[3];
                                else if ((posY >> 8) <= vars[6]) vars[9] = 3;
                                else if ((posY >> 8) >= vars[8]) vars[9] = 1;
                            }
                            break;
                        case 4:
                            if (sprite.testFlag(4)) setAlive(false);
                            break;
                    }
                }
                break;
            case 58:
                // spawns projectiles while the hero is inside its area
                if (hasFlag(0x40080000)) {
                    clearFlag(0x40080000);
                    // vars[0] is the firing interval in ticks and vars[1] the type passed to
                    // Actor.spawn.
                    vars[0] = param(0x400f);
                    vars[1] = param(0x4010);
                    setState(0);
                } else {
                    if (state == 0) {
                        // timer grows even while the hero is outside the area, so a hero entering
                        // after the interval has passed triggers a shot at once.
                        timer += tickRate();
                        Actor.templateRect(instanceId, Actor.rectA);
                        GameCanvas.heroActor.getRect(1, Actor.rectB);
                        // E.g. vars[0] 20 and tickRate 1: the shot starts once timer reaches 21,
                        // because the test is strict.
                        if (Collision.rectsOverlap(Actor.rectA, Actor.rectB) && timer > vars[0] * tickRate()) {
                            timer = 0;
                            setState(3);
                            setAnim(1);
                        }
                    } else if (state == 3) {
                        // On the action frame, spawns at the top-left of rect 2, passing facing()
                        // == -1 as the last argument. spawn can return null. The new actor's
                        // speeds come from its own params, and its X speed takes this actor's
                        // facing sign.
                        if (isActionFrame()) {
                            getRect(2, Actor.rectA);
                            Actor actr = Actor.spawn(vars[1], Actor.rectA[0] << 8, Actor.rectA[1] << 8, facing() == -1);
                            if (actr != null) {
                                actr.setAnim(0);
                                actr.velY = actr.param(0x400f) << 8;
                                actr.accelY = actr.param(0x4010) << 8;
                                actr.velX = (actr.param(0x4011) * (facing())) << 8;
                            }
                        }
                        // Returns to the waiting state when the firing animation ends.
                        if (sprite.testFlag(4)) {
                            setState(0);
                            setAnim(0);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * When the hero is within attackRange pixels on the facing side, switches to state 1 through
     * playAnimation and returns true; callers depend on this state change as well as the result.
     */
    private boolean tryAttack() {
        if (isTargetInRange(attackRange, true)) {
            playAnimation(1, true);
            return true;
        }
        return false;
    }

    // picks the next behaviour from cumulative percentage thresholds
    private void chooseBehavior() {
        Monster mon = this;int randChance;
        // randChance holds the roll first and then an action code. E.g. idleChance 10,
        // modeOneChance 30, roll 20: not below 10 but below 30, so attackMode becomes 1 and the
        // action is 3. A roll at or above specialChance gives -1, which matches no case and
        // changes nothing.
        if (isLess(randChance = Collision.randomPercent(0, 100), mon.idleChance)) {
            mon.attackMode = 0;
            randChance = 3;
        } else {
            if (isLess(randChance, mon.modeOneChance)) {
                mon.attackMode = 1;
                randChance = 3;
            } else if (isLess(randChance, mon.modeTwoChance)) {
                mon.attackMode = 2;
                randChance = 3;
            } else if (isLess(randChance, mon.walkChance)) randChance = 1;
            else if (isLess(randChance, mon.runChance)) randChance = 2;
            else if (isLess(randChance, mon.standChance)) randChance = 0;
            else if (isLess(randChance, mon.specialChance)) randChance = 6;
            else randChance = -1;
        }

        // Action 3 enters state 9 when the hero is within attackDistance; otherwise it rolls again
        // recursively, and the new roll can land on action 3 again.
        switch (randChance) {
            case 0:
                if (mon.tryAttack() && mon.state != 16) {
                    mon.playAnimation(0, true);
                } else if (mon.state != 16) mon.playAnimation(0, true);
                break;
            case 1:
                // Each tryAttack that succeeds already sets state 1, so a later playAnimation call
                // replaces that state.
                if (mon.tryAttack() && mon.isTargetInRange(mon.attackDistance, false) && mon.state != 16) {
                    mon.playAnimation(9, true);
                    break;
                }
                if (mon.tryAttack() && mon.state != 16) {
                    mon.playAnimation(1, true);
                    break;
                }
                if (mon.state != 16) mon.playAnimation(1, true);
                break;
            case 2:
                if (mon.tryAttack() && mon.isTargetInRange(mon.attackDistance, false) && mon.state != 16) {
                    mon.playAnimation(9, true);
                    return;
                }
                if (mon.tryAttack() && mon.state != 16) {
                    mon.playAnimation(2, true);
                    return;
                }
                // With nothing in range, turnChance decides between turning around with state 1
                // and standing in state 0.
                if (rollChance(mon.turnChance) && mon.state != 16) {
                    mon.turnAround();
                    mon.playAnimation(1, true);
                    return;
                }
                if (mon.state != 16) {
                    mon.playAnimation(0, true);
                    return;
                }
                break;
            case 3:
                if (mon.isTargetInRange(mon.attackDistance, false)) mon.playAnimation(9, true);
                else mon.chooseBehavior();
                break;
            case 6:
                mon.playAnimation(6, true);
                break;
            case 9:
                if (rollChance(mon.turnChance)) {
                    mon.turnAround();
                    mon.playAnimation(1, true);
                } else mon.playAnimation(0, true);
                break;
        }
    }

    /**
     * Deals 1 damage only with flag 16 set, this monster outside states 4, 124 and 5, the hero not
     * in state 4, overlapping rect-1 boxes, hero.collidesWith(this, 2) false and the hero's blink
     * at or below zero.
     */
    private void checkContact() {
        if(!hasFlag(16)) return;
        if(state == 4 || state == 124 || state == 5) return;
        if (GameCanvas.heroActor.state == 4) return;
        getRect(1,Actor.rectA);
        GameCanvas.heroActor.getRect(1,Actor.rectB);
        if (Collision.rectsOverlap(Actor.rectA, Actor.rectB) && (!GameCanvas.heroActor.collidesWith(this,2))) {
            if (GameCanvas.heroActor.blink <= 0) GameCanvas.heroActor.onDamaged(1);
        }
    }

    /**
     * True when the random percent is strictly below chance.
     */
    private static boolean rollChance(int chance) { return Collision.randomPercent(0, 100) < chance; }

    private static boolean isLess(int num1, int num2) { return num1 < num2; }

    /**
     * Works in whole pixels. With faceCheck, the hero must be to the left exactly when flag
     * 0x80000001 is set. Unless attackMode is 2, the test fails on a vertical gap of 47 pixels or
     * more, and it also fails when the lines from the monster, lowered by sprite.bounds[1], to
     * both hero points at param(3) and param(1) are blocked. E.g. mX 100 and tX 140 pass with
     * range 40 but fail with range 39.
     */
    private boolean isTargetInRange(int range, boolean faceCheck) {
        Actor actor = GameCanvas.heroActor;
        int mX = posX >> 8;
        int mY = posY >> 8;
        int tX = actor.posX >> 8;
        int tY = actor.posY >> 8;

        if (faceCheck) {
            boolean facingHero = mX > tX;
            if (facingHero != hasFlag(0x80000001)) return false;
        }
        if (attackMode != 2 && Math.abs(tY - mY) >= 47) return false;
        mY += sprite.bounds[1];
        if (attackMode != 2 && !Collision.isLineClear(mX, mY, tX, tY + actor.param(3)) && !Collision.isLineClear(mX, mY, tX, tY + actor.param(1)))
            return false;

        return !(Math.abs(mX - tX) > range);
    }

    /**
     * Sets state idx and flag 0x40400000, then picks the animation from ANIM_TABLE; index 4 takes
     * the second entry when useAltDeath is set. Index 11 keeps the current animation. Any other
     * index, such as 9 or 6, still changes the state but keeps the animation and returns false.
     */
    private boolean playAnimation(int idx, boolean flag) {
        super.setState(idx);
        setFlag(0x40400000);
        switch (idx) {
            case 0:
                setAnim(ANIM_TABLE[0][0]);
                break;
            case 1:
                setAnim(ANIM_TABLE[1][0]);
                break;
            case 3:
                setAnim(ANIM_TABLE[3][0]);
                break;
            case 4:
                if(useAltDeath) setAnim(ANIM_TABLE[4][1]);
                else setAnim(ANIM_TABLE[4][0]);
                break;
            case 5:
                setAnim(ANIM_TABLE[5][0]);
                break;
            case 11:
                break;
            default:
                return false;
        }
        return true;
    }
}
