/**
 * Building is a Sprite whose behaviour depends on kind: 25, 26, 28 and 30 are handled, and other
 * kinds fall back to Sprite. configure and load set tag and health per kind, and kind must be set
 * before either is called. handleEvent sends event 101 to onHit, which subtracts damage by weapon
 * type. update runs kind 28 as a countdown that drops a randomly chosen HitSprite, and runs kind
 * 30 as a health pool that drains or regenerates. Several paths cast parent to GameWorld and set
 * its shaking field, so parent must be a GameWorld.
 */
public final class Building extends Sprite
{
    public static final int spriteSize = 65 << SWRCApp.fixedShift;

    public int kind;
    public int maxHealth;
    public int health;
    public int phase;
    /**
     * Time carried between updates for kind 30; its low 10 bits hold the remainder, and each full
     * 1024 moves health by one point.
     */
    private int fraction;

    public Building(int resourceId)
    {
    	super(resourceId, -1);
        flags |= 8;
        flags |= 0x200000;
        // Defaults that load replaces for kinds 25, 26 and 28 once the base load returns 100.
        maxHealth = 100;
        health = 100;
        tag = 4;
        collisionMask = 19;
    }

    public void configure()
    {
        // Kinds not listed keep the constructor tag 4, and every kind restarts at frame 0.
        switch(kind)
        {
        default:
            break;

        case 25: // '\031'
            tag = 12;
            break;

        case 26: // '\032'
            tag = 4;
            break;

        case 28: // '\034'
            phase = 0;
            tag = 4;
            break;
        }
        setFrame(0);
    }

    public boolean handleEvent(Sprite from, int eventType, Object params, int forwardedEvent)
    {
        switch(eventType)
        {
        // On frame 1 the building seeks to one less than this frame's entry at countOffset in
        // frameData, clears flag 0x10 and consumes the event; other frames fall through to Sprite.
        case 201: 
            if(frameIndex == 1)
            {
                seekFrame(frameData[countOffset + frameIndex] - 1);
                flags &= -17;
                return true;
            }
            break;

        case 101: 
            onHit((Sprite)params);
            return true;
        }
        return super.handleEvent(from, eventType, params, forwardedEvent);
    }

    public int load(int v)
    {
        // Per-kind setup runs only when the base load reports 100; any other value is returned
        // unchanged.
        if((v = super.load(v)) == 100)
        {
            switch(kind)
            {
            default:
                break;

            case 25: // '\031'
                health = 100;
                maxHealth = 100;
                break;

            case 26: // '\032'
                health = 100;
                maxHealth = 100;
                flags &= -17;
                break;

            case 28: // '\034'
                health = 250;
                maxHealth = 250;
                break;

            // Kind 30 clears all flags, its tag and its collision mask.
            case 30: // '\036'
                flags = 0;
                tag = 0;
                collisionMask = 0;
                break;
            }
        }
        return v;
    }

    public boolean intersects(Sprite o)
    {
        // Kind 28 tests only vertical overlap: tops 10 and 40 with bottoms 50 and 80 give 40 <=
        // 50, which is a hit. Each hit resets the countdown to 250.
        if(kind == 28)
        {
            int top = Math.max(this.top, o.top);
            int bottom = Math.min(this.bottom, o.bottom);
            if(top <= bottom)
            {
                health = 250;
                ((GameWorld)parent).shaking = true;
                return true;
            } else
            {
                return false;
            }
        }
        // Kind 25 ignores sprites carrying flag 0x8000000.
        if(kind == 25 && (o.flags & 0x8000000) != 0)
            return false;
        else
            return super.intersects(o);
    }

