import javax.microedition.lcdui.Graphics;

/*
 * Enemy unit with per-type AI and behavior.
 * Types (interpreted by the `type' field):
 *   8..9  Small shooters: drift toward the player and fire single shots.
 *         The 9 variant has more health.
 *   10    Crosses the view from the side, cycling through five attack
 *         patterns.
 *   11    Moves up and down, fires shot pairs and gives off smoke once
 *         its health is low.
 *   16    Charges in from outside the view, fires shot pairs and drops
 *         bombs. Destroying it pauses the game and vibrates.
 */
public class EnemySprite extends Sprite {
	
	// Physics & AI constants
	public static final int shotRange = 65 << SWRCApp.fixedShift;
	public static final int missileRange = 80 << SWRCApp.fixedShift;
	
	public static final int shotSpeedX = 65 << SWRCApp.fixedShift;
	public static final int shotSpeedY = 65 << SWRCApp.fixedShift;
	
	public static final int lowSpeed = 15 << SWRCApp.fixedShift;
	public static final int mediumSpeed = 20 << SWRCApp.fixedShift;
	public static final int fastSpeed = 40 << SWRCApp.fixedShift;
	public static final int idleSpeed = 20 << SWRCApp.fixedShift;
	public static final int creepSpeed = 10 << SWRCApp.fixedShift;
	
	public static final int chargeSpeed = 35 << SWRCApp.fixedShift;
	public static final int retreatSpeed = 50 << SWRCApp.fixedShift;
	
	public static final int downwardOffset = -1 << SWRCApp.fixedShift;
	public static final int upwardOffset = 112 << SWRCApp.fixedShift;
	
	public static final int separationForce = 35 << SWRCApp.fixedShift;
	public static final int chargeForce = 25 << SWRCApp.fixedShift;
	
	public int type;
	public Sprite leader; // linked sprite that follows this enemy
	public int maxHealth, health;
	public int killScore; // points for player when destroyed
	public int hitStun;
	public int frameDelta;
	public int fireCooldownBase; // delay between volleys
	public int attackCooldown;
	public int attackCooldownBase;
	public int moveCooldown;
	public int burstBase; // pause after a shot
	public int burstCooldown; // above zero = holding still after a shot
	public int idleTimer;
	public int pushVelocity;
	public int specialCooldown;
	
	public int summonThreshold; // health at or below which smoke is given off
	public int spawnRate; // multiplied by health to give the delay between smoke puffs
	public int pauseTimer; // grace period before new behavior kicks in
	public int shakeAmount;
	public int moveSpeed;
	public int prevX, prevY;
	public int targetX, targetY;
	
	public boolean immobile;
	public int chargeCount;
	
	public int attackPhase; // rotates through attack types
	public int hazardCooldown;
	public int explodeCooldown;
	
	public Sprite carried;
	public Sprite target; // locked PlayerUnit
	
	public Sprite grappleTarget; // PlayerUnit caught by this enemy
	
	public EnemySprite(int resourceId,int type,int paletteIndex){
		super(resourceId,paletteIndex);
		this.flags |= 8;
		this.type = type;		
		this.maxHealth = this.health = 100;
		// Health never drops below 0, so this default keeps types without a threshold from giving
		// off smoke.
		this.summonThreshold = -1000;
		
		switch( this.type )
		{
			case 8:
				this.killScore = 10;
				break;
			case 9:
				this.killScore = 50;
				break;
			case 10:
				this.killScore = 75;
				break;
			case 11:
				this.killScore = 150;
				this.summonThreshold = 200;
				this.spawnRate = 10;
				break;
			case 16:
				this.killScore = 500;
				break;
		}		
		this.tag = 2;
	}
	
	// Attaches a sprite that follows this enemy
	public final void setLeader( Sprite lead ){
		this.leader = lead;
		this.leader.flags &= (0xFFFFFFFF - 0x10);
		this.leader.flags |= 2;
	}
	
	public final void rollBurstDelay(){
		// Random delay of up to five seconds
		this.burstCooldown = ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 5000;
	}

	public final boolean acquireTarget(){
		GameWorld gw = ( GameWorld )this.parent;
		this.target = null;
		// Starts at a random squad slot and wraps around, so every unit is checked once. The
		// result is false when all are dead. squadSize must be above zero, or the % throws
		// ArithmeticException.
		int searchIdx = (SWRCApp.instance.random.nextInt() & 0x7FFFFFFF) % GameWorld.squadSize;
		
		for( int loop = 0; loop < GameWorld.squadSize; loop++ ){
			PlayerUnit currentObj = gw.squad[searchIdx];
			if( currentObj.health > 0 ){
				this.target = currentObj;
				break;
			}
			searchIdx++;
			if( searchIdx >= GameWorld.squadSize )
				searchIdx = 0;
		}
						
		return this.target != null;
	}
	
	// Helper to define a movement goal
	public final void setTarget(int x,int y){
		this.targetX = x;
		this.targetY = y;
	}	
	
