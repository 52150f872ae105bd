/**
 * Drives one enemy unit together with a separate vehicle sprite attached to it. think counts down
 * cooldown and then dispatches on type to one update routine. Each routine runs a small state
 * machine over state: 0 chooses a move, 1 chases a target, 2 walks to a set point, 3 follows a
 * contact attack or death, and 4 follows deployTrap. Movement goes through moveStep, which steps
 * toward targetX/targetY, slides along blocked tiles and reports arrival, so most routines act
 * only on the frame they arrive. onCollide records contacts in carried and grappleTarget, and
 * think clears both after the update, so tryContactAttack sees only contacts made since the
 * previous think; three units can also form a formation whose leader refers to itself and
 * coordinates its two wings.
 */
public final class Squad extends EnemySprite {
	/**
	 * Whole-unit values shifted by SWRCApp.fixedShift, like positions. SPREAD and KICK values
	 * scale a missile's direction in deployTrap, SPAWN_D is flank's steering value, and the SPEED,
	 * TERRAIN and DELAY values become each type's moveSpeed, baseSpeed and altSpeed.
	 */
	public static final int SPREAD_A = 90 << SWRCApp.fixedShift, SPREAD_B = 30 << SWRCApp.fixedShift;
	public static final int KICK_C = -20 << SWRCApp.fixedShift, SPAWN_D = 70 << SWRCApp.fixedShift;
	public static final int TERRAIN_E = 36 << SWRCApp.fixedShift;
	public static final int SPEED_F = 36 << SWRCApp.fixedShift, SPEED_G = 36 << SWRCApp.fixedShift;
	public static final int SPEED_H = 52 << SWRCApp.fixedShift, SPEED_I = 42 << SWRCApp.fixedShift;
	public static final int SPEED_J = 40 << SWRCApp.fixedShift;
	public static final int DELAY_K = 18 << SWRCApp.fixedShift, DELAY_L = 18 << SWRCApp.fixedShift, DELAY_M = 18 << SWRCApp.fixedShift;
	public static final int DELAY_N = 26 << SWRCApp.fixedShift, DELAY_O = 21 << SWRCApp.fixedShift, DELAY_P = 20 << SWRCApp.fixedShift;
	public static final int OFFSET_Q = -6 << SWRCApp.fixedShift;
	public static final int DELAY_R = 20 << SWRCApp.fixedShift;
	public static final int RANGE_S = 32 << SWRCApp.fixedShift, RANGE_T = 28 << SWRCApp.fixedShift, RANGE_U = 24 << SWRCApp.fixedShift;
	public static final int RANGE_V = 48 << SWRCApp.fixedShift, RANGE_W = 28 << SWRCApp.fixedShift;
	public static final int JITTER_X = 15 << SWRCApp.fixedShift, JITTER_Y = 15 << SWRCApp.fixedShift;
	public static final int STEP_Z = 8 << SWRCApp.fixedShift, STEP_A = 16 << SWRCApp.fixedShift;

	/**
	 * Companion sprite; setBody links it back through handler, and updateBounds re-places it at
	 * this unit's position whenever bounds change.
	 */
	public Sprite vehicle;
	/**
	 * state selects the branch of the type's update routine. cooldown is reduced by frameDelta in
	 * think, and most choices wait for it to reach zero. mode is tested for zero: zero means look
	 * for a target, non-zero means wander or go home, and 3 marks a successful chargeTarget or
	 * escortTarget.
	 */
	public int baseSpeed, altSpeed, state, cooldown, mode;
	/**
	 * attackOffset is how far up a wander point is placed, attackRange is copied into a deployed
	 * missile's frame, and fleeMeter is the upward distance still to retreat after a missile hit.
	 */
	public int attackOffset, attackRange, fleeMeter;
	/**
	 * A leader has formationLeader == this and both wings set; wings point to the leader, and a
	 * leader's death sets them back to null.
	 */
	public Squad formationLeader, wingLeft, wingRight;
	/**
	 * Point that regroup and the type 22 to 24 respawn send the unit back to; regroup starts an
	 * attack only when every member stands exactly on its own.
	 */
	public int homeX, homeY;

	/**
	 * Types 17 to 21 return early with their own stats, while 22 to 24 and every other type take
	 * the shared values after the switch. Each flag set here lies inside the 0x00C04000 mask that
	 * takeDamage checks, so types 17 to 24 start out ignoring damage until that flag is cleared.
	 */
	public Squad(int id, int type, int variant) {
		super(id, type, variant);
		collisionMask = 1;

		switch (type) {
		case 17:
			health = 300;
			maxHealth = 300;
			attackCooldown = 1250;
			attackCooldownBase = 1250;
			attackRange = 25;
			attackOffset = RANGE_S;
			moveSpeed = SPEED_F;
			baseSpeed = SPEED_F;
			altSpeed = DELAY_L;
			killScore = 500;
			flags |= 0x00800000;
			return;
		case 18:
			health = 500;
			maxHealth = 500;
			attackCooldown = 500;
			attackCooldownBase = 500;
			attackRange = 15;
			attackOffset = RANGE_T;
			moveSpeed = SPEED_G;
			baseSpeed = SPEED_G;
			altSpeed = DELAY_M;
			killScore = 600;
			flags |= 0x00800000;
			return;
		case 19:
			health = 500;
			maxHealth = 500;
			attackCooldown = 500;
			attackCooldownBase = 500;
			attackRange = 20;
			attackOffset = RANGE_U;
			moveSpeed = SPEED_H;
			baseSpeed = SPEED_H;
			altSpeed = DELAY_N;
			killScore = 700;
			state = 2;
			flags |= 0x00004000;
			return;
		case 20:
			health = 100;
			maxHealth = 100;
			attackCooldown = 2000;
			attackCooldownBase = 2000;
			attackRange = 20;
			attackOffset = RANGE_V;
			moveSpeed = SPEED_I;
			baseSpeed = SPEED_I;
			altSpeed = DELAY_O;
			killScore = 150;
			state = 2;
			flags |= 0x00400000;
			return;
		case 21:
			health = 500;
			maxHealth = 500;
			attackCooldown = 500;
			attackCooldownBase = 500;
			attackRange = 25;
			attackOffset = RANGE_W;
			moveSpeed = SPEED_J;
			baseSpeed = SPEED_J;
			altSpeed = DELAY_P;
			killScore = 800;
			flags |= 0x00400000;
			return;
		case 22:
		case 23:
		case 24:
			flags |= 0x00400000;
			break;
		default:
			break;
		}
		// Shared stats for types 22 to 24 and for any type without its own case, such as type 12.
		health = 100;
		maxHealth = 100;
		attackCooldown = 1250;
		attackCooldownBase = 1250;
		attackRange = 10;
		attackOffset = DELAY_R;
		moveSpeed = TERRAIN_E;
		baseSpeed = TERRAIN_E;
		altSpeed = DELAY_K;
		killScore = 150;
	}

