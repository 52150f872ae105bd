import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for scene containers in the game engine.
 * 
 * <p>Holds the sprites of a scene, sorts them by depth for rendering, culls
 * them against the viewport when painting and tests collisions between the
 * sprites that have the collision flag set.</p>
 * 
 * <p>Key features:</p>
 * <ul>
 *   <li>Scene graph with parent-child relationships</li>
 *   <li>Depth-sorted rendering using quicksort</li>
 *   <li>Visibility culling based on clip bounds</li>
 *   <li>Pairwise collision tests between collected sprites</li>
 *   <li>A deferred list for objects removed from the scene</li>
 * </ul>
 * 
 * <p>Complex methods:</p>
 * <ul>
 *   <li>{@code intersects(int, int, int, int)} - AABB overlap testing</li>
 *   <li>{@code update(int)} - Object iteration and collision candidate collection</li>
 * </ul>
 */
public abstract class Component extends Sprite {

    /** Initial capacity of the object lists */
    public static int listCapacity = 64;
    
    /** All sprites managed by this scene */
    public ObjectList sceneObjects;
    
    /** Sprites with the collision flag, collected during update */
    public Sprite[] visibleObjects;
    
    /** Number of entries in visibleObjects */
    public int visibleCount;
    
    /** Objects skipped due to the capacity limit of visibleObjects (debug only) */
    public int overflowCount;
    
    /** Capacity of visibleObjects */
    public int visibleCapacity;
    
    /** Objects removed from the scene during the update cycle */
    public ObjectList deferredObjects;
    
    /** Left edge of the visible area in fixed-point coordinates */
    public int clipLeft;
    
    /** Top edge of the visible area in fixed-point coordinates */
    public int clipTop;
    
    /** Right edge of the visible area in fixed-point coordinates */
    public int clipRight;
    
    /** Bottom edge of the visible area in fixed-point coordinates */
    public int clipBottom;
    
    /** Viewport width in fixed-point coordinates */
    public int width2;
    
    /** Viewport height in fixed-point coordinates */
    public int height2;
    
    /** Right edge of the viewport in fixed-point coordinates */
    public int right2;
    
    /** Bottom edge of the viewport in fixed-point coordinates */
    public int bottom2;
    
    /** Left edge of the viewport in fixed-point coordinates */
    public int left2;
    
    /** Top edge of the viewport in fixed-point coordinates */
    public int top2;

    /**
     * Constructor - Initializes scene with full screen dimensions.
     */
    public Component() {
        // Both lists start at listCapacity. Changing the static value affects only scenes built
        // afterwards.
        this.sceneObjects = new ObjectList(listCapacity);
        this.deferredObjects = new ObjectList(listCapacity);
        // The viewport spans the whole screen, converted to fixed point by the shift. With a shift
        // of 8, a 176-pixel-wide screen gives a right edge of 45056.
        setBounds(0, 0, SWRCApp.instance.screenWidth << SWRCApp.fixedShift, SWRCApp.instance.screenHeight << SWRCApp.fixedShift);
        
        this.clipLeft = this.posX;
        this.clipTop = this.posY;
        this.clipRight = this.clipLeft + this.width2;
        this.clipBottom = this.clipTop + this.height2;
        // Same screen size as the viewport, also in fixed point.
        this.width = SWRCApp.instance.screenWidth << SWRCApp.fixedShift;
        this.height = SWRCApp.instance.screenHeight << SWRCApp.fixedShift;
    }

