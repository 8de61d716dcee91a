/*
 * Runs the behaviour of many level objects from one actor class, picking the branch for each tick
 * from GameData.actorTypes[typeIndex]: camera zones, scroll controllers, spike triggers, gates,
 * spike hazards, moving platforms, springs, rails, switchers, crumbling ledges, collectibles, a
 * timed panel, bulbs and two end-of-level markers. initialize raises a setup flag, and every case
 * tests it on its first update to copy its editor parameters from param() into vars or fields and
 * then clear it. Later ticks run each case's state machine. The cases read and write shared static
 * state, such as GameCanvas.heroActor, the Camera bounds and limits, Actor.cameraFlags and focus,
 * and the static actor references declared here, so instances influence one another through it.
 * render draws rails segment by segment and passes all other types to the base renderer followed
 * by the screen effects.
 */
package game.actor;

import app.core.gfx.dialog.Dialog;
import app.text.Trig;
import game.Collision;
import game.GameCanvas;
import game.data.GameData;
import game.render.Camera;
import game.render.ScreenEffects;

import javax.microedition.lcdui.Graphics;

/**
 * One subclass serves every type listed in the switch, so each instance carries the fields of all
 * behaviours but uses only those of its own case. Per-case data lives mostly in the inherited vars
 * array. The fields declared here cover the spring velocities, the pause counter of the linear
 * sweep and the animation a collectible restores.
 */
public final class ScriptedActor extends Actor {

    /**
     * Spawn slots of the camera zone (case 3): vars[13..15] are the actor types spawned,
     * vars[19..21] their tick counters and vars[16..18] their intervals; vars[22] caps the spawn count.
     */
    public static final byte SPAWN_CAP = 22;
    public static final byte SPAWN1_TYPE = 13;
    public static final byte SPAWN1_TIMER = 19;
    public static final byte SPAWN1_INTERVAL = 16;
    public static final byte SPAWN2_TYPE = 14;
    public static final byte SPAWN2_TIMER = 20;
    public static final byte SPAWN2_INTERVAL = 17;
    public static final byte SPAWN3_TYPE = 15;
    public static final byte SPAWN3_TIMER = 21;
    public static final byte SPAWN3_INTERVAL = 18;
    /**
     * Animation numbers for the moving platform. Row 0 is used whenever it rests in state 0, and
     * row 1 when it sets off in state 1.
     */
    private static final byte[][] STATE_TABLE = {{0}, {1}};
    // Screen offset of the score counter that collected items fly to
    private static final int SCORE_COUNTER_X = 201;
    private static final int SCORE_COUNTER_Y = 2;
    private int dashX;       // launch velocity x of the spring (case 34)
    private int dashY;       // launch velocity y of the spring (case 34)
    private int altDashX;    // launch velocity x used when the hero's previous state is 17
    private int altDashY;    // launch velocity y used when the hero's previous state is 17; also the hero's launchVel

    /**
     * Tick counter for the pause at each end of a linear sweep (case 32).
     */
    private int frameCounter;
    /**
     * Animation restored after the collect animation of a case 44 pickup has finished.
     */
    private int savedState;
    /**
     * Shared by all instances: the actor last spawned by a spike trigger. The next trigger to fire
     * removes it before spawning its own, so a new trigger replaces the previous spawn.
     */
    private static Actor spawnedActor;
    /**
     * Shared by all instances: the tagged actor released by a spike trigger. While it is non-null,
     * no trigger releases another. The setup of any spike trigger resets it to null.
     */
    private static Actor linkedActor;
    /**
     * Shared by all scroll controllers: the actor spawned at the screen edge. It is set to null
     * only in a controller's setup, so each setup allows one edge spawn, whichever scrolling state
     * makes it.
     */
    private static Actor scrollSpawn;


    /**
     * A negative frameCounter means no end pause is running. The linear sweep raises it to 0 on
     * the first tick it waits at an end.
     */
    public ScriptedActor() {
        frameCounter = -1;
    }

    /**
     * With flag 8 set, the actor is snapped to the ground and given extra flag bits before the
     * base initialization. The last step raises the flag that every case in update tests, so the
     * first update afterwards runs that case's one-time setup.
     */
    public final void initialize() {
        if (hasFlag(8)) {
            snapToGround();
            flags |= 0x1000001;
        }
        super.initialize();
        setFlag(1074266112);
    }