	/**
	 * After this, the vehicle's events reach handleEvent with sender == vehicle; its 0x10 flag
	 * stays clear until a contact attack, trap or flank sets it again.
	 */
	public final void setBody(Sprite vehicle) {
		this.vehicle = vehicle;
		vehicle.handler = this;
		vehicle.flags |= 0x01000000;
		vehicle.flags &= ~0x00000010;
	}

	/**
	 * Advances at most moveSpeed * frameDelta / 1024 toward the target and returns true only when
	 * the unit stands exactly on it; e.g. a moveSpeed of 36 units and a frameDelta of 512 allow an
	 * 18-unit step.
	 */
	public final boolean moveStep() {
		int deltaX = targetX - posX;
		int deltaY = targetY - posY;
		GameWorld gw = (GameWorld) parent;
		int newX, newY;

		// While the world fast-forwards, types 20 and 21 stay in place and never report arrival.
		if (gw.fastForward) {
			switch (type) {
			case 20:
			case 21:
				return false;
			default:
				break;
			}
		}
		int distance = SWRCApp.sqrtFixed(SWRCApp.mulFixed(deltaX, deltaX) + SWRCApp.mulFixed(deltaY, deltaY));
		int maxStep = (moveSpeed * frameDelta) >> 10;

		// The offset is scaled by maxStep/distance; the clamps keep the result from passing the
		// target on either axis.
		if (distance > maxStep) {
			int ratio = SWRCApp.divFixed(maxStep, distance);
			newX = posX + SWRCApp.mulFixed(deltaX, ratio);
			newY = posY + SWRCApp.mulFixed(deltaY, ratio);
			if (targetX < posX) {
				if (newX < targetX) {
					newX = targetX;
				}
			} else if (newX > targetX) {
				newX = targetX;
			}
			if (targetY < posY) {
				if (newY < targetY) {
					newY = targetY;
				}
			} else if (newY > targetY) {
				newY = targetY;
			}
		} else {
			newX = targetX;
			newY = targetY;
		}
		// Tile checks run only when the position changes in bits 16 and above on either axis, so
		// moves within one such cell skip them.
		if ((posX >> 16) != (newX >> 16) || (posY >> 16) != (newY >> 16)) {
			int tileType;
			int altX, altY;
			tileType = gw.getTileFlags(newX, newY);

			// Type 21 stepping onto a 0xB3 tile drops back to state 0 with mode 1, but still moves
			// there.
			if (tileType == 0xB3 && type == 21) {
				state = 0;
				mode = 1;
			} else if (tileType == 0x85 || tileType == 0x90 || gw.getTileKind(newX, newY) != 0) {
				altX = gw.getTileFlags(newX, posY);
				altY = gw.getTileFlags(posX, newY);

				if (altX == 0x85 || altX == 0x90 || gw.getTileKind(newX, posY) != 0) {
					if (altY != 0x85 && altY != 0x90 && gw.getTileKind(posX, newY) == 0) {
						newX = posX;
						targetX = posX;
					} else {
						newX = posX;
						newY = posY;
						targetX = posX;
						targetY = posY;
					}
				} else {
					newY = posY;
					targetY = posY;
				}
			}

		}
		// Type 20 in state 4 walks on frame 2; other units switch to frame 1 unless they are
		// already on 1 or on 3, the death frame from takeDamage.
		if (posX != newX || posY != newY) {
			if (type == 20 && state == 4) {
				if (frameIndex != 2) {
					setFrame(2);
				}
			} else {
				if (frameIndex != 3 && frameIndex != 1) {
					setFrame(1);
				}
			}
		}
		setPlacement(newX, newY, depth);
		if (newX == targetX && newY == targetY) {
			return true;
		}
		return false;
	}

	/**
	 * Needs a carried sprite recorded since the last think, a zero attackCooldown and the vehicle
	 * on frame 0; a carried sprite above this unit passes only 3 times in 4. Callers reset
	 * attackCooldown themselves.
	 */
	public final boolean tryContactAttack() {
		int dice;

		if (carried != null && attackCooldown == 0 && vehicle.frameIndex == 0 && (carried.posY >= posY || (SWRCApp.instance.random.nextInt() & 3) != 0)) {
			dice = SWRCApp.instance.random.nextInt();
			// Vehicle frame 1 or 2 at even odds, with type 20 always using 1; the 0x10 flag and
			// collisionMask are undone when the vehicle sends 0xC9 to handleEvent.
			if ((dice & 1) == 0) {
				vehicle.setFrame(1);
			} else if (type == 20) {
				vehicle.setFrame(1);
			} else {
				vehicle.setFrame(2);
			}
			vehicle.flags |= 0x00000010;
			vehicle.collisionMask = 1;
			mode = 1;
			// A leader without a target adopts the contacted sprite, which its wings then copy in
			// seekTarget.
			if (formationLeader == this && target == null) {
				target = carried;
			}
			return true;
		}
		return false;
	}

	/**
	 * Both wings must be non-null. seekTarget and regroup dereference them whenever formationLeader is
	 * this unit.
	 */
	public final void setFormation(Squad wingLeft, Squad wingRight) {
		// The self-reference is the test that seekTarget, regroup and handleEvent use to recognise
		// a leader.
		formationLeader = this;
		wingLeft.formationLeader = this;
		wingRight.formationLeader = this;
		this.wingLeft = wingLeft;
		this.wingRight = wingRight;
	}

