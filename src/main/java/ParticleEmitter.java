/*
 * Manages a pool of poolSize particles, which are created in load, so load must run before paint,
 * update or emitParticles. emitParticles revives up to maxCount dead particles, giving each a
 * random life, angle, position inside bounds and color between startColor and endColor, and sets
 * emitting. update moves the live particles and, once burstInterval has passed with none alive,
 * stops emitting. monochrome, randomDelay and randomLifetime apply to a single emit only.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter extends Sprite
{
    /**
     * Static and shared by every emitter; it sizes the array at construction.
     */
    public static int poolSize = 50;
    /**
     * Time that must pass before the emitter checks whether every particle has died.
     */
    public static int burstInterval = 2000;

    public Particle particles[];
    public boolean emitting;
    public boolean randomLifetime;
    public boolean monochrome;
    public int angleMin, angleMax;
    public int startColor;
    public int endColor;
    public int maxCount;
    public int classID;
    public int elapsed;
    public int lifeMin;
    public int lifeMax;
    public int speed;
    public int gravity;
    public boolean randomDelay;
    public int minLife;
    public int maxLife;
    public int bounds[];


    public ParticleEmitter()
    {
        classID = 2;
        speed = 3;
        lifeMin = 1;
        lifeMax = 8;
        gravity = 5;
        angleMin = 90;
        angleMax = 180;
        startColor = 21845;
        endColor = 65535;
        maxCount = 50;
        elapsed = 0;
        emitting = false;
        minLife = 1;
        maxLife = 5000;
        randomLifetime = false;
        randomDelay = false;
        bounds = new int[4];
        particles = new Particle[poolSize];
    }

    /**
     * Each particle gets the current parent, so parent must be set before load.
     */
    public int load(int loadMode)
    {
        for(int i = 0; i < poolSize; i++)
            particles[i] = new Particle(this, parent);
        return 100;
    }

    public void paint(Graphics g)
    {
        if(emitting)
        {
            for(int i = 0; i < poolSize; i++)
                if(particles[i].alive)
                    particles[i].paint(g);
        }
        super.paint(g);
    }

    public void update(int dt)
    {
        if(emitting)
        {
            elapsed += dt;
            // Below the interval, elapsed keeps growing and emitting stays on even if every
            // particle is dead.
            if(elapsed > burstInterval)
            {
                boolean allDead = true;
                for(int i = 0; i < poolSize && allDead; i++)
                    if(particles[i].alive)
                        allDead = false;
    
                if(allDead)
                {
                    elapsed = 0;
                    emitting = false;
                }
            }
            if(emitting)
                for(int i = 0; i < poolSize; i++)
                    if(particles[i].alive)
                        particles[i].update(dt);
    
        }
    }

    public void emitParticles()
    {
        int rnd = 0;
        // Each channel's difference end minus start, which may be negative. With the defaults,
        // 0x00FFFF - 0x005555 gives redDelta 0, greenDelta 170 and blueDelta 170.
        int redDelta = (endColor >> 16 & 255) - (startColor >> 16 & 255);
        int greenDelta = (endColor >> 8 & 255) - (startColor >> 8 & 255);
        int blueDelta = (endColor & 255) - (startColor & 255);
        int count = 0;
        int i = -1;
        // Particles that are already alive are skipped, and the loop stops at the pool's end or
        // after maxCount revivals.
        while(++i < poolSize && count < maxCount)
            if(!particles[i].alive)
            {
                particles[i].alive = true;
                rnd = SWRCApp.instance.random.nextInt();
                rnd *= rnd >= 0 ? 1 : -1;
                // With the defaults 1 and 8, rnd%7+1 gives a life of 1 to 7.
                int life = rnd % (lifeMax - lifeMin) + lifeMin;
                int angle = 0;
                if(angleMin > angleMax)
                {
                    // Wrapping range: min 300 and max 60 give 300 to 419, which the next line
                    // folds into 300 to 359 and 0 to 59.
                    angle = rnd % (360 - angleMin + angleMax) + angleMin;
                } else
                if(angleMin == angleMax)
                {
                    angle = angleMin;
                } else
                {
                    angle = rnd % (angleMax - angleMin) + angleMin;
                }
                angle %= 360;
                // The same rnd value drives life, angle and position; the result falls from left
                // up to one less than right.
                int px = rnd % (bounds[2] - bounds[0]) + bounds[0];
                int py = rnd % (bounds[3] - bounds[1]) + bounds[1];
                int angleFixed = SWRCApp.divFixed(angle * (1 << SWRCApp.fixedShift), SWRCApp.degreesPerRadian);
                int sx = SWRCApp.cosFixed(angleFixed);
                int sy = -SWRCApp.cosFixed(6434 - angleFixed);
                rnd = SWRCApp.instance.random.nextInt();
                rnd *= rnd >= 0 ? 1 : -1;
                // A second value from 1 to 100 picks a point on the gradient: with the defaults
                // and 50, green gets 0x55 plus 170*50/100, which is 0xAA.
                rnd = rnd % 100 + 1;
                int r = ((redDelta * rnd) / 100 << 16) + (startColor & 16711680);
                int g;
                int b;
                if(monochrome)
                {
                    // copy the red component into green and blue
                    g = r >> 8;
                    b = g >> 8;
                } else
                {
                    g = ((greenDelta * rnd) / 100 << 8) + (startColor & 65280);
                    b = ((blueDelta * rnd) / 100) + (startColor & 255);
                }
                // Scaling by life makes longer-lived particles faster.
                sx *= life;
                sy *= life;
                particles[i].load(0);
                particles[i].x = px << SWRCApp.fixedShift;
                particles[i].y = py << SWRCApp.fixedShift;
                particles[i].vx = sx;
                particles[i].vy = sy;
                // The particle's gravity comes from speed converted to fixed point.
                particles[i].gravity = speed * (1 << SWRCApp.fixedShift);
                // rnd is 1..100 here, so the lifetime is minLife plus a value below maxLife.
                if(randomLifetime)
                    particles[i].spawn((rnd % maxLife) + minLife);
                else
                    particles[i].spawn(maxLife);
                if(randomDelay)
                    particles[i].delay = rnd % (maxLife - minLife);
                particles[i].color = r | g | b;
                particles[i].alive = true;
                count++;
            }
    
        // The one-shot options are reset, so callers must set them again before the next emit.
        emitting = true;
        monochrome = false;
        randomDelay = false;
        randomLifetime = false;
    }

    public void setAngleRange(int min, int max)
    {
        // Java's % keeps the sign, so negative inputs stay negative.
        angleMin = min % 360;
        angleMax = max % 360;
    }

    public void setColorRange(int startColor, int endColor)
    {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public void setLifeRange(int min, int max)
    {
        lifeMin = min;
        lifeMax = max;
    }

    public void setBounds(int left, int top, int right, int bottom)
    {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }
}
