/*
 * A game unit sprite with up to four attached sprites (leftPart, mainPart, thirdPart, hud) that
 * moves toward a target point over tiles, fires missiles from a pool and takes damage. update
 * moves it each call at a speed scaled by delta and by the tile underneath, slides along a free
 * axis when the destination tile is blocked, and counts down the attack, hit and ram timers;
 * updateAttack fires once attackTimer is 0. level picks health in setLevel, weapon stats in load,
 * the firing pattern in updateAttack and mainPart's look in attachMain, so setLevel must come
 * before those. Frame 2 is set when health reaches 0 and frame 3 on a non-lethal hit; handleEvent
 * action 201 ends or finishes these, and onHit applies damage, push-outs and pickups. updateBounds
 * places the attached sprites relative to the unit.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Sprite {

    /**
     * Each constant is a whole value shifted left by SWRCApp.fixedShift, the fixed-point scale
     * that paint and handleEvent undo to get pixels from the bounds and position. The ZONE_ values
     * mostly serve as shot ranges, movement steps and distance thresholds, and the OFFSET_ values
     * as missile velocities in updateAttack. Several share a value, such as the three at -55.
     */
    public static final int ZONE_LARGE_W = 200 << SWRCApp.fixedShift;
    public static final int ZONE_MEDIUM_W = 100 << SWRCApp.fixedShift;
    public static final int ZONE_LARGE_H = 200 << SWRCApp.fixedShift;
    public static final int ZONE_MEDIUM_H = 200 << SWRCApp.fixedShift;
    public static final int ZONE_TILE_W = 64 << SWRCApp.fixedShift;
    public static final int ZONE_TILE_H = 12 << SWRCApp.fixedShift;
    public static final int ZONE_STEP = 40 << SWRCApp.fixedShift;
    public static final int ZONE_SMALL_STEP = 20 << SWRCApp.fixedShift;
    public static final int ZONE_MIN_STEP = 30 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_A = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_LEFT = -65 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_MID = -20 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_FAR = -55 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_B = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_SHOT = -65 << SWRCApp.fixedShift;
    public static final int OFFSET_POS_SHOT = 20 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_WIDE = -55 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_SPREAD = -55 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_C = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_POS_SPREAD = 55 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_D = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_E = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_NEG_HIGH = -75 << SWRCApp.fixedShift;
    public static final int OFFSET_ZERO_F = 0 << SWRCApp.fixedShift;
    public static final int OFFSET_POS_LOW = 50 << SWRCApp.fixedShift;

    /**
     * Set through setLevel and read by attachMain, load and updateAttack, so it must be set before
     * those run.
     */
    public int level;
    public Sprite leftPart;
    public Sprite mainPart;
    public Sprite thirdPart;
    /**
     * A hud with bit 2 set absorbs one ram contact in onHit. update, onHit and handleEvent also
     * set its health and switch its bits 2, 8, 0x10 and 0x20 from the unit's state.
     */
    public Building hud;
    /**
     * The point update moves toward, clamped per axis to moveLimit. It is overwritten with
     * mainPart's position while mainPart is detached.
     */
    public int targetX, targetY;
    public int maxHealth, health;
    /**
     * Set per level by load. After each attack, attackTimer takes this value and attackWindow
     * takes this value plus 1000.
     */
    public int cooldownLimit;
    /**
     * updateAttack fires only when this is 0; update lowers it by delta on every call.
     */
    public int attackTimer;
    /**
     * While this is positive, update clears the hud's bits 2 and 8. It is refreshed by each attack
     * and by every moving update on tile 160.
     */
    public int attackWindow;
    /**
     * Copied into each launched missile: damage into Missile.frame, which onHit subtracts on a
     * missile hit, and shotRange into senseRadius.
     */
    public int damage;
    public int shotRange;
    /**
     * A pixel offset, 6 on tile 160 and 0 elsewhere, used by updateBounds and paint.
     */
    public int offsetY2;
    /**
     * Per-update movement in fixed point, recomputed from delta on each moving update. The
     * constructor's ZONE_STEP holds until the first such update, and onHit reads the latest value.
     */
    public int moveStep;
    /**
     * A one-shot request: the next moving update jumps straight to targetX, targetY and clears it.
     */
    public boolean hasTarget;
    /**
     * When false, update skips all movement but still counts down the timers.
     */
    public boolean active;
    /**
     * Delta accumulated while the unit's bounds lie outside the parent. At 3000 the unit is put
     * back at the parent's clipBottom.
     */
    private int stuckTimer;
    /**
     * Set to 1000 by damage from tile 0x90 or by a non-lethal hit. While it is nonzero, onHit
     * applies no damage, pickups or reattachment, and tile 0x90 does no harm.
     */
    private int hitCooldown;
    /**
     * Set to 900 by each ram contact (bit 0x1000000); further rams are ignored until it reaches 0.
     */
    private int ramCooldown;

    /**
     * Starting health equals the starting maxHealth of 100, the same value setLevel gives levels 0 to
     * 2.
     */
    public PlayerUnit(int resourceId, int paletteIndex) {
        super(resourceId, paletteIndex);
        flags |= 8;
        flags |= 0x8000000;
        maxHealth = 100;
        health = maxHealth;
        moveStep = ZONE_STEP;
        active = true;
        tag = 1;
    }

    /**
     * Health is reset to the maxHealth of the level. A level outside 0 to 5 keeps the previous one
     * but still resets health.
     */
    public final void setLevel(int lvl) {
        this.level = lvl;
        switch (level) {
            case 0:
                maxHealth = 100;
                break;
            case 1:
                maxHealth = 100;
                break;
            case 2:
                maxHealth = 100;
                break;
            case 3:
                maxHealth = 150;
                break;
            case 4:
                maxHealth = 150;
                break;
            case 5:
                maxHealth = 200;
                break;
        }
        health = maxHealth;
    }

    public final void attachFirst(Sprite part) {
        // leftPart gets no handler, unlike mainPart and thirdPart. update toggles its bit 2 by
        // tile, and updateBounds keeps it on the unit at depth 0.
        this.leftPart = part;
        this.leftPart.flags &= ~0x10;
        this.leftPart.flags |= 2;
    }

    public final void attachMain(Sprite part) {
        this.mainPart = part;
        // mainPart's handler is this unit; handleEvent has a branch for mainPart as the sender of
        // action 201.
        this.mainPart.handler = this;
        this.mainPart.flags &= ~0x10;
        // Uses level at attach time, so setLevel must come first. Level 5 gets bit 0x4000000
        // instead of a frame, and the other levels show the frame numbered by the level.
        if (level == 5) {
            this.mainPart.flags |= 0x4000000;
        } else {
            this.mainPart.setFrame(level);
        }
    }

    public final void attachThird(Sprite part) {
        this.thirdPart = part;
        // thirdPart also gets this unit as handler and bit 2 set; updateBounds places it above
        // mainPart.
        this.thirdPart.handler = this;
        this.thirdPart.flags &= ~0x10;
        this.thirdPart.flags |= 2;
    }

    public final void setHud(Building building) {
        // The hud gets collisionMask 32 and bits 0x10 and 0x8000 at attach time; later code
        // switches its other bits as the unit's state changes.
        this.hud = building;
        this.hud.flags |= 0x10;
        this.hud.flags |= 0x8000;
        this.hud.collisionMask = 32;
    }

    private void launchProjectile(Missile m, int sx, int sy) {
        // reset runs first. The missile is then placed at sx, sy with its own depth and given
        // phase 0 and collisionMask 6, and callers adjust phase, mode, mask and velocity
        // afterwards.
        m.reset();
        m.setPlacement(sx, sy, m.depth);
        m.phase = 0;
        // Missile.frame carries this unit's damage; onHit subtracts a hitting missile's frame from
        // health.
        m.frame = damage;
        m.senseRadius = shotRange;
        m.collisionMask = 6;
    }

    public final void updateAttack() {
        Missile m;
        Missile m1;
        Missile m2;
        int sx;
        int sy;
        boolean attacked = false;
        // An attack needs the timer at 0, a living unit not in frame 2 and an attached mainPart;
        // bit 0x20000 on mainPart marks it as detached.
        if (attackTimer == 0 && health > 0 && frameIndex != 2 && mainPart != null && (mainPart.flags & 0x20000) == 0) {
            switch (level) {
                case 0:
                case 3:
                case 4:
                    // Missiles come from the parent's objects carrying bit 0x80000000. When none
                    // is found the level fires nothing and attackTimer stays 0, so the next call
                    // tries again.
                    m = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                    if (m != null) {
                        launchProjectile(m, mainPart.left + (mainPart.width >> 1), mainPart.top);
                        // These three levels fire one missile from mainPart's top centre. Level 0
                        // uses x velocity 0 and a negative y velocity, and level 3 does the same
                        // with phase 1 and OFFSET_NEG_HIGH.
                        if (level == 0) {
                            m.setVelocity(OFFSET_ZERO_A, OFFSET_NEG_LEFT);
                        } else if (level == 3) {
                            m.phase = 1;
                            m.setVelocity(OFFSET_ZERO_E, OFFSET_NEG_HIGH);
                        } else {
                            // Level 4 instead uses mode 1, a y offset of -ZONE_TILE_W,
                            // collisionMask 10 and a positive y velocity.
                            m.mode = 1;
                            m.setOffset(0, -PlayerUnit.ZONE_TILE_W);
                            m.collisionMask = 10;
                            m.setVelocity(OFFSET_ZERO_F, OFFSET_POS_LOW);
                        }
                        attackTimer = cooldownLimit;
                        // With level 0's cooldownLimit of 675, attackTimer becomes 675 and
                        // attackWindow 1675.
                        attackWindow = cooldownLimit + 1000;
                        attacked = true;
                    }
                    break;
                case 1:
                    // Level 1 fires up to three missiles from one point, at velocities (0, -65),
                    // (-20, -55) and (20, -55) in whole units. The cooldown starts once the first
                    // launches, even if the pool lacks the other two.
                    m = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                    if (m != null) {
                        sx = mainPart.left + (mainPart.width >> 1);
                        sy = mainPart.top;
                        launchProjectile(m, sx, sy);
                        m.setVelocity(OFFSET_ZERO_B, OFFSET_NEG_SHOT);
                        m1 = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                        if (m1 != null) {
                            launchProjectile(m1, sx, sy);
                            m1.setVelocity(OFFSET_NEG_MID, OFFSET_NEG_FAR);
                        }
                        m2 = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                        if (m2 != null) {
                            launchProjectile(m2, sx, sy);
                            m2.setVelocity(OFFSET_POS_SHOT, OFFSET_NEG_WIDE);
                        }
                        attackTimer = cooldownLimit;
                        attackWindow = cooldownLimit + 1000;
                        attacked = true;
                    }
                    break;
                case 2:
                    // Level 2 fetches two missiles before launching either. It fires them from
                    // mainPart's left and right edges at half height, one to each side, and either
                    // launch alone starts the cooldown.
                    m = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                    m1 = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
                    if (m != null) {
                        launchProjectile(m, mainPart.left, mainPart.top + (mainPart.height >> 1));
                        m.setVelocity(OFFSET_NEG_SPREAD, OFFSET_ZERO_C);
                        attackTimer = cooldownLimit;
                        attackWindow = cooldownLimit + 1000;
                        attacked = true;
                    }
                    if (m1 != null) {
                        launchProjectile(m1, mainPart.right, mainPart.top + (mainPart.height >> 1));
                        m1.setVelocity(OFFSET_POS_SPREAD, OFFSET_ZERO_D);
                        attackTimer = cooldownLimit;
                        attackWindow = cooldownLimit + 1000;
                        attacked = true;
                    }
                    break;
                case 5:
                    // Level 5 fires no missile. mainPart switches to frame 1 with collisionMask 38
                    // and bits 0x10 and 8 set, which handleEvent undoes when mainPart sends action
                    // 201. attacked stays false, so no sound plays.
                    if (mainPart != null) {
                        mainPart.setFrame(1);
                        mainPart.flags |= 0x10;
                        mainPart.collisionMask = 38;
                        mainPart.flags |= 8;
                        attackTimer = cooldownLimit;
                        attackWindow = cooldownLimit + 1000;
                    }
                    break;
            }
        }
        // The sound plays only if a missile launched and dirtyFlag is set. Clearing dirtyFlag
        // stops it playing again until something else sets the flag.
        if (attacked && SWRCApp.instance.dirtyFlag) {
            SWRCApp.instance.playSound(2, 70, false);
            SWRCApp.instance.dirtyFlag = false;
        }
    }

    public final boolean handleEvent(Sprite sender, int action, Object extra, int value) {
        // Action 201 is handled for two senders: mainPart, whose level-5 state is reset, and the
        // unit itself.
        if (action == 201) {
            if (sender == this.mainPart) {
                // Undoes each change made by updateAttack's level-5 case: frame back to 0, bits
                // 0x10 and 8 cleared and collisionMask 0.
                this.mainPart.setFrame(0);
                this.mainPart.flags &= ~0x10;
                this.mainPart.collisionMask = 0;
                this.mainPart.flags &= ~8;
                return true;
            } else if (sender == this) {
                // Frame 3, set by onHit or by tile 0x90 on a non-lethal hit, returns to frame 0.
                if (this.frameIndex == 3) {
                    this.setFrame(0);
                    return true;
                } else if (this.frameIndex == 2) {
                    int tileFlags;
                    // In frame 2 the death handling runs only when health is 0 or below. A living
                    // unit in frame 2 is left for update to reset once attackTimer is 0.
                    if (this.health <= 0) {
                        GameWorld world = (GameWorld) this.parent;
                        tileFlags = world.getTileFlags(this.posX, this.posY);
                        if (tileFlags == 160) {
                            // The emitter box is 5 pixels square at the unit's pixel position
                            // (posX and posY shifted down by fixedShift); particles appear only
                            // when the unit stands on tile 160.
                            int startX = this.posX >> SWRCApp.fixedShift;
                            int startY = this.posY >> SWRCApp.fixedShift;
                            int endX = startX + 5;
                            int endY = startY + 5;
                            ParticleEmitter emitter = world.particles;
                            emitter.setBounds(startX, startY, endX, endY);
                            emitter.randomDelay = true;
                            emitter.setColorRange(0x9AB5F7, 0x9AB5F7);
                            emitter.setAngleRange(45, 135);
                            emitter.speed = 10;
                            emitter.setLifeRange(25, 45);
                            emitter.maxLife = 700;
                            emitter.maxCount = 9;
                            emitter.emitParticles();
                        }
                        // Level 5 sets bit 1 on the unit and on each attached part present. Other
                        // levels clear bits 8 and 0x10 and set depth 1, which updateBounds then
                        // keeps while frame 2 lasts and bit 0x10 stays clear.
                        if (this.level == 5) {
                            this.flags |= 1;
                            if (this.leftPart != null) {
                                this.leftPart.flags |= 1;
                            }
                            this.mainPart.flags |= 1;
                            if (this.thirdPart != null) {
                                this.thirdPart.flags |= 1;
                            }
                            if (this.hud != null) {
                                this.hud.flags |= 1;
                            }
                        } else {
                            this.flags &= ~8;
                            this.flags &= ~0x10;
                            this.setPlacement(this.posX, this.posY, 1);
                            if (this.thirdPart != null) {
                                this.thirdPart.flags &= ~2;
                            }
                            if (this.hud != null) {
                                this.hud.flags &= ~2;
                                this.hud.flags &= ~0x10;
                                this.hud.flags &= ~8;
                            }
                        }
                        SWRCApp.instance.vibrate();
                    }
                    // Returns true in frame 2 whether or not the unit died, so the event does not
                    // reach super.
                    return true;
                }
            }
        } else if (action == 101) {
            // Action 101 passes extra, which must be a Sprite, to onHit.
            this.onHit((Sprite) extra);
            return true;
        }
        // Other actions, and action 201 from other senders or from the unit in frames other than 2
        // and 3, go to Sprite's handler.
        return super.handleEvent(sender, action, extra, value);
    }

    public final void update(int delta) {
        // While hurt (frame 3), in frame 2 or inactive, the unit does not move; the timers below
        // still count down.
        if (frameIndex == 3 || frameIndex == 2 || !active) {
            // A living unit in frame 2 returns to frame 0 once attackTimer reaches 0, and mainPart
            // gets bit 2 set.
            if (health > 0
                    && frameIndex == 2
                    && attackTimer == 0) {
                setFrame(0);
                mainPart.flags |= 2;
            }
        } else {
            GameWorld world = (GameWorld) parent;
            int tile = 0;
            int moveLimit = 0;

            // stuckTimer is reset only when the bounds intersect the parent again. After 3000, the
            // unit is re-placed on each update for as long as it stays outside.
            if (!parent.intersects(left, top, right, bottom)) {
                stuckTimer += delta;
                if (stuckTimer >= 3000) {
                    setPlacement(posX, parent.clipBottom + (height >> 1), depth);
                }
            } else {
                stuckTimer = 0;
            }

            // Outside the parent's area the tile stays 0, so the default branch's speed applies.
            if (posX >= 0 && posX < parent.width && posY >= 0 && posY < parent.height) {
                tile = world.getTileFlags(posX, posY);
            }

            switch (tile) {
                case 160:
                    // Speed is counted per 1024 units of delta. A delta of 512 gives half of
                    // ZONE_SMALL_STEP here, 10 whole units in fixed point, and 20 units in the
                    // default branch.
                    moveStep = delta * ZONE_SMALL_STEP >> 10;
                    // An offsetY2 of 6 lowers mainPart by 6 pixels in updateBounds and makes paint
                    // clip the unit. leftPart loses bit 2 and the hud gains bit 0x20 while the
                    // unit is on this tile.
                    offsetY2 = 6;
                    if (leftPart != null) {
                        leftPart.flags &= ~2;
                    }
                    // Refreshing attackWindow on each update here keeps it above 0 at the end of
                    // update, so the hud's bits 2 and 8 stay cleared while the unit is on this
                    // tile.
                    attackWindow = cooldownLimit + 1000;
                    if (hud != null) {
                        hud.flags |= 0x20;
                    }
                    break;
                default:
                    // Any other tile, including 0 outside the parent, restores full speed and no
                    // offset, sets leftPart bit 2 and clears hud bit 0x20.
                    moveStep = delta * ZONE_STEP >> 10;
                    offsetY2 = 0;
                    if (leftPart != null) {
                        leftPart.flags |= 2;
                    }
                    if (hud != null) {
                        hud.flags &= ~0x20;
                    }
                    break;
            }

            // moveLimit is the most either axis may change in this update; moveStep itself is kept
            // for onHit.
            moveLimit = moveStep;
            int nx;
            int ny;
            // hasTarget is consumed here: the unit jumps straight to targetX, targetY without the
            // moveLimit cap, or to world.player's position if the target tile is blocked.
            if (hasTarget) {
                int tileFlags;
                hasTarget = false;
                nx = targetX;
                ny = targetY;
                tileFlags = world.getTileFlags(nx, ny);
                // A tile counts as blocked when its flags are 133 or 146 or when getTileKind is
                // nonzero; the same test is repeated for each candidate below.
                if (tileFlags == 133 || tileFlags == 146 || world.getTileKind(nx, ny) != 0) {
                    nx = world.player.posX;
                    ny = world.player.posY;
                }
            } else {
                // While mainPart is detached (bit 0x20000), the unit chases it, overwriting
                // targetX and targetY.
                if (mainPart != null && (mainPart.flags & 0x20000) != 0) {
                    targetX = mainPart.posX;
                    targetY = mainPart.posY;
                } else if (world.fastForward) {
                    // fastForward doubles moveLimit only when the unit is not chasing a detached
                    // mainPart.
                    moveLimit <<= 1;
                }

                // Each axis is clamped separately: posX 100, targetX 130 and moveLimit 20 give nx
                // 120, while a targetX of 110 is reached exactly.
                if (targetX < posX - moveLimit) {
                    nx = posX - moveLimit;
                } else if (targetX > posX + moveLimit) {
                    nx = posX + moveLimit;
                } else {
                    nx = targetX;
                }

                if (targetY < posY - moveLimit) {
                    ny = posY - moveLimit;
                } else if (targetY > posY + moveLimit) {
                    ny = posY + moveLimit;
                } else {
                    ny = targetY;
                }
            }

            int tileFlags;
            // Tile checks run only when nx or ny differs from the current position above bit 16;
            // smaller moves skip the blocking test.
            if (posX >> 16 != nx >> 16 || posY >> 16 != ny >> 16) {
                tileFlags = world.getTileFlags(nx, ny);
                // When the destination is blocked, a free x-only move is preferred over a free
                // y-only move. If neither is free, the unit stays where it is.
                if (tileFlags == 133 || tileFlags == 146 || world.getTileKind(nx, ny) != 0) {
                    int axisFlags;
                    axisFlags = world.getTileFlags(nx, posY);
                    if (axisFlags == 133 || axisFlags == 146 || world.getTileKind(nx, posY) != 0) {
                        axisFlags = world.getTileFlags(posX, ny);
                        if (axisFlags == 133 || axisFlags == 146 || world.getTileKind(posX, ny) != 0) {
                            nx = posX;
                            ny = posY;
                        } else {
                            // The free axis does not move to ny; it moves toward world.player's y
                            // by up to moveLimit. For example, posY 100 with the player at 60 and
                            // moveLimit 20 gives 80, and with the player at 90 gives 90. If that
                            // spot is blocked, y is reset.
                            nx = posX;
                            ny = posY;
                            int dyPosition = ny - world.player.posY;
                            if (dyPosition > 0) {
                                ny -= Math.min(moveLimit, Math.abs(dyPosition));
                            } else if (dyPosition < 0) {
                                ny += Math.min(moveLimit, Math.abs(dyPosition));
                            }
                            axisFlags = world.getTileFlags(nx, ny);
                            if (axisFlags == 133 || axisFlags == 146 || world.getTileKind(nx, ny) != 0) {
                                ny = posY;
                            }
                        }
                    } else {
                        // The same slide on x, aimed at world.player's x and reset if the new spot
                        // is blocked.
                        nx = posX;
                        ny = posY;
                        int dxPosition = nx - world.player.posX;
                        if (dxPosition > 0) {
                            nx -= Math.min(moveLimit, Math.abs(dxPosition));
                        } else if (dxPosition < 0) {
                            nx += Math.min(moveLimit, Math.abs(dxPosition));
                        }
                        axisFlags = world.getTileFlags(nx, ny);
                        if (axisFlags == 133 || axisFlags == 146 || world.getTileKind(nx, ny) != 0) {
                            nx = posX;
                        }
                    }
                }
            }

            // tileFlags is reused here as the frame to show: 1 when either coordinate changes and
            // 0 when still. Both level branches pick the same frame.
            tileFlags = 0;
            if (ny != posY) {
                tileFlags = 1;
            } else if (nx < posX) {
                if (level == 5) {
                    tileFlags = 1;
                } else {
                    tileFlags = 1;
                }
            } else if (nx > posX) {
                if (level == 5) {
                    tileFlags = 1;
                } else {
                    tileFlags = 1;
                }
            }
            // Under fastForward, frame 0 is shown whatever the movement.
            if (world.fastForward) {
                tileFlags = 0;
            }
            if (frameIndex != tileFlags) {
                setFrame(tileFlags);
                if (tileFlags == 1 || tileFlags == 1 || tileFlags == 1) {
                    // Only a switch to frame 1 starts at a random step. With 4 steps, a random
                    // nonnegative 10 seeks step 2; masking with 0x7fffffff keeps the remainder
                    // nonnegative.
                    int stepCount = frameData[countOffset + frameIndex];
                    if (stepCount > 1) {
                        seekFrame((SWRCApp.instance.random.nextInt() & 0x7fffffff) % stepCount);
                    }
                }
            }

            // The destination tile is checked before the move is applied; it can cause damage or
            // switch fastForward on.
            switch (world.getTileFlags(nx, ny)) {
                case 0x90:
                    if (hitCooldown == 0) {
                        // Tile 0x90 takes 30 health at most once per 1000 units of delta. Health
                        // 100 becomes 70, 40, 10 and then 0, which sets frame 2, zeroes the hud's
                        // health and clears its bits 2, 0x10 and 8.
                        health -= 30;
                        if (health <= 0) {
                            health = 0;
                            setFrame(2);
                            if (hud != null) {
                                hud.health = 0;
                                hud.flags &= ~2;
                                hud.flags &= ~0x10;
                                hud.flags &= ~8;
                            }
                        } else {
                            setFrame(3);
                        }
                        hitCooldown = 1000;
                    }
                    break;
                case 0xB3:
                    // Nothing in this class sets fastForward back to false.
                    world.fastForward = true;
                    break;
            }

            setPlacement(nx, ny, depth);
        }
        // Every timer counts down and clamps at 0 on every update, whether or not the unit moved.
        attackTimer -= delta;
        if (attackTimer < 0) {
            attackTimer = 0;
        }
        attackWindow -= delta;
        if (attackWindow < 0) {
            attackWindow = 0;
        }
        hitCooldown -= delta;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
        ramCooldown -= delta;
        if (ramCooldown < 0) {
            ramCooldown = 0;
        }
        // While attackWindow is positive, the hud's bits 2 and 8 are cleared. Once it runs out
        // they are set again only if hud.health is at least 25, so a hud zeroed in onHit stays
        // without them.
        if (hud != null) {
            if (attackWindow > 0) {
                hud.flags &= ~2;
                hud.flags &= ~8;
            } else if (hud.health >= 25) {
                hud.flags |= 2;
                hud.flags |= 8;
            }
        }
        // super.update runs after all placement and timer changes.
        super.update(delta);
    }

    public final int load(int format) {
        // Weapon stats depend on level, so setLevel must come first. They are assigned only when
        // super.load returns 100.
        int result = super.load(format);
        if (result == 100) {
            // Level 3, for example, sets attackTimer to 2250 after each volley, gives 30 damage
            // per missile and uses ZONE_MEDIUM_H as each missile's senseRadius. Levels outside 0
            // to 5 keep the previous values.
            switch (level) {
                case 0:
                    cooldownLimit = 675;
                    damage = 10;
                    shotRange = ZONE_LARGE_W;
                    break;
                case 1:
                    cooldownLimit = 810;
                    damage = 5;
                    shotRange = ZONE_MEDIUM_W;
                    break;
                case 2:
                    cooldownLimit = 765;
                    damage = 10;
                    shotRange = ZONE_LARGE_H;
                    break;
                case 3:
                    cooldownLimit = 2250;
                    damage = 30;
                    shotRange = ZONE_MEDIUM_H;
                    break;
                case 4:
                    cooldownLimit = 1800;
                    damage = 40;
                    shotRange = ZONE_TILE_W;
                    break;
                case 5:
                    cooldownLimit = 900;
                    damage = 50;
                    shotRange = ZONE_TILE_H;
                    break;
            }
        }
        return result;
    }

    public final void onHit(Sprite sprite) {
        GameWorld world;
        int overlapX;
        int overlapY;
        int nx;
        int ny;
        // Sprites with bit 0x200000 are solid. The unit is pushed out of the overlap along the
        // axis with the smaller overlap, and the method ends without any damage.
        if ((sprite.flags & 0x200000) != 0) {
            world = (GameWorld) parent;
            int overlapRight = Math.min(right, sprite.right);
            int overlapLeft = Math.max(left, sprite.left);
            int overlapTop = Math.max(top, sprite.top);
            int overlapBottom = Math.min(bottom, sprite.bottom);
            // overlapX and overlapY are the width and height of the overlap. For example, boxes
            // overlapping by 3 px horizontally and 8 px vertically are pushed out along x.
            overlapX = overlapRight - overlapLeft;
            overlapY = overlapBottom - overlapTop;

            nx = posX;
            ny = posY;
            int movementStep = moveStep;
            if (overlapX < overlapY) {
                if (nx < sprite.posX) {
                    // The push points away from the sprite: with overlapX 4, a unit at posX 100
                    // left of a sprite at 120 moves to 96, and a unit right of it moves to 104.
                    overlapX = -overlapX;
                }
                nx += overlapX;
                int playerYDiff = ny - world.player.posY;
                // The step toward the player's y is moveStep plus SWRCApp.oneUnit while the pushed
                // x is more than ZONE_MIN_STEP from targetX, and just oneUnit otherwise. It is
                // also capped by the remaining gap to the player.
                int stepAmount = Math.abs(nx - targetX) > ZONE_MIN_STEP ? movementStep + SWRCApp.oneUnit : SWRCApp.oneUnit;
                if (playerYDiff > 0) {
                    ny -= Math.min(stepAmount, Math.abs(playerYDiff));
                } else if (playerYDiff < 0) {
                    ny += Math.min(stepAmount, Math.abs(playerYDiff));
                } else if (Math.abs(ny - overlapTop) <= Math.abs(ny - overlapBottom)) {
                    ny -= Math.min(stepAmount, Math.abs(playerYDiff));
                } else {
                    ny += Math.min(stepAmount, Math.abs(playerYDiff));
                }
            } else if (overlapY < overlapX) {
                // The mirror case for a smaller vertical overlap: push along y, then step x toward
                // world.player's x.
                if (ny < sprite.posY) {
                    overlapY = -overlapY;
                }
                ny += overlapY;
                int playerXDiff = nx - world.player.posX;
                int stepAmount = Math.abs(ny - targetY) > ZONE_MIN_STEP ? movementStep + SWRCApp.oneUnit : SWRCApp.oneUnit;
                if (playerXDiff > 0) {
                    nx -= Math.min(stepAmount, Math.abs(playerXDiff));
                } else if (playerXDiff < 0) {
                    nx += Math.min(stepAmount, Math.abs(playerXDiff));
                } else if (Math.abs(nx - overlapRight) <= Math.abs(nx - overlapLeft)) {
                    nx += Math.min(stepAmount, Math.abs(playerXDiff));
                } else {
                    nx -= Math.min(stepAmount, Math.abs(playerXDiff));
                }
            } else {
                // With equal overlaps the unit is pushed out on both axes.
                if (nx < sprite.posX) {
                    overlapX = -overlapX;
                }
                nx += overlapX;
                if (ny < sprite.posY) {
                    overlapY = -overlapY;
                }
                ny += overlapY;
                int xDiff = Math.abs(nx - world.player.posX);
                int yDiff = Math.abs(ny - world.player.posY);
                // stepAmount is oneUnit only when the pushed position is within ZONE_MIN_STEP of
                // the target on both axes.
                int stepAmount = Math.abs(nx - targetX) <= ZONE_MIN_STEP && Math.abs(ny - targetY) <= ZONE_MIN_STEP ? SWRCApp.oneUnit : movementStep + SWRCApp.oneUnit;
                // After the double push, the unit moves back toward the sprite by up to stepAmount
                // along the axis where its distance to the player is larger. Equal distances leave
                // the full push on both axes.
                if (xDiff > yDiff) {
                    if (overlapX < 0) {
                        nx += Math.min(stepAmount, Math.abs(overlapX));
                    } else if (overlapX > 0) {
                        nx -= Math.min(stepAmount, Math.abs(overlapX));
                    }
                } else if (yDiff > xDiff) {
                    if (overlapY < 0) {
                        ny += Math.min(stepAmount, Math.abs(overlapY));
                    } else if (overlapY > 0) {
                        ny -= Math.min(stepAmount, Math.abs(overlapY));
                    }
                }
            }
            // The push-out is applied even in frames 2 and 3 and during hitCooldown, because those
            // are checked only below.
            setPlacement(nx, ny, depth);
            return;
        }
        // In frames 3 and 2 the unit takes no damage, pickups or reattachment.
        if (frameIndex == 3 || frameIndex == 2) {
            return;
        }
        // While hitCooldown is nonzero, every branch below is skipped.
        if (hitCooldown != 0) {
            return;
        }
        if ((sprite.flags & 0x80000000) != 0) {
            // On level 5, missile damage is ignored while mainPart shows frame 1, the frame set by
            // updateAttack's level-5 attack.
            if (level != 5 || mainPart == null || mainPart.frameIndex != 1) {
                health -= ((Missile) sprite).frame;
                if (health <= 0) {
                    health = 0;
                    setFrame(2);
                    if (hud != null) {
                        hud.health = 0;
                        hud.flags &= ~2;
                        hud.flags &= ~0x10;
                        hud.flags &= ~8;
                    }
                } else {
                    setFrame(3);
                }
            }
        } else if ((sprite.flags & 0x10000000) != 0) {
            // HitSprite damage has no level-5 exemption.
            health -= ((HitSprite) sprite).damage;
            if (health <= 0) {
                health = 0;
                setFrame(2);
                if (hud != null) {
                    hud.health = 0;
                    hud.flags &= ~2;
                    hud.flags &= ~0x10;
                    hud.flags &= ~8;
                }
            } else {
                setFrame(3);
            }
        } else if ((sprite.flags & 0x1000000) != 0 && ramCooldown == 0) {
            if (level != 5 || mainPart == null || mainPart.frameIndex != 1) {
                // A hud with bit 2 set takes the ram instead. Its health drops to 0 and bit 2
                // clears, so a later ram after ramCooldown hits the unit, and a pooled 0x100000
                // sprite is added to the parent.
                if (hud != null && (hud.flags & 2) != 0) {
                    hud.health = 0;
                    hud.flags &= ~2;
                    Sprite explosion = GameWorld.findObjectWithFlag(parent, 0x100000);
                    if (explosion != null) {
                        // posX + sprite.posX >> 1 adds before shifting, which gives the midpoint:
                        // 100 and 140 give 120. The explosion's depth is added to the unit's own
                        // depth.
                        explosion.setPlacement(posX + sprite.posX >> 1, posY + sprite.posY >> 1, depth + explosion.depth);
                        parent.addObject(explosion);
                    }
                } else {
                    // The damage is the attackRange of the Squad that handles the contacting
                    // sprite.
                    health -= ((Squad) sprite.handler).attackRange;
                    if (health <= 0) {
                        health = 0;
                        setFrame(2);
                        if (hud != null) {
                            hud.health = 0;
                            hud.flags &= ~2;
                            hud.flags &= ~0x10;
                            hud.flags &= ~8;
                        }
                    } else {
                        setFrame(3);
                    }
                }
            }
            // ramCooldown is set even when the level-5 exemption skipped the damage, so contacts
            // within the next 900 of delta are ignored.
            ramCooldown = 900;
        } else if ((sprite.flags & 0x2000000) != 0 && (sprite.flags & 1) == 0) {
            // Setting bit 1 on a pickup marks it as taken, and the bit-1 test above skips pickups
            // already taken. Unlisted pickupKind values have no effect.
            world = (GameWorld) parent;
            switch (sprite.pickupKind) {
                case 32:
                case 33:
                    // Heal pickups are consumed only when world.hasDamagedUnit is true; otherwise
                    // they stay for a later touch.
                    if (world.hasDamagedUnit()) {
                        world.healSquad(sprite.pickupAmount);
                        sprite.flags |= 1;
                    }
                    break;
                case 34:
                case 35:
                case 36:
                    // Score pickups add pickupAmount and are consumed unconditionally.
                    SWRCApp.instance.score = SWRCApp.instance.score + sprite.pickupAmount;
                    world.updateScoreLabel();
                    sprite.flags |= 1;
                    break;
                case 37:
                    // The bonus is capped at 5. With bonus 4 it becomes 5 and the pickup is
                    // consumed; at 5 the pickup stays.
                    if (SWRCApp.instance.bonus < 5) {
                        SWRCApp.instance.bonus = SWRCApp.instance.bonus + 1;
                        world.updateBonusLabel();
                        sprite.flags |= 1;
                    }
                    break;
            }
        } else if ((sprite.flags & 0x20000) != 0) {
            // A detached mainPart that touches its own unit reattaches, and bit 0 of its collisionMask
            // flips.
            if (mainPart == sprite) {
                sprite.flags &= ~0x20000;
                sprite.flags &= ~8;
                sprite.collisionMask ^= 1;
            }
        }
        // frameIndex can be 3 here only if this call set it, because frame 3 returns early above.
        // A lethal hit, which sets frame 2, gives no cooldown.
        if (frameIndex == 3) {
            hitCooldown = 1000;
        }
    }

    public final void updateBounds() {
        super.updateBounds();
        if (parent != null) {
            // Depth follows posY, except for a dead unit in frame 2 with bit 0x10 clear, which
            // stays at depth 1. Parent bit 0x20 is set on each change.
            if (frameIndex == 2 && (flags & 0x10) == 0) {
                if (depth != 1) {
                    depth = 1;
                    parent.flags |= 0x20;
                }
            } else if (posY != depth) {
                depth = posY;
                parent.flags |= 0x20;
            }
        }

        if (leftPart != null) {
            // leftPart sits at the unit's position with depth 0.
            leftPart.setPlacement(posX, posY, 0);
        }
        // A detached mainPart (bit 0x20000) is left where it is. Otherwise it is placed offsetY2
        // pixels lower, with a depth one unit less than the unit's.
        if (mainPart != null && (mainPart.flags & 0x20000) == 0) {
            mainPart.setPlacement(posX, posY + (offsetY2 << SWRCApp.fixedShift), depth - SWRCApp.oneUnit);
            if (thirdPart != null) {
                // thirdPart is centred ZONE_TILE_W above mainPart's top at GameWorld.topDepth, and
                // is moved only while mainPart is attached.
                int tx = mainPart.left + (mainPart.width >> 1);
                int ty = mainPart.top;
                thirdPart.setPlacement(tx, ty - ZONE_TILE_W, GameWorld.topDepth);
            }
        }
        if (hud != null) {
            // The hud follows the unit's position at GameWorld.topDepth.
            hud.setPlacement(posX, posY, GameWorld.topDepth);
        }
    }

    public final void paint(Graphics g) {
        // When offsetY2 is positive, as on tile 160, top is moved down by that many pixels while
        // super.paint draws. The clip is narrowed to the box from the new top to bottom.
        if (offsetY2 > 0) {
            int originalTop = top;
            top += offsetY2 << SWRCApp.fixedShift;

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            int x = left >> SWRCApp.fixedShift;
            int y = top >> SWRCApp.fixedShift;
            int w = right - left >> SWRCApp.fixedShift;
            int h = bottom - top >> SWRCApp.fixedShift;
            // The parent's posX and posY are added to turn the unit's bounds into the clip origin
            // used with g.
            if (parent != null) {
                x += parent.posX >> SWRCApp.fixedShift;
                y += parent.posY >> SWRCApp.fixedShift;
            }

            g.setClip(x, y, w, h);
            super.paint(g);
            // The clip and top are restored so later drawing and bounds checks see the unchanged
            // values.
            g.setClip(clipX, clipY, clipW, clipH);

            top = originalTop;
        } else {
            super.paint(g);
        }
    }
}