	/**
	 * Acts on the target as a PlayerUnit and returns false when there is none; mode 3 afterwards
	 * stops searchNearby from trying again on its next arrival.
	 */
	public final boolean chargeTarget() {
		PlayerUnit pu;

		if ((pu = (PlayerUnit) target) != null) {
			pu.setFrame(2);
			pu.cooldownLimit = 3000;
			pu.mainPart.flags &= ~0x00000002;
			mode = 3;
			return true;
		}
		return false;
	}

	public final boolean escortTarget() {
		PlayerUnit pu;

		// Skipped for level 5 targets. The main part goes to this unit's x and 40 units above its
		// own y, but no higher than this unit's bottom edge, with this unit's y as its depth.
		if ((pu = (PlayerUnit) target) != null && pu.level != 5) {
			Sprite part;

			part = pu.mainPart;
			int newY = Math.max(bottom, part.posY - (40 << SWRCApp.fixedShift));
			part.setPlacement(posX, newY, posY);
			part.flags |= 0x00020000;
			part.collisionMask = 1;
			part.flags |= 0x00000008;
			mode = 3;
			return true;
		}
		return false;
	}

	/**
	 * Type 17 waits or wanders in patrol, chases in pursue, and on reaching a wander point may
	 * fire a missile in deployTrap.
	 */
	public final void updateAssault() {
		if (state == 0) {
			patrol();
		} else if (state == 1) {
			pursue();
		} else if (state == 2) {
			deployTrap();
		}
	}

	public final void updateSkirmish() {
		// Integer percent of a 500 cap, so below 25 means health under 125 (124 gives 24); this
		// applies only while fleeMeter is non-zero, that is, after a missile hit.
		if (fleeMeter != 0 && ((100 * health / 500) < 25)) {
			retreat();
		} else if (state == 0) {
			moveWaypoint();
		} else if (state == 1) {
			pursueWaypoint();
		} else if (state == 2) {
			flank();
		} else if (state == 3 && frameIndex == 3 && moveStep()) {
			flags |= 0x00000001;
			if (leader != null) {
				leader.flags |= 0x00000001;
			}
		}
	}

	public final void updateAmbush() {
		if (state == 0) {
			seekTarget();
		} else if (state == 1) {
			pursue();
		}
		// Not an else branch: when seekTarget sets state 2, advanceLine runs in the same call.
		if (state == 2) {
			advanceLine();
		}
	}

	public final void updateRoute() {
		// Reached from deployTrap: the unit finishes its walk, then heads for (homeX, -height);
		// the 0x2 flags are cleared on an arrival frame where y is at most one unit.
		if (state == 4) {
			vehicle.flags &= ~0x00000002;
			if (moveStep()) {
				setTarget(homeX, -height);
				if (posY <= SWRCApp.oneUnit) {
					flags &= ~0x00000002;
					if (leader != null) {
						leader.flags &= ~0x00000002;
					}
				}
			}
		} else if (state == 0) {
			returnToBase();
		} else if (state == 1) {
			pursue();
		} else if (state == 2) {
			holdGuard();
		}
	}

	public final void updateHold() {
		if (state == 2) {
			searchNearby();
		} else {
			updateIdle();
		}
	}

	public final void updateDefault() {
		if (state == 0) {
			regroup();
		} else if (state == 1) {
			// moveCooldown is the 2500 that regroup gives attackers; once it is zero the chase
			// stops, and mode 1 makes regroup send the unit home.
			if (moveCooldown == 0) {
				mode = 1;
				state = 0;
				return;
			}
			pursue();
		} else if (state == 2) {
			guard();
		}
	}

	public final void updateIdle() {
		if (state == 0) {
			seekTarget();
		} else if (state == 1) {
			pursue();
		} else if (state == 2) {
			guard();
		}
	}