    /**
     * Quicksort implementation for depth-based sorting.
     * 
     * <p>Sorts scene objects by depth value for correct rendering order.
     * Uses the middle element as pivot.</p>
     * 
     * <p><b>Complexity:</b> O(n log n) average, O(n²) worst case</p>
     * <p><b>Stability:</b> Not stable (equal elements may swap)</p>
     * 
     * @param left Starting index (inclusive)
     * @param right Ending index (inclusive)
     * @param list ObjectList containing Sprite objects to sort
     */
    public final void quickSort(int left, int right, ObjectList list) {
        // This also ends recursion on empty ranges, where a partition side arrives with right =
        // left - 1.
        if (left >= right) {
            return;
        }

        // Special case: two-element sort
        if (left == right - 1) {
            // Swaps only on a strictly greater depth, so two equal depths keep their order here.
            if (((Sprite) list.elements[left]).depth > ((Sprite) list.elements[right]).depth) {
                Object temp = list.elements[left];
                list.elements[left] = list.elements[right];
                list.elements[right] = temp;
            }
            return;
        }

        // Middle element as pivot, moved to the end
        int l = left;
        int r = right;
        // + binds tighter than >>, so this is (l + r) / 2. For the range 3 to 8 the pivot index is
        // 5.
        Object pivot = list.elements[l + r >> 1];

        // The pivot is parked at the right end and kept in a local, so the scans below never lose
        // it before the final placement.
        list.elements[l + r >> 1] = list.elements[right];
        list.elements[right] = pivot;

        // Partition around pivot
        while (l < r) {
            // Skip elements less than or equal to pivot in left partition
            while (((Sprite) list.elements[l]).depth <= ((Sprite) pivot).depth && l < r) {
                l++;
            }

            // Skip elements greater than or equal to pivot in right partition
            while (((Sprite) pivot).depth <= ((Sprite) list.elements[r]).depth && l < r) {
                r--;
            }

            // Swap out-of-place elements
            if (l < r) {
                Object temp = list.elements[l];
                list.elements[l] = list.elements[r];
                list.elements[r] = temp;
            }
        }

        // Place pivot in final sorted position
        list.elements[right] = list.elements[r];
        // The loop only exits with l == r. The sprite at that meeting slot goes to the right end
        // and the pivot takes the slot.
        list.elements[r] = pivot;

        // Recursively sort partitions
        quickSort(left, l - 1, list);
        quickSort(r + 1, right, list);
    }

    /**
     * Sets the maximum number of collision candidates.
     * 
     * @param capacity New capacity
     */
    public final void setVisibleCapacity(int capacity) {
        // Only reallocate if capacity actually changes
        if (capacity != this.visibleCapacity) {
            // Release existing array
            if (this.visibleObjects != null) {
                // The old array and every collected entry are dropped before a new one is made.
                this.visibleObjects = null;
                this.visibleCapacity = 0;
            }
            
            // Create new array if capacity is valid
            if (capacity > 0) {
                // A capacity of zero or less leaves no array and a capacity of 0. update() then
                // collects no collision candidates.
                this.visibleObjects = new Sprite[capacity];
                
                // Update capacity if allocation succeeded
                if (this.visibleObjects != null) {
                    this.visibleCapacity = capacity;
                }
            }
        }
    }

    /**
     * Sorts scene objects by depth if flagged as dirty.
     * 
     * <p>Skips sorting when the list has fewer than two objects or the flag is not set.</p>
     */
    public final void sortObjects() {
        // Skip sorting for empty or single-object lists
        if (this.sceneObjects.size > 1 && (this.flags & 0x20) != 0) {
            // Perform depth-based quicksort
            quickSort(0, this.sceneObjects.size - 1, this.sceneObjects);
            // Cleared only after a sort, so a list of one or no sprite keeps the flag until it
            // grows.
            this.flags &= ~0x20;  // Clear dirty flag
        }
    }

    /**
     * Adds an object to the scene.
     * 
     * <p>The object is first taken out of the deferred list.</p>
     * 
     * @param sprite Object to add
     */
    public final void addObject(Sprite sprite) {
        // Take it out of the deferred list
        this.deferredObjects.remove(sprite);
        
        // Only add if not already in this scene
        if (this.sceneObjects.indexOf(sprite, 0) == -1) {
            // Reached only for a sprite not yet listed, so duplicates never enter the list. A
            // repeat call only pulls the sprite out of the deferred list.
            this.sceneObjects.add(sprite);
            // Missile.setVelocity() and steerToward() call parent.addObject(), so a missile must
            // have been added once to get its parent.
            sprite.parent = this;
            // New sprites are appended at the end, so the list needs resorting before the next
            // paint.
            this.flags |= 0x20;  // Mark for depth resorting
        }
    }