	public final void tryAttack(){
		// Both the fire and move cooldowns must have run out.
		if( this.attackCooldown != 0 || this.moveCooldown != 0 )
			return;
		
		GameWorld gw = ( GameWorld )this.parent;
		int playerX, playerY;
		int dx, dy;
		
		playerX = gw.player.posX;
		playerY = gw.player.posY;
		
		switch( this.type ){
			case 9:
			case 8:
			{
				// Fire only when the player is below and inside a narrow cone
				int shotX, shotY;
				if( ( dy = ( playerY - this.posY ) ) > 0 ){
					dx = ( playerX - this.posX );
					int dyXX = SWRCApp.mulFixed( dy, dy );					
					// The cone test compares squares to avoid a square root. dx² <= dy²/9 means
					// |dx| <= dy/3, so with the player 30 units below, a shot fires only if the
					// player is within 10 units to either side.
					if( SWRCApp.mulFixed( dx, dx ) <= ( dyXX / 9 ) ){						
						// Scales the horizontal speed so that shotX/shotY equals dx/dy and the
						// shot heads at the player. For example, dx 10 and dy 30 give shotX of
						// about 21.7 units against shotY of 65.
						shotX = SWRCApp.divFixed( SWRCApp.mulFixed( dx, EnemySprite.shotRange ), dy );
						shotY = shotRange;
						Missile lq;
						// Takes a free missile from the pool by the same flag that onCollide uses
						// to recognise missiles. If the pool is empty, the code falls through to
						// the 750 ms retry below.
						lq = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );	
						if( lq != null ){
							lq.reset();
							// Spawn at the bottom of the sprite
							lq.setPlacement( this.left + ( this.width >> 1 ), this.bottom, lq.depth );			
							if( this.type == 8 ){
								lq.senseRadius = upwardOffset;
								lq.phase = 2;
								lq.frame = 10;
							} else {
								lq.senseRadius = downwardOffset;
								lq.phase = 3;
								lq.frame = 15;
							}
							lq.collisionMask = 9;
							lq.setVelocity( shotX, shotY );
							this.attackCooldown = this.fireCooldownBase;
							this.burstCooldown = this.burstBase;
							this.moveCooldown = this.attackCooldownBase;
							// This break leaves the switch, so the retry delay below applies only
							// when no shot was fired.
							break;
						}
					}
				}
				
				// Wait 750 ms before retrying to fire				
				this.attackCooldown = 750;
				this.moveCooldown = this.attackCooldownBase;
				break;
			}
			case 10:
			{
				// Wider cone for this type
				if( ( this.flags & 2 ) != 0 ){
					if( ( dy = ( playerY - this.posY ) ) > 0 ){
						dx = ( playerX - this.posX );
						int dyXX = SWRCApp.mulFixed( dy, dy );
						// dx² <= dy²/3 means |dx| <= dy/√3, about 0.58·dy. With dy 30, the player
						// may be up to about 17 units to either side.
						if( SWRCApp.mulFixed( dx, dx ) <= ( dyXX / 3 ) ){
							Missile lq;
							lq = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
							if( lq != null ){
								lq.reset();
								lq.senseRadius = downwardOffset;
								lq.phase = 2;
								lq.alerted = false;
								lq.collisionMask = 1;
								switch( this.attackPhase ){
									case 0:
									case 2:
										// Spawn at the bottom center, aimed at the player
										lq.phase = 3;
										lq.frame = 25;
										lq.setPlacement( this.left + ( this.width >> 1 ), this.bottom, lq.depth );
										lq.steerToward( playerX, playerY, shotRange );
										break;
									case 1:
									case 3:
										// Two shots straight down from both sides
										lq.frame = 20;
										lq.setPlacement( this.left, this.bottom, lq.depth );
										lq.setVelocity( 0, EnemySprite.shotRange );
										Missile lqOther = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
										if( lqOther != null ){
											lqOther.reset();
											lqOther.senseRadius = downwardOffset;
											lqOther.phase = 2;
											lqOther.alerted = false;
											lqOther.collisionMask = 1;
											lqOther.frame = 20;
											lqOther.setPlacement( this.right, this.bottom, lqOther.depth );
											lqOther.setVelocity( 0, EnemySprite.shotRange );
										}
										break;
									case 4:
										// Accelerating shot straight down
										lq.mode = 3;
										lq.frame = 35;
										lq.setPlacement( this.left + ( this.width >> 1 ), this.bottom, lq.depth );
										lq.setVelocity( 0, 0 );
										lq.setAcceleration( 0, EnemySprite.shotSpeedX );
										lq.setMaxVelocity( 0, EnemySprite.shotSpeedY );
										break;
								}
								this.attackCooldown = this.fireCooldownBase;
								// The phase advances only when a shot is fired. In phases 1 and 3
								// it still advances if the second missile was not available.
								this.attackPhase++;
								if( this.attackPhase >= 5 )
									this.attackPhase = 0;
								break;
							}
						}
					}
				}
				break;
			}
			case 16:
			{
				// Fire when the player is below and inside the cone
				if( ( dy = ( playerY - this.posY ) ) > 0 ){
					dx = ( playerX - this.posX );
					// or if straight down then fire immediately
					if( ( ( dx >> SWRCApp.fixedShift ) == 0 ) || ( dy >= ( Math.abs( dx ) << 1 ) ) ){						
						int shotY = EnemySprite.shotRange;
						int shotX = SWRCApp.divFixed( SWRCApp.mulFixed( dx, shotY ), dy );
						if( Math.abs( dx ) < ( 7 << SWRCApp.fixedShift ) )
							shotX = ( SWRCApp.instance.random.nextInt() % 5 ) << SWRCApp.fixedShift;
						Missile lq;
						lq = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
						if( lq != null ){
							lq.reset();
							// Spawn at the left edge, halfway down the sprite
							lq.setPlacement( this.left, this.top + ( this.height >> 1 ), lq.depth );
							lq.phase = 3;
							lq.frame = 15;
							lq.senseRadius = downwardOffset;
							lq.alerted = false;
							lq.collisionMask = 1;
							lq.setVelocity( shotX, shotY );
							Missile lqOther = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
							if( lqOther != null ){
								lqOther.reset();
								lqOther.setPlacement( this.right, this.top + ( this.height >> 1 ), lqOther.depth );
								lqOther.phase = 3;
								lqOther.frame = 15;
								lqOther.senseRadius = downwardOffset;
								lqOther.alerted = false;
								lqOther.collisionMask = 1;
								lqOther.setVelocity( shotX, shotY );
								this.attackCooldown = this.fireCooldownBase;
								this.burstCooldown = this.burstBase;
								this.moveCooldown = this.attackCooldownBase;
								// 20 percent chance of a longer pause after shooting
								if( ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) < 20 )
									this.burstCooldown = 2500;
								break;
							}
						}
					}
				}
				
				// Always set the next waypoint to move again
				this.moveTowardTarget();
				break;
			}			
			case 11:
			{
				if( ( dy = ( playerY - this.posY ) ) > 0 ){
					dx = ( playerX - this.posX );
					if( Math.abs( dx ) < ( 20 << SWRCApp.fixedShift ) + ( this.width >> 1 ) ){
						int newShotY = missileRange;
						int newShotX = ( SWRCApp.instance.random.nextInt() % 10 ) << SWRCApp.fixedShift;						
						Missile lq;
						lq = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
						if( lq != null ){
							lq.reset();
							// Spawn left of the center
							lq.setPlacement( this.posX - ( 4 << SWRCApp.fixedShift ), 
									this.posY + ( 18 << SWRCApp.fixedShift ), lq.depth );
							lq.phase = 3;
							lq.frame = 25;
							lq.senseRadius = downwardOffset;
							lq.collisionMask = 9;
							lq.setVelocity( newShotX, newShotY );
							lq = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );
							if( lq != null ){
								// Spawn right of the center
								lq.reset();
								lq.setPlacement( this.posX + ( 4 << SWRCApp.fixedShift ), 
										this.posY + ( 18 << SWRCApp.fixedShift ), lq.depth );
								lq.phase = 3;
								lq.frame = 25;
								lq.senseRadius = downwardOffset;
								lq.collisionMask = 9;
								lq.setVelocity( newShotX, newShotY );
								this.attackCooldown = this.fireCooldownBase;
								break;
							}
						}
					}
				}
				