    public final boolean update() {
        // A false result from the base update ends the tick before any behaviour runs, and that
        // false is returned to the caller.
        if (!super.update()) return false;

        // The label lets the moving platform leave the whole switch from inside its own inner
        // switch, which skips the riding code at the end of that case.
        dispatch:
        switch (GameData.actorTypes[typeIndex]) {
            case 3:
                // ──────────────────────────────────────────────────────────────────
                // CASE 3 — camera zone
                //   vars[4] != 0: lock the camera to this zone while the hero is inside it
                //                 (vars[8..11] == 0 open the matching edge, vars[12] == 1 clamps)
                //   vars[5] != 0: widen the view by vars[6] on contact and spawn from the
                //                 three slots until no enabled actor is left in the widened area
                //   otherwise:    steer the camera (vars[0]/vars[1] follow x/y, vars[2]/vars[3] flags)
                // ──────────────────────────────────────────────────────────────────
            {
                ScriptedActor zone = this;
                // Setup copies the zone's parameters into vars once. Unlike most cases, it does
                // not end the tick, so the zone acts in the same update.
                if (hasFlag(1074266112)) {
                    zone.vars[0] = zone.param(16399);
                    zone.vars[1] = zone.param(16400);
                    zone.vars[2] = zone.param(16401);
                    zone.vars[3] = zone.param(16402);
                    zone.vars[4] = zone.param(16403);
                    zone.vars[5] = zone.param(16406);
                    zone.vars[6] = zone.param(16404);
                    zone.vars[7] = zone.param(16405);
                    zone.vars[8] = zone.param(16407);
                    zone.vars[9] = zone.param(16408);
                    zone.vars[10] = zone.param(16409);
                    zone.vars[11] = zone.param(16410);
                    zone.vars[12] = zone.param(16411);
                    zone.vars[SPAWN1_TYPE] = zone.param(16412);
                    zone.vars[SPAWN1_INTERVAL] = zone.param(16413);
                    zone.vars[SPAWN2_TYPE] = zone.param(16414);
                    zone.vars[SPAWN2_INTERVAL] = zone.param(16415);
                    zone.vars[SPAWN3_TYPE] = zone.param(16416);
                    zone.vars[SPAWN3_INTERVAL] = zone.param(16417);
                    zone.vars[SPAWN_CAP] = zone.param(16418);
                    zone.vars[24] = zone.param(16419);
                    // A non-negative vars[24] is an actor tag. When that tag has a live slot, the
                    // actor becomes Actor.lastSpawned, which spawnTick later inspects.
                    if (zone.vars[24] >= 0 && GameCanvas.slotById[zone.vars[24]] >= 0) {
                        Actor.lastSpawned = GameCanvas.actors[GameCanvas.slotById[zone.vars[24]]];
                    }
                    zone.clearFlag(1074266112);
                }

                // Lock mode first drops this zone's claim when the camera is locked but the hero
                // no longer overlaps the zone's template rectangle.
                if (zone.vars[4] != 0) {
                    Actor.templateRect(zone.instanceId, Actor.rectA);
                    GameCanvas.heroActor.getRect(1, Actor.rectB);
                    if (Camera.limitY && !Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                        zone.engaged = false;
                    }
                    // The scan walks the active-actor list and stops at the first actor still
                    // marked engaged. If one is found, the lock stays and the switch is left at
                    // once, skipping the cameraFlags update and the spawn code below. If none is
                    // found, limitY is cleared so this zone can take the lock.
                    boolean otherEngaged = false;
                    int scanSlot = GameCanvas.firstActiveActor;
                    while (scanSlot >= 0) {
                        Actor other = GameCanvas.actors[scanSlot];
                        if (GameData.actorTypes[zone.typeIndex] == 3 && other.engaged) {
                            otherEngaged = true;
                            break;
                        }
                        scanSlot = GameCanvas.nextActive[scanSlot];
                    }
                    if (!otherEngaged) {
                        Camera.limitY = false;
                    }
                    if (otherEngaged) {
                        break;
                    }
                    Actor.templateRect(zone.instanceId, Actor.rectA);
                    GameCanvas.heroActor.getRect(1, Actor.rectB);
                    // The zone engages only while no lock is held and the hero overlaps it.
                    // innerBounds takes the zone rectangle as left, top, right, bottom. Each edge
                    // whose vars[8..11] entry is 0 is then pushed out to the map border, so with
                    // vars[8] = 0 and vars[9] = 0 the camera is bounded only vertically.
                    if (!Camera.limitY && Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                        Camera.limitY = true;
                        zone.engaged = true;
                        Actor.templateRect(zone.instanceId, Actor.rectA);
                        System.arraycopy(Actor.rectA, 0, Camera.innerBounds, 0, 4);
                        if (zone.vars[8] == 0) {
                            Camera.innerBounds[0] = 0;
                        }
                        if (zone.vars[9] == 0) {
                            Camera.innerBounds[2] = (short) (GameCanvas.mapRenderer.tiles.width - 1);
                        }
                        if (zone.vars[10] == 0) {
                            Camera.innerBounds[1] = 0;
                        }
                        if (zone.vars[11] == 0) {
                            Camera.innerBounds[3] = (short) (GameCanvas.mapRenderer.tiles.height - 1);
                        }
                        // Any vars[12] value other than 1 turns clamping off. The choice is made
                        // only at the moment the zone engages.
                        if (zone.vars[12] == 1) {
                            Camera.setClamped(true);
                        } else {
                            Camera.setClamped(false);
                        }
                    }
                } else if (zone.vars[5] != 0) {
                    // Arena mode uses contact through touches rather than the rectangle test. On
                    // the first contact, the current view is copied to outerBounds and widened by
                    // vars[6] on both sides. Later contacts keep the saved area because limitX is
                    // already set. Example: a view spanning x 100 to 276 with vars[6] = 40 becomes
                    // 60 to 316.
                    if (zone.touches(GameCanvas.heroActor)) {
                        if (!Camera.limitX) {
                            System.arraycopy(Camera.viewRect, 0, Camera.outerBounds, 0, 4);
                            Camera.outerBounds[0] -= zone.vars[6];
                            Camera.outerBounds[2] += zone.vars[6];
                        }
                        Camera.limitX = true;
                    }
                } else {
                    // Steering mode works against the template rectangle. When the hero is outside
                    // it, a zone that follows on an axis (vars[0] or vars[1] set) clears all
                    // camera flags and the tick ends there. A zone using only vars[2] and vars[3]
                    // leaves the flags alone.
                    Actor.templateRect(zone.instanceId, Actor.rectA);
                    GameCanvas.heroActor.getRect(1, Actor.rectB);
                    if (!Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                        if (zone.vars[5] == 0 && (zone.vars[0] != 0 || zone.vars[1] != 0)) {
                            Actor.cameraFlags = 0;
                        }
                        break;
                    }
                    // With neither follow flag set, the low four bits of vars[2] and vars[3] are
                    // ORed in as two fields, so vars[2] = 3 and vars[3] = 5 add 0x305. Otherwise
                    // the zone's pixel position becomes the focus on each flagged axis, with one
                    // bit for both axes, one for x only and one for y only.
                    if (zone.vars[0] == 0 && zone.vars[1] == 0) {
                        Actor.cameraFlags |= (zone.vars[2] & 0xf) << 8 | zone.vars[3] & 0xf;
                    } else if (zone.vars[0] != 0 && zone.vars[1] != 0) {
                        Actor.focusX = zone.posX >> 8;
                        Actor.focusY = zone.posY >> 8;
                        Actor.cameraFlags |= 0x8000000;
                    } else if (zone.vars[0] != 0) {
                        Actor.cameraFlags |= 0x2000000;
                        Actor.focusX = zone.posX >> 8;
                    } else if (zone.vars[1] != 0) {
                        Actor.cameraFlags |= 0x4000000;
                        Actor.focusY = zone.posY >> 8;
                    }
                }

                // This is reached in every mode except the lock path that yields to another
                // engaged actor and the steering path with the hero outside. On each such tick,
                // the zone's animation number is packed into the flags from bit 24 upward.
                Actor.cameraFlags |= zone.anim << 24;

                // While the widened area is active, the three slots tick as long as vars[23] does
                // not exceed vars[22]. spawnTick also applies the cap on Actor.spawnCount itself.
                if (zone.vars[5] != 0 && Camera.limitX) {
                    if (zone.vars[23] <= zone.vars[SPAWN_CAP]) {
                        zone.spawnTick(SPAWN1_TYPE, SPAWN1_TIMER, SPAWN1_INTERVAL);
                        zone.spawnTick(SPAWN2_TYPE, SPAWN2_TIMER, SPAWN2_INTERVAL);
                        zone.spawnTick(SPAWN3_TYPE, SPAWN3_TIMER, SPAWN3_INTERVAL);
                    }
                    // Release the widened view once no enabled actor is left inside it.
                    boolean areaClear = true;
                    // An actor keeps the area occupied when it has flag 1 and a sprite, its sprite
                    // bounds moved to its pixel position overlap outerBounds, it has the first
                    // tested flag mask but not the second, and it is enabled. A single such actor
                    // is enough to keep the area.
                    for (int scanSlot = GameCanvas.firstActiveActor; scanSlot != -1;
                         scanSlot = GameCanvas.nextActive[scanSlot]) {
                        Actor other = GameCanvas.actors[scanSlot];
                        if (other != null && other.hasFlag(1) && other.sprite != null) {
                            System.arraycopy(other.sprite.bounds, 0, Actor.rectA, 0, 4);
                            Collision.offsetRect(Actor.rectA, other.posX >> 8, other.posY >> 8);
                            if (Collision.rectsOverlap(Camera.outerBounds, Actor.rectA) && other.hasFlag(-2147483584)
                                    && !other.hasFlag(-2147483616) && other.enabled) {
                                areaClear = false;
                                break;
                            }
                        }
                    }
                    // Releasing resets the shared spawn count and camera flags, removes the zone
                    // and zeroes its follow flags. Because the zone is removed, each zone instance
                    // runs its arena only once.
                    if (areaClear && Camera.limitX) {
                        Camera.limitX = false;
                        Actor.spawnCount = 0;
                        zone.setAlive(false);
                        Actor.cameraFlags = 0;
                        zone.vars[0] = 0;
                        zone.vars[1] = 0;
                    }
                }
            }
            break;

            case 4:
                // ──────────────────────────────────────────────────────────────────
                // CASE 4 — scroll controller
                //   vars[0]  = start state (-1 = state 0)
                //   vars[1]  = vertical scroll step (<<8), used in state 2
                //   vars[2]  = horizontal scroll step (<<8), used in state 3
                //   vars[3]  = actor type spawned at the screen edge while scrolling
                // ──────────────────────────────────────────────────────────────────
            {
                ScriptedActor roller = this;
                // Parameter 16400 goes to the horizontal step vars[2] and 16401 to the vertical
                // step vars[1]. Both are shifted into the 8-bit fixed-point scale used for
                // positions. Setup ends the tick after choosing the start state and moving the
                // controller to layer 2.
                if (hasFlag(1074266112)) {
                    roller.clearFlag(1074266112);
                    roller.vars[0] = roller.param(16399);
                    roller.vars[2] = roller.param(16400) << 8;
                    roller.vars[1] = roller.param(16401) << 8;
                    roller.vars[3] = roller.param(16402);
                    // Clearing the shared reference allows one new edge spawn for this controller.
                    scrollSpawn = null;
                    if (roller.vars[0] == -1) {
                        roller.setState(0);
                    } else {
                        roller.setState(roller.vars[0]);
                    }
                    roller.setFlag(-2147483644);
                    roller.setLayer((short) 2, roller.zOrder);
                    break;
                }

                // This case never changes the state after setup, so a controller keeps one mode
                // for its whole life. State 0 releases the camera and removes the controller on
                // its first regular tick.
                if (roller.state == 0) {
                    // State 0 — release the camera and remove the controller.
                    Actor.cameraFlags = 0;
                    roller.setAlive(false);

                } else if (roller.state == 1) {
                    // State 1 — the camera follows the controller.
                    Camera.setViewCenter(Camera.viewCenterX, roller.posY >> 8);
                    Actor.focusX = roller.posX >> 8;
                    Actor.focusY = roller.posY >> 8;
                    Actor.cameraFlags |= 0x8000000;

                } else if (roller.state == 2) {
                    // State 2 — vertical scroll.
                    if (roller.vars[1] != 0) {
                        // When the controller lies below the view centre (larger y), it is first
                        // moved up to the centre, then stepped. Example: view centre 300,
                        // controller at pixel 310 and step -512 give a new position at pixel 298,
                        // which becomes the new view centre.
                        if (Camera.viewCenterY < (roller.posY >> 8)) {
                            roller.posY = Camera.viewCenterY << 8;
                        }
                        roller.posY += roller.vars[1];
                        Camera.setViewCenter(Camera.viewCenterX, roller.posY >> 8);
                        Actor.cameraFlags |= 0x20000000;
                    }
                    // One actor of type vars[3] is spawned at a fixed offset from the camera
                    // position. Afterwards scrollSpawn stays set and blocks further spawns from
                    // any controller until some controller's setup clears it.
                    if (roller.vars[3] > 0 && scrollSpawn == null) {
                        int spawnX = (Camera.cameraX + 88) << 8;
                        int spawnY = (Camera.cameraY + 220 + 50) << 8;
                        scrollSpawn = Actor.spawn(roller.vars[3], spawnX, spawnY, false);
                        Actor.templateRect(roller.vars[3], Actor.rectA);
                    }
                    // checkBounds marks the hero as out of view once the scroll has left it behind
                    // on the side the view is moving away from.
                    roller.checkBounds();

                } else if (roller.state == 3) {
                    // State 3 — horizontal scroll, stopped at the map edges.
                    if (roller.vars[2] != 0) {
                        // As in the vertical mode, a controller to the right of the view centre is
                        // first pulled back to it before the step is added.
                        if (Camera.viewCenterX < (roller.posX >> 8)) {
                            roller.posX = Camera.viewCenterX << 8;
                        }
                        // halfW is the view centre minus 88. A step heading toward a map edge is
                        // set to 0 once that value reaches 0 on the left, or tiles.width minus 177
                        // on the right. Because the block runs only while vars[2] is non-zero,
                        // horizontal scrolling then stops for good. Example: with tiles.width 800,
                        // a rightward scroll stops once the centre reaches 711.
                        int halfW = Camera.viewCenterX - 88;
                        if (halfW <= 0 && roller.vars[2] < 0) {
                            roller.vars[2] = 0;
                        } else if (halfW >= GameCanvas.mapRenderer.tiles.width - 176 - 1 && roller.vars[2] > 0) {
                            roller.vars[2] = 0;
                        }
                        roller.posX += roller.vars[2];
                        Camera.setViewCenter(roller.posX >> 8, Camera.viewCenterY);
                        Actor.cameraFlags |= 0x40000000;
                    }
                    if (roller.vars[3] > 0 && scrollSpawn == null) {
                        int rollerSX = (Camera.cameraX + 88) << 8;
                        int rollerSY = (Camera.cameraY + 220) << 8;
                        scrollSpawn = Actor.spawn(roller.vars[3], rollerSX, rollerSY, false);
                    }
                    roller.checkBounds();
                }
            }
            break;

            case 5:
                // ──────────────────────────────────────────────────────────────────
                // CASE 5 — SpikeTrigger
                //   vars[0]  = actor type spawned once on hero contact
                //   vars[1]  = trigger guard — prevents re-triggering after the first contact
                //   vars[2]  = tag of the actor released on contact
                // ──────────────────────────────────────────────────────────────────
            {
                Actor actor = this;
                // Setup also resets the shared linked actor, so after any trigger's setup the next
                // contact may release one again.
                if (hasFlag(1074266112)) {
                    actor.clearFlag(1074266112);
                    linkedActor = null;
                    actor.vars[0] = actor.param(16399);
                    actor.vars[2] = actor.param(16400);
                    break;
                }

                // This branch runs on the first contact only, because vars[1] becomes 1 and is
                // never cleared here. The previous trigger spawn, which may belong to another
                // trigger, is removed. The new spawn at this trigger's position is kept in the
                // shared reference, and the view centres on the trigger.
                if (actor.touches(GameCanvas.heroActor) && actor.vars[1] == 0) {
                    actor.setFlag(-2147483136);
                    actor.vars[1] = 1;
                    if (spawnedActor != null) {
                        spawnedActor.setAlive(false);
                    }
                    Actor spawned = Actor.spawn(actor.vars[0], actor.posX, actor.posY, false);
                    if (spawned != null) {
                        spawned.clearFlag(-2147483640);
                        spawnedActor = spawned;
                    }
                    Camera.setViewCenter(actor.posX >> 8, actor.posY >> 8);
                }
                // This branch is independent of the first-contact guard. On any contact, if
                // vars[2] is a positive tag with a live slot and no actor is linked yet, that
                // actor has flag bits cleared and moves to layer 2 with this trigger's z-order.
                if (actor.touches(GameCanvas.heroActor) && actor.vars[2] > 0 && linkedActor == null
                        && GameCanvas.slotById[actor.vars[2]] >= 0) {
                    linkedActor = GameCanvas.actors[GameCanvas.slotById[actor.vars[2]]];
                    linkedActor.clearFlag(-2147483616);
                    linkedActor.setLayer((short) 2, actor.zOrder);
                    linkedActor.clearFlag(-2147483640);
                }
                break;
            }

            case 31:
                // ──────────────────────────────────────────────────────────────────
                // CASE 31 — GateMechanism
                //   vars[0]  = ticks before opening (and in state 1 when vars[3] == 0)
                //   vars[1]  = ticks spent in state 3 before resetting
                //   vars[2]  = ticks held open in state 1 when vars[3] == 1
                //   vars[3]  = 1: advances only while the hero touches it, 0: advances on its own
                // ──────────────────────────────────────────────────────────────────
            {
                Actor gate = this;
                if (hasFlag(1074266112)) {
                    gate.clearFlag(1074266112);
                    // The contact mode vars[3] comes from the first parameter, and the three tick
                    // counts come from the next three.
                    gate.vars[0] = gate.param(16400);
                    gate.vars[1] = gate.param(16401);
                    gate.vars[2] = gate.param(16402);
                    gate.vars[3] = gate.param(16399);
                    gate.setState(0);
                    break;
                }
                Hero hero = GameCanvas.heroActor;
                // Every threshold compares timer with a tick count multiplied by tickRate(), so
                // the vars hold tick counts. Example: vars[0] = 20 with a tickRate of 2 leaves the
                // wait on the 21st counted tick from zero, when timer first passes 40.
                switch (gate.state) {
                    case 0: // WAITING_TRIGGER
                        // Mode 1 counts only on ticks with contact, but state 0 keeps the count
                        // between contacts. Mode values other than 0 and 1 never leave state 0 or
                        // state 1.
                        if (gate.vars[3] == 1) {
                            // Wait for hero contact, then advance after vars[0] ticks
                            if (gate.touches(hero)) {
                                gate.timer += gate.tickRate();
                                if (gate.timer > gate.vars[0] * gate.tickRate()) {
                                    gate.setState(1); // OPENING
                                    gate.setAnim(1);
                                    gate.sprite.addFlag(8);
                                }
                            }
                        } else if (gate.vars[3] == 0) {
                            // Auto-advance after vars[0] ticks regardless of contact
                            gate.timer += gate.tickRate();
                            if (gate.timer > gate.vars[0] * gate.tickRate()) {
                                gate.setState(1); // OPENING
                                gate.setAnim(1);
                                gate.sprite.addFlag(8);
                            }
                        }
                        break;

                    case 1: // OPENING
                        if (gate.vars[3] == 1) {
                            // Wait for hero contact, then transition to CLOSING after vars[2] ticks
                            if (gate.touches(hero)) {
                                gate.timer += gate.tickRate();
                                if (gate.timer > gate.vars[2] * gate.tickRate()) {
                                    gate.timer = 0;
                                    gate.setState(2); // CLOSING
                                    gate.setAnim(1);
                                    gate.sprite.addFlag(8);
                                }
                            } else {
                                gate.timer = 0; // stall accumulation while hero is away
                            }
                        } else if (gate.vars[3] == 0) {
                            // Auto-advance after vars[0] ticks
                            gate.timer += gate.tickRate();
                            if (gate.timer > gate.vars[0] * gate.tickRate()) {
                                gate.timer = 0;
                                gate.setState(2); // CLOSING
                                gate.setAnim(1);
                                gate.sprite.addFlag(8);
                            }
                        }
                        break;

                    case 2: // CLOSING
                        // Closing lasts a fixed 10 counted ticks, whatever the parameters say.
                        gate.timer += gate.tickRate();
                        if (gate.timer > 10 * gate.tickRate()) {
                            gate.setState(3); // SLAMMING
                            gate.setAnim(2);
                        }
                        break;

                    case 3: // SLAMMING — moves until vars[1] ticks have passed, then returns home
                        gate.timer += gate.tickRate();
                        if (gate.timer > gate.vars[1] * gate.tickRate()) {
                            gate.setState(0); // back to WAITING_TRIGGER
                            gate.setAnim(0);
                            gate.posX = gate.homeX;
                            gate.posY = gate.homeY;
                        }
                        // move() runs on every tick of this state, including the tick that puts
                        // the gate back at its home position.
                        gate.move();
                        gate.sprite.addFlag(8);
                        break;

                    default:
                        break;
                }
            }
            break;

            case 32:
                // ──────────────────────────────────────────────────────────────────
                // CASE 32 — SpikeHazard
                //   vars[0]  = sub-type: 0&1 = linear sweep, 2 = radial arm,
                //              3 = horizontal shooter, 4 = vertical shooter
                //   vars[1]  = LINEAR: sweep limit (+/-)
                //   vars[2]  = LINEAR: pause ticks at each end of the sweep
                //   vars[3]  = LINEAR: live direction (1 = decreasing)
                //   vars[4]  = LINEAR: live position; RADIAL: live rotation angle
                //   vars[5]  = RADIAL: spike count per revolution
                //   vars[6]  = RADIAL: angle step per tick
                //   vars[7]  = LINEAR: y offset of the hit probe
                //   vars[8]  = SHOOTER: ticks in animation 1 before firing
                //   vars[9]  = SHOOTER: ticks in animation 3 before restarting
                //   stats[5] = damage dealt to the hero
                // ──────────────────────────────────────────────────────────────────
            {
                ScriptedActor spike = this;
                // Setup reads sweep type, limit, pause, spike count, probe y, angle step, both
                // shooter delays and damage, then starts animation 1 and ends the tick.
                if (hasFlag(1074266112)) {
                    spike.clearFlag(1074266112);
                    spike.vars[0] = spike.param(16399);
                    spike.vars[1] = spike.param(16400);
                    spike.vars[2] = spike.param(16401);
                    spike.vars[5] = spike.param(16402);
                    spike.vars[7] = spike.param(16403);
                    spike.vars[6] = spike.param(16404);
                    spike.vars[8] = spike.param(16405);
                    spike.vars[9] = spike.param(16406);
                    spike.stats[5] = spike.param(16407);
                    spike.setAnim(1);
                    break;
                }

                // Animation 0 is never kept: each tick replaces it with 1 before the sub-type
                // runs.
                if (spike.anim == 0) {
                    spike.setAnim(1);
                }

                if (spike.vars[0] == 0 || spike.vars[0] == 1) {
                    // SpikeHazard LINEAR — single spike that sweeps back and forth,
                    // pausing at each end before turning.
                    if (spike.vars[4] == -spike.vars[1] || spike.vars[4] == spike.vars[1]) {
                        int animThreshold = spike.vars[2];
                        if (spike.frameCounter < 0) {
                            spike.frameCounter = 0;
                        }
                        boolean flip;
                        if (++spike.frameCounter < animThreshold) {
                            flip = false;
                        } else {
                            spike.frameCounter = 0;
                            flip = true;
                        }
                        if (!flip) {
                            if (spike.anim != 2) {
                                spike.setAnim(2);
                            }
                            break;
                        }
                        if (spike.anim != 3) {
                            spike.setAnim(3);
                        }
                        // The new direction follows the side reached: at the positive limit the
                        // sweep counts down, and at the negative limit it counts up. On the
                        // turning tick the position moves one step, but no hit probe runs.
                        spike.vars[3] = (short) (spike.vars[4] > 0 ? 1 : 0);
                    } else {
                        // Between the ends, the hit probe receives the live position and vars[7].
                        // The hero is damaged only when the probe reports the hero itself.
                        if (spike.hitTest(spike.vars[4], spike.vars[7], true, 65280)
                                == GameCanvas.heroActor) {
                            spike.tryShoot();
                        }
                    }
                    if (spike.vars[3] == 1) {
                        spike.vars[4]--;
                    } else {
                        spike.vars[4]++;
                    }

                } else if (spike.vars[0] == 2) {
                    // SpikeHazard RADIAL — spikes spaced evenly around a rotating hub.
                    if (spike.vars[5] > 0) {
                        // spikeCount is the angle between neighbouring arms, not a count. Example:
                        // vars[5] = 4 gives 90, so arms sit at the rotation angle plus 0, 90, 180
                        // and 270. Each arm probes with unit components from Trig for its angle,
                        // the second one negated. Any arm that reports the hero damages it, so
                        // several arms can hit in one tick.
                        int spikeCount = 360 / spike.vars[5];
                        for (int ei = 0; ei < spike.vars[5]; ei++) {
                            int radialDx = Trig.unit(1, spike.vars[4] + spikeCount * ei);
                            int radialDy = -Trig.unit(0, spike.vars[4] + spikeCount * ei);
                            Actor hit = spike.hitTest(radialDx, radialDy, true, 16737677);
                            if (hit == GameCanvas.heroActor) {
                                spike.tryShoot();
                            }
                        }
                        spike.vars[4] += spike.vars[6];
                        // The angle is wrapped after each step. Example: 350 with a step of 15
                        // gives 365, which becomes 5. A step of -10 from 5 gives -5, which becomes
                        // 355. Reaching exactly 0 first becomes 360 and then 0 again.
                        if (spike.vars[4] <= 0) {
                            spike.vars[4] += 360;
                        }
                        if (spike.vars[4] >= 360) {
                            spike.vars[4] -= 360;
                        }
                    }

                } else if (spike.vars[0] == 3 || spike.vars[0] == 4) {
                    // Shooter cycle: animation 1 waits vars[8] ticks, then animation 2 plays once,
                    // and its end (sprite flag 4) resets the timer. Animation 3 then waits vars[9]
                    // ticks before looping back to 1. Only ticks outside animations 1 and 2 reach
                    // the hit probe, so the hazard hurts during animation 3 and on the tick it
                    // switches back.
                    spike.timer++;
                    if (spike.anim == 1) {
                        if (spike.timer > spike.vars[8]) {
                            spike.setAnim(2);
                        }
                        break;
                    }
                    if (spike.anim == 2) {
                        if (spike.sprite.testFlag(4)) {
                            spike.timer = 0;
                            spike.setAnim(3);
                        }
                        break;
                    }
                    if (spike.anim == 3 && spike.timer > spike.vars[9]) {
                        spike.timer = 0;
                        spike.setAnim(1);
                    }

                    // The probe offset is 256 along x for sub-type 3 or along y for sub-type 4.
                    // For y, the sign follows the tested flag.
                    int slideVx = 0;
                    int slideVy = 0;
                    if (spike.vars[0] == 3) {
                        if (spike.hasFlag(-2147483647)) {
                            slideVx = -256;
                        } else {
                            slideVx = 256;
                        }
                        slideVy = 0;
                    } else if (spike.vars[0] == 4) {
                        slideVx = 0;
                        if (spike.hasFlag(-2147483647)) {
                            slideVy = -256;
                        } else {
                            slideVy = 256;
                        }
                    }
                    Actor hit = spike.hitTest(spike.hasFlag(-2147483647) ? -slideVx : slideVx,
                            slideVy, true, 16711680);
                    if (hit == GameCanvas.heroActor) {
                        spike.tryShoot();
                    }
                }
            }
            break;

            case 33:
                // ──────────────────────────────────────────────────────────────────
                // CASE 33 — moving platform
                //   vars[0]  = travel style: 0 = starts when ridden or moved, 1 = starts after
                //              vars[4] ticks, 2 = shuttles between two waypoints
                //   vars[1]  = speed
                //   vars[2]  = travel distance (styles 0 and 1)
                //   vars[3]  = direction: 0=up, 1=down, 2=left, 3=right
                //   vars[4]  = wait ticks
                //   vars[5]  = end position for positive travel
                //   vars[6]  = end position for negative travel
                //   vars[7]  = current travel direction (+1 / -1)
                //   vars[9..12]  = waypoint tiles (style 2), converted to positions
                //   vars[13..14] = current waypoint target (style 2)
                // ──────────────────────────────────────────────────────────────────
            {
                Actor charger = this;
                // Setup reads style, speed, distance, direction, wait and the four waypoint tiles.
                // It then computes end positions in pixels for the linear styles and rests in
                // state 0 with the idle animation.
                if (hasFlag(1074266112)) {
                    charger.clearFlag(1074266112);
                    charger.vars[0] = charger.param(16399);
                    charger.vars[1] = charger.param(16400);
                    charger.vars[2] = charger.param(16401);
                    charger.vars[3] = charger.param(16402);
                    charger.vars[4] = charger.param(16403);
                    charger.vars[9] = charger.param(16404);
                    charger.vars[10] = charger.param(16405);
                    charger.vars[11] = charger.param(16406);
                    charger.vars[12] = charger.param(16407);
                    if (charger.vars[0] == 2) {
                        if (charger.vars[9] != -1 && charger.vars[10] != -1) {
                            // A tile index becomes the centre of a 16-wide tile in fixed point,
                            // because + binds tighter than <<. Example: tile 3 gives (48 + 8) << 8
                            // = 14336. A pair with -1 in either entry is left unconverted. For the
                            // first pair, that keeps the spawn position as home.
                            charger.vars[9] = (charger.vars[9] << 4) + 8 << 8;
                            charger.vars[10] = (charger.vars[10] << 4) + 8 << 8;
                            charger.homeX = charger.posX = charger.vars[9];
                            charger.homeY = charger.posY = charger.vars[10];
                        }
                        if (charger.vars[11] != -1 && charger.vars[12] != -1) {
                            charger.vars[11] = (charger.vars[11] << 4) + 8 << 8;
                            charger.vars[12] = (charger.vars[12] << 4) + 8 << 8;
                            charger.vars[13] = charger.vars[11];
                            charger.vars[14] = charger.vars[12];
                        }
                    }

                    // vars[5] is the end reached while vars[7] is +1, and vars[6] the end while it
                    // is -1, both in pixels. Example: direction 0 with home y at pixel 200 and
                    // vars[2] = 64 gives vars[7] = -1, vars[5] = 200 and vars[6] = 136. The
                    // platform first rises to 136, then returns to 200.
                    if (charger.vars[3] == 0) {
                        // Direction 0 = UP: forward travel goes up.
                        charger.vars[7] = -1;
                        charger.vars[5] = charger.homeY >> 8;
                        charger.vars[6] = (charger.homeY >> 8) + charger.vars[2] * charger.vars[7];
                    } else if (charger.vars[3] == 1) {
                        // Direction 1 = DOWN: forward travel goes down.
                        charger.vars[7] = 1;
                        charger.vars[6] = charger.homeY >> 8;
                        charger.vars[5] = (charger.homeY >> 8) + charger.vars[2] * charger.vars[7];
                    } else if (charger.vars[3] == 2) {
                        charger.vars[7] = -1;
                        charger.vars[5] = charger.homeX >> 8;
                        charger.vars[6] = (charger.homeX >> 8) + charger.vars[2] * charger.vars[7];
                    } else if (charger.vars[3] == 3) {
                        charger.vars[7] = 1;
                        charger.vars[6] = charger.homeX >> 8;
                        charger.vars[5] = (charger.homeX >> 8) + charger.vars[2] * charger.vars[7];
                    }
                    charger.setState(0);
                    charger.setAnim(STATE_TABLE[0][0]);
                    break;
                }

                charger.getRect(1, Actor.rectA);

                // The waypoint style waits until timer reaches vars[4]. Unlike the other styles,
                // this count is not multiplied by tickRate(). On leaving the wait, a riding hero
                // is placed on the platform top and given its horizontal speed.
                if (charger.vars[0] == 2) {
                    // ── Waypoint-chain mode ──
                    switch (charger.state) {
                        case 0:
                            charger.timer += charger.tickRate();
                            if (charger.timer >= charger.vars[4]) {
                                charger.setState(1);
                                if (GameCanvas.heroActor.grabbed != null && GameCanvas.heroActor.grabbed == charger) {
                                    GameCanvas.heroActor.posY = charger.posY + (charger.sprite.bounds[1] << 8);
                                    GameCanvas.heroActor.platformVelX = charger.velX;
                                }
                            }
                            break;

                        case 1:
                            // steerToward receives the target and speed vars[1]. On arrival the
                            // platform snaps onto the target, waits again in state 0 and swaps the
                            // target: arriving home aims at the second waypoint, and arriving
                            // there aims home. break dispatch then leaves the whole switch, so the
                            // riding block below is skipped and the rider is repositioned here
                            // instead.
                            boolean destReached = Collision.steerToward(charger, charger.vars[13],
                                    charger.vars[14], charger.vars[1]);
                            if (destReached) {
                                charger.setState(0);
                                if (charger.vars[13] == charger.homeX && charger.vars[14] == charger.homeY) {
                                    charger.posX = charger.homeX;
                                    charger.posY = charger.homeY;
                                    charger.vars[13] = charger.vars[11];
                                    charger.vars[14] = charger.vars[12];
                                    if (GameCanvas.heroActor.grabbed != null && GameCanvas.heroActor.grabbed == charger) {
                                        GameCanvas.heroActor.posY = charger.posY + (charger.sprite.bounds[1] << 8);
                                    }
                                    break dispatch;
                                }
                                charger.posX = charger.vars[13];
                                charger.posY = charger.vars[14];
                                charger.vars[13] = charger.homeX;
                                charger.vars[14] = charger.homeY;
                                if (GameCanvas.heroActor.grabbed != null && GameCanvas.heroActor.grabbed == charger) {
                                    GameCanvas.heroActor.posY = charger.posY + (charger.sprite.bounds[1] << 8);
                                }
                                break dispatch;
                            }
                            charger.move();
                            break;

                        default:
                            break;
                    }
                } else {
                    // ── Linear-oscillate mode ──
                    switch (charger.state) {
                        case 0:
                            charger.timer += charger.tickRate();
                            // Style 1 sets off after vars[4] counted ticks in every rest,
                            // including the rest at home.
                            if (charger.vars[0] == 1) {
                                if (charger.timer > charger.vars[4] * charger.tickRate()) {
                                    charger.setState(1);
                                    charger.setAnim(STATE_TABLE[1][0]);
                                    if (charger.vars[3] == 1 || charger.vars[3] == 0) {
                                        // The speed's sign is dropped and replaced by the travel
                                        // direction. Example: vars[1] = -3 and vars[7] = -1 give
                                        // -3 << 8 = -768. Directions 0 and 1 move along y, and 2
                                        // and 3 along x.
                                        charger.velY = Math.abs(charger.vars[1]) * charger.vars[7]
                                                << 8;
                                    } else {
                                        charger.velX = Math.abs(charger.vars[1]) * charger.vars[7]
                                                << 8;
                                    }
                                }
                                break;
                            } else if (charger.vars[0] == 0) {
                                // Style 0 sets off when the hero stands on it or when it is away
                                // from home. A stop at the far end leaves it away from home, so it
                                // sets off again on the next tick and rests only when it stops
                                // back at home.
                                if (GameCanvas.heroActor.grabbed == charger
                                        || charger.homeY != charger.posY
                                        || charger.homeX != charger.posX) {
                                    charger.setState(1);
                                    charger.setAnim(STATE_TABLE[1][0]);
                                    if (charger.vars[3] == 1 || charger.vars[3] == 0) {
                                        charger.velY = Math.abs(charger.vars[1]) * charger.vars[7]
                                                << 8;
                                    } else {
                                        charger.velX = Math.abs(charger.vars[1]) * charger.vars[7]
                                                << 8;
                                    }
                                }
                            }
                            break;

                        case 1:
                            // After each move, the platform is checked against the end for its
                            // current direction: vars[5] when +1, vars[6] when -1, shifted into
                            // fixed point. An overshoot is snapped back to that end, the direction
                            // flips and the platform waits in state 0.
                            charger.move();
                            if (charger.vars[7] == 1) {
                                if (charger.vars[3] == 1 || charger.vars[3] == 0) {
                                    if (charger.posY >= charger.vars[5] << 8) {
                                        charger.posY = charger.vars[5] << 8;
                                        charger.vars[7] = -charger.vars[7];
                                        charger.setState(0);
                                        charger.setAnim(STATE_TABLE[0][0]);
                                    }
                                } else if (charger.posX >= charger.vars[5] << 8) {
                                    charger.posX = charger.vars[5] << 8;
                                    charger.vars[7] = -charger.vars[7];
                                    charger.setState(0);
                                    charger.setAnim(STATE_TABLE[0][0]);
                                }
                            } else if (charger.vars[3] == 1 || charger.vars[3] == 0) {
                                if (charger.posY <= charger.vars[6] << 8) {
                                    charger.posY = charger.vars[6] << 8;
                                    charger.vars[7] = -charger.vars[7];
                                    charger.setState(0);
                                    charger.setAnim(STATE_TABLE[0][0]);
                                }
                            } else if (charger.posX <= charger.vars[6] << 8) {
                                charger.posX = charger.vars[6] << 8;
                                charger.vars[7] = -charger.vars[7];
                                charger.setState(0);
                                charger.setAnim(STATE_TABLE[0][0]);
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Riding logic: if hero is riding this platform, update position and speed
                if (GameCanvas.heroActor.grabbed != null && GameCanvas.heroActor.grabbed == charger) {
                    // The rider's y is set each tick to the platform's y plus its sprite's top
                    // bound, so vertical travel carries the hero along without the hero's own
                    // physics.
                    GameCanvas.heroActor.posY = charger.posY + (charger.sprite.bounds[1] << 8);
                    GameCanvas.heroActor.platformVelX = charger.velX;
                    if (charger.state == 0) {
                        // While the platform waits, the rider inherits no horizontal speed
                        GameCanvas.heroActor.platformVelX = 0;
                    }
                }
            }
            break;

            case 34:
                // ──────────────────────────────────────────────────────────────────
                // CASE 34 — SpringPad
                //   dashX/dashY       = launch velocity (<<8 fixed-point)
                //   altDashX/altDashY = launch velocity when the hero's previous state is 17
                // ──────────────────────────────────────────────────────────────────
            {
                ScriptedActor spring = this;
                // All four launch values are scaled by 256 into fixed-point velocity at setup, and
                // the spring starts idle.
                if (hasFlag(1074266112)) {
                    spring.clearFlag(1074266112);
                    spring.dashX = spring.param(16399) << 8;
                    spring.dashY = spring.param(16400) << 8;
                    spring.altDashX = spring.param(16401) << 8;
                    spring.altDashY = spring.param(16402) << 8;
                    spring.setState(0);
                    spring.setAnim(0);
                    break;
                }
                switch (spring.state) {
                    case 0: // IDLE — waiting for the hero to land on it
                        // The spring fires only when the hero is grounded and the hero's grabbed
                        // actor is this spring. It skips state 1 and goes straight to 2.
                        if (GameCanvas.heroActor.grounded && GameCanvas.heroActor.grabbed == spring) {
                            spring.setState(2); // FIRING
                            spring.setAnim(1);

                            Hero rider = GameCanvas.heroActor;
                            rider.enterState(6, -1, false);
                            rider.setAnim(10);
                            rider.sprite.addFlag(8);

                            // face the direction of travel before setting velocity
                            if (rider.prevState == 17) {
                                if ((rider.facing() * spring.altDashX) < 0) rider.turnAround();
                            } else {
                                if ((rider.facing() * spring.dashX) < 0) rider.turnAround();
                            }

                            if (rider.prevState == 17) {
                                spring.setAnim(1);
                                rider.velX = spring.altDashX;
                                rider.velY = spring.altDashY;
                            } else {
                                rider.velX = spring.dashX;
                                rider.velY = spring.dashY;
                            }

                            rider.boostVel = spring.altDashY;
                            rider.clearFlag(1077936128);
                        }
                        break;

                    case 2: // FIRING — wait for the animation to finish
                        // While firing, the spring ignores the hero until its animation ends, so
                        // it cannot launch again before then.
                        if (spring.sprite.testFlag(4)) {
                            spring.setState(0);
                            spring.setAnim(0);
                        }
                        break;

                    default:
                        break;
                }
            }
            break;

            case 36:
                // ──────────────────────────────────────────────────────────────────
                // CASE 36 — CageLaunchRail
                //   vars[0]  = swing angle drawn (64 at rest)
                //   vars[1]  = number of segments
                //   vars[2]  = segments drawn along the swing angle
                //   vars[3]  = segment length
                // ──────────────────────────────────────────────────────────────────
            {
                Actor rail = this;
                // Setup takes the segment length from the rail's own rectangle height, and the
                // segment count from the template rectangle height divided by it. Example: a
                // template 96 high over a segment 16 high gives 6 segments. The swing angle rests
                // at 64. Setup does not end the tick.
                if (hasFlag(1074266112)) {
                    rail.getRect(1, Actor.rectA);
                    rail.vars[3] = Actor.rectA[3] - Actor.rectA[1];
                    Actor.templateRect(rail.instanceId, Actor.rectA);
                    int length = Actor.rectA[3] - Actor.rectA[1];
                    rail.vars[1] = length / rail.vars[3];
                    rail.vars[0] = 64;
                    rail.clearFlag(1074266112);
                }
                Hero hero = GameCanvas.heroActor;
                // Each tick the rail's flag bits are cleared while the hero stands on ground
                // outside state 26, and set otherwise.
                if (hero.state != 26 && hero.grounded) {
                    rail.clearFlag(-2147483136);
                } else {
                    rail.setFlag(-2147483136);
                }

                // The rail latches only a hero in state 6 that touches it and is not already
                // attached. It records this rail's id, the anchor at the rail position and a
                // maximum length of segments times length, for example 6 × 16 = 96.
                if (!hero.shooting && rail.touches(hero) && hero.state == 6) {
                    hero.shooting = true;
                    hero.railId = rail.instanceId;
                    hero.ducking = rail.param(16399) == 1;
                    hero.maxHeight = rail.vars[1] * rail.vars[3];

                    hero.anchorX = rail.posX;
                    hero.anchorY = rail.posY;
                    hero.shooting = true;

                    // When the hero is already in state 26, or left it fewer than 5 timer units
                    // ago, update returns at once. The anchor is already set, but aimHeight is
                    // left unchanged.
                    if (hero.state == 26 || (hero.prevState == 26 && hero.timer < 5)) {
                        return true;
                    }

                    // Parameter 16399 both sets ducking (value 1) and chooses between a fixed and
                    // an adjustable length.
                    if (rail.param(16399) == 0) {
                        // fixed rail: the hero hangs at the full length
                        hero.aimHeight = hero.maxHeight;
                    } else {
                        // adjustable rail: the length follows the hero's height below the anchor
                        hero.getRect(1, Actor.rectA);
                        // The adjustable length is rounded down to whole segments. Example: hero
                        // top at 150, rail at pixel 100 and segment 16 give 50 / 16 = 3 segments,
                        // so aimHeight is 48.
                        int length = Actor.rectA[1] - (rail.posY >> 8);
                        rail.vars[2] = length / rail.vars[3];
                        hero.aimHeight = rail.vars[2] * rail.vars[3];
                    }
                }
            }
            break;

            case 37:
                // ──────────────────────────────────────────────────────────────────
                // CASE 37 — StateSwitcher
                //   vars[0]  = value from the state table stored in Hero.fallbackState
                //   vars[1]  = facing given to the hero (-1, 0 or 1)
                // ──────────────────────────────────────────────────────────────────
            {
                Actor switcher = this;
                // Animations 0, 2 and 4 choose the stored state and the facing. Any other
                // animation leaves vars[0] and vars[1] as they were.
                if (hasFlag(1074266112)) {
                    switcher.clearFlag(1074266112);
                    if (switcher.anim == 0) {
                        switcher.vars[0] = AnimationTable.anims[21][1];
                        switcher.vars[1] = -1;
                    } else if (switcher.anim == 2) {
                        switcher.vars[0] = AnimationTable.anims[21][1];
                        switcher.vars[1] = 1;
                    } else if (switcher.anim == 4) {
                        switcher.vars[0] = AnimationTable.anims[21][0];
                        switcher.vars[1] = 0;
                    }

                    switcher.setState(0);
                    break;
                }

                Hero rider = GameCanvas.heroActor;
                switch (switcher.state) {
                    case 0: // IDLE
                        // Only a successful grab acts. The hero is lined up with the switcher,
                        // takes state 21 with its animation from row 21, and Hero.fallbackState
                        // keeps vars[0]. A facing of 0 with the tested flag set becomes -1.
                        if (GameCanvas.heroActor.grab(switcher)) {
                            rider.alignX(switcher.posX);
                            rider.setFacing(switcher.vars[1]);
                            if (switcher.vars[1] == 0 && switcher.hasFlag(-2147483647)) {
                                rider.setFacing(-1);
                            }
                            rider.setState(21);
                            rider.sprite.addFlag(8);
                            rider.setAnim(AnimationTable.anims[21][3]);
                            Hero.fallbackState = switcher.vars[0];
                            // The switcher steps to the next animation (0 to 1, 2 to 3, 4 to 5).
                            // In state 1 it steps back once that animation ends, and until then it
                            // cannot be grabbed again.
                            switcher.setAnim(switcher.anim + 1);
                            switcher.setState(1);
                        }
                        break;

                    case 1: // wait for the animation, then return to IDLE
                        if (switcher.sprite.testFlag(4)) {
                            switcher.setAnim(switcher.anim - 1);
                            switcher.setState(0);
                        }
                        break;

                    default:
                        break;
                }
            }
            break;

            case 42:
                // ──────────────────────────────────────────────────────────────────
                // CASE 42 — CrumblingLedge
                //   no vars; removed after its animation once triggered
                // ──────────────────────────────────────────────────────────────────
            {
                Actor ledge = this;
                // Setup only resets the ledge to idle with animation 0.
                if (hasFlag(1074266112)) {
                    ledge.clearFlag(1074266112);
                    ledge.setState(0);
                    ledge.setAnim(0);
                    break;
                }
                // The external trigger flag starts the crumble only from idle, but it is cleared
                // in every state, so a request made while crumbling is dropped.
                if (ledge.hasFlag(1074790400)) {
                    if (ledge.state == 0) {
                        ledge.setState(4);
                        ledge.setAnim(1);
                    }
                    ledge.clearFlag(1074790400);
                }
                switch (ledge.state) {
                    case 0: // IDLE
                    {
                        Actor hero = GameCanvas.heroActor;
                        // Standing on the ledge stops the hero's vertical motion by zeroing
                        // airTime and velY, and starts the same crumble as the external trigger.
                        if (hero.grounded && hero.grabbed == ledge) {
                            hero.airTime = 0;
                            hero.velY = 0;
                            ledge.setState(4);
                            ledge.setAnim(1);
                        }
                    }
                    break;
                    case 4: // triggered — removed when the animation ends
                        if (ledge.sprite.testFlag(4)) {
                            ledge.setAlive(false);
                        }
                        break;
                    default:
                        break;
                }
            }
            break;

            case 44:
                // ──────────────────────────────────────────────────────────────────
                // CASE 44 — collectible that flies to the score counter
                //   vars[0]  = value added to the score
                // ──────────────────────────────────────────────────────────────────
            {
                ScriptedActor portal = this;
                if (hasFlag(1074266112)) {
                    portal.clearFlag(1074266112);
                    portal.vars[0] = portal.param(16399);
                    // An actor already in state 2 keeps that state and its saved animation. Any
                    // other actor starts idle and remembers its current animation, to restore
                    // after the collect animation.
                    if (portal.state != 2) {
                        portal.setState(0);
                        portal.savedState = portal.anim;
                    }
                    break;
                }

                switch (portal.state) {
                    case 0: // IDLE
                        portal.getRect(1, Actor.rectA);
                        GameCanvas.heroActor.getRect(1, Actor.rectB);
                        // Contact uses both actors' type-1 rectangles and starts the collect
                        // animation in state 3.
                        if (Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                            portal.setState(3);
                            portal.setAnim(1);
                        }
                        break;
                    case 2: // flying to the score counter
                        // The target is the score counter's screen point plus the camera position,
                        // in fixed point. It is recomputed each tick so it tracks a moving camera,
                        // and the speed is 30. On arrival the value is added to hero stat 11 and
                        // to the current score, and the actor is removed. move() still runs on
                        // that tick.
                        if (Collision.steerToward(portal,
                                (SCORE_COUNTER_X + Camera.cameraX) << 8,
                                (SCORE_COUNTER_Y + Camera.cameraY) << 8, 30)) {
                            GameCanvas.heroActor.stats[11] += portal.vars[0];
                            GameCanvas.currentScore += portal.vars[0];
                            portal.setAlive(false);
                        }
                        portal.move();
                        break;
                    case 3: // wait for the collect animation to finish, then restore
                        if (portal.sprite.testFlag(4)) {
                            // The flight starts only after the collect animation ends, and it
                            // shows the animation saved at setup.
                            portal.setState(2);
                            portal.setAnim(portal.savedState);
                        }
                        break;
                    default:
                        break;
                }
            }
            break;

            case 60:
                // ──────────────────────────────────────────────────────────────────
                // CASE 60 — MasterControlPanel
                //   vars[0]  = ticks between firings
                //   vars[1]  = tag of the actor reset on each firing (-1 = none)
                // ──────────────────────────────────────────────────────────────────
            {
                Actor panel = this;
                if (hasFlag(1074266112)) {
                    panel.clearFlag(1074266112);
                    panel.vars[0] = panel.param(16399);
                    panel.vars[1] = panel.param(16400);
                    panel.setState(0);
                    break;
                }
                if (panel.state == 0) {
                    Actor minion = null;
                    // The tagged minion is looked up anew each idle tick, so a minion that appears
                    // later is still found. A tag of -1 or one without a slot means none.
                    if (panel.vars[1] >= 0 && GameCanvas.slotById[panel.vars[1]] >= 0) {
                        minion = GameCanvas.actors[GameCanvas.slotById[panel.vars[1]]];
                    }
                    // Firings are spaced vars[0] counted ticks apart, plus the length of the
                    // firing animation. Example: vars[0] = 50 fires 50 counted ticks after the
                    // previous firing ended.
                    panel.timer += panel.tickRate();
                    if (panel.timer >= panel.vars[0] * panel.tickRate()) {
                        panel.timer = 0;
                        panel.setState(3); // FIRING
                        panel.setAnim(1);
                        // The minion has flag bits cleared, moves to layer 2 and restarts at state
                        // 0 with animation 0. Its update() is called at once, so it acts in the
                        // same tick as the firing.
                        if (minion != null) {
                            minion.clearFlag(-2147483616);
                            minion.setLayer((short) 2, minion.zOrder);
                            minion.setState(0);
                            minion.setAnim(0);
                            minion.update();
                        }
                    }
                } else if (panel.state == 3) {
                    // FIRING — play fire anim then return to idle
                    if (panel.sprite.testFlag(4)) {
                        panel.setState(0);
                        panel.setAnim(0);
                    }
                    // animate() is called here only in the firing state.
                    panel.animate();
                }
            }
            break;

            case 81:
                // ──────────────────────────────────────────────────────────────────
                // CASE 81 — IdeaBulb
                //   vars[0]  = sub-type: 0..3 (2 launches the hero)
                //   vars[1]  = value given to the hero (sub-types 0, 1 and 3)
                //   vars[2]  = launch velocity x (sub-type 2 only)
                //   vars[3]  = second launch velocity (sub-type 2 only)
                // ──────────────────────────────────────────────────────────────────
            {
                Actor bulb = this;
                if (hasFlag(1074266112)) {
                    bulb.clearFlag(1074266112);
                    bulb.vars[0] = bulb.param(16399);
                    bulb.vars[1] = bulb.param(16400);
                    bulb.vars[2] = bulb.param(16401);
                    bulb.vars[3] = bulb.param(16402);
                    break;
                }

                bulb.getRect(1, Actor.rectA);
                GameCanvas.heroActor.getRect(1, Actor.rectB);
                // Effects run on every tick of overlap, but sub-types 0, 1 and 3 remove the bulb
                // on the first one. Only sub-type 2 repeats for as long as contact lasts.
                if (Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                    switch (bulb.vars[0]) {
                        // Sub-type 0 cancels any running flash timer, puts the hero in state 2 and
                        // stores vars[1] in Hero.bounceCount. It opens a popup from animation 26
                        // at the hero's x, 5 above the hero's top bound, facing the hero's way.
                        case 0: {
                            bulb.setAlive(false);
                            if (Hero.flashTimer > 0) {
                                Hero.flashTimer = 0;
                            }
                            GameCanvas.heroActor.enterState(2, -1, true);
                            Hero.bounceCount = bulb.vars[1];
                            Hero.popup = new Dialog(GameData.animations[26]);

                            int dialogX = GameCanvas.heroActor.posX >> 8;
                            int dialogY = (GameCanvas.heroActor.posY >> 8)
                                    + GameCanvas.heroActor.sprite.bounds[1] - 5;
                            Hero.popup.setPosition(dialogX, dialogY);
                            Hero.popup.setFacing(GameCanvas.heroActor.facing());
                            break;
                        }

                        // Sub-type 1 is the counterpart of 0: it cancels a bounce count and sets
                        // both the hero's blink and Hero.flashTimer to vars[1], with popup
                        // animation 27.
                        case 1: {
                            bulb.setAlive(false);
                            if (Hero.bounceCount > 0) {
                                Hero.bounceCount = 0;
                            }
                            GameCanvas.heroActor.blink = bulb.vars[1];
                            Hero.flashTimer = bulb.vars[1];
                            Hero.popup = new Dialog(GameData.animations[27]);

                            int dialogX = GameCanvas.heroActor.posX >> 8;
                            int dialogY = (GameCanvas.heroActor.posY >> 8)
                                    + GameCanvas.heroActor.sprite.bounds[1] - 5;
                            Hero.popup.setPosition(dialogX, dialogY);
                            Hero.popup.setFacing(GameCanvas.heroActor.facing());
                            break;
                        }

                        case 2: // LAUNCH — vars[2]/vars[3] scaled by the hero's facing
                            // This is skipped while the hero is in state 26. Otherwise both values
                            // are turned into fixed point and signed by the hero's facing.
                            // Example: vars[2] = 4 with facing -1 gives velX = -1024.
                            if (GameCanvas.heroActor.state != 26) {
                                GameCanvas.heroActor.enterState(11, -1, true);
                                GameCanvas.heroActor.velX = (bulb.vars[2] << 8) * GameCanvas.heroActor.facing();
                                GameCanvas.heroActor.boostVel = (bulb.vars[3] << 8) * GameCanvas.heroActor.facing();
                            }
                            break;

                        case 3: {
                            // Sub-type 3 sets Hero.shakeTimer and the hero's blink to vars[1],
                            // with popup animation 29.
                            bulb.setAlive(false);
                            if (Hero.shakeTimer > 0) {
                                Hero.shakeTimer = 0;
                            }
                            Hero.shakeTimer = bulb.vars[1];
                            GameCanvas.heroActor.blink = bulb.vars[1];
                            Hero.popup = new Dialog(GameData.animations[29]);

                            int dialogX = GameCanvas.heroActor.posX >> 8;
                            int dialogY = (GameCanvas.heroActor.posY >> 8)
                                    + GameCanvas.heroActor.sprite.bounds[1] - 5;
                            Hero.popup.setPosition(dialogX, dialogY);
                            Hero.popup.setFacing(GameCanvas.heroActor.facing());
                            break;
                        }
                    }
                }
            }
            break;

            case 0x67:
                // ──────────────────────────────────────────────────────────────────
                // CASE 103 — RewardActor: switches to screen 24 on hero contact
                // ──────────────────────────────────────────────────────────────────
            {
                Actor reward = this;
                if (hasFlag(1074266112)) {
                    reward.clearFlag(1074266112);
                    break;
                }

                Actor hero = GameCanvas.heroActor;
                // Contact is tested with the template rectangle of this instance rather than its
                // sprite rectangle. The screen switch is requested on every overlapping tick.
                Actor.templateRect(reward.instanceId, Actor.rectA);
                hero.getRect(1, Actor.rectB);
                if (Collision.rectsOverlap(Actor.rectA, Actor.rectB)) {
                    GameCanvas.setScreen(24);
                }
            }
            break;

            case 0x68:
                // ──────────────────────────────────────────────────────────────────
                // CASE 104 — SidewaysWinDeco: removed when its animation ends
                // ──────────────────────────────────────────────────────────────────
            {
                Actor deco = this;
                if (hasFlag(1074266112)) {
                    deco.clearFlag(1074266112);
                    break;
                }
                // The decoration plays its animation once and removes itself when sprite flag 4
                // reports the end.
                if (deco.sprite.testFlag(4)) {
                    deco.setAlive(false);
                }
            }
            break;

            default:
                break;
        }

        return true;
    }


    /**
     * Advances one spawn slot of the camera zone: every vars[limitIndex] ticks an actor of type
     * vars[sourceIndex] is spawned, as long as fewer than vars[22] have been spawned.
     */
    private void spawnTick(int sourceIndex, int countIndex, int limitIndex) {
        // A slot with a negative type is off, and the shared Actor.spawnCount stops all slots once
        // it reaches vars[22]. Example: an interval of 30 spawns on every 30th call and then
        // restarts the counter at 0. The spawn is given -1 for both coordinates.
        if (vars[sourceIndex] >= 0 && Actor.spawnCount < vars[SPAWN_CAP]) {
            vars[countIndex]++;
            if (vars[countIndex] < vars[limitIndex]) return;
            vars[countIndex] = 0;
            Actor.spawnCount++;
            Actor.spawn(vars[sourceIndex], -1, -1, false);
            // After the spawn, the actor that Actor.lastSpawned refers to is moved to state 8
            // unless it is in state 4 or 0x7C.
            if (Actor.lastSpawned != null && Actor.lastSpawned.state != 4
                    && Actor.lastSpawned.state != 0x7C) {
                Actor.lastSpawned.setState(8);
            }
        }
    }

    private boolean tryShoot() {
        // The damage is stats[5], read from the hazard's last parameter. When the hero accepts the
        // hit, its animation is reset to 0 and true is returned.
        if (GameCanvas.heroActor.onDamaged(stats[5])) {
            GameCanvas.heroActor.setAnim(0);
            return true;
        }
        return false;
    }

    public final void render(Graphics graphics) {
        switch (GameData.actorTypes[typeIndex]) {
            case 36:
                // Rail: take the swing angle and length from the hero while it uses this rail,
                // then draw the rail segment by segment.
                Actor actor = this;
                // A rail without a sprite draws nothing.
                if (sprite == null) return;
                // While the hero swings on this rail in state 26, the drawn angle and the number
                // of angled segments follow the hero's swing angle and current length. An airborne
                // hero outside state 26 that last used this rail is swung once more through
                // updateSwing. Otherwise the rail hangs at the rest angle 64.
                if (GameCanvas.heroActor.state == 26
                        && GameCanvas.heroActor.railId == actor.instanceId) {

                    actor.vars[0] = GameCanvas.heroActor.swingAngle;

                    // segments along the swing angle follow the current rope length
                    actor.vars[2] = GameCanvas.heroActor.aimHeight / actor.vars[3];

                } else if (!GameCanvas.heroActor.grounded && GameCanvas.heroActor.state != 26) {
                    if (GameCanvas.heroActor.railId == actor.instanceId) {
                        GameCanvas.heroActor.updateSwing();
                        actor.vars[0] = GameCanvas.heroActor.swingAngle;
                    }
                } else {
                    actor.vars[0] = 64;
                }

                graphics.setColor(65280);
                int rx = actor.posX;
                int ry = actor.posY;
                // The loop draws vars[1] + 1 sprites in fixed point: the first at the anchor, then
                // up to vars[2] steps of the segment length along the angle, then the rest
                // straight down. Example: vars[1] = 6 and vars[2] = 3 draw the anchor, 3 angled
                // segments and 3 vertical segments.
                for (int i = 0; i <= actor.vars[1]; i++) {
                    int nx, ny;
                    if (i == 0) {
                        nx = rx;
                        ny = ry;
                    } else if (i <= actor.vars[2]) {
                        nx = rx + Trig.polarX(actor.vars[3] << 8, actor.vars[0]);
                        ny = ry + Trig.polarY(actor.vars[3] << 8, actor.vars[0]);
                    } else {
                        nx = rx;
                        ny = ry + (actor.vars[3] << 8);
                    }
                    actor.sprite.setPosition(
                            nx >> 8,
                            ny >> 8);
                    actor.sprite.render(
                            graphics, null);

                    rx = nx;
                    ry = ny;
                }
                return;
            default:
                // Every type other than the rail uses the base renderer, then the screen-effect
                // lines are drawn.
                super.render(graphics);
                ScreenEffects.drawLines(graphics);
        }
    }

    /**
     * Sets the hero's outOfView when the hero's sprite box lies fully outside the view on the side
     * the scroll is leaving. Examples: below the view while scrolling up (vars[1] < 0), or left of
     * it while scrolling right (vars[2] > 0). It only ever sets the value and stops at the first
     * match.
     */
    private void checkBounds() {
        Actor hero = GameCanvas.heroActor;
        if (Camera.viewRect[3] <= hero.sprite.bounds[1] + (hero.posY >> 8)
                && vars[1] < 0) {
            hero.outOfView = true;
            return;
        }
        if (Camera.viewRect[1] >= hero.sprite.bounds[3] + (hero.posY >> 8)
                && vars[1] > 0) {
            hero.outOfView = true;
            return;
        }
        if (Camera.viewRect[0] >= hero.sprite.bounds[2] + (hero.posX >> 8)
                && vars[2] > 0) {
            hero.outOfView = true;
            return;
        }
        if (Camera.viewRect[2] <= hero.sprite.bounds[0] + (hero.posX >> 8)
                && vars[2] < 0) {
            hero.outOfView = true;
        }
    }
}