	public final void seekTarget() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			state = 3;
		} else if (cooldown == 0) {
			// A wing follows a living leader that carries flag 0x8, which think sets on type 12
			// units while they update. The wing joins the leader's chase, or wanders when idle
			// with mode set, and never picks a target itself.
			if (formationLeader != null && formationLeader != this && formationLeader.health > 0 && (formationLeader.flags & 0x00000008) != 0) {
				if (formationLeader.state != 0) {
					target = formationLeader.target;
					state = 1;
				} else if (mode != 0) {
					// nextInt() % 30 ranges from -29 to 29, so the wander point lies up to 29
					// units to either side and attackOffset higher.
					int offsetX = SWRCApp.instance.random.nextInt() % 30;
					setTarget(posX + (offsetX << SWRCApp.fixedShift), posY - attackOffset);
					state = 2;
				}
				return;
			}
			if (mode == 0) {
				if (formationLeader == this) {
					// A leader waits while any living wing is still busy.
					if ((wingLeft.health > 0 && wingLeft.state != 0) || (wingRight.health > 0 && wingRight.state != 0)) {
						return;
					}
				}
				if (acquireTarget()) {
					state = 1;
					if (formationLeader == this) {
						// Wings are held in state 0 with cooldowns of 1000 and 2000, so they join
						// the leader's chase one after another.
						wingLeft.cooldown = 1000;
						wingRight.cooldown = 2000;
						wingLeft.state = 0;
						wingRight.state = 0;
					}
				}
			} else {
				int offsetX = SWRCApp.instance.random.nextInt() % 30;
				setTarget(posX + (offsetX << SWRCApp.fixedShift), posY - attackOffset);
				state = 2;
			}
		}
	}

	public final void pursue() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			if (frameIndex != 0) {
				setFrame(0);
			}
			state = 3;
			return;
		}
		// With a dead target and nothing else to acquire, the unit goes idle.
		if (((PlayerUnit) target).health <= 0 && !acquireTarget()) {
			state = 0;
			return;
		}
		// Aims 6 units (OFFSET_Q) above the target's y.
		setTarget(target.posX, target.posY + OFFSET_Q);
		moveStep();
	}

	public final void guard() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
		} else if (moveStep()) {
			mode = 0;
			// New wait of 500 to 1499: the sign bit is masked off before % 1000, e.g. a masked
			// value of 123456 gives 456 + 500 = 956.
			cooldown = SWRCApp.instance.random.nextInt() & 0x7FFFFFFF;
			cooldown %= 1000;
			cooldown += 500;
			frameIndex = 0;
			state = 0;
		}
	}

	public final void patrol() {
		GameWorld gw;
		int destX, destY, random;

		if (tryContactAttack()) {
			attackCooldown = 1250;
			state = 3;
		} else if (cooldown == 0) {
			if (mode == 0) {
				if (acquireTarget()) {
					state = 1;
				}
			} else {
				gw = (GameWorld) parent;
				random = SWRCApp.instance.random.nextInt();
				// Wandering goes half the time to a random waypoint if any exist, otherwise to a
				// point near the unit.
				if (gw.waypointCount > 0 && (random & 1) != 0) {
					int newIndex = (SWRCApp.instance.random.nextInt() & 0x7FFFFFFF) % gw.waypointCount;
					destX = gw.waypoints[newIndex][0];
					destY = gw.waypoints[newIndex][1];
				} else {
					int nextOffset = SWRCApp.instance.random.nextInt() % 30;
					destX = posX + (nextOffset << SWRCApp.fixedShift);
					destY = posY - attackOffset;
				}
				setTarget(destX, destY);
				state = 2;
			}
		}
	}

	public final void deployTrap() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
		} else if (moveStep()) {
			mode = 0;
			if (acquireTarget()) {
				GameWorld gw = (GameWorld) parent;
				Missile m = null;
				int dx = 0, dy = 0;
				int offset;

				state = 1;
				for (int i = 0; i < gw.waypointCount; i++) {
					if (posX == gw.waypoints[i][0] && posY == gw.waypoints[i][1]) {
						m = (Missile) GameWorld.findObjectWithFlag(parent, 0x80000000);
						break;
					}
				}
				if (m != null) {
					m.reset();
					m.setPlacement(posX, posY, m.depth);
					m.mode = 2;
					m.senseRadius = EnemySprite.downwardOffset;
					m.phase = 2;
					m.frame = attackRange;
					m.collisionMask = 1;
					// Aims at startPoint when both of its coordinates are non-zero, else at the
					// player, each with up to JITTER_X - 1 or JITTER_Y - 1 raw units of random
					// offset either way.
					if (gw.startPoint[0] != 0 && gw.startPoint[1] != 0) {
						offset = SWRCApp.instance.random.nextInt() % JITTER_X + gw.startPoint[0];
						dx = offset - m.posX;
						offset = SWRCApp.instance.random.nextInt() % JITTER_Y + gw.startPoint[1];
						dy = offset - m.posY;
					} else {
						offset = SWRCApp.instance.random.nextInt() % JITTER_X + gw.player.posX;
						dx = offset - m.posX;
						offset = SWRCApp.instance.random.nextInt() % JITTER_Y + gw.player.posY;
						dy = offset - m.posY;
					}
					int minVelX, maxVelX, accelX, minVelY, maxVelY, accelY;
					int distance = SWRCApp.sqrtFixed(SWRCApp.mulFixed(dx, dx) + SWRCApp.mulFixed(dy, dy));

					// The unit direction is scaled by SPREAD_A for start and maximum speed, by
					// SPREAD_B for minimum speed and by KICK_C for acceleration, which points
					// back. E.g. dx 3 and dy 4 units give distance 5 and direction 0.6, 0.8, hence
					// maximum 54, 72, minimum 18, 24 and acceleration -12, -16 units.
					if (distance != 0) {
						minVelX = maxVelX = accelX = SWRCApp.divFixed(dx, distance);
						maxVelX = SWRCApp.mulFixed(minVelX, SPREAD_A);
						minVelX = SWRCApp.mulFixed(minVelX, SPREAD_B);
						accelX = SWRCApp.mulFixed(accelX, KICK_C);
						minVelY = maxVelY = accelY = SWRCApp.divFixed(dy, distance);
						maxVelY = SWRCApp.mulFixed(minVelY, SPREAD_A);
						minVelY = SWRCApp.mulFixed(minVelY, SPREAD_B);
						accelY = SWRCApp.mulFixed(accelY, KICK_C);
					} else {
						minVelX = 1;
						maxVelX = 1;
						accelX = 0;
						minVelY = 1;
						maxVelY = 1;
						accelY = 0;
					}
					m.setMaxVelocity(Math.abs(maxVelX), Math.abs(maxVelY));
					m.setMinVelocity(Math.abs(minVelX), Math.abs(minVelY));
					m.setAcceleration(accelX, accelY);
					m.setVelocity(maxVelX, maxVelY);
					m.flags |= 0x00000010;
					m.setFrame(2);
					attackCooldown = attackCooldownBase;
					// Vehicle frame 3 keeps tryContactAttack from firing, since it needs frame 0;
					// clearing 0x00800000 lets takeDamage hurt this unit.
					vehicle.setFrame(3);
					vehicle.collisionMask = 0;
					vehicle.flags &= ~0x00000010;
					flags &= ~0x00800000;
					state = 4;
					setFrame(0);
				} else {
					cooldown = 10;
					state = 0;
				}
			}
		}
	}

	public final void retreat() {
		GameWorld gw = (GameWorld) parent;
		// Backs straight up by STEP_A per 1024 of frameDelta; e.g. frameDelta 512 moves 8 units,
		// which uses up the 8-unit STEP_Z that onCollide sets on a missile hit.
		int moveY = (frameDelta * STEP_A) >> 10;
		int tileType1 = gw.getTileFlags(posX, posY - moveY);

		if (gw.getTileKind(posX, posY - moveY) == 0 && tileType1 != 0x85) {
			setPlacement(posX, posY - moveY, depth);
			fleeMeter -= moveY;
			if (fleeMeter <= 0) {
				fleeMeter = 0;
			}
		} else {
			fleeMeter = 0;
		}
		if (frameIndex != 0) {
			setFrame(0);
		}
		// Check tile under the unit
		if (gw.getTileFlags(posX, posY) == 0x92) {
			// The unit is set to 1 health and damaged by 1, which kills it unless a 0x00C04000
			// flag blocks damage; the dead unit then walks in updateSkirmish to the target at y =
			// -10 units.
			setTarget(posX, -(10 << SWRCApp.fixedShift));
			health = 1;
			takeDamage(1);
			fleeMeter = 0;
		}
	}

	public final void moveWaypoint() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			state = 3;
			return;
		}
		if (cooldown != 0) {
			return;
		}
		GameWorld gw = (GameWorld) parent;
		boolean flag;

		// Mode 0 chooses between chasing and heading to the current waypoint index: index 3 always
		// heads there, index 2 does so at even odds, and lower indices chase.
		if (mode == 0) {
			flag = true;
			if (gw.waypointCount == 3) {
				flag = false;
			} else if (gw.waypointCount == 2 && (SWRCApp.instance.random.nextInt() & 1) != 0) {
				flag = false;
			}
			if (flag) {
				if (acquireTarget()) {
					state = 1;
				}
			} else {
				setTarget(gw.waypoints[gw.waypointCount][0], gw.waypoints[gw.waypointCount][1]);
				state = 2;
			}
			return;
		}
		// Otherwise health picks the waypoint index stored in the shared gw.waypointCount; e.g.
		// 300 of 500 is 60 percent and gives index 1.
		int healthPercent = 100 * health / 500;

		if (healthPercent > 75) {
			gw.waypointCount = 0;
		} else if (healthPercent > 50) {
			gw.waypointCount = 1;
		} else if (healthPercent > 25) {
			gw.waypointCount = 2;
		} else {
			gw.waypointCount = 3;
		}
		setTarget(gw.waypoints[gw.waypointCount][0], gw.waypoints[gw.waypointCount][1]);
		state = 2;
	}

	public final void pursueWaypoint() {
		GameWorld gw;
		int nextY;

		if (tryContactAttack()) {
			attackCooldown = 1250;
			if (frameIndex != 0) {
				setFrame(0);
			}
			state = 3;
			return;
		}
		if (((PlayerUnit) target).health <= 0 && !acquireTarget()) {
			state = 0;
			return;
		}
		gw = (GameWorld) parent;
		nextY = 0;
		// nextY stays 0 when the current index is 3.
		if (gw.waypointCount + 1 < 4) {
			nextY = gw.waypoints[gw.waypointCount + 1][1];
		}
		// A target above the next waypoint ends the chase, and mode 1 makes moveWaypoint pick a
		// waypoint from health.
		if (target.posY < nextY) {
			mode = 1;
			state = 0;
			return;
		}
		setTarget(target.posX, target.posY + OFFSET_Q);
		moveStep();
	}

	public final void flank() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			return;
		}
		GameWorld gw = (GameWorld) parent;
		Missile mis = null;

		if (moveStep()) {
			mode = 0;
			// At waypoint index 0, half the time the unit retries after a cooldown of 10.
			if (gw.waypointCount == 0 && (SWRCApp.instance.random.nextInt() & 1) != 0) {
				cooldown = 10;
				state = 0;
				return;
			}
			if (acquireTarget()) {
				state = 1;
				int duration = 0;

				// Fires only from exactly on the current waypoint. A sprite from pickRandomTarget
				// gets a 1000 timer; failing that, one from pickRandomOpenSpot is clamped into the
				// clip rectangle and gets no timer.
				if (posX == gw.waypoints[gw.waypointCount][0] && posY == gw.waypoints[gw.waypointCount][1]) {
					if ((mis = (Missile) gw.pickRandomTarget()) == null) {
						if ((mis = (Missile) gw.pickRandomOpenSpot()) != null) {
							int newX, newY;
							newX = Math.max(mis.posX, gw.clipLeft);
							newY = Math.max(mis.posY, gw.clipTop);
							mis.setPlacement(Math.min(newX, gw.clipRight), Math.min(newY, gw.clipBottom), mis.depth);
							mis.flags |= 0x00000002;
						}
					} else {
						duration = 1000;
					}
				}
				if (mis != null) {
					mis.senseRadius = EnemySprite.downwardOffset;
					mis.phase = 2;
					mis.frame = 30;
					mis.collisionMask = 1;
					mis.steerToward(gw.player.posX, gw.player.posY, SPAWN_D);
					mis.setTimer(duration);
					mis.setFrame(1);
					mis.flags |= 0x00000010;
					// Vehicle frame 5 marks this attack; think restores the vehicle and the
					// 0x00800000 flag once cooldown, the timer plus 1000, runs out.
					vehicle.setFrame(5);
					vehicle.collisionMask = 0;
					vehicle.flags &= ~0x00000010;
					flags &= ~0x00800000;
					setFrame(2);
					cooldown = duration + 1000;
					state = 0;
				}
			}
		} else {
			// Standing on a 0x92 tile while still walking abandons the flank.
			if (gw.getTileFlags(posX, posY) == 0x92) {
				mode = 0;
				cooldown = 1000;
				state = 0;
			}
		}
	}

	public final void advanceLine() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			return;
		}
		GameWorld gw = (GameWorld) parent;
		int advX = 0, advY = 0;

		if (moveStep()) {
			mode = 0;
			// bounds1[0] and [2] serve as x ends and [1] and [3] as y rows here. On either row the
			// unit crosses to an x end; when x lies between the ends, the random roll decides
			// which end.
			if (posY == gw.bounds1[1] || posY == gw.bounds1[3]) {
				if ((SWRCApp.instance.random.nextInt() & 1) != 0) {
					if (posX <= gw.bounds1[0]) {
						advX = gw.bounds1[2];
					} else {
						advX = gw.bounds1[0];
					}
				} else if (posX >= gw.bounds1[2]) {
					advX = gw.bounds1[0];
				} else {
					advX = gw.bounds1[2];
				}
				// At a corner the row changes. From the top row with attackOffset set, the unit
				// drops to the bottom row only if a 0x00C04000 flag is set and a 1 in 4 roll
				// passes. From the bottom row it stays once with attackOffset cleared, setting
				// fastForward if the player is below bounds2[3], and then returns to the top.
				if (posX == gw.bounds1[0] || posX == gw.bounds1[2]) {
					if (posY == gw.bounds1[1]) {
						if (attackOffset != 0) {
							advY = gw.bounds1[3];
							if ((flags & 0x00C04000) == 0 || (SWRCApp.instance.random.nextInt() & 3) != 0) {
								advY = gw.bounds1[1];
							}
						} else {
							attackOffset = RANGE_U;
							advY = gw.bounds1[1];
						}
					} else if (attackOffset != 0) {
						attackOffset = 0;
						advY = gw.bounds1[3];
						if (gw.player.posY > gw.bounds2[3]) {
							gw.fastForward = true;
						}
					} else {
						advY = gw.bounds1[1];
					}
				} else {
					advY = gw.bounds1[1];
					attackOffset = RANGE_U;
				}
			} else {
				// Off both rows the unit clamps x into range and climbs to the top row.
				advX = posX;
				if (advX < gw.bounds1[0]) {
					advX = gw.bounds1[0];
				} else if (advX > gw.bounds1[2]) {
					advX = gw.bounds1[2];
				}
				advY = gw.bounds1[1];
				attackOffset = RANGE_U;
			}
			setTarget(advX, advY);
			state = 2;
		}
	}

	public final void returnToBase() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			state = 3;
		} else if (cooldown == 0) {
			if (mode == 0) {
				if (acquireTarget()) {
					state = 1;
				}
			} else {
				// A non-zero mode targets the current spot, so holdGuard's first moveStep arrives
				// at once and picks a bounds2 leg.
				setTarget(posX, posY);
				state = 2;
			}
		}
	}

	public final void holdGuard() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			return;
		}
		GameWorld gw = (GameWorld) parent;

		if (moveStep()) {
			mode = 0;
			// Arriving off the bounds2[1] row walks the unit onto that row, with x clamped to
			// bounds2[0]..[2]; arriving on the row raises 0x4000 on targetBuilding and heads for
			// the other end.
			if (posY != gw.bounds2[1]) {
				if (posX < gw.bounds2[0]) {
					setTarget(gw.bounds2[0], gw.bounds2[1]);
				} else if (posX > gw.bounds2[2]) {
					setTarget(gw.bounds2[2], gw.bounds2[1]);
				} else {
					setTarget(posX, gw.bounds2[1]);
				}
			} else {
				if (gw.targetBuilding != null) {
					gw.targetBuilding.flags |= 0x00004000;
				}
				if ((SWRCApp.instance.random.nextInt() & 1) != 0) {
					if (posX <= gw.bounds2[0]) {
						setTarget(gw.bounds2[2], gw.bounds2[1]);
					} else {
						setTarget(gw.bounds2[0], gw.bounds2[1]);
					}
				} else if (posX >= gw.bounds2[2]) {
					setTarget(gw.bounds2[0], gw.bounds2[1]);
				} else {
					setTarget(gw.bounds2[2], gw.bounds2[1]);
				}
			}
			state = 2;
		} else {
			// While walking the row, if targetBuilding is absent or at bounds1[1] and the player
			// is within three units horizontally, half the time the unit drops toward gw.height
			// and clears the building's 0x4000 flag.
			if (posY == gw.bounds2[1] && (gw.targetBuilding == null || gw.targetBuilding.posY == gw.bounds1[1])) {
				if (Math.abs(posX - gw.player.posX) < SWRCApp.threeUnits && (SWRCApp.instance.random.nextInt() & 1) != 0) {
					setTarget(posX, gw.height);
					state = 2;
					if (gw.targetBuilding != null) {
						gw.targetBuilding.flags &= ~0x00004000;
					}
				}
			}
		}
	}

	public final void searchNearby() {
		GameWorld gw;
		int random;
		int count;

		if (tryContactAttack()) {
			attackCooldown = 1250;
		} else if (moveStep()) {
			if (mode != 3) {
				gw = (GameWorld) parent;
				// Gives 0 to 99; values under 45 try an action when more than one squad member
				// lives, with the 23 even values charging and the 22 odd values escorting.
				random = (SWRCApp.instance.random.nextInt() & 0x7FFFFFFF) % 100;
				if (random < 45) {
					count = 0;
					for (int i = 0; i < GameWorld.squadSize; i++) {
						if (gw.squad[i].health > 0) {
							count++;
						}
					}
					if (count > 1) {
						if ((random & 1) == 0) {
							if (chargeTarget()) {
								int offsetX = SWRCApp.instance.random.nextInt() % 30;
								setTarget(posX + (offsetX << SWRCApp.fixedShift), posY - attackOffset);
								state = 2;
								return;
							}
						} else if (escortTarget()) {
							int offsetX = SWRCApp.instance.random.nextInt() % 30;
							setTarget(posX + (offsetX << SWRCApp.fixedShift), posY - attackOffset);
							state = 2;
							return;
						}
					}
				}
			}
			// Any other arrival ends the search for a cooldown of 1000, after which updateIdle
			// runs seekTarget.
			cooldown = 1000;
			mode = 0;
			state = 0;
		}
	}

	public final void regroup() {
		if (tryContactAttack()) {
			attackCooldown = 1250;
			state = 3;
		} else if (formationLeader == null || formationLeader == this) {
			Squad first;
			Squad second;
			Sprite reserve;

			// An attack starts only when all three members are idle and standing on their home
			// points (homeX, homeY). A unit with no formation of its own goes home instead.
			if (mode == 0 && formationLeader == this) {
				if (wingLeft.state != 0 || wingRight.state != 0) {
					return;
				}
				if (wingLeft.posX != wingLeft.homeX || wingLeft.posY != wingLeft.homeY) {
					return;
				}
				if (wingRight.posX != wingRight.homeX || wingRight.posY != wingRight.homeY) {
					return;
				}
				if (posX != homeX || posY != homeY) {
					return;
				}
				int choice;
				GameWorld gw = (GameWorld) parent;

				// Picks choice 1 (leader and left wing attack) when the player is left of the
				// leader and 2 otherwise; the two branches differ only at equal x, making that
				// case even odds. A further 1 in 4 roll switches to choice 0, which sends both
				// wings.
				if ((SWRCApp.instance.random.nextInt() & 1) == 0) {
					if (gw.player.posX <= formationLeader.posX) {
						choice = 1;
					} else {
						choice = 2;
					}
				} else if (gw.player.posX < formationLeader.posX) {
					choice = 1;
				} else {
					choice = 2;
				}
				if ((SWRCApp.instance.random.nextInt() & 3) == 0) {
					choice = 0;
				}
				// Two members go on the attack, the third one stays back
				switch (choice) {
				case 0:
					first = wingLeft;
					second = wingRight;
					reserve = this;
					break;
				case 1:
					first = this;
					second = wingLeft;
					reserve = wingRight;
					break;
				default:
					first = this;
					second = wingRight;
					reserve = wingLeft;
					break;
				}
				// Attackers get 0x00400000, which also makes takeDamage ignore them, and leave
				// gw.effects; the reserve loses that flag, so it can be hurt, and the contains
				// check adds it to effects only once.
				first.flags |= 0x00400000;
				if (first.acquireTarget()) {
					first.state = 1;
					first.moveCooldown = 2500;
				}
				gw.effects.remove(first);
				second.flags |= 0x00400000;
				if (second.acquireTarget()) {
					second.state = 1;
					second.moveCooldown = 2500;
				}
				gw.effects.remove(second);
				reserve.flags &= ~0x00400000;
				if (!gw.effects.contains(reserve)) {
					gw.effects.add(reserve);
				}
				return;
			}
			// A unit without a formation, or a leader whose mode is set, walks home.
			setTarget(homeX, homeY);
			state = 2;
		} else if (mode != 0) {
			setTarget(homeX, homeY);
			state = 2;
		}
	}

	public final void think() {
		// When cooldown expires it is clamped at zero, and a vehicle left on flank's frame 5 is
		// restored unless this unit is dead on frame 3.
		cooldown -= frameDelta;
		if (cooldown <= 0) {
			if (vehicle.frameIndex == 5 && frameIndex != 3) {
				setFrame(0);
				vehicle.setFrame(0);
				vehicle.collisionMask = 1;
				vehicle.flags |= 0x00000010;
				flags |= 0x00800000;
			}
			cooldown = 0;
		}

		if (type == 12) {
			// Type 12 updates only with flag 0x00010000 or when its box passes parent.intersects;
			// flag 0x8 records that it ran and is read by seekTarget on a formation leader.
			if ((flags & 0x00010000) != 0 || parent.intersects(left, top, right, bottom)) {
				updateIdle();
				flags |= 0x00000008;
			} else {
				flags &= ~0x00000008;
			}
		} else if (type == 17) {
			updateAssault();
		} else if (type == 18) {
			updateSkirmish();
		} else if (type == 19) {
			updateAmbush();
		} else if (type == 20) {
			updateRoute();
		} else if (type == 21) {
			updateHold();
		} else {
			updateDefault();
		}
		// Contacts recorded by onCollide last only until here.
		carried = null;
		grappleTarget = null;
	}

	public final void takeDamage(int n) {
		// Any flag in 0x00C04000 blocks damage, and type 21 loses health only while the world's
		// mode is 0.
		if ((flags & 0x00C04000) != 0) {
			return;
		}
		if (type != 21 || ((GameWorld) parent).mode == 0) {
			health -= n;
		}
		// At zero health the unit shows frame 3 and enters state 3; handleEvent's 0xC9 branch then
		// scores it.
		if (health <= 0) {
			health = 0;
			setFrame(3);
			vehicle.flags &= ~0x00000002;
			vehicle.flags &= ~0x00000010;
			vehicle.collisionMask = 0;
			tag = 0;
			state = 3;
			((GameWorld) parent).effects.remove(this);
		}
	}

	public final boolean handleEvent(Sprite sender, int event, Object data, int param) {
		Sprite part;

		if (event == 0xC9) {
			// The vehicle's attack ended: the vehicle is reset, a state 3 from a contact attack
			// returns to 0, and the event still goes on to super.handleEvent below.
			if (sender == vehicle) {
				vehicle.setFrame(0);
				vehicle.flags &= ~0x00000010;
				vehicle.collisionMask = 0;
				if (state == 3) {
					state = 0;
				}
			} else if (frameIndex == 3) {
				if (type == 18) {
					flags &= ~0x00000010;
				} else {
					flags |= 0x00000001;
					if (leader != null) {
						leader.flags |= 0x00000001;
					}
				}
				if (vehicle != null) {
					vehicle.flags |= 0x00000001;
				}

				GameWorld gw = (GameWorld) parent;
				SWRCApp.instance.score += killScore;
				gw.updateScoreLabel();

				switch (type) {
				case 22:
				case 23:
				case 24:
					// Types 22 to 24 respawn while chargeLevel is above zero: health is restored,
					// the unit and vehicle are relinked and re-added, the unit is placed at
					// bonuses[0] if present and then walks home. With no charge left,
					// scheduleBuilders runs instead.
					if (gw.chargeLevel > 0) {
						gw.chargeLevel--;
						flags &= ~0x00000001;
						health = maxHealth;
						setFrame(0);
						tag = 2;
						collisionMask = 1;
						state = 2;
						flags |= 0x00400000;
						setTarget(homeX, homeY);
						vehicle.flags &= ~0x00000001;
						vehicle.flags |= 0x00000002;
						vehicle.setFrame(0);
						setBody(vehicle);
						leader.flags &= ~0x00000001;
						setLeader(leader);
						gw.addObject(this);
						gw.addObject(vehicle);
						part = gw.bonuses[0];
						if (part != null) {
							setPlacement(part.posX, part.posY, GameWorld.squadDepth);
						}
						break;
					}
					gw.scheduleBuilders();
					break;
				default:
					if (type != 12) {
						if (type == 19) {
							gw.resetRound();
						} else {
							gw.startPause(3000);
							SWRCApp.instance.vibrate();
						}
					}
					// A dead leader releases its wings, so regroup then treats them as units
					// without a formation.
					if (formationLeader == this) {
						wingLeft.formationLeader = null;
						wingRight.formationLeader = null;
					}
					if ((flags & 0x10000) != 0) {
						gw.tickCycle();
					}
					break;
				}
				return true;
			}
		} else if (event == 0x65) {
			// Collisions reported by this unit's own vehicle are ignored.
			if (sender != vehicle) {
				onCollide((Sprite) data);
			}
			return true;
		}
		return super.handleEvent(sender, event, data, param);
	}

	public final void update(int deltaMask) {
		GameWorld gw;
		int tileType;

		gw = (GameWorld) parent;
		tileType = 0;
		// Tile flags are read only inside the parent's width and height; outside, tileType stays 0
		// and normal speed applies.
		if (posX >= 0 && posX < parent.width) {
			if (posY >= 0 && posY < parent.height) {
				tileType = gw.getTileFlags(posX, posY);
			}
		}
		switch (tileType) {
		// On 0xA0 tiles the unit moves at altSpeed and shakes by 6, which updateBounds adds in
		// units to the vehicle's y.
		case 0xA0:
			moveSpeed = altSpeed;
			shakeAmount = 6;
			if (leader != null) {
				leader.flags &= ~0x00000002;
			}
			break;
		default:
			moveSpeed = baseSpeed;
			shakeAmount = 0;
			if (leader != null) {
				leader.flags |= 0x00000002;
			}
			break;
		}

		super.update(deltaMask);
	}

	public final int load(int loadState) {
		int nextState = super.load(loadState);

		// A result of 0x64 from super.load resets the frame to 0.
		if (nextState == 0x64) {
			setFrame(0);
		}
		return nextState;
	}

	public final boolean intersects(Sprite other) {
		int x0, y0, x1, y1;
		x0 = left;
		y0 = top;
		x1 = right;
		y1 = bottom;

		// Against sprites with 0x08000000, the kind onCollide stores in carried, the box grows
		// left, right and down by a random delta: 6 units 1 time in 16, 4 units 2 in 16, 2 units 2
		// in 16, and none otherwise.
		if ((other.flags & 0x08000000) != 0) {
			int delta = 0;
			switch (SWRCApp.instance.random.nextInt() & 15) {
			case 0:
				delta = 6 << SWRCApp.fixedShift;
				break;
			case 1:
			case 2:
				delta = 4 << SWRCApp.fixedShift;
				break;
			case 3:
			case 4:
				delta = 2 << SWRCApp.fixedShift;
				break;
			default:
				break;
			}
			y1 += delta;
			x0 -= delta;
			x1 += delta;
		}
		// Overlap is inclusive on both axes.
		if (Math.max(y0, other.top) <= Math.min(y1, other.bottom) && Math.max(x0, other.left) <= Math.min(x1, other.right)) {
			return true;
		}
		return false;
	}

	public final void onCollide(Sprite from) {
		int delta;
		int damage;

		if ((from.flags & 0x08000000) != 0) {
			carried = from;
		} else if ((from.flags & 0x80000000) != 0) {
			if (((Missile) from).mode == 2) {
				state = 0;
				vehicle.setFrame(0);
				vehicle.collisionMask = 1;
				vehicle.flags |= 0x00000010;
				flags |= 0x00800000;
				cooldown = 1000;
			} else if (type == 18) {
				// On flank's frame 5, the missile's frame is lowered so that health minus it stays
				// at least 20 before super.onCollide; e.g. health 100 and frame 90 give 80.
				if (vehicle.frameIndex == 5) {
					Missile m = (Missile) from;

					delta = health - m.frame;
					if (delta < 20) {
						m.frame = health - 20;
					}
					super.onCollide(from);
				} else if (vehicle.frameIndex == 0) {
					vehicle.setFrame(4);
					vehicle.flags |= 0x00000010;
				}
			} else if (type == 20) {
				vehicle.setFrame(1);
				vehicle.flags |= 0x00000010;
			} else if ((flags & 0x00C04000) != 0 && vehicle.frameIndex != 3) {
				if (vehicle.frameIndex == 0) {
					vehicle.setFrame(4);
					vehicle.flags |= 0x00000010;
				}
			} else {
				super.onCollide(from);
			}
			fleeMeter = STEP_Z;
		} else {
			if (type == 20) {
				return;
			}
			// Type 18 takes 100, the HitSprite's damage, or 50 from these kinds of contact, each
			// capped at health - 20; e.g. a unit with health 70 takes 50 instead of 100.
			if (type == 18) {
				if ((from.flags & 0x00040000) != 0) {
					delta = health - 20;
					damage = 100;
					if (delta < damage) {
						damage = delta;
					}
					takeDamage(damage);
					return;
				}
				if ((from.flags & 0x70000000) != 0) {
					delta = health - 20;
					damage = ((HitSprite) from).damage;
					if (delta < damage) {
						damage = delta;
					}
					takeDamage(damage);
					return;
				}
				if ((from.flags & 0x04000000) != 0) {
					delta = health - 20;
					damage = 50;
					if (delta < damage) {
						damage = delta;
					}
					takeDamage(damage);
					return;
				}
			} else {
				// Contact with a 0x04000000 sprite while walking on frame 1 or 2 places a sprite
				// found with flag 0x00100000 at the unit, at most once per 900 of hazardCooldown.
				if ((from.flags & 0x04000000) != 0 && hazardCooldown == 0) {
					if (frameIndex == 1 || frameIndex == 2) {
						Sprite s = GameWorld.findObjectWithFlag(parent, 0x00100000);
						if (s != null) {
							s.setPlacement(posX, posY, depth + s.depth);
							parent.addObject(s);
						}
						hazardCooldown = 900;
					}
				}
				super.onCollide(from);
				// grappleTarget is cleared again at the end of think.
				if ((from.flags & 0x00200000) != 0) {
					grappleTarget = from;
				}
			}
		}
	}

	public final void updateBounds() {
		super.updateBounds();

		// depth follows posY, and parent flag 0x20 is raised whenever depth changes.
		if (parent != null && posY != depth) {
			depth = posY;
			parent.flags |= 0x00000020;
		}
		// The vehicle sits at the unit's x, shakeAmount units lower and one unit deeper.
		if (vehicle != null) {
			vehicle.setPlacement(posX, posY + (shakeAmount << SWRCApp.fixedShift), depth + SWRCApp.oneUnit);
		}
	}
}