    /**
     * Empties the scene and deferred lists.
     * 
     * <p>Objects registered as actors are also removed from the application.</p>
     */
    public final void purgeObjects() {
        // Clean up scene objects
        int i;
        // Walks backwards so the indices still to visit lie below the current one. Pass one drops
        // sprites the application does not hold as actors.
        for (i = this.sceneObjects.size - 1; i >= 0; i--) {
            Sprite obj = (Sprite) this.sceneObjects.elements[i];
            if (!SWRCApp.instance.containsActor(obj)) {
                this.sceneObjects.remove(obj);
            }
        }
        
        // After pass one only actors remain. Each is removed here and also unregistered from the
        // application.
        for (i = this.sceneObjects.size - 1; i >= 0; i--) {
            Sprite obj = (Sprite) this.sceneObjects.elements[i];
            if (SWRCApp.instance.containsActor(obj)) {
                this.sceneObjects.remove(obj);
                SWRCApp.instance.removeActor(obj);
            }
        }

        // Empties whatever the two passes left behind.
        this.sceneObjects.clear();
        
        // Clean up deferred objects
        for (i = this.deferredObjects.size - 1; i >= 0; i--) {
            // The same two passes run on the deferred list, so actors parked there by update() are
            // unregistered too.
            Sprite obj = (Sprite) this.deferredObjects.elements[i];
            if (!SWRCApp.instance.containsActor(obj)) {
                this.deferredObjects.remove(obj);
            }
        }

        for (i = this.deferredObjects.size - 1; i >= 0; i--) {
            Sprite obj = (Sprite) this.deferredObjects.elements[i];
            if (SWRCApp.instance.containsActor(obj)) {
                this.deferredObjects.remove(obj);
                SWRCApp.instance.removeActor(obj);
            }
        }

        this.deferredObjects.clear();
    }

    /**
     * Tests if a rectangular area overlaps with this scene's bounds.
     * 
     * <p><b>Algorithm:</b> AABB overlap testing with clip bounds checking</p>
     * 
     * @param x1 Left edge of test rectangle
     * @param y1 Top edge of test rectangle
     * @param x2 Right edge of test rectangle
     * @param y2 Bottom edge of test rectangle
     * @return true if rectangles overlap, false otherwise
     */
    public final boolean intersects(int x1, int y1, int x2, int y2) {
        // Check if rectangles intersect
        return Math.max(x1, this.clipLeft) < Math.min(x2, this.clipRight) 
            && Math.max(y1, this.clipTop) < Math.min(y2, this.clipBottom);
    }

    /**
     * Sets viewport bounds for this component.
     * 
     * @param left Left edge in fixed-point
     * @param top Top edge in fixed-point
     * @param right Right edge in fixed-point
     * @param bottom Bottom edge in fixed-point
     */
    public final void setBounds(int left, int top, int right, int bottom) {
        this.left2 = left;
        this.top2 = top;
        this.right2 = right;
        this.bottom2 = bottom;
        // Size is derived from the edges. (0, 0, 45056, 53248) gives 45056 by 53248. A right edge
        // below the left gives a negative size, which paint() passes to setClip.
        this.width2 = right - left;
        this.height2 = bottom - top;
        
        // Clip edges start at the sprite position with the viewport size. paint() recomputes them
        // every frame, and intersects(int, int, int, int) sees whatever was set last.
        this.clipLeft = this.posX;
        this.clipTop = this.posY;
        this.clipRight = this.clipLeft + this.width2;
        this.clipBottom = this.clipTop + this.height2;
    }

