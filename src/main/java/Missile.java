/**
 * Projectile sprite used in combat.
 * 
 * <p>Movement, collision response and the effects it spawns depend on
 * {@code mode} (0-4).</p>
 * 
 * <p>Uses fixed-point math for movement and collision detection.</p>
 */
public final class Missile extends Sprite {

    /**
     * Set in the static block below as 15 and 20 pixels in fixed point.
     */
    public static final int radiusSmall;
    public static final int radiusLarge;

    /**
     * Values 0 to 4 select behaviour in update() and onCollide(). Any other value never moves and
     * is removed on its first collision.
     */
    public int mode;
    public int phase;
    public boolean alerted;
    public int frame;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int maxVelX;
    public int maxVelY;
    public int minVelX;
    public int minVelY;
    /**
     * The value -1 << fixedShift turns off the travel limit in mode 0.
     */
    public int senseRadius;
    public int offsetX2;
    public int offsetY3;
    public int homeX;
    public int homeY;
    public int wobbleX;
    public int wobbleY;
    public int timer;

    /**
     * Constructor.
     * 
     * @param resourceId Identifier passed to the base sprite
     */
    public Missile(int resourceId) {
        super(resourceId, -1);
        // Flag 8 makes every missile a collision candidate in Component.update().
        this.flags |= 8;  // Collision flag
        // The sign bit marks a Missile. handleEvent() tests it before casting the sender.
        this.flags |= Integer.MIN_VALUE;
        this.mode = 0;
        this.phase = 0;
        reset();
        // Tag 32 is shared by all missiles, so Component skips missile-against-missile pairs while
        // they keep it.
        this.tag = 32;
    }

    /**
     * Resets missile to pristine state.
     */
    public final void reset() {
        // maxVel -1 means no cap and minVel 0 means no floor, matching the checks in update().
        // alerted turns on the terrain test in mode 0.
        this.mode = 0;
        setOffset(0, 0);
        setAcceleration(0, 0);
        setMaxVelocity(-1, -1);
        setMinVelocity(0, 0);
        this.alerted = true;
    }