				if( this.idleTimer != 0 ){
					// Move back into position
					this.moveTowardTarget();
				}
				break;
			}
		}
	}
	
	public final void moveTowardTarget(){
		GameWorld gw = ( GameWorld )this.parent;
		
		switch( this.type )
		{
			case 8:
			case 9:
			{
				int px, py, dx, dy;
				px = gw.player.posX;
				py = gw.player.posY;
				dx = px - this.targetX;
				dy = py - this.targetY;
				// Pick a new waypoint when the old one is outside the player's cone
				if( SWRCApp.mulFixed( dx, dx ) > ( SWRCApp.mulFixed( dy, dy ) / 9 ) ){
					// Set a random horizontal offset from the player
					px += ( SWRCApp.instance.random.nextInt() % 15 ) << SWRCApp.fixedShift;
					// Vertical goal is the player's offset from the old waypoint
					py = dy;
				} else if( ( this.targetX == this.posX ) && ( this.targetY == this.posY ) ){
					// Set a random position near the enemy
					px = this.posX + ( ( ( SWRCApp.instance.random.nextInt() % 10 ) << SWRCApp.fixedShift ) );
					py = this.posY - ( ( ( SWRCApp.instance.random.nextInt() % 5 ) << SWRCApp.fixedShift ) );
				} else {
					// Reuse the same target
					px = this.targetX;
					py = this.targetY;
				}				
				// Do not allow the enemy to move past the top of the screen
				int topVal = ( 5 << SWRCApp.fixedShift ) - this.parent.posY;
				if( py <= topVal )
					py = topVal;
				this.setTarget( px, py );
				break;
			}
			case 16:
			{
				int px = 0, py = 0;
				if( this.idleTimer == 0 ){
					if( this.pauseTimer != 0 ){
						// Hold the current waypoint
						px = this.targetX;
						py = this.targetY;
					}
					else if( this.pushVelocity != 0 ){
						// Accelerate in the current direction
						if( this.pushVelocity > 0 )
							this.pushVelocity += ( this.frameDelta * EnemySprite.chargeForce ) >> 10;
						else
							this.pushVelocity -= ( this.frameDelta * EnemySprite.chargeForce ) >> 10;
						// Next waypoint along the current heading
						px = this.posX + ( ( this.frameDelta * this.pushVelocity ) >> 10 );
						py = this.posY + this.moveSpeed;
						
						// chargeCount is decremented only when a bomb actually spawns. With
						// chargeCount set to 1 per charge, each charge drops at most one bomb.
						if( this.chargeCount > 0 )
							this.fireVolley();
					}
				} else {
					// Move back into position
					int playerX, playerY, dx, dy;
					playerX = gw.player.posX;
					playerY = gw.player.posY;
					dx = playerX - this.targetX;
					dy = playerY - this.targetY;

					// A new waypoint is picked when the old one is outside the firing cone (|dx|
					// of one unit or more and dy < 2|dx|), more than 50 units above the player, or
					// below the player.
					if( ( ( dx >> SWRCApp.fixedShift ) != 0 && ( dy < ( Math.abs( dx ) << 1 ) ) ) || 
							dy > ( 50 << SWRCApp.fixedShift ) || dy < 0 ){
						// Set a random horizontal offset from the player
						px = playerX + ( ( ( SWRCApp.instance.random.nextInt() % 10 ) << SWRCApp.fixedShift ) );
						// Set a random position above the player
						py = playerY - ( ( ( ( SWRCApp.instance.random.nextInt() % 10 ) + 40 ) << SWRCApp.fixedShift ) );
					} else if( ( this.targetX == this.posX ) && ( this.targetY == this.posY ) ){
						// Set a random offset from the enemy, at least 20 to either side
						int offset = SWRCApp.instance.random.nextInt() % 30;
						// offset is -29..29, and pushing it away from zero by 20 gives a magnitude
						// of 20..49 units. An offset of 0 goes to +20.
						px = this.posX + ( ( offset + ( offset < 0 ? -20 : 20 ) ) << SWRCApp.fixedShift );
						
						py = this.posY - ( ( ( SWRCApp.instance.random.nextInt() % 5 ) << SWRCApp.fixedShift ) );
					} else {
						// Reuse the same target
						px = this.targetX;
						py = this.targetY;
					}		
				}
				this.setTarget( px, py );
				break;
			}
			case 11:
			{
				int dx, playerY;
				
				playerY = gw.player.posY;
				dx = gw.player.posX - this.posX;
			
				if( this.idleTimer == 0 ){
					// Choose another direction to fly
					this.attackPhase++;
					if( this.attackPhase >= 5 )
						this.attackPhase = 0;
					// Pick a new time between 2000 - 10000 milliseconds 
					this.idleTimer = ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF );
					this.idleTimer %= 8000;
					this.idleTimer += 2000;
				}
							
				// Head for the bottom of the parent on even phases or when the
				// player is right below, otherwise head for the top
				if( ( this.grappleTarget == null ) && 
						( ( ( this.attackPhase & 0x01 ) == 0 ) || 
								( Math.abs( dx ) < ( this.width >> 1 ) && ( playerY - this.bottom ) < ( this.parent.height >> 1 ) ) ) ){
					 // The bounds check below rejects newY >= parent.height, so the enemy stops
					 // just short of this target.
					 this.setTarget( this.posX, this.parent.height );
					 this.moveSpeed = EnemySprite.idleSpeed;
				} else {
					// Fly to the top edge
					this.setTarget( this.posX, 0 );
					this.moveSpeed = EnemySprite.creepSpeed;
				}
				this.flags |= 0x10;
				break;
			}
			case 10:
			{
				if( this.idleTimer == 0 ){
					// Check the situation for deciding the next move
					int px = 0, py = 0;
					if( this.pauseTimer != 0 ){
						// Hold the current waypoint
						px = this.targetX;
						py = this.targetY;
					}
					else if( this.pushVelocity != 0 ){
						if( this.hitStun == 0 ){
							// Accelerate in the current direction
							if( this.pushVelocity > 0 )
								this.pushVelocity += ( this.frameDelta * EnemySprite.separationForce ) >> 10;
							else
								this.pushVelocity -= ( this.frameDelta * EnemySprite.separationForce ) >> 10;

							this.moveSpeed += ( this.frameDelta * EnemySprite.separationForce ) >> 10;
						}
						// Next waypoint along the current heading
						px = this.posX + ( ( this.frameDelta * this.pushVelocity ) >> 10 );
						// The >> 13 makes the upward step one eighth of the scale used for
						// horizontal steps (/8192 instead of /1024).
						py = this.posY - ( ( this.frameDelta * this.moveSpeed ) >> 13 );
					}
					this.setTarget( px, py );
				}
				break;
			}
		}
		
		// Step toward the waypoint, limited by the move speed
		int extraRange;
		int newX, newY;
		// This is the maximum step per axis this frame. With 40 ms and a speed of 20 units:
		// 40·20/1024, about 0.78 units. Each axis is clamped on its own, so a diagonal step can
		// reach this on both axes.
		extraRange = ( this.frameDelta * this.moveSpeed ) >> 10;
		
		if( this.targetX < this.posX - extraRange ){
			newX = this.posX - extraRange;
		} else if( this.targetX > this.posX + extraRange ){
			newX = this.posX + extraRange;
		} else {
			newX = this.targetX;
		}
		
		if( this.targetY < this.posY - extraRange ){
			newY = this.posY - extraRange;
		} else if( this.targetY > this.posY + extraRange ){
			newY = this.posY + extraRange;
		} else {
			newY = this.targetY;
		}
		
		// Keep the new position inside the parent
		if( !this.immobile ){
			if( newX < 0 || newX >= this.parent.width )
				newX = this.posX;
			if( newY < 0 || newY >= this.parent.height )
				newY = this.posY;
		
			// Prevent the enemy from entering unallowed terrain
			if( ( ( this.posX >> 16 ) != ( newX >> 16 ) ) || ( ( this.posY >> 16 ) != ( newY >> 16 ) ) ){
				int intersectTile = gw.getTileFlags( newX, newY );
				if( this.type == 11 && intersectTile == 147 ){
					newX = this.posX;
					newY = this.posY;
					this.grappleTarget = null;
					this.flags &= (0xFFFFFFFF - 0x10);
				}
				if( ( gw.getTileKind( newX, newY ) != 0 ) || 
						intersectTile == 133 || 
						intersectTile == 160 || 
						intersectTile == 144 ){					
					// Slide along one axis or stop
					int altX, altY;
					altX = gw.getTileFlags( newX, this.posY );
					altY = gw.getTileFlags( this.posX, newY );
					// The move is tried with only x kept, then with only y kept, and otherwise
					// stopped. The target is pulled in on the dropped axis so the enemy does not
					// keep pushing into the blocked tile.
					if( ( gw.getTileKind( newX, this.posY ) == 0 ) &&  
							( altX != 133 ) && 
							( altX != 160 ) && 
							( altX != 144 ) )
					{
						newY = this.posY;
						this.targetY = this.posY;
					}
					else if( ( gw.getTileKind( this.posX, newY ) == 0 ) && 
							( altY != 133 ) && 
							( altY != 160 ) && 
							( altY != 144 ) )
					
					{
						newX = this.posX;
						this.targetX = this.posX;
					} else {
						newX = this.posX;
						newY = this.posY;
						this.targetX = this.posX;
						this.targetY = this.posY;
					}
				}
			}
		}
		
		// Pick the frame for the movement direction
		int newFrame = 0;
		
		switch( this.type )
		{
			case 8:
			case 9:
				if( newX != this.posX || newY != this.posY )
					newFrame = 1;
				else
					newFrame = 0;
				break;
			case 10:
			case 16:
				if( newX > this.posX )
					newFrame = 2;
				else if( newX < this.posX )
					newFrame = 1;
				else
					newFrame = 0;
				break;
		}
		if( newFrame != this.frameIndex )
			this.setFrame( newFrame );
				
		this.setPlacement( newX, newY, this.depth );
	}
	
	// Drop a bomb toward the player
	public final void fireVolley(){	
		if( this.type == 16 ){
			// Only drop when the player is within range
			GameWorld gw = ( GameWorld )this.parent;
			int dx = gw.player.posX - this.posX, 
				dy = gw.player.posY - this.posY;
			// distSq is the squared distance. The limits of 100 and 2500 mean a bomb drops only
			// when the player is between 10 and 50 units away.
			int distSq = (( SWRCApp.mulFixed( dx, dx ) + SWRCApp.mulFixed( dy, dy ) ) );
			if( ( distSq > ( 100 << SWRCApp.fixedShift ) ) && ( distSq < ( 2500 << SWRCApp.fixedShift ) ) ){	
				Missile bomb;
				bomb = ( Missile )GameWorld.findObjectWithFlag( this.parent, Integer.MIN_VALUE );			
				if( bomb != null ){
					bomb.reset();
					bomb.setPlacement( this.left + ( this.width >> 1 ), this.top + ( this.height >> 1 ), 
												bomb.depth );
					bomb.mode = 1;
					bomb.phase = 3;
					bomb.frame = 50;
					bomb.collisionMask = 0;
					bomb.setOffset( dx + ( ( ( SWRCApp.instance.random.nextInt() % 10 ) << SWRCApp.fixedShift ) ), 
									dy + ( ( ( SWRCApp.instance.random.nextInt() % 10 ) << SWRCApp.fixedShift ) ) );
					bomb.setVelocity( Missile.radiusSmall, Missile.radiusLarge );
					this.chargeCount--;
				}
			}
		}
	}

	public final void patrolGround(){		
		this.idleTimer -= this.frameDelta;
		this.pauseTimer -= this.frameDelta;

		if( this.idleTimer < 0 )
			this.idleTimer = 0;
		// Both timers are clamped at zero, so the == 0 tests below see an expired timer.
		if( this.pauseTimer < 0 )
			this.pauseTimer = 0;
		
		// While the enemy is visible, charge across toward the player
		if( this.parent.intersects( this.left, this.top, this.right, this.bottom ) &&
				( ( this.flags & 2 ) != 0 ) ){
			// A charge starts only once the idle time is over and no charge is running.
			if( this.idleTimer == 0 && this.pushVelocity == 0 ){
				// Set the charging direction based on the player position
				if( ( this.posX - ( ( GameWorld )this.parent ).player.posX ) >= 0 )
					this.pushVelocity = -EnemySprite.chargeForce;
				else
					this.pushVelocity = EnemySprite.chargeForce;
				this.moveSpeed = EnemySprite.retreatSpeed;
			}
		} else if( this.idleTimer == 0 ){
			if( this.pushVelocity != 0 ){
				// The charge has left the view: hide the enemy
				this.pushVelocity = 0;
				this.flags &= (0xFFFFFFFF - 2);
				// 0.5 to 1.5 seconds before a charge
				this.pauseTimer = 500 + ( 1000 * ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) / 100 );
			}
			// Recharge at random times
			if( this.pauseTimer == 0 ){
				// 60 percent chance of entering from the top
				int x, y;
				this.chargeCount = 1;
				this.moveSpeed = EnemySprite.chargeSpeed;
				this.hitStun = 50;
				// 8 to 12 seconds before a new charge
				this.idleTimer = 8000 + ( 4000 * ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) / 100 );
				if( ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) < 60 ){
					// Place above the view
					y = this.parent.clipTop - ( this.height >> 1 );
					int roll;
					// Values 0..32 place it at the left, 33..65 at the center, and 66..99 at the
					// right.
					if( ( ( roll = ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) ) < 33 ){
						x = this.parent.clipLeft - ( this.width >> 1 );						
					} else if( roll < 66 ) {
						x = ( this.parent.clipLeft + this.parent.clipRight ) >> 1;
					} else {
						x = this.parent.clipRight + ( this.width >> 1 );
					}					
				} else {
					// Place left or right of the view
					y = ( this.parent.clipBottom + this.parent.clipTop ) >> 1; 
					if( ( ( SWRCApp.instance.random.nextInt() ) & 0x01 ) == 0 ){
						x = this.parent.clipLeft - ( this.width >> 1 );						
					} else {
						x = this.parent.clipRight + ( this.width >> 1 );
					}
				}	
				// Make the enemy visible and start it outside the view
				this.flags |= 2;
				this.setPlacement( x, y, this.depth );
			}
		}		
	}
	
	public final void skitterFlee(){		
		this.idleTimer -= this.frameDelta;
		this.pauseTimer -= this.frameDelta;

		if( this.idleTimer < 0 )
			this.idleTimer = 0;
		if( this.pauseTimer < 0 )
			this.pauseTimer = 0;
		
		// While the enemy is visible, cross toward the player
		if( this.parent.intersects( this.left, this.top, this.right, this.bottom ) &&
				( ( this.flags & 2 ) != 0 ) ){
			if( this.idleTimer == 0 && this.pushVelocity == 0 ){
				// Set the direction based on the player position
				if( ( this.posX - ( ( GameWorld )this.parent ).player.posX ) >= 0 )
					this.pushVelocity = -this.moveSpeed;
				else
					this.pushVelocity = this.moveSpeed;
			}
		} else if( this.idleTimer == 0 ){
			if( this.pushVelocity != 0 ){
				// The pass has left the view: hide the enemy
				this.pushVelocity = 0;
				this.flags &= (0xFFFFFFFF - 2);
				// 10 to 20 seconds before a new pass
				this.pauseTimer = 10000 + ( 10000 * ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) / 100 );
			}
			// Start a new pass once the pause is over
			if( this.pauseTimer == 0 ){
				int x, y;
				this.moveSpeed = EnemySprite.fastSpeed;
				this.hitStun = 30;
				// This always evaluates to 1 ms, so the idle time ends on the next frame. The
				// random value is still drawn, which advances the shared generator.
				this.idleTimer = 1 + ( 0 * ( ( SWRCApp.instance.random.nextInt() & 0x7FFFFFFF ) % 100 ) / 100 );
				// A quarter of the way down the view.
				y = this.parent.clipTop + ( ( this.parent.clipBottom - this.parent.clipTop ) >> 2 );
				// Place left or right of the view
				if( ( ( SWRCApp.instance.random.nextInt() ) & 0x01 ) == 0 ){
					// Frame 2 is the same frame moveTowardTarget picks for moving right, which
					// matches entering from the left.
					this.setFrame( 2 );
					x = this.parent.clipLeft - ( this.width >> 1 );
				} else {
					this.setFrame( 1 );
					x = this.parent.clipRight + ( this.width >> 1 );
				}
				// Make the enemy visible and start it outside the view
				this.flags |= 2;
				this.setPlacement( x, y, this.depth );
				this.setTarget( x, y );
			}
		}		
	}

	public void think(){
		// Per-type movement timers
		if( this.type == 16 ){
			this.patrolGround();
		} else if( this.type == 10 ){
			this.skitterFlee();
		} else if( this.type == 11 ){
			this.idleTimer -= this.frameDelta;
			if( this.idleTimer < 0 )
				this.idleTimer = 0;
		}

		// Give off smoke once health is low enough
		if( this.health <= this.summonThreshold && this.specialCooldown <= 0 )
		{
			// Two random values are drawn and not used
			SWRCApp.instance.random.nextInt();
			SWRCApp.instance.random.nextInt();

			int tileX = this.posX >> SWRCApp.fixedShift;
			int tileY = this.posY >> SWRCApp.fixedShift;
			ParticleEmitter fx = ( ( GameWorld )this.parent ).particles;
			fx.setBounds( tileX, tileY, tileX + 5, tileY + 5 );
			fx.randomDelay = true;
			fx.setColorRange( 8684676, 8684676 );
			fx.setAngleRange( 85, 95 );
			fx.speed = 10;
			fx.setLifeRange( 35, 40 );
			fx.maxLife = 800;
			fx.maxCount = 4;
			fx.emitParticles();
			this.specialCooldown = this.health * this.spawnRate;
		}
		// Type 16 is exempt so it can keep moving while outside the view. The per-type timers
		// above run before this return, so type 10 can still start a new pass while offscreen.
		if( !this.parent.intersects( this.left, this.top, this.right, this.bottom ) && this.type != 16 ){
			// Offscreen: clear the active flag and do nothing else
			this.flags &= (0xFFFFFFFF - 8);
			return;
		} else if( this.idleTimer == 0 ){
			// No idle time left: attack and move
			this.tryAttack();
			this.moveTowardTarget();
		} else if( this.attackCooldown > 0 ){
			if( this.burstCooldown > 0 ){
				// Pause due to recent shot
				if( this.type == 11 )
					this.flags &= (0xFFFFFFFF - 0x10);
			}
			else
				this.moveTowardTarget();
		} else {
			if( this.frameIndex != 0 )
				this.setFrame( 0 );
			
			if( this.parent.intersects( this.left, this.top, this.right, this.bottom ) ){
				if( this.type == 11 )
					this.flags &= (0xFFFFFFFF - 0x10);
				this.tryAttack();
			}
			else
				this.moveTowardTarget();
		}
		// Every path except the offscreen return sets flag 8 again.
		this.flags |= 8;		
	}
	
	public void takeDamage( int amt ){
		this.health -= amt;
		// Flag 1 marks the enemy dead. The score is added only the first time it is set.
		if( this.health <= 0 ){
			GameWorld gw = ( GameWorld )this.parent;
			this.health = 0;
			// Only score the first kill
			if( ( this.flags & 1 ) == 0 ){				
				SWRCApp.instance.score += this.killScore;
				gw.updateScoreLabel();
			} else if( SWRCApp.debugLog ) {
				System.err.println( "This Enemy should already be dead!" );
			}				
			this.flags |= 1;
			switch( type )
			{
				case 10:
				case 11:
					gw.effects.remove( this );
					break;
			}
			if( this.leader != null )
				this.leader.flags |= 1;
			if( this.type == 16 ){
				// Delay the gameplay and vibrate
				gw.startPause( 3000 );
				SWRCApp.instance.vibrate();
			}
			
			// Place a pooled object at the death position
			Sprite item;
			item = GameWorld.findObjectWithFlag( this.parent, 1073741824 );
			if( item != null ){
				item.setPlacement( this.posX, this.posY, item.depth );
				this.parent.addObject( item );
			}
		} else {
			switch( this.type ){
				case 10:
					if( !( ( GameWorld )this.parent ).effects.contains( this ) )
						( ( GameWorld )this.parent ).effects.add( this );
					// fall through
				case 16:
					// Enough damage ends the current charge
					if( this.hitStun != 0 ){
						this.hitStun -= amt;
						if( this.hitStun <= 0 ){
							this.idleTimer = 0;
							this.pushVelocity = 0;
						}
					}
					break;
				case 11:
					if( !( ( GameWorld )this.parent ).effects.contains( this ) )
						( ( GameWorld )this.parent ).effects.add( this );					
					break;
			}
		}
	}
	
	public boolean handleEvent(Sprite sender, int event, Object data, int param){
		// Only events this sprite sends to itself are handled here.
		if( sender != this )
			return false;
		if( event == 101 ){
			this.onCollide( ( Sprite )data );
			return true;
		} else {
			return super.handleEvent(sender, event, data, param);
		}
	}
	
	public void update(int elapsedTime){
		this.frameDelta = elapsedTime;
		// Continue to advance if the unit is onscreen
		if( this.parent.intersects( this.left, this.top, this.right, this.bottom ) )
			this.attackCooldown -= elapsedTime;
		this.moveCooldown -= elapsedTime;
		this.burstCooldown -= elapsedTime;
		this.specialCooldown -= elapsedTime;
		this.hazardCooldown -= elapsedTime;
		this.explodeCooldown -= elapsedTime;
		if( this.attackCooldown < 0 )
			this.attackCooldown = 0;
		if( this.moveCooldown < 0 )
			this.moveCooldown = 0;
		if( this.burstCooldown < 0 )
			this.burstCooldown = 0;
		if( this.specialCooldown < 0 )
			this.specialCooldown = 0;
		if( this.hazardCooldown < 0 )
			this.hazardCooldown = 0;
		if( this.explodeCooldown < 0 )
			this.explodeCooldown = 0;
		// The position from before this frame's move is saved so onCollide can restore it when a
		// Building blocks the enemy.
		this.prevX = this.posX;
		this.prevY = this.posY;
		
		this.think();
		
		super.update(elapsedTime);		
	}
	
	// Sets the per-type stats once the base load succeeds
	public int load(int startFrame){		
		int res = super.load(startFrame);
		// The per-type stats are applied only when the base load returns 100.
		if( res == 100 ){
			switch( this.type ){
				case 8:
					this.health = 10;
					this.maxHealth = 10;
					this.moveCooldown = 2700;
					this.attackCooldownBase = 2700;
					this.attackCooldown = 1200;
					this.fireCooldownBase = 1200;
					this.burstBase = 500;
					this.moveSpeed = EnemySprite.lowSpeed;
					// Types 8 and 9 never have their idleTimer decremented, so -1 keeps think()
					// out of its idleTimer == 0 branch. For type 11, think() clamps -1 to 0 on the
					// first update.
					this.idleTimer = -1;
					break;
				case 9:
					this.health = 50;
					this.maxHealth = 50;
					this.moveCooldown = 1750;
					this.attackCooldownBase = 1750;
					this.attackCooldown = 900;
					this.fireCooldownBase = 900;
					this.burstBase = 900;
					this.moveSpeed = EnemySprite.mediumSpeed;
					this.idleTimer = -1;
					break;
				case 10:
					this.health = 500;
					this.maxHealth = 500;
					this.moveCooldown = 1250;
					this.attackCooldownBase = 1250;
					this.attackCooldown = 1250;
					this.fireCooldownBase = 1250;
					this.burstBase = 0;
					this.moveSpeed = EnemySprite.fastSpeed;
					// idleTimer of 1 expires at once, and pauseTimer then holds off the first pass
					// for 10000 ms while the enemy is outside the view.
					this.idleTimer = 1;
					this.hitStun = 30;
					this.pauseTimer = 10000;
					this.immobile = true;
					break;
				case 11:
					this.health = 400;
					this.maxHealth = 400;
					this.moveCooldown = 3000;
					this.attackCooldownBase = 3000;
					this.attackCooldown = 3000;
					this.fireCooldownBase = 3000;
					this.burstBase = 0;
					this.moveSpeed = EnemySprite.idleSpeed;
					this.idleTimer = -1;
					this.collisionMask |= 1;
					this.flags |= 0x200000;
					break;
				case 16:
					this.health = 450;
					this.maxHealth = 450;
					this.moveCooldown = 1700;
					this.attackCooldownBase = 1700;
					this.attackCooldown = 850;
					this.fireCooldownBase = 850;
					this.burstBase = 0;
					this.moveSpeed = EnemySprite.chargeSpeed;
					this.idleTimer = 8000;
					this.hitStun = 50;
					this.pauseTimer = 0;
					this.chargeCount = 1;
					this.immobile = true;
					break;
			}
			this.setFrame( 0 );
		}
		return res;
	}
	
	public void onCollide(Sprite from) {
		// Damage the unit
		if( ( from.flags & 0x80000000 ) != 0 ){
			Missile shot = ( Missile )from;
			// The frame values given to shots in tryAttack (10, 15, 20, 25, 35, 50) are also the
			// damage they deal here.
			if( shot.mode == 1 ){
				// Mode 1 shots deal no damage here
				shot.spawnDebris();
			} else {
				// Emit hit particles if the hit does not kill
				if( ( this.type <= 11 || this.type == 16 ) && ( this.health - shot.frame ) > 0 )
				{
					int particleTileX = from.posX >> SWRCApp.fixedShift;
					int particleTileY = this.posY >> SWRCApp.fixedShift;
					ParticleEmitter fx = ( ( GameWorld )this.parent ).particles;
					fx.setBounds( particleTileX, particleTileY, particleTileX + 5, particleTileY + 5 );
					fx.randomDelay = true;
					fx.setColorRange( 10270199, 10270199 );
					fx.setAngleRange( 250, 290 );
					fx.speed = 10;
					fx.setLifeRange( 25, 45 );
					fx.maxLife = 700;
					fx.maxCount = 6;
					fx.emitParticles();
				}
				// The particle test above uses the same amount, so particles appear only when this
				// hit leaves health above zero.
				this.takeDamage( shot.frame );
			}
		} else if( ( from.flags & 0x200000 ) != 0 ){
			// Without flag 0x40000, a standing Building blocks the enemy by putting it back to its
			// previous position. Immobile types pass through.
			if( ( from.flags & 0x40000 ) == 0 ){
				Building bs = ( Building )from;
				if( bs.health > 0 && !this.immobile )
					// Reset the position and stay where you are
					this.setPlacement( this.prevX, this.prevY, this.depth );
			} else {
				// Take damage from it, at most once per cooldown
				if( this.explodeCooldown == 0 ){
					HitSprite hs;
					hs = ( HitSprite )GameWorld.findObjectWithFlag( this.parent, 268435456 );
					if( hs != null ){
						// Set the explosion in view
						int newX = this.posX + ( ( SWRCApp.instance.random.nextInt() % 16 ) << SWRCApp.fixedShift ), 
							newY = this.posY + ( ( SWRCApp.instance.random.nextInt() % 16 ) << SWRCApp.fixedShift );
						hs.reset();
						hs.setPlacement( newX, newY, hs.depth );
						this.parent.addObject( hs );
					}
					SWRCApp.instance.vibrate();
					this.takeDamage( 100 );
					this.explodeCooldown = 1500;
				}
			}
		} else if( ( from.flags & 0x10000000 ) != 0 ){
			HitSprite hs = ( HitSprite )from;
			int damage, dx;
			damage = hs.damage;			
			dx = this.posX - hs.posX;
			int dy = ( this.posY - hs.posY );
			// Splash damage is halved when the enemy is more than HitSprite.SIZE away on either
			// axis.
			if( ( Math.abs( dx ) > HitSprite.SIZE ) || ( Math.abs( dy ) > HitSprite.SIZE ) )
			{
				damage >>= 1;
			}
			
			// Unlike missile hits, these particles skip type 16.
			if( ( this.health - damage ) > 0 && this.type >= 8 && this.type <= 11 )
			{
				int particleTileX = this.posX >> SWRCApp.fixedShift;
				int particleTileY = this.posY >> SWRCApp.fixedShift;
				ParticleEmitter fx = ( ( GameWorld )this.parent ).particles;
				fx.setBounds( particleTileX, particleTileY, particleTileX + 5, particleTileY + 5 );
				fx.randomDelay = true;
				fx.setColorRange( 10270199, 10270199 );
				fx.setAngleRange( 250, 290 );
				fx.speed = 10;
				fx.setLifeRange( 25, 45 );
				fx.maxLife = 700;
				fx.maxCount = 6;
				fx.emitParticles();
			}
			
			this.takeDamage( damage );
		} else if( ( from.flags & 0x4000000 ) != 0 && this.hazardCooldown == 0 ){
			this.takeDamage( 50 );
			this.hazardCooldown = 900;
		} else if( ( from.flags & 0x8000000 ) != 0 ){
			// Catch a living PlayerUnit level with or below this enemy
			if( ( ( this.targetY == 0 && from.posY <= this.posY ) || from.posY >= this.posY ) && ( ( PlayerUnit )from ).health > 0 ){
				PlayerUnit unit = ( PlayerUnit )from;
				unit.health = 0;
				unit.setFrame( 2 );
				this.grappleTarget = unit;
			}
		}
	}
	
	/**
	 * Delegates to Sprite.updateBounds and keeps the depth in step with
	 * the position.
	 */
	public void updateBounds(){
		super.updateBounds();
		if( this.parent != null && this.posY != this.depth ){
			// Depths from the parent height upward give these types a range above every depth
			// taken from posY alone. Because depth then never equals posY, this branch runs, and
			// sets the parent's 0x20 flag, on every call.
			if( this.immobile || this.type == 11 ){
				this.depth = this.parent.height + this.posY;    				
			} else {
				this.depth = this.posY;
			}
			this.parent.flags |= 0x20;
		}
		// Keep linked visual attachment with this sprite
		if( this.leader != null && this.parent != null ){
			// The linked sprite is placed at depth 0 each time the bounds update.
			this.leader.setPlacement( this.posX, this.posY, 0 );
		}
	}

	/**
	 * Delegates to Sprite.paint at the specified location.
	 */
	public final void paint( Graphics g ){
		if( this.shakeAmount > 0 ){
			// Move the top edge down and clip so only the part below it is drawn
			int oldTop = this.top;
			// Shifting top down and clipping to the shortened box hides the top shakeAmount rows.
			// The clip is in screen coordinates, so the parent offset is added below.
			this.top += ( this.shakeAmount << SWRCApp.fixedShift );

			int clipX = g.getClipX(), clipY = g.getClipY(), 
				clipW = g.getClipWidth(), clipH = g.getClipHeight();
			int spriteClipX, spriteClipY;

			int relX, relY;
			int spriteClipW, spriteClipH;

			relX = this.left >> SWRCApp.fixedShift;
			relY = this.top >> SWRCApp.fixedShift;
			spriteClipW = ( this.right - this.left ) >> SWRCApp.fixedShift;
			spriteClipH = ( this.bottom - this.top ) >> SWRCApp.fixedShift;									

			if( this.parent != null ){
				spriteClipX = relX + ( this.parent.posX >> SWRCApp.fixedShift );
				spriteClipY = relY + ( this.parent.posY >> SWRCApp.fixedShift );
			} else {
				spriteClipX = relX;
				spriteClipY = relY;
			}
			
			g.setClip( spriteClipX, spriteClipY, spriteClipW, spriteClipH );
			super.paint( g );
			g.setClip( clipX, clipY, clipW, clipH );
			// The top edge must be put back so bounds and collisions are unaffected by the effect.
			this.top = oldTop;
		} else {
			super.paint( g );
		}
	}

}