    /**
     * Draws a rectangular progress bar near the bottom of the screen.
     * 
     * <p>Draws with 3D bevel effect by drawing highlight lines on top and
     * left, shadow on bottom and right.</p>
     * 
     * @param graphics Graphics context
     * @param progress Progress value 0-100
     * @param fillColor Color for filled portion
     */
    public final void drawProgressBar(Graphics graphics, int progress, int fillColor) {
        int totalWidth = SWRCApp.instance.screenWidth;
        // Quartering before multiplying rounds down. 176 pixels gives 44 * 3 = 132, and 177 gives
        // 132 as well.
        int barWidth = totalWidth >> 2;
        barWidth *= 3;  // 75% of screen width
        // By precedence barX is (totalWidth - barWidth) >> 1, 22 for a 176-pixel screen. The
        // bar's top sits 10 pixels above the bottom edge, leaving 4 free rows below it.
        int barHeight = 6;
        int borderSize = 2;
        
        // Center horizontally
        int barX = totalWidth - barWidth >> 1;
        
        // Position near bottom of screen
        int barY = SWRCApp.instance.screenHeight - barHeight - 4;  // Bottom margin

        // Draw border with 3D bevel effect
        // Border line
        graphics.setColor(0xffffff);  // White border
        // drawRect covers width + 1 by height + 1 pixels. The outline therefore spans barX - 2
        // to barX + barWidth and barY - 2 to barY + barHeight.
        graphics.drawRect(
            barX - borderSize, 
            barY - borderSize, 
            barWidth + borderSize, 
            barHeight + 2
        );

        // 3D bevel - highlight on top and left
        graphics.setColor(0xababab);  // Light color
        // Highlight lines run one pixel outside the gray fill, on its top and left.
        graphics.drawLine(
            barX - 1, 
            barY - 1, 
            barX + barWidth - 1, 
            barY - 1
        );
        graphics.drawLine(
            barX - 1, 
            barY - 1, 
            barX - 1, 
            barY + barHeight - 1
        );

        // 3D bevel - shadow on bottom and right
        graphics.setColor(0x0);  // Black shadow
        // Shadow lines run two pixels outside the fill, on its bottom and right.
        graphics.drawLine(
            barX - 1, 
            barY + barHeight + 1, 
            barX + barWidth + 1, 
            barY + barHeight + 1
        );
        graphics.drawLine(
            barX + barWidth + 1, 
            barY - 1, 
            barX + barWidth + 1, 
            barY + barHeight + 1
        );

        // Draw empty bar (dark background)
        graphics.setColor(0x555555);  // Dark gray
        graphics.fillRect(barX, barY, barWidth, barHeight);

        // Draw filled portion based on progress percentage
        barX++;
        // The progress band is inset by 1 on the top and left and narrowed by 2. It fills
        // barHeight - 2 rows inside the gray.
        barY++;
        barWidth -= 2;
        // Multiplying before dividing keeps precision: 130 * 37 / 100 = 48. Progress above 100
        // gives a band wider than the bar. A negative result draws nothing, since fillRect skips
        // non-positive widths.
        int filledWidth = (barWidth * progress) / 100;
        graphics.setColor(fillColor);
        graphics.fillRect(barX, barY, filledWidth, barHeight - 2);
    }

    /**
     * Updates the scene and all contained objects.
     * 
     * <p><b>Complexity:</b> O(n) where n = {@code sceneObjects.size}</p>
     * 
     * @param deltaTime Time elapsed in milliseconds
     */
    public void update(int deltaTime) {
        // The count is taken once. Sprites added during child updates, such as relaunched
        // missiles, wait until the next frame.
        int objectCount = this.sceneObjects.size;
        this.visibleCount = 0;
        
        if (SWRCApp.debugLog) {
            // Reset and counted only with debugLog on. Otherwise it keeps its last value.
            this.overflowCount = 0;
        }

        // Update each object and collect those with the collision flag
        for (int i = 0; i < objectCount; i++) {
            Sprite obj = (Sprite) this.sceneObjects.elements[i];
            obj.update(deltaTime);
            
            // Only flag-8 sprites become candidates. Those past visibleCapacity are left out of
            // this frame's tests, without notice unless debugLog is on.
            if ((obj.flags & 8) != 0) {
                if (this.visibleCount < this.visibleCapacity) {
                    this.visibleObjects[this.visibleCount] = obj;
                    this.visibleCount++;
                } else if (SWRCApp.debugLog) {
                    this.overflowCount++;
                }
            }
        }

        // Test collisions between the collected objects
        if ((this.flags & 8) != 0) {
            // The pass runs only when the scene itself has flag 8. The null cast picks the Sprite
            // overload.
            intersects((Sprite) null);
        }

        // Move objects flagged for removal to the deferred list
        for (int i = this.sceneObjects.size - 1; i >= 0; i--) {
            // Runs after collisions, so sprites flagged by handlers this frame leave at once.
            // Walking backwards with removeAt keeps unvisited indices intact.
            Sprite obj = (Sprite) this.sceneObjects.elements[i];
            if ((obj.flags & 1) != 0) {
                // Cleared so that a sprite re-added through addObject() is not dropped again on
                // the next pass.
                obj.flags &= ~1;  // Clear removal flag
                this.sceneObjects.removeAt(i);
                // Parked here. addObject() takes it back out if the sprite is reused, and
                // purgeObjects() releases it otherwise.
                this.deferredObjects.add(obj);
            }
        }
    }