    public void update(int dt)
    {
        if(kind == 28)
        {
            // Once parent reports no overlap with this rectangle, flag bit 1 is set, shaking stops
            // and nothing else runs.
            if(!parent.intersects(left, top, right, bottom))
            {
                flags |= 1;
                ((GameWorld)parent).shaking = false;
                return;
            }
            // posY falls by dt*phase/1024; with phase 0 from configure it stays put.
            setPlacement(posX, posY - ((dt * phase) >> 10), depth);
            health -= dt;
            if(health <= 0)
            {
                HitSprite projectile = null;
                // The masked value modulo 3 gives 0 to 2, which selects flag 0x10000000,
                // 0x20000000 or 0x40000000.
                int index = SWRCApp.instance.random.nextInt();
                index &= 2147483647;
                index %= 3;
                // If no object has that flag, health stays at or below zero, so the next update
                // tries again.
                if((projectile = (HitSprite)GameWorld.findObjectWithFlag(parent, 0x10000000 << index)) == null)
                {
                    health = 0;
                } else
                {
                    // Random screen column in fixed point, converted into parent coordinates; y
                    // may be negative, so it lands 9 units above to 9 units below posY.
                    int x = SWRCApp.instance.random.nextInt() & 2147483647;
                    x %= SWRCApp.instance.screenWidth;
                    x <<= SWRCApp.fixedShift;
                    x -= parent.posX;
                    int y = SWRCApp.instance.random.nextInt();
                    y %= 10;
                    y <<= SWRCApp.fixedShift;
                    y += posY;
                    projectile.reset();
                    projectile.setPlacement(x, y, projectile.depth);
                    parent.addObject(projectile);
                    health = 250;
                    ((GameWorld)parent).shaking = true;
                }
                return;
            }
        } else
        if(kind == 30)
        {
            if((flags & 0x10) != 0)
            {
                if((flags & 0x20) != 0)
                {
                    // Draining runs 16 times faster than regeneration: a dt of 64 removes one
                    // point.
                    fraction += dt << 4;
                    int add = fraction >> 10;
                    if(add > 0)
                    {
                        health -= add;
                        fraction &= 1023;
                    }
                    if(health <= 0)
                    {
                        health = 0;
                        flags &= -3;
                        flags &= -9;
                    }
                } else
                {
                    fraction += dt;
                    int add = fraction >> 10;
                    if(add > 0)
                    {
                        // With fraction 1000 and dt 100 the total is 1100, which adds 1 point and
                        // leaves 76.
                        health += add;
                        fraction &= 1023;
                    }
                    if(health > maxHealth)
                        health = maxHealth;
                }
            }
        }
    }

    public void onHit(Sprite weapon)
    {
        if(kind == 30)
        {
            // Kind 30 takes damage only from missiles in mode 0 whose phase is 2 or more.
            if((weapon.flags & 0x80000000) != 0)
            {
                Missile missile = (Missile)weapon;
                if(missile.mode == 0 && missile.phase != 0 && missile.phase != 1)
                {
                    health -= missile.frame;
                    if(health <= 0)
                    {
                        health = 0;
                        flags &= -3;
                        flags &= -9;
                    }
                }
            }
        } else
        {
            // A weapon with none of the three flags deals no damage but still reaches the
            // kind-specific code below.
            if((weapon.flags & 0x80000000) != 0)
            {
                Missile missile = (Missile)weapon;
                if(missile.phase < 2)
                    health -= missile.frame;
            } else
            if((weapon.flags & 0x10000000) != 0)
            {
                HitSprite hitSprite = (HitSprite)weapon;
                // A HitSprite deals its damage, and a 0x4000000 sprite deals a flat 50.
                health -= hitSprite.damage;
            } else
            if((weapon.flags & 0x4000000) != 0)
                health -= 50;
            if(kind == 26)
            {
                // The first damaging hit moves frame 0 to frame 1; at zero health the tag and mask
                // are cleared, so the building stops colliding.
                if(((weapon.flags & 0x80000000) != 0 || (weapon.flags & 0x10000000) != 0 || (weapon.flags & 0x4000000) != 0) && frameIndex == 0)
                    setFrame(1);
                if(health <= 0)
                {
                    health = 0;
                    seekFrame(frameData[countOffset + frameIndex] - 1);
                    tag = 0;
                    collisionMask = 0;
                }
            } else
            if(kind == 25)
            {
                if((weapon.flags & 0x80000000) != 0)
                {
                    Missile missile = (Missile)weapon;
                    // A mode 1 missile spawns debris whether or not the hit destroys the building.
                    if(missile.mode == 1)
                        missile.spawnDebris();
                }
                Sprite effect;
                if(health <= 0)
                {
                    health = 0;
                    setFrame(1);
                    tag = 0;
                    collisionMask = 0;
                    GameWorld world = (GameWorld)parent;
                    int x = posX;
                    int y = posY;
                    // Clears the tile under the building and the tile one tileWidth to its right,
                    // converted to fixed point.
                    world.setTileKind(x, y, (byte)0);
                    world.setTileKind(x + (world.tileWidth << SWRCApp.fixedShift), y, (byte)0);
                } else
                if(((weapon.flags & 0x4000000) != 0 || (weapon.flags & 0x80000000) != 0 && ((Missile)weapon).phase < 2) && (effect = GameWorld.findObjectWithFlag(parent, 0x100000)) != null)
                {
                    // The effect sits at the weapon's x and the building's y, with the weapon's
                    // depth added to its own.
                    effect.setPlacement(weapon.posX, posY, weapon.depth + effect.depth);
                    parent.addObject(effect);
                }
            }
        }
    }

}