    /**
     * Checks if missile has active velocity.
     * 
     * @return true if velocity or acceleration is non-zero
     */
    public final boolean isMoving() {
        // Acceleration alone counts as moving, even at zero velocity.
        if (this.velX == 0 && this.velY == 0 
            && this.accelX == 0 && this.accelY == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Launches missile with specific velocity.
     * 
     * <p>Adjusts frame based on dominant movement direction and
     * sets up mode-specific timers.</p>
     * 
     * @param dirX - Velocity X component in fixed-point
     * @param dirY - Velocity Y component in fixed-point
     */
    public final void setVelocity(int dirX, int dirY) {
        this.flags &= ~0x10;
        
        int step = this.phase;
        // Ties count as vertical: (3, -3) keeps the phase as offset, while (-4, 3) adds 4.
        if (Math.abs(dirX) > Math.abs(dirY)) {
            step += 4;  // Switch to horizontal frame offset
        }
        
        switch (this.mode) {
            case 0:
                setFrame(0);
                seekFrame(step);
                // A zero timer makes a phase-1 missile emit its first trail particle on its first
                // update.
                this.timer = 0;
                break;
                
            case 1:
                setFrame(1);
                break;
                
            case 2:
                setFrame(2);
                // Counted down in update() only while collisionMask bit 2 is clear.
                this.timer = 2000;  // Time until it turns back
                break;
                
            case 3:
                setFrame(3);
                break;
        }
        
        this.velX = dirX;
        this.velY = dirY;
        // Needs the parent already set. addObject() also pulls a missile out of the deferred list,
        // so a removed missile can be relaunched.
        this.parent.addObject(this);
    }

    /**
     * Steers missile toward target position.
     * 
     * @param targetX - Target X position in fixed-point
     * @param targetY - Target Y position in fixed-point
     * @param speed - Movement speed in fixed-point
     */
    public final void steerToward(int targetX, int targetY, int speed) {
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        
        // Calculate direction vector magnitude
        int length = SWRCApp.sqrtFixed(
            SWRCApp.mulFixed(dx, dx) + SWRCApp.mulFixed(dy, dy)
        );
        
        // Direction is the delta over its length, scaled by speed. dx 3 and dy 4 units give length
        // 5 and velX = 0.6 * speed.
        if (length != 0) {
            // Calculate normalized direction vector
            this.velX = SWRCApp.divFixed(dx, length);
            this.velX = SWRCApp.mulFixed(this.velX, speed);
            this.velY = SWRCApp.divFixed(dy, length);
            this.velY = SWRCApp.mulFixed(this.velY, speed);
        } else {
            // With the target on the missile, this is the smallest nonzero velocity, so it still
            // counts as moving.
            this.velY = 1;
            this.velX = 1;
        }
        
        this.flags &= ~0x10;
        
        switch (this.mode) {
            case 0:
                setFrame(0);
                if (Math.abs(this.velX) > Math.abs(this.velY)) {
                    seekFrame(this.phase + 4);
                } else {
                    seekFrame(this.phase);
                }
                this.timer = 0;
                break;
                
            case 1:
                setFrame(1);
                break;
                
            case 2:
                setFrame(2);
                this.timer = 2000;  // Time until it turns back
                break;
                
            case 3:
                setFrame(3);
                break;
                
            case 4:
                // Steering clears the wobble and the timer. setTimer() must follow this call to
                // start the jitter.
                this.wobbleY = this.wobbleX = 0;
                this.timer = 0;
                break;
        }
        
        this.parent.addObject(this);
    }

    /**
     * Sets timer for mode 4 missiles.
     * 
     * @param duration Timer duration in ms
     */
    public final void setTimer(int duration) {
        // Other modes ignore the call.
        if (this.mode == 4) {
            this.timer = duration;
        }
    }

    /**
     * Marks the missile for removal and, in phases 0, 2 and 3, places a hit
     * sprite at its position.
     */
    public final void spawnDebris() {
        // Sets the flag only. The parent's update() moves the missile to the deferred list after
        // its collision pass.
        this.flags |= 1;  // Mark for removal
        
        // Take a hit sprite from the world
        HitSprite debris = null;
        // Phase 1 never spawns debris. A search that finds nothing skips the hit sprite.
        if (this.phase == 0 || this.phase == 3 || this.phase == 2) {
            debris = (HitSprite) GameWorld.findObjectWithFlag(
                this.parent, 268435456);
        }
        
        if (debris != null) {
            debris.reset();
            // The hit sprite keeps its own depth.
            debris.setPlacement(this.posX, this.posY, debris.depth);
            debris.damage = this.frame;
            
            if (this.phase == 0) {
                // collisionMask becomes 6 after phase 0, and 1 after phases 2 and 3.
                debris.collisionMask = 6;
            } else if (this.phase == 3 || this.phase == 2) {
                debris.collisionMask = 1;
            }
            
            // addObject() sets the parent and pulls the sprite out of the deferred list if it was
            // parked there.
            this.parent.addObject(debris);
        }
    }

    /**
     * Sets target offset position.
     * 
     * @param targetX Target X offset in fixed-point
     * @param targetY Target Y offset in fixed-point
     */
    public final void setOffset(int targetX, int targetY) {
        this.offsetX2 = targetX;
        this.offsetY3 = targetY;
    }

    /**
     * Sets acceleration values.
     * 
     * @param accelX Acceleration X in fixed-point
     * @param accelY Acceleration Y in fixed-point
     */
    public final void setAcceleration(int accelX, int accelY) {
        this.accelX = accelX;
        this.accelY = accelY;
    }

    /**
     * Sets maximum velocity limits.
     * 
     * @param maxVelX Maximum X velocity in fixed-point
     * @param maxVelY Maximum Y velocity in fixed-point
     */
    public final void setMaxVelocity(int maxVelX, int maxVelY) {
        this.maxVelX = maxVelX;
        this.maxVelY = maxVelY;
    }

    /**
     * Sets minimum velocity limits.
     * 
     * @param minVelX Minimum X velocity in fixed-point
     * @param minVelY Minimum Y velocity in fixed-point
     */
    public final void setMinVelocity(int minVelX, int minVelY) {
        this.minVelX = minVelX;
        this.minVelY = minVelY;
    }

    /**
     * Handles events.
     * 
     * <p>101: Collision handling.
     * 201: When sent by a mode 4 missile while the frame index is 2, returns
     * to the home position.</p>
     */
    public final boolean handleEvent(Sprite sender, int eventId, Object data, int value) {
        if (eventId == 101) {  // EVENT_INTERSECT
            // data is the other sprite of the pair from Component's collision pass.
            onCollide((Sprite) data);
            return true;
            
        } else if (eventId == 201) {
            // The sign-bit test guards the cast below.
            if ((sender.flags & Integer.MIN_VALUE) != 0) {
                Missile missile = (Missile) sender;
                // Answers only when the sender is in mode 4 and this missile's frameIndex is 2.
                if (missile.mode == 4 && this.frameIndex == 2) {
                    // Return to home position
                    setPlacement(this.homeX, this.homeY, this.depth);
                    setFrame(0);
                    this.flags &= ~0x10;
                    // Sent home hidden. It stays in the scene list but is no longer painted.
                    this.flags &= ~2;     // Clear FLAG_PAINTABLE
                    return true;
                }
            }
        }
        
        // Other events, and 201 events that do not match, go to Sprite.
        return super.handleEvent(sender, eventId, data, value);
    }

    /**
     * Updates missile position and state.
     */
    public final void update(int deltaTime) {
        // Mode 4 timer
        if (this.mode == 4) {
            // Counts down only in mode 4. While positive, the missile jitters in place and skips
            // everything below, including super.update().
            this.timer -= deltaTime;
            if (this.timer > 0) {
                // Wobble effect
                int baseX = this.posX - this.wobbleX;
                // The base is the position without the current wobble, so the jitter never drifts.
                // Base (100, 100) with wobble (+1, -1) units places it at (101, 99).
                int baseY = this.posY - this.wobbleY;
                
                // A zero wobble means steerToward() just cleared it, so a random sign is picked
                // for each axis.
                if (this.wobbleX == 0) {
                    this.wobbleY = SWRCApp.oneUnit;
                    this.wobbleX = SWRCApp.oneUnit;
                    
                    switch (SWRCApp.instance.random.nextInt() & 3) {
                        case 0:
                            // Keep both positive
                            break;
                        case 1:
                            this.wobbleX = -this.wobbleX;
                            break;
                        case 2:
                            this.wobbleY = -this.wobbleY;
                            break;
                        case 3:
                        default:
                            this.wobbleX = -this.wobbleX;
                            this.wobbleY = -this.wobbleY;
                            break;
                    }
                } else {
                    // Invert random axis
                    switch (SWRCApp.instance.random.nextInt() & 3) {
                        // At least one axis flips on every tick. The values 0 and 3 flip both.
                        case 1:
                            this.wobbleX = -this.wobbleX;
                            break;
                        case 2:
                            this.wobbleY = -this.wobbleY;
                            break;
                        default:
                            this.wobbleX = -this.wobbleX;
                            this.wobbleY = -this.wobbleY;
                            break;
                    }
                }
                
                setPlacement(baseX + this.wobbleX, baseY + this.wobbleY, this.depth);
                return;
            }
            
            // Stay put while at rest, unless the frame index is 2
            if (this.velX == 0 && this.velY == 0 && this.frameIndex != 2) {
                // At rest, a mode-4 missile skips bounds, movement and super.update() until its
                // frameIndex is 2.
                return;
            }
        }
        
        // Check if on screen
        if (!this.parent.intersects(this.left, this.top, this.right, this.bottom)) {
            // Uses the clip from the parent's last paint(). Mode 4 goes home and stops. Mode 2
            // keeps flying until it has turned back. All other missiles are flagged for removal.
            if (this.mode == 4) {
                // Return to home position and stop
                setPlacement(this.homeX, this.homeY, this.depth);
                this.velX = 0;
                this.velY = 0;
                this.collisionMask = 0;
                return;
            }
            if (this.mode != 2 || (this.collisionMask & 2) != 0) {
                this.flags |= 1;  // Mark for removal
                return;
            }
        }
        
        // Mode 2 turns back once its timer runs out
        if (this.mode == 2 && (this.collisionMask & 2) == 0) {
            // Turns back only once: collisionMask 3 sets bit 2, so this branch is skipped afterwards.
            this.timer -= deltaTime;
            if (this.timer <= 0) {
                // reverse
                this.velX = -this.velX;
                this.velY = -this.velY;
                this.collisionMask = 3;
            }
        }
        
        // Update velocity from acceleration
        this.velX += deltaTime * this.accelX >> 10;
        // (dt * accel) >> 10 scales per 1024 ms, so dt 32 and accel 2048 add 64. The shift rounds
        // toward negative infinity, so a small negative product still subtracts 1.
        this.velY += deltaTime * this.accelY >> 10;
        
        // Apply velocity limits
        if (this.maxVelX != -1 && Math.abs(this.velX) > this.maxVelX) {
            // A cap of -1 is disabled. Clamping keeps the sign.
            this.velX = this.velX > 0 ? this.maxVelX : -this.maxVelX;
        }
        
        if (this.maxVelY != -1 && Math.abs(this.velY) > this.maxVelY) {
            this.velY = this.velY > 0 ? this.maxVelY : -this.maxVelY;
        }
        
        // A zero velocity counts as negative here, so a floor of 5 turns 0 into -5.
        if (this.minVelX != 0 && Math.abs(this.velX) < this.minVelX) {
            this.velX = this.velX > 0 ? this.minVelX : -this.minVelX;
        }
        
        if (this.minVelY != 0 && Math.abs(this.velY) < this.minVelY) {
            this.velY = this.velY > 0 ? this.minVelY : -this.minVelY;
        }
        
        // Calculate movement
        int moveX = deltaTime * this.velX >> 10;
        // Same scale as the acceleration: dt 50 at velocity 2048 moves 100 units.
        int moveY = deltaTime * this.velY >> 10;
        
        // Handle different modes
        switch (this.mode) {
            case 0:
                // Mode 0 requires the parent to be a GameWorld.
                GameWorld world = (GameWorld) this.parent;
                
                // With a range set, the distance travelled builds up in the offset. Removal comes
                // once its square reaches senseRadius squared.
                if (this.senseRadius != -1 << SWRCApp.fixedShift) {
                    this.offsetX2 += moveX;
                    this.offsetY3 += moveY;
                    
                    if (SWRCApp.mulFixed(this.offsetX2, this.offsetX2) 
                        + SWRCApp.mulFixed(this.offsetY3, this.offsetY3)
                        >= SWRCApp.mulFixed(this.senseRadius, this.senseRadius)) {
                        this.flags |= 1;
                    }
                } else if (Math.max(this.left, 0) >= Math.min(this.right, world.width)
                        || Math.max(this.top, 0) >= Math.min(this.bottom, world.height)) {
                    // Without a range, removal comes once the box no longer overlaps the world
                    // area from 0 to width and height.
                    this.flags |= 1;
                }
                
                // Check terrain collision
                if (this.alerted) {
                    // The probe point is the next position plus half a tile downward, in fixed
                    // point. A 16-pixel tile probes 8 pixels below.
                    int halfTile = world.tileHeight >> 1;
                    halfTile <<= SWRCApp.fixedShift;
                    
                    int tileType = 0;
                    // Kind 0 and kind 133 let the missile through. Any other kind stops it.
                    if ((tileType = world.getTileKind(this.posX + moveX, 
                        this.posY + moveY + halfTile)) != 0 
                        && tileType != 133) {
                        
                        // Spawn impact particles
                        ParticleEmitter particles;
                        // The particle box is 5 by 5 pixels at the missile position, converted
                        // from fixed point.
                        int left = this.posX >> SWRCApp.fixedShift;
                        int right = left + 5;
                        int top = this.posY >> SWRCApp.fixedShift;
                        int bottom = top + 5;
                        
                        (particles = world.particles).setBounds(left, top, right, bottom);
                        particles.randomDelay = true;
                        particles.setColorRange(8684676, 8684676);
                        particles.setAngleRange(85, 95);
                        particles.speed = 10;
                        particles.setLifeRange(35, 40);
                        particles.maxLife = 800;
                        particles.maxCount = 4;
                        particles.emitParticles();
                        
                        // Sets the flag only, so the move below still applies this frame.
                        this.flags |= 1;  // Mark for removal
                    }
                }
                
                setPlacement(this.posX + moveX, this.posY + moveY, this.depth);
                
                // The trail appears only in phase 1 and only while the missile is not flagged. The
                // 200 ms reset spaces the particles.
                if ((this.flags & 1) == 0 && this.phase == 1) {
                    this.timer -= deltaTime;
                    if (this.timer <= 0) {
                        // Spawn trail particle
                        int left = this.posX >> SWRCApp.fixedShift;
                        int right = left + 2;
                        int top = this.posY >> SWRCApp.fixedShift;
                        int bottom = top + 2;
                        
                        ParticleEmitter particles = world.particles;
                        particles.setBounds(left, top, right, bottom);
                        particles.randomDelay = true;
                        particles.setColorRange(10270199, 10270199);
                        particles.setAngleRange(270, 270);
                        particles.speed = 0;
                        particles.setLifeRange(-10, 1);
                        particles.maxLife = 1700;
                        particles.maxCount = 2;
                        particles.emitParticles();
                        
                        this.timer = 200;
                    }
                }
                break;
                
            case 1:  // Moves by the remaining offset
                // Both offsets used up means the move is finished.
                if (this.offsetX2 == 0 && this.offsetY3 == 0) {
                    // Offset used up
                    spawnDebris();
                } else {
                    // Limit movement to the remaining offset
                    if (this.offsetX2 != 0) {
                        // Travel is clipped to the remaining offset, taking the offset's sign.
                        // Offset -50 with moveX 100 moves -50 and leaves 0. This relies on moveX
                        // being non-negative, as the positive velocities set in onCollide give.
                        if (Math.abs(this.offsetX2) < moveX) {
                            moveX = Math.abs(this.offsetX2);
                        }
                        if (this.offsetX2 < 0) {
                            moveX = -moveX;
                        }
                    } else {
                        // An axis with no offset left does not move.
                        moveX = 0;
                    }
                    
                    if (this.offsetY3 != 0) {
                        if (Math.abs(this.offsetY3) < moveY) {
                            moveY = Math.abs(this.offsetY3);
                        }
                        if (this.offsetY3 < 0) {
                            moveY = -moveY;
                        }
                    } else {
                        moveY = 0;
                    }
                    
                    // The offsets count down to exactly zero, which the next update reads as done.
                    this.offsetX2 -= moveX;
                    this.offsetY3 -= moveY;
                    setPlacement(this.posX + moveX, this.posY + moveY, this.depth);
                }
                break;
                
            case 2:
            case 3:
            case 4:
                setPlacement(this.posX + moveX, this.posY + moveY, this.depth);
                break;
        }
        
        // Every early return above skips this call.
        super.update(deltaTime);
    }

    /**
     * Handles collision with another sprite.
     * 
     * <p>Behavior depends on missile mode and the collider's flags:</p>
     * <ul>
     *   <li>Mode 0: Reverses, turns in a random direction or is removed</li>
     *   <li>Mode 1: Gets a new offset and velocity or is removed</li>
     *   <li>Mode 2: Removed unless the collider has one of flags 0xc008000</li>
     *   <li>Mode 3: Spawns a hit sprite and is removed</li>
     *   <li>Mode 4: Stops</li>
     *   <li>Other modes: Removed</li>
     * </ul>
     * 
     * @param collider - The sprite that collided with this missile
     */
    public final void onCollide(Sprite collider) {
        // The collider flags are checked in order, and the first match decides.
        if (this.mode == 0) {
            if ((collider.flags & 0x4000000) != 0) {
                // Reverse direction
                if (this.phase != 0 && this.phase != 1) {
                    // Phases 0 and 1 ignore this collider. Other phases reverse and become phase
                    // 0.
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    this.phase = 0;
                    this.collisionMask = 6;
                    return;
                }
                
            } else if ((collider.flags & 0x8000) != 0) {
                // Phases 0 and 1 pass through. Other phases are removed with impact particles.
                if (this.phase == 0 || this.phase == 1) {
                    // Nothing happens in these phases
                } else {
                    this.flags |= 1;  // Mark for removal
                    
                    // Spawn impact particles
                    ParticleEmitter particles;
                    int left = this.posX >> SWRCApp.fixedShift;
                    int right = left + 5;
                    int top = this.posY >> SWRCApp.fixedShift;
                    int bottom = top + 5;
                    
                    (particles = ((GameWorld) this.parent).particles).setBounds(left, top, right, bottom);
                    particles.randomDelay = true;
                    particles.setColorRange(8684676, 8684676);
                    particles.setAngleRange(85, 95);
                    particles.speed = 10;
                    particles.setLifeRange(35, 40);
                    particles.maxLife = 800;
                    particles.maxCount = 4;
                    particles.emitParticles();
                    return;
                }
                
            } else if ((collider.flags & 0x800000) != 0) {
                // Reverses and switches to phase 3.
                velX = -this.velX;
                this.velY = -this.velY;
                this.phase = 3;
                this.collisionMask = 1;
                return;
                
            } else if ((collider.flags & 0x400000) != 0) {
                // Random direction bounce
                GameWorld world = (GameWorld) this.parent;
                // The new velocity keeps the old speed, because the directions entry is scaled by
                // the current length.
                int length =
                    SWRCApp.sqrtFixed(SWRCApp.mulFixed(velX, velX) 
                    + SWRCApp.mulFixed(this.velY, this.velY));
                // Math.abs(Integer.MIN_VALUE) stays negative, but it is a multiple of 8, so the
                // index is always 0 to 7.
                int dir = Math.abs(SWRCApp.instance.random.nextInt()) % 8;
                this.velX = SWRCApp.mulFixed(world.directions[dir][0], length);
                this.velY = SWRCApp.mulFixed(world.directions[dir][1], length);
                
                if (Math.abs(this.velX) > Math.abs(this.velY)) {
                    // The frame comes from the old phase plus 4, before the phase changes to 3. A
                    // vertical result keeps the current frame.
                    seekFrame(this.phase + 4);
                }
                
                this.phase = 3;
                this.collisionMask = 1;
                return;
                
            } else if ((collider.flags & 0x4000) != 0) {
                // Random direction bounce with inverted vertical component
                GameWorld world = (GameWorld) this.parent;
                int length = 
                    SWRCApp.sqrtFixed(SWRCApp.mulFixed(velX, velX) 
                    + SWRCApp.mulFixed(this.velY, this.velY));
                int dir = Math.abs(SWRCApp.instance.random.nextInt()) % 8;
                this.velX = SWRCApp.mulFixed(world.directions[dir][0], length);
                // Same as above with the vertical component negated.
                this.velY = -SWRCApp.mulFixed(world.directions[dir][1], length);
                
                if (Math.abs(this.velX) > Math.abs(this.velY)) {
                    seekFrame(this.phase + 4);
                }
                
                this.phase = 3;
                this.collisionMask = 1;
                return;
                
            } else {
                // Any other collider removes it.
                this.flags |= 1;  // Mark for removal
                return;
            }
            
        } else if (this.mode == 2) {
            // Removed unless the collider has one of these bits. Otherwise it keeps flying.
            if ((collider.flags & 0xc008000) == 0) {
                this.flags |= 1;
                return;
            }
            
        } else if (this.mode == 3) {
            // Debris depends on the phase, so a phase-1 missile just disappears.
            spawnDebris();
            return;
            
        } else if (this.mode == 4) {
            // Stop
            this.velX = this.velY = 0;
            // Stops and shows frame 2.
            this.collisionMask = 0;
            setFrame(2);
            return;
            
        } else if (this.mode == 1) {
            if ((collider.flags & 0x4000000) != 0) {
                // Phases 0 and 1 ignore this collider. Other phases rise by ZONE_TILE_W through
                // the offset logic in update(), as phase 3.
                if (this.phase != 0 && this.phase != 1) {
                    this.offsetX2 = 0;
                    this.offsetY3 = -PlayerUnit.ZONE_TILE_W;
                    this.velX = PlayerUnit.OFFSET_ZERO_F;
                    this.velY = PlayerUnit.OFFSET_POS_LOW;
                    this.phase = 3;
                    this.collisionMask = 10;
                    return;
                }
                
            } else if ((collider.flags & 0xc04000) != 0) {
                // Move to a random side
                this.offsetX2 = (SWRCApp.instance.random.nextInt() & 1) != 0 
                    ? PlayerUnit.ZONE_TILE_W : -PlayerUnit.ZONE_TILE_W;
                // Moves sideways by ZONE_TILE_W toward a random side. velX sets only the speed,
                // and update() takes the sign from the offset.
                this.offsetY3 = 0;
                this.velX = PlayerUnit.OFFSET_POS_LOW;
                this.velY = PlayerUnit.OFFSET_ZERO_F;
                this.phase = 0;
                this.collisionMask = 9;
                return;
                
            } else if ((collider.flags & 0x8000) != 0) {
                // A 0x8000 collider leaves a mode-1 missile unchanged.
                return;
                
            } else {
                this.flags |= 1;  // Mark for removal
            }
            
        } else {
            this.flags |= 1;  // Mark for removal
        }
    }

    /**
     * Updates bounding box based on current position.
     */
    public final void updateBounds() {
        super.updateBounds();
        
        // No parent means no depth tracking. Depth follows y, so after sorting, lower sprites
        // paint over higher ones.
        if (this.parent != null && this.posY != this.depth) {
            if (this.mode == 1) {
                // Mode 1 adds the parent height, which places it after sprites whose depth is a y
                // inside the parent. Depth then differs from posY, so this branch runs on every
                // call.
                this.depth = this.parent.height + this.posY;
            } else {
                this.depth = this.posY;
            }
            // Makes the parent's next sortObjects() resort.
            this.parent.flags |= 0x20;  // Parent needs depth resorting
        }
    }

    static {
        // 15 and 20 pixels, shifted into fixed point.
        radiusSmall = 15 << SWRCApp.fixedShift;
        radiusLarge = 20 << SWRCApp.fixedShift;
    }
}