    /**
     * Returns the load progress for the given step; the base scene is always complete.
     * 
     * @param progress Load step
     * @return Load progress 0-100
     */
    public int load(int progress) {
        // The base scene has nothing to load, so every step reports complete.
        return 100;
    }

    /**
     * Renders a specific layer of the scene.
     * 
     * @param graphics Graphics context
     * @param layerIndex Layer to render
     */
    public void renderLayer(Graphics graphics, int layerIndex) {
        // Empty base implementation
    }

    /**
     * Paints all visible objects in the scene.
     * 
     * <p>Performs clipping and visibility culling before rendering.</p>
     * 
     * @param graphics Graphics context
     */
    public void paint(Graphics graphics) {
        int objectCount = this.sceneObjects.size;

        // Calculate clip bounds
        this.clipLeft = this.left2 - this.posX;
        // Clip edges are the viewport shifted by the scene position, e.g. left2 0 and posX 1000
        // give clipLeft -1000. Missile.update() reuses these values until the next paint.
        this.clipTop = this.top2 - this.posY;
        this.clipRight = this.right2 - this.posX;
        this.clipBottom = this.bottom2 - this.posY;
        
        // Set graphics clip
        graphics.setClip(
            this.left2 >> SWRCApp.fixedShift,
            this.top2 >> SWRCApp.fixedShift,
            this.width2 >> SWRCApp.fixedShift,
            this.height2 >> SWRCApp.fixedShift
        );

        // Paint visible objects
        for (int i = 0; i < objectCount; i++) {
            // Sprites paint in list order. sortObjects() must run first for higher depths to draw
            // over lower ones.
            Sprite obj = (Sprite) this.sceneObjects.elements[i];
            
            // A null entry is skipped. It is reported only with debugLog on, showing both the
            // count taken above and the live size.
            if (obj == null) {
                if (SWRCApp.debugLog) {
                    System.err.println(
                        "null object (" + i + ") in scene object list (size is " 
                        + objectCount + " or " + this.sceneObjects.size + ")"
                    );
                }
            } else if ((obj.flags & 2) != 0  // FLAG_PAINTABLE
                && obj.left < this.clipRight 
                && obj.right > this.clipLeft
                && obj.top < this.clipBottom 
                && obj.bottom > this.clipTop) {
                // Drawn only when paintable and its box overlaps the clip strictly. A sprite that
                // just touches an edge is skipped.
                obj.paint(graphics);
            }
        }
    }

    /**
     * Checks for collisions between all collected objects.
     * 
     * <p><b>Complexity:</b> O(n²) where n = {@code visibleCount}</p>
     * 
     * <p>Handles collision responses by sending event 101 to both objects
     * when their tags differ.</p>
     * 
     * @param dummy Not used by this implementation
     * @return true if collision check completed
     */
    public boolean intersects(Sprite dummy) {
        // Uses the candidates collected by update(). The parameter is ignored.
        int objectCount = this.visibleCount;

        // Check all pairs of collected objects
        for (int i = 0; i < objectCount; i++) {
            // Each unordered pair is tested once, with j always after i.
            Sprite obj1 = this.visibleObjects[i];
            
            // obj1's flag is read once per row, while obj2's is re-read for every pair. A handler
            // clearing flag 8 on a later sprite drops it from its remaining pairs.
            if ((obj1.flags & 8) != 0) {
                int tag1 = obj1.tag;
                
                for (int j = i + 1; j < objectCount; j++) {
                    Sprite obj2 = this.visibleObjects[j];
                    
                    // Equal tags never produce an event, so missiles keeping tag 32 never hit each
                    // other. The overlap is tested from both sides, so a hit found by either
                    // sprite counts.
                    if ((obj2.flags & 8) != 0 
                        && tag1 != obj2.tag
                        && (obj1.intersects(obj2) || obj2.intersects(obj1))) {
                        // Send collision events to both objects
                        obj1.handleEvent(obj1, 101, obj2, 0);  // EVENT_INTERSECT
                        // obj1's handler always runs before obj2's for the same pair.
                        obj2.handleEvent(obj2, 101, obj1, 0);  // EVENT_INTERSECT
                    }
                }
            }
        }

        // Always true.
        return true;
    }
}
