/*
 * A single point particle that stores position and velocity in fixed point relative to parent.
 * update first uses up any delay, then ends the particle once age passes lifetime, and otherwise
 * moves it with gravity; paint draws it only when no delay is left.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle extends Sprite
{
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int color;
    public int delay;
    public boolean alive;

	public int gravity;
    public int age;
    public int lifetime;

    public Particle(ParticleEmitter emitter, Component scene)
    {
        super();
        parent = scene;
    }

    public int load(int loadMode)
    {
        delay = 0;
        return 100;
    }

    public void paint(Graphics g)
    {
        if(delay == 0)
        {
            g.setColor(color);
            // The parent offset is added before shifting down to whole pixels.
            g.drawRect(x + parent.posX >> SWRCApp.fixedShift, y + parent.posY >> SWRCApp.fixedShift, 1, 1);
        }
    }

    public void update(int dt)
    {
        // Age also grows during the delay, so time spent waiting counts against the lifetime.
        age += dt;
        if(delay > 0)
        {
            delay -= dt;
            return;
        }
        delay = 0;
        if(age > lifetime)
        {
            age = 0;
            alive = false;
            return;
        }
        // Velocity is per 1000 units of dt, and division truncates: vx 1500 with dt 16 moves 24.
        x += (vx * dt) / 1000;
        y += (vy * dt) / 1000;
        vy += (gravity * dt) / 1000;
    }

    public void spawn(int max)
    {
        alive = true;
        age = 0;
        lifetime = max;
    }

}
