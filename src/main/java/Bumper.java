/**
 * Moves itself out of any building it reports touching whose health is above zero. handleEvent
 * routes event 101 to resolveCollision, which measures how far it would have to shift each way
 * past the building's edges and applies the smaller horizontal or vertical shift through
 * setPlacement.
 */
public final class Bumper extends Sprite
{
    public Bumper()
    {
        // Clears flag bit 2 and sets bit 8; -3 is every bit except 2.
        flags &= -3;
        flags |= 8;
        tag = 16;
    }

    public final boolean handleEvent(Sprite sprite, int eventId, Object param, int value)
    {
        switch(eventId)
        {
        case 101: 
            // A param that is not a Sprite makes this cast throw ClassCastException.
            resolveCollision((Sprite)param);
            return true;
        }
        return super.handleEvent(sprite, eventId, param, value);
    }

    public final int load(int assetId)
    {
        setSize(1, 1);
        return 100;
    }

    public final boolean intersects(Sprite sprite)
    {
        // Boxes whose edges only touch still count as intersecting, because false is returned only
        // for a strict gap on either axis.
        if(Math.max(top, sprite.top) > Math.min(bottom, sprite.bottom))
            return false;
        return Math.max(left, sprite.left) <= Math.min(right, sprite.right);
    }

    // pushes this object out of a standing building along the axis of least overlap
    public final void resolveCollision(Sprite sprite)
    {
        // Only sprites with flag 0x200000 set are cast to Building; contact with any other sprite
        // is ignored.
        if((sprite.flags & 0x200000) != 0)
        {
            Building building = (Building)sprite;
            Sprite target = building;
            if(building.health > 0)
            {
                // Horizontal escapes keep one extra unit of clearance past the building's edge,
                // while vertical ones stop at the edge. Example: posX 10, left 5, right 20 and
                // oneUnit 1 give 11 and 6, so 6 is kept; with a vertical minimum of 8 and a
                // building posX of 12, x becomes 4.
                int moveRight = (target.right + SWRCApp.oneUnit) - posX;
                int moveLeft = posX - (target.left - SWRCApp.oneUnit);
                int moveUp = posY - target.top;
                int moveDown = target.bottom - posY;
                moveRight = Math.min(moveRight, moveLeft);
                moveUp = Math.min(moveUp, moveDown);
                int finalX = posX;
                int finalY = posY;
                if(moveRight < moveUp)
                {
                    if(finalX < target.posX)
                        moveRight = -moveRight;
                    finalX += moveRight;
                } else
                if(moveRight > moveUp)
                {
                    if(finalY < target.posY)
                        moveUp = -moveUp;
                    finalY += moveUp;
                } else
                {
                    // A tie moves the sprite along both axes.
                    if(finalX < target.posX)
                        moveRight = -moveRight;
                    finalX += moveRight;
                    if(finalY < target.posY)
                        moveUp = -moveUp;
                    finalY += moveUp;
                }
                setPlacement(finalX, finalY, depth);
            }
        }
    }
}
