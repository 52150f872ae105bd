/*
 * Runs one level of a scrolling squad game. It reads a tile map and tileset from resources, then
 * builds the squad, enemies, pickups and pooled objects over a series of load phases. Each tick it
 * moves a player anchor from the key state, steers the squad into formation, scrolls the camera,
 * and draws the tiles, objects and HUD bars. load(state) must be called again with each returned
 * value until it returns 100. Until then update() does no game logic, and paint() relies on the
 * labels, layers and bar widths that load sets. Tile flag values become entities through
 * placeEntity, and queued objects enter the scene as the view reaches them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Component
{
    //tweakable parameters
    public static int   squadSize = 3;
    /**
     * Number of pooled Missile objects that load phase 80 adds to the scene with bit 0x1 set.
     */
    public static int   missileCount = 30;
    /**
     * Number of death-blast pickups created in load phase 81. All of them share one bounds array,
     * computed from the first.
     */
    public static int   fenceCount = 5;
    /**
     * Number of strike-blast pickups created in load phase 82, sharing pickupBoundsB.
     */
    public static int   ringCount = 5;
    /**
     * Number of debris-blast pickups created in load phase 84, sharing pickupBoundsC.
     */
    public static int   mineCount = 5;
    /**
     * Number of hit-effect sprites pooled in load phase 80. Each has this world as handler and bit
     * 0x00100000, so event 201 can rewind and disable it.
     */
    public static int   effectCount = 20;

    //fixed-point angle, depths and speeds
    public static final int     firstDirection = 45 << SWRCApp.fixedShift;
    /**
     * Depths passed to setPlacement. Map entities placed at their own y use that y as depth
     * instead, so lower objects get larger depths.
     */
    public static final int     squadDepth = 5 << SWRCApp.fixedShift;
    public static final int     unitDepth = 10 << SWRCApp.fixedShift;
    public static final int     missileDepth = 15 << SWRCApp.fixedShift;
    public static final int     effectDepth = 20 << SWRCApp.fixedShift;
    public static final int     topDepth = 5000 << SWRCApp.fixedShift;
    /**
     * Depth given to the bonus object that trySpawnBonus drops into the view.
     */
    public static final int     bonusDepth = 10000 << SWRCApp.fixedShift;

    /**
     * Fixed-point speeds per 1024 units of update delay. With delay 512, fleeSpeed gives a step of
     * (512 * (30 << fixedShift)) >> 10, which is 15 units; this caps the player's movement.
     * chaseSpeed sets the per-axis step of the rally move.
     */
    public static final int     fleeSpeed = 30 << SWRCApp.fixedShift;
    public static final int     chaseSpeed = 50 << SWRCApp.fixedShift;
    /**
     * Horizontal distance from the view's left and right clip edges at which updateCamera starts
     * scrolling toward the player.
     */
    public static final int     viewMargin = 48 << SWRCApp.fixedShift;
    /**
     * Distance from the bottom clip edge beyond which the view scrolls down, but only once
     * canScrollDown is set.
     */
    public static final int     edgeMargin = 25 << SWRCApp.fixedShift;
    /**
     * Distance from the bottom clip edge that updateCamera keeps above the player when the player
     * moves up.
     */
    public static final int     bottomMargin = 45 << SWRCApp.fixedShift;
    /**
     * The player is kept this far from the world's left and right edges and from the view's bottom
     * clip edge.
     */
    public static final int     clampMargin = 16 << SWRCApp.fixedShift;

    /**
     * Load progress, 0 to 100. load() returns it, renderLayer draws it as a bar, and update() does
     * nothing past the queue release until it reaches 100.
     */
    private int         phase;
    /**
     * Next map row to scan in load phase 30. It persists between calls so that each call handles
     * two rows.
     */
    private int         loadRow;
    /**
     * Text shown by renderLayer while loading. It is dropped at phase 99.
     */
    private TextBox     loadingLabel;
    private TextBox     scoreLabel;
    /**
     * Set to 1 when an objective entity is placed. The next update shows the objective, clears
     * this, and returns early.
     */
    public  int         objectivePending;
    public  TextBox     bonusLabel;
    public  TextBox     xpLabel;
    public  Image       hudIcon;
    /**
     * Index into unitSpriteIds for the map and tileset. Values below 5 lead to another stage when
     * the exit tile is reached.
     */
    public  int         levelIndex;
    /**
     * Selects the level block inside the map resource (the level argument of loadMap) and the
     * loading text. The exit tile starts a new world with this value plus 1 until it reaches 3.
     */
    public  int         difficulty;
    public  boolean     roundEnded; //has the current level ended?
    private boolean     pauseActive;
    private boolean     gameOver;
    private int         pauseTimer;

    /**
     * Values 0-5. These index mainPartIds and choose the unit assets.
     */
    public  int[]               unitTypes = new int[squadSize];
    /**
     * Formation offsets, indexed [formation][member][axis]. Axis 0 is x and axis 1 is y, in
     * fixed-point units relative to the player anchor.
     */
    private int[][][]           squadOffsets = new int[3][squadSize][3];

    /**
     * Pixel width of the one-row tileset image, read from the map header. Divided by the tile
     * size, it gives the number of tile images.
     */
    public  int         tileSetWidth;
    public  int         tileWidth;
    public  int         tileHeight;
    public  int         mapCols;
    public  int         mapRows;
    /**
     * Per-tile image index. The low 7 bits select tileImages[value - 1], and 0 draws nothing.
     */
    public  byte[]      tileIdLayer;
    /**
     * Per-tile kind. The player may only move onto tiles whose kind reads 0 through getTileKind.
     */
    public  byte[]      tileKindLayer;
    /**
     * Per-tile flag codes. Entity codes are consumed and zeroed in load phase 30, 0xEE ends the
     * stage when the player stands on it, and 179 entries are zeroed by tickCycle.
     */
    public  byte[]      tileFlagLayer;
    public  int         mapId;
    public  Image[]     tileImages;
    /**
     * log2 of the tile size, set only for square tiles of 8 to 128 pixels. It drives the tileset
     * slicing and the tile loop in paint.
     */
    public  int         tileShift;

    /**
     * Extra scroll offset added to posX/posY in paint. loadMap resets it to 0.
     */
    public  int         scrollOriginX;
    public  int         scrollOriginY;
    /**
     * World size in fixed-point pixels, mapCols * tileWidth and mapRows * tileHeight. load phase 5
     * gives it to setSize.
     */
    public  int         worldWidth;
    public  int         worldHeight;

    /**
     * Per level: [0] is the map resource id and [1] is the tileset image id. Load phase 5 passes
     * both to loadMap.
     */
    private int[][]             unitSpriteIds = new int[5][2];

    /**
     * The squad members. squadSize is 3; the constructor fills formation offsets only for members
     * 0-2, and the rotate key swaps indices 0-2 directly, so both assume three members.
     */
    public  PlayerUnit[]        squad = new PlayerUnit[squadSize];
    /**
     * Per-member alert counter. An odd value hides that member's HUD bars in paint, so counting
     * down from 5 makes them blink. A negative value (-1 or -2) marks the one downed member that
     * the revive key can restore.
     */
    private int[]               unitAlert = new int[squadSize];
    /**
     * Countdown from 250 delay units. Each time it expires, update steps every unitAlert entry
     * once.
     */
    private int                 alertTimer;
    /**
     * Main-part sprite id for each unit type 0-5, used by createUnitOfType.
     */
    private int[]               mainPartIds = new int[6];
    /**
     * HUD bar sizes in screen pixels, computed in load phase 90 from the view size and
     * hudBarX/hudBarY.
     */
    private int                 healthBarW;
    private int                 targetBarW;
    private int                 hudBarX;
    private int                 hudBarH;
    private int                 hudBarY;

    /**
     * Anchor the camera follows and the squad forms around. It is placed at depth 0 by player
     * movement.
     */
    public  Sprite              player;
    private int         formationIndex; //current formation index, 0-2

    /**
     * Set when an entity other than type 12 squads or type 16 is placed. Until then updateCamera
     * never scrolls the view down.
     */
    private boolean     canScrollDown;
    /**
     * Bounds arrays shared by every pickup in one pool. Each is computed once from that pool's
     * first sprite.
     */
    private int[]               pickupBoundsA;
    private int[]               pickupBoundsB;
    private int[]               pickupBoundsC;
    /**
     * Left, top, right and bottom of the union of all 0x92 tiles. It holds pixels during load
     * phase 30 and is shifted to fixed-point in phase 80.
     */
    private int[]               pathBounds = new int[4];
    /**
     * Missile spots from entity 27, up to 12, counted by spotCount. spotsB is scratch space for
     * the random picks.
     */
    private Sprite[]            spotsA = new Sprite[12];
    private Sprite[]            spotsB = new Sprite[12];
    private int         spotCount;

    /**
     * Stage of the end-of-round rally in update: 0 moves the player to the flagged squad, 1 sends
     * that squad to the path centre.
     */
    private int         rallyStep;
    /**
     * Set to 4 by entity 14, to 1 when phase 80 links a type 23 formation, and to 0 by tickCycle.
     */
    public int          mode;
    /**
     * Counts tickCycle calls. It wraps at 2 and is reset when a linked formation is created.
     */
    private int         cycleCounter;
    /**
     * Three linked squads, filled by entity 14 or by entities 22-24. scheduleBuilders walks all
     * three slots.
     */
    private Sprite[]            bridgeParts = new Sprite[3];
    /**
     * Entity 29 sprites, up to 4, counted by bonusCount.
     */
    public Sprite[]         bonuses = new Sprite[4];
    private int         bonusCount;
    public  ParticleEmitter     particles;
    /**
     * clickCount counts events carrying key value 0x00001020. A first one starts a 1000-unit
     * clickTimer; a second before it runs out zeroes the timer, latching clickCount above 1. The
     * latch keeps squad attacks running and shows statusLabel.
     */
    private int         clickCount;
    private int         clickTimer;
    private TextBox             statusLabel;
    /**
     * Objects waiting off screen. update moves them from the end of this list into the scene once
     * their bottom comes within 30 units of the view's top clip.
     */
    private ObjectList          objects;
    /**
     * Current shake offset, added by updateCamera while shaking is true and subtracted again on
     * the next call.
     */
    private int                 shakeX, shakeY;
    public  boolean             shaking;
    /**
     * Objective entity whose health bar paint draws across the top of the view.
     */
    public  EnemySprite         targetBuilding;
    /**
     * Up to four fixed-point points. They come from 0xB0 tiles, or for a type 18 objective from
     * its position plus three points that phase 80 computes.
     */
    public  int[][]             waypoints = new int[4][2];
    public  int         waypointCount;
    public  int[]               startPoint = new int[2];
    /**
     * Boxes spanning the centres of all 0xB1 tiles and all 0xB2 tiles. They are pixels during
     * phase 30 and fixed-point after phase 80.
     */
    public  int[]               bounds1 = new int[4];
    public  int[]               bounds2 = new int[4];
    /**
     * Value out of 9 drawn as a vertical bar on the left. Entity 21 sets it to 9.
     */
    public  int         chargeLevel;
    /**
     * While set, update forces the down key bits, doubles the step and stops squad attacks. A
     * blocked move clears it.
     */
    public  boolean     fastForward;
    /**
     * Eight rows filled in load phase 15 with two cosine values for angles stepping from 45
     * degrees.
     */
    public  int[][]             directions = new int[8][3];
    public  int[]               tmpBox = new int[4];
    /**
     * EnemySprites that paint draws health bars over. scheduleBuilders adds the bridge parts here.
     */
    public  ObjectList          effects;

    /*-----------------------------------------------------------------------------------
    *   Constructor
    * ----------------------------------------------------------------------------------*/
    public GameWorld()
    {
        // A Component base is needed before any flag or list can be set.
        super();
        // Sets bit 0x8 on the world itself, the same bit that intersects() requires on the objects
        // it tests.
        flags |= 8;
        // Each level pairs a map resource with a tileset image. A 6th level index would go past
        // this 5-row table.
        unitSpriteIds[0][0] = Assets.LEVEL0_MAP;
        unitSpriteIds[0][1] = Assets.LEVEL0_TILES;

        unitSpriteIds[1][0] = Assets.LEVEL1_MAP;
        unitSpriteIds[1][1] = Assets.LEVEL1_TILES;

        unitSpriteIds[2][0] = Assets.LEVEL2_MAP;
        unitSpriteIds[2][1] = Assets.LEVEL2_TILES;

        unitSpriteIds[3][0] = Assets.LEVEL3_MAP;
        unitSpriteIds[3][1] = Assets.LEVEL3_TILES;

        unitSpriteIds[4][0] = Assets.LEVEL4_MAP;
        unitSpriteIds[4][1] = Assets.LEVEL4_TILES;

        //pack 1
        squadOffsets[0][0][0] = 0;
        // Formation 0 is a triangle: member 0 is 10 units above the anchor, and members 1 and 2
        // are 10 units below it and 10 units to either side.
        squadOffsets[0][0][1] = 0 - (10 << SWRCApp.fixedShift);
        squadOffsets[0][1][0] = 10 << SWRCApp.fixedShift;
        squadOffsets[0][1][1] = 10 << SWRCApp.fixedShift;
        squadOffsets[0][2][0] = 0 - (10 << SWRCApp.fixedShift);
        squadOffsets[0][2][1] = 10 << SWRCApp.fixedShift;

        //pack 2
        squadOffsets[1][0][0] = -20 << SWRCApp.fixedShift;
        // Formation 1 is a row: members 20 units left, at, and 20 units right of the anchor.
        squadOffsets[1][0][1] = 0;
        squadOffsets[1][1][0] = 0;
        squadOffsets[1][1][1] = 0;
        squadOffsets[1][2][0] = 20 << SWRCApp.fixedShift;
        squadOffsets[1][2][1] = 0;

        //pack 3
        squadOffsets[2][0][0] = 0;
        // Formation 2 is a column: members 20 units above, at, and 20 units below the anchor.
        squadOffsets[2][0][1] = 0 - (20 << SWRCApp.fixedShift);
        squadOffsets[2][1][0] = 0;
        squadOffsets[2][1][1] = 0;
        squadOffsets[2][2][0] = 0;
        squadOffsets[2][2][1] = 20 << SWRCApp.fixedShift;
        // Unit types 0-4 share one main part; type 5 has its own.
        mainPartIds[0] = Assets.UNIT_MAIN_PART;
        mainPartIds[1] = Assets.UNIT_MAIN_PART;
        mainPartIds[2] = Assets.UNIT_MAIN_PART;
        mainPartIds[3] = Assets.UNIT_MAIN_PART;
        mainPartIds[4] = Assets.UNIT_MAIN_PART;
        mainPartIds[5] = Assets.UNIT5_MAIN_PART;
        // Queued objects and health-bar objects are kept in two separate lists of the component's
        // standard capacity.
        objects = new ObjectList(Component.listCapacity);
        effects = new ObjectList(Component.listCapacity);
    }

    /*-----------------------------------------------------------------------------------
    *   Flags set at a given point in game world
    * ----------------------------------------------------------------------------------*/
    public final int getTileFlags(int i, int j)
    {
        // Coordinates are fixed-point world positions checked against the component size, which
        // phase 5 sets to the world size. Outside it the result is 0; an index past the layer
        // gives -1.
        if (i >= 0 && i < width && j >= 0 && j < height)
        {
            // Tiles are taken as 16 pixels wide here, whatever tileShift is. With x = 40 pixels,
            // (40 << fixedShift) >> (4 + fixedShift) gives column 2.
            i >>= (4 + SWRCApp.fixedShift);
            j >>= (4 + SWRCApp.fixedShift);
            if ((i + mapCols * j) >= tileFlagLayer.length) return -1;
            else return tileFlagLayer[i + mapCols * j] & 0x000000FF;
        }
        else
        {
            return 0;
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Kind set at a given point in game world
    * ----------------------------------------------------------------------------------*/
    public final int getTileKind(int i, int j)
    {
        // Same cell lookup as getTileFlags, but outside the world it returns 133. update treats a
        // nonzero kind as blocked, so the player cannot leave the world.
        if (i >= 0 && i < width && j >= 0 && j < height)
        {
            i >>= (4 + SWRCApp.fixedShift);
            j >>= (4 + SWRCApp.fixedShift);
            return tileKindLayer[i + mapCols * j] & 0x000000FF;
        }
        else
        {
            return 133;
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Set kind at a given point in game world
    * ----------------------------------------------------------------------------------*/
    public final void setTileKind(int i, int j, byte tile)
    {
        // Positions outside the world are ignored without error.
        if (i >= 0 && i < width && j >= 0 && j < height)
        {
            i >>= (4 + SWRCApp.fixedShift);
            j >>= (4 + SWRCApp.fixedShift);
            tileKindLayer[i + mapCols * j] = tile;
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Scan for header position and parse out information pertaining to the map
    * ----------------------------------------------------------------------------------*/
    private final void loadMap(int dataId, int tileImageId, int level)
    {
        // The resource begins with a count byte and then count + 1 big-endian 16-bit offsets. The
        // block for a level runs from offsets[level] to offsets[level + 1].
        mapId = dataId;
        InputStream in = SWRCApp.openResource(mapId);
        byte[] bytes = null;
        int i = 0, l = 0, count = 0, nameLength = 0;
        int blockSize = 0, mapSize = 0, offset = 0;
        try
        {
            count = in.read() & 0x000000FF;
            int[] offsets = new int[count + 1];
            for (i = 0 ; i < offsets.length ; i++)
            {
                // Each offset is read high byte first.
                offsets[i] = (in.read() & 0x000000FF) << 8;
                offsets[i] |= (in.read() & 0x000000FF);
            }
            // The block's first 4 bytes are not kept, so the size shrinks by 4 and the skip grows
            // by 4.
            blockSize = offsets[level + 1] 
                - offsets[level];
            blockSize = blockSize - 4;
            mapSize = blockSize;
            // Offsets are counted from the start of the stream, so the header already read (1 + 2
            // * offsets.length bytes) is subtracted. With count 2 there are 3 offsets and a 7-byte
            // header, and an offset of 7 becomes a skip of 4.
            offset = offsets[level] 
                - (1 + (2 * offsets.length));
            offset = offset + 4;
            bytes = new byte[mapSize];
            in.skip(offset);
            count = SWRCApp.readResource(in, bytes, mapSize);
            in.close();
            if (SWRCApp.forceGc) System.gc();
            // Header fields are little-endian. Bytes 0-1 hold the tileset width; bytes 4 and 5
            // hold the tile width and height.
            tileSetWidth = (bytes[0] & 0x000000FF)
                + ((bytes[1] & 0x000000FF) << 8);
            tileWidth = bytes[4];
            tileHeight = bytes[5];

            // A zero-terminated name starts at byte 20. count includes the terminator and is then
            // rounded up to a multiple of 4, so l = 20 + count. For a 2-character name count is 3,
            // it rounds to 4, and l becomes 24.
            count = 0; i = 20;
            while (bytes[i + (count++)] != 0);
            nameLength = count;
            count = (count + 3) & ~3;
            l = i + (nameLength + (count - nameLength));
            // ----------------------------------------
            //Offset X (long)
            //Offset Y (long)
            l += 2; //skip past `X offset` field
            // Each skip here advances 2 bytes.
            l += 2; //skip past `Y offset` field
            // ----------------------------------------
            mapCols = (bytes[l] & 0x000000FF)
                + ((bytes[l + 1] & 0x000000FF) << 8);
            l += 2;
            mapRows = (bytes[l] & 0x000000FF)
                + ((bytes[l + 1] & 0x000000FF) << 8);
            l += 2;
            // ----------------------------------------
            //Reserved Word (long)
            l += 12; //skip past `reserved word` fields
            // ----------------------------------------
            
            tileIdLayer = new byte[ mapCols  * mapRows ];
            // Three layers of mapCols * mapRows bytes follow, each padded to a 4-byte boundary.
            System.arraycopy(bytes, l, tileIdLayer, 0, tileIdLayer.length);
            l += tileIdLayer.length;
            // Adds the padding needed to reach the next multiple of 4. At l = 45 it adds 48 - 45 =
            // 3.
            l += ((l + 3) & ~3) - l;
            tileKindLayer = new byte[ mapCols  * mapRows ];
            System.arraycopy(bytes, l, tileKindLayer, 0, tileKindLayer.length);
            l += tileKindLayer.length;
            l += ((l + 3) & ~3) - l;
            tileFlagLayer = new byte[ mapCols  * mapRows ];
            System.arraycopy(bytes, l, tileFlagLayer, 0, tileFlagLayer.length);

            // A new map starts with no extra scroll offset.
            scrollOriginX = 0;
            scrollOriginY = 0;
            // World size is in fixed-point pixels, matching object positions.
            worldWidth = (mapCols * tileWidth) << SWRCApp.fixedShift;
            worldHeight = (mapRows * tileHeight) << SWRCApp.fixedShift;
            // Only square power-of-two tiles from 8 to 128 pixels set tileShift. Any other size
            // leaves its previous value.
            if (tileWidth == tileHeight)
            {
                switch (tileWidth)
                {
                case 8 : tileShift = 3; break;
                case 16 : tileShift = 4; break;
                case 32 : tileShift = 5; break;
                case 64 : tileShift = 6; break;
                case 128 : tileShift = 7; break;
                default : break;
                }
            }
        }
        catch (Exception e)
        {
            // A read or parse failure is only logged in debug builds. Fields set before the
            // failure keep their values, and the tileset is still loaded below.
            if (SWRCApp.debugLog)
            {
                System.err.println("Error reading map " + mapId);
                e.printStackTrace();
            }
        }
        // An image id of -1 means the map has no tileset, and tileImages stays as it was.
        if (tileImageId != -1)
        {
            image = SWRCApp.loadImage(tileImageId);
            // The tileset is one row of tiles. Each tile is cut out by drawing the strip shifted
            // left into a scratch image and copying it, so tileImages[k] holds tile id k + 1.
            // Each tile gets a scratch image of its own: MicroEmulator's copy reads its source
            // only when first drawn.
            int max = tileSetWidth >> tileShift;
            if (SWRCApp.debugLog) System.err.println("TILES: " + max);
            tileImages = new Image[max];
            Image img;
            for (i = 0 ; i < max ; i++)
            {
                Graphics g = (img = Image.createImage(1 << tileShift, 1 << tileShift)).getGraphics();
                g.drawImage(image, -(i << tileShift), 0, 0);
                tileImages[i] = Image.createImage(img);
            }
            // Only the cut tiles are kept; the full strip is released.
            image = null;
            if (SWRCApp.forceGc) System.gc();
        }
        if (SWRCApp.debugLog)
            if (tileImages == null) 
                System.err.println("No TileSet was specified!!!");
    }

    /*-----------------------------------------------------------------------------------
    *   Render the loading screen
    * ----------------------------------------------------------------------------------*/
    public final void renderLayer(Graphics g, int progress)
    {
        // The component is temporarily resized to the screen so that the label and the progress
        // bar lay out against the full screen. The world size is then restored.
        int origW = width;
        int origH = height;
        setSize(SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight);
        if (loadingLabel != null)
        {
            loadingLabel.paint(g);
            g.setClip(0, 0, SWRCApp.instance.screenWidth, SWRCApp.instance.screenHeight);
        }
        drawProgressBar(g, phase, 2105599);
        setSize(origW, origH);
    }

    /*-----------------------------------------------------------------------------------
    *   Does at least one squad unit need health?
    * ----------------------------------------------------------------------------------*/
    public final boolean hasDamagedUnit()
    {
        // Only living members count, so a dead member at 0 health never makes this true. Every
        // slot must be filled.
        for (int i = 0; i < squadSize; i++)
        {
            if (   (squad[i].health > 0)
                && (squad[i].health != squad[i].maxHealth))
                return true;
        }
        return false;
    }

    /*-----------------------------------------------------------------------------------
    *   Add healing to a single squad unit
    * ----------------------------------------------------------------------------------*/
    public final void healUnit(PlayerUnit s, int percent)
    {
        // Dead or missing units are not healed. The amount is a percentage of maxHealth rounded up
        // and capped at maxHealth.
        if (s == null || s.health <= 0) return;
        int i;
        // Rounding example: maxHealth 25 at 10 percent gives 250, which has remainder 50, so 3 is
        // added. maxHealth 30 gives exactly 300, so 3 is added.
        if ((i = s.maxHealth * percent) % 100 > 0) i = (i / 100) + 1;
        else i = (i / 100);
        s.health += i;
        if (s.health > s.maxHealth) s.health = s.maxHealth;
    }

    /*-----------------------------------------------------------------------------------
    *   Add healing to entire squad
    * ----------------------------------------------------------------------------------*/
    public final void healSquad(int percent)
    {
        // Each member is handled by healUnit, so dead members are skipped.
        for (int i = 0; i < squadSize; i++) healUnit(squad[i], percent);
    }

    /*-----------------------------------------------------------------------------------
    *   Switch the active bridge parts to type 12 and queue them in the effects list
    * ----------------------------------------------------------------------------------*/
    public final void scheduleBuilders()
    {
        int i;
        for (i = 0 ; i < 3 ; i++)
        {
            for (i = 0 ; i < 3 ; i++)
            {
                Squad sq;
                // Only parts with bit 0x1 clear are switched. Clearing 0x00400000 takes the part
                // out of the flagged-object search that update runs while roundEnded is set. The
                // contains check keeps each part in effects once.
                if (((sq = (Squad)bridgeParts[i]).flags & 1) == 0)
                {
                    sq.type = 12;
                    sq.flags |= 0x00010000;
                    sq.flags &= ~0x00400000;
                    if (!effects.contains(sq)) effects.add(sq);
                }
            }
        }

    }

    /*-----------------------------------------------------------------------------------
    *   Every second call, clear the 179 tile flags and reset the mode
    * ----------------------------------------------------------------------------------*/
    public final void tickCycle()
    {
        // Acts on every second call only. The first call after a reset just advances the count.
        cycleCounter++;
        
        if (cycleCounter == 2)
        {
            cycleCounter = 0;
            mode = 0;

            // Every cell flagged 179 is cleared across the whole map.
            for (int i = (mapRows * mapCols) - 1 ; i >= 0 ; i--)
                if (tileFlagLayer[i] == (byte)179) tileFlagLayer[i] = 0;
            
            //RESET TARGETBUILDING
            targetBuilding.flags &= ~0x00400000;
        }        
    }

    /*-----------------------------------------------------------------------------------
    *   End the current round
    * ----------------------------------------------------------------------------------*/
    public final void resetRound()
    {
        // From here update runs the rally sequence from step 0 instead of player input, until it
        // clears roundEnded again.
        roundEnded = true;
        rallyStep = 0;
        // Clearing bit 0x8 takes the player out of the pairs that intersects() tests.
        if (player != null) player.flags &= ~0x00000008;
        for (int i = 0; i < squadSize; i++)
        {
            // Members stay inactive until the player reaches the rally target in update.
            squad[i].active = false;
            if (squad[i].thirdPart != null) squad[i].thirdPart.flags &= ~0x00000002;
        }     
    }

    /*-----------------------------------------------------------------------------------
    *   Start a state pause
    * ----------------------------------------------------------------------------------*/
    public final void startPause(int delay)
    {
        // update counts the timer down by delay each tick, clears the pause at zero, and then
        // shows the level report.
        pauseActive = true;
        pauseTimer = delay;
    }
    
    /*-----------------------------------------------------------------------------------
    *   Remove and return the first deferred object with any of the given flags set
    * ----------------------------------------------------------------------------------*/
    public static final Sprite findObjectWithFlag(Component c, int flags)
    {
        // Scans c's deferred list in order, and returns and removes the first sprite sharing any
        // bit with flags. It returns null when none matches.
        for (int i = 0 ; i < c.deferredObjects.size ; i++)
        {
            Sprite spr;
            if (((spr = (Sprite)c.deferredObjects.elements[i]).flags & flags) != 0)
            {
                // Removing the sprite before returning means each deferred object is handed out
                // only once.
                c.deferredObjects.removeAt(i);
                return spr;
            }
        }

        return null;
    }
    
    /*-----------------------------------------------------------------------------------
    *   Pick a random idle, flagged Sprite from spotsA that lies in the view
    * ----------------------------------------------------------------------------------*/
    public final Sprite pickRandomTarget()
    {
        // Candidates must be idle missiles with bit 0x2 set whose box lies in the view. They are
        // collected in spotsB and one is chosen at random.
        int i, count;
        Sprite spr;
        for (i = 0, count = 0 ; i < spotCount ; i++)
        {
            // spotsA holds only entity 27 Missiles, so the cast holds for every filled slot.
            if (((Missile)(spr = spotsA[i])).isMoving()) continue; //busy target
            if ((spr.flags & 0x00000002) == 0) continue;
            if (!intersects(spr.left, spr.top, spr.right, spr.bottom)) continue; //out-of-bounds target
            spotsB[count++] = spr;
        }

        if (count > 0)
        {
            // Masking off the sign bit keeps the random value non-negative, so the remainder
            // always lies in 0..count-1.
            i = (SWRCApp.instance.random.nextInt() & 0x7FFFFFFF) % count;
            return spotsB[i];
        }
        else
        {
            return null;
        }
    }
    
    /*-----------------------------------------------------------------------------------
    *   Pick a random idle Sprite from spotsA that lies outside the view
    * ----------------------------------------------------------------------------------*/
    public final Sprite pickRandomOpenSpot()
    {
        // Like pickRandomTarget, but it needs no 0x2 flag and keeps only idle spots whose box lies
        // outside the view.
        int i, count;
        Sprite spr;
        for (i = 0, count = 0 ; i < spotCount ; i++)
        {
            // Spots that are moving are skipped.
            if (((Missile)(spr = spotsA[i])).isMoving()) continue;
            if (intersects(spr.left, spr.top, spr.right, spr.bottom)) continue;
            spotsB[count++] = spr;
        }

        if (count > 0)
        {
            i = (SWRCApp.instance.random.nextInt() & 0x7FFFFFFF) % count;
            return spotsB[i];
        }
        else
        {
            return null;
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Update score 
    * ----------------------------------------------------------------------------------*/
    public final void updateScoreLabel()
    {
        // The label appears only after load phase 0, so earlier calls do nothing.
        if (scoreLabel != null)
        {
            scoreLabel.setText(String.valueOf(SWRCApp.instance.score));
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Update bonus count
    * ----------------------------------------------------------------------------------*/
    public final void updateBonusLabel()
    {
        if (bonusLabel != null)
        {
            bonusLabel.setText(String.valueOf(SWRCApp.instance.bonus));
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Spawn the deferred bonus object at the bottom center of the view
    * ----------------------------------------------------------------------------------*/
    public final boolean trySpawnBonus()
    {
        // The object found carries 0x00040000, the flag set on the strike Building in load phase
        // 25. Returns false when none is deferred, and handleEvent then keeps the bonus count
        // unchanged.
        Building thing;
        if ((thing = (Building)findObjectWithFlag(this, 0x00040000)) != null)
        {
            // Screen coordinates become world coordinates by subtracting posX/posY, which hold the
            // negative scroll. With a 176-pixel screen, x lands 88 pixels from the view's left
            // edge, at the bottom of the screen.
            thing.setPlacement((((SWRCApp.instance.screenWidth >> 1) << SWRCApp.fixedShift) - posX),
                (SWRCApp.instance.screenHeight << SWRCApp.fixedShift) - posY, bonusDepth);
            thing.phase = Building.spriteSize;
            thing.flags |= 0x00000008;
            // With collision mask 2, intersects() pairs it with objects whose tag has bit 2.
            thing.collisionMask = 2;
            addObject(thing);
            return true;
        }
        else
        {
            return false;
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Take a share of health from the living squad members and revive the unit at
    *   the given index with it
    * ----------------------------------------------------------------------------------*/
    public final void reviveUnit(int index)
    {
        // Donors are living members whose level is not 5. One donor gives 50 percent of its
        // current health and two donors give 33 percent each. Zero or three donors give 0 percent,
        // and nothing happens.
        int i, count, dmg, total, percent = 0;
        for (i = 0, count = 0 ; i < squadSize ; i++)
            if ((squad[i] != null) && (squad[i].level != 5) && (squad[i].health > 0)) count++;

        switch (count)
        {
        case 1      : percent = 50; break;
        case 2      : percent = 33; break;
        default     : percent = 0; break;
        }
        
        if (percent > 0)
        {
            for (i = 0, total = 0; i < squadSize; i++)
                if ((squad[i] != null) && (squad[i].level != 5) && (squad[i].health > 0))
                {
                    count = squad[i].health;
                    // A donor never drops to 0. The loss is capped at its health minus 1, so a
                    // donor at 1 health gives nothing.
                    if ((dmg = (count * percent) / 100) >= count) dmg = count - 1;
                    if (dmg > 0) squad[i].health = count - dmg;
                    unitAlert[i] = 5;
                    alertTimer = 250;
                    // total sums each loss as a percentage of that donor's maxHealth. One donor at
                    // 80/100 giving 50 percent loses 40, so total is 40. Two donors at 60/100
                    // giving 33 percent lose 19 each, so total is 38.
                    total += (dmg * 100) / squad[i].maxHealth;
                }

            // The revived unit gets at least 1 percent and, at a total of 100 or more, 66 percent.
            if (total <= 0) total = 1;
            else if (total >= 100) total = 66;

            // The revived health is total percent of the unit's own maxHealth, at least 1. In the
            // examples above a maxHealth of 100 gives 40 or 38.
            if (squad[index] != null)
            {
                if ((dmg = (squad[index].maxHealth * total) / 100) <= 0) 
                    dmg = 1;
                squad[index].health = dmg;
                unitAlert[index] = 5;
                alertTimer = 250;
                // Bits 0x8 and 0x10 are set again on the revived member, and its alert of 5 makes
                // its bar blink.
                squad[index].flags |= 0x00000008;
                squad[index].flags |= 0x00000010;

                // The shield HUD gets the same health as the unit, and it and the attached parts
                // are re-attached so the sprite takes them up again.
                if (squad[index].hud != null)
                {
                    squad[index].hud.health = dmg;
                    squad[index].setHud(squad[index].hud);
                }

                if (squad[index].thirdPart != null) 
                    squad[index].attachThird(squad[index].thirdPart);
                if (squad[index].mainPart != null) 
                    squad[index].attachMain(squad[index].mainPart);
                if (squad[index].leftPart != null)
                    squad[index].attachFirst(squad[index].leftPart);
            }
        }
    }

    /*-----------------------------------------------------------------------------------
    *   Create and return a unit of given type, or null if a part fails to load
    * ----------------------------------------------------------------------------------*/
    private Sprite createUnitOfType(int type)
    {
        // Types 3 and 5 load without a palette, and types 0, 1, 2 and 4 pick their own palette.
        // Any type other than 1-5 is built as type 0.
        PlayerUnit spr = null; Sprite s1 = null;
        if (type == 5) spr = new PlayerUnit(Assets.UNIT5_SPRITE, -1);
        else if (type == 4) spr = new PlayerUnit(Assets.UNIT_SPRITE, Assets.UNIT4_PALETTE);
        else if (type == 3) spr = new PlayerUnit(Assets.UNIT_SPRITE, -1);
        else if (type == 2) spr = new PlayerUnit(Assets.UNIT_SPRITE, Assets.UNIT2_PALETTE);
        else if (type == 1) spr = new PlayerUnit(Assets.UNIT_SPRITE, Assets.UNIT1_PALETTE);
        else spr = new PlayerUnit(Assets.UNIT_SPRITE, Assets.UNIT0_PALETTE);
        
        // The level equals the type. Level 5 members are left out of reviving, donating and the
        // range test.
        spr.setLevel(type);
        // A load result other than 100 counts as failure here, as in every load check in this
        // class.
        if (spr.load(0) != 100) spr = null;
        else
        {
            // The main part is attached but not added to the scene here; placeEntity adds it after
            // the unit.
            if ((s1 = new Sprite(mainPartIds[type], -1)).load(0) != 100) spr = null;
            else
            {
                spr.attachMain(s1);
                // Type 4 also needs a third part and type 2 a shield HUD with 100 health. Either
                // failing makes the result null.
                if (type == 4)
                {
                    if ((s1 = new Sprite(Assets.UNIT4_THIRD_PART, -1)).load(0) != 100)
                        spr = null;
                    else
                    {
                        spr.attachThird(s1);
                        addObject(s1);
                    }
                }
                if (type == 2)
                {
                    Building hud;
                    (hud = new Building(Assets.SHIELD_SPRITE)).kind = 30;
                    if (hud.load(0) != 100) 
                        spr = null;
                    else
                    {
                        hud.maxHealth = 100;
                        hud.health = 100;
                        spr.setHud(hud);
                        addObject(hud);
                    }
                }
                // The shadow is optional: if it fails to load, the unit is still returned without
                // it.
                if ((s1 = new Sprite(Assets.SHADOW_SPRITE, -1)).load(0) == 100)
                {
                    spr.attachFirst(s1);
                    addObject(s1);
                }
            }
        }
        
        return spr;
    }

    /*-----------------------------------------------------------------------------------
    *   Create a squad-driven enemy together with its body sprite:
    *
    *   baseId:      resource id of the base object
    *   bodyId:      resource id of the body sprite
    *   type: entity type; anything but 12 unlocks downward scrolling
    *   basePalette: extra parameter for the base object [could be -1]
    *   bodyPalette: extra parameter for the body sprite [could be -1]
    * ----------------------------------------------------------------------------------*/
    private Sprite createSquad(int baseId, int bodyId, int type, int basePalette, int bodyPalette)
    {
        // Returns null if the base or body fails to load. The shadow, used as leader, is optional.
        Sprite s1 = null; 
        Sprite s2 = null; 
        Squad squad;
        // The squad is added to the scene as soon as it loads, before its body is checked.
        if ((squad = new Squad(baseId, type, basePalette)).load(0) != 100) return null;
        else
        {
            addObject(squad);
            if ((s2 = new Sprite(bodyId, bodyPalette)).load(0) != 100) return null;
            else
            {
                // Bit 0x8 on the body lets intersects() test it.
                s2.flags |= 0x00000008;
                squad.setBody(s2);
                addObject(s2);
                // Plain type 12 squads get a random burst delay and leave downward scrolling
                // locked. Every other type unlocks it.
                if (type != 12) canScrollDown = true;
                else squad.rollBurstDelay();
                // A shadow that fails to load is simply left out.
                if ((s1 = new Sprite(Assets.SHADOW_SPRITE, -1)).load(0) == 100)
                {
                    squad.setLeader(s1);
                    addObject(s1);
                }
            }
        }
        
        return squad;
    }

    /*-----------------------------------------------------------------------------------
    *   Create a hidden HitSprite handled by this world:
    *
    *   rt:    resource id of the sprite
    *   extraFlags: extra flags to set on the sprite
    * ----------------------------------------------------------------------------------*/
    private Sprite createPickup(int rt, int extraFlags)
    {
        // Returns null only if the HitSprite fails to load. This world handles its events, such as
        // event 201.
        Sprite s1 = null;
        if ((s1 = new HitSprite(rt)).load(0) != 100) return null;
        else
        {
            s1.handler = this;
            s1.setPlacement(0, 0, effectDepth);
            // The pickup starts with bit 0x1 set, which intersects() treats as disabled, so pooled
            // pickups do not collide until cleared.
            s1.flags |= 0x00000001 | extraFlags;
            addObject(s1);
        }
        
        return s1;
    }

    /*-----------------------------------------------------------------------------------
    *   Is another living squad unit touching the given unit?
    * ----------------------------------------------------------------------------------*/
    private boolean isUnitInRange(PlayerUnit u)
    {
        // Compares only against other living, non-level-5 members, using the unit's own box test.
        for (int i = 0 ; i < squadSize ; i++)
        {
            if (squad[i] != u)
                if (squad[i] != null)
                    if (squad[i].health > 0)
                        if (squad[i].level != 5)
                            if (u.intersects(squad[i]))
                                return true;
        }

        return false;
    }

    /*-----------------------------------------------------------------------------------
    *   Create a map object from an integer value
    * ----------------------------------------------------------------------------------*/
    private boolean placeEntity(int entity, int x1, int y1)
    {
        // Objects are either added to the scene at once (addObject) or queued until the view
        // reaches them (registerObject).
        Sprite spr, spr2, spr3;
        int i;
        // entity is the tile flag value, and x1/y1 are the tile centre in fixed-point. Only a failed
        // load returns false. Unknown values are ignored.
        switch (entity)
        {
        // Builds every member from unitTypes at the current formation offsets, with each target
        // equal to its start so it does not move. The anchor goes at the tile centre.
        case 1 : //build players
            for (i = 0; i < squadSize; i++)
            {
                if ((squad[i] = (PlayerUnit)createUnitOfType(unitTypes[i])) == null) return false;
                else
                {
                    squad[i].flags |= 0x00000008;
                    // Members go straight into the scene, so they are present at the start
                    // regardless of the camera.
                    squad[i].setPlacement(x1 + squadOffsets[formationIndex][i][0], 
                        y1 + squadOffsets[formationIndex][i][1], unitDepth);
                    squad[i].targetX = x1 + squadOffsets[formationIndex][i][0];
                    squad[i].targetY = y1 + squadOffsets[formationIndex][i][1];
                    squad[i].hasTarget = true;
                    addObject(squad[i]);
                    addObject(squad[i].mainPart);
                }
            }
            // Depth 0 matches the depth that update uses for every later player move.
            player.setPlacement(x1, y1, 0);   
            break;
        // Cases 8 and 9 are queued enemies with an optional shadow leader. Depth equals y, so
        // objects lower on the map sort after higher ones.
        case 8 :
            if ((spr = new EnemySprite(Assets.ENEMY8_SPRITE, 8, -1)).load(0) != 100) return false;
            if ((spr2 = new Sprite(Assets.SHADOW_SPRITE, -1)).load(0) == 100)
            {
                ((EnemySprite)spr).setLeader(spr2);
                // The shadow is queued with the same position and depth as the enemy.
                spr2.setPlacement(x1, y1, y1);
                registerObject(spr2);
            }
            spr.setPlacement(x1, y1, y1);
            ((EnemySprite)spr).setTarget(x1, y1);
            registerObject(spr);
            ((EnemySprite)spr).rollBurstDelay();
            break;
        case 9 :
            if ((spr = new EnemySprite(Assets.ENEMY9_SPRITE, 9, -1)).load(0) != 100) return false;
            if ((spr2 = new Sprite(Assets.SHADOW_SPRITE, -1)).load(0) == 100)
            {
                ((EnemySprite)spr).setLeader(spr2);
                spr2.setPlacement(x1, y1, y1);
                registerObject(spr2);
            }
            spr.setPlacement(x1, y1, y1);
            ((EnemySprite)spr).setTarget(x1, y1);
            registerObject(spr);
            ((EnemySprite)spr).rollBurstDelay();
            break;
        // Type 10 has no shadow and goes straight into the scene.
        case 10 :
            if ((spr = new EnemySprite(Assets.ENEMY10_SPRITE, 10, -1)).load(0) != 100) return false;
            spr.setPlacement(x1, y1, y1);
            ((EnemySprite)spr).setTarget(x1, y1);
            addObject(spr);
            ((EnemySprite)spr).rollBurstDelay();
            break;
        case 11 :
            if ((spr = new EnemySprite(Assets.ENEMY11_SPRITE, 11, -1)).load(0) != 100) return false;
            else
            {
                // Type 11 is shifted half a tile right; with 16-pixel tiles that is 8 pixels.
                x1 += ((tileWidth << SWRCApp.fixedShift) >> 1);
                spr.setPlacement(x1, y1, y1);
                ((EnemySprite)spr).setTarget(x1, y1);
                registerObject(spr);
                ((EnemySprite)spr).rollBurstDelay();
            }
            break;
        // createSquad already added the squad to the scene, so only its placement and target are
        // set here.
        case 12 :
            if ((spr = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, entity,
                        -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
            }
            else return false;
            break;
        // Three linked squads. Two sit fiveUnits above the tile, one tile apart, both targeting
        // the tile centre. The third uses the leader palette, sits on the tile and targets half a
        // tile right.
        case 13 :
        case 14 : //three linked parts
            if ((spr = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 12, 
                        -1, -1)) != null)
            {
                spr.setPlacement(x1, y1 - SWRCApp.fiveUnits, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                addObject(spr);
            }
            else return false;
            if ((spr2 = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 12, 
                        -1, -1)) != null)
            {
                spr2.setPlacement(x1 + (tileWidth << SWRCApp.fixedShift), y1 - SWRCApp.fiveUnits, squadDepth);
                ((EnemySprite)spr2).setTarget(x1, y1);
                addObject(spr2);
            }
            else return false;
            if ((spr3 = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 12, 
                        Assets.LEADER_PALETTE, Assets.LEADER_PALETTE)) != null)
            {
                spr3.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr3).setTarget(x1 + (((tileWidth >> 1) << SWRCApp.fixedShift)), y1);
                addObject(spr3);
                ((Squad)spr3).setFormation((Squad)spr, (Squad)spr2);
                // Entity 14 also stores the three squads in bridgeParts, marks each with
                // 0x00010000 and sets mode 4 for the cycle logic.
                if (entity == 14)
                {
                    cycleCounter = 0;
                    mode = 4;
                    bridgeParts[0] = spr3;
                    bridgeParts[1] = spr;
                    bridgeParts[2] = spr2;
                    for (i = 0 ; i < 3 ; i++)
                        bridgeParts[i].flags |= 0x00010000;
                }
            }
            else return false;
            break;
        // Type 16 is the objective. It unlocks downward scroll, gets the top health bar, and
        // triggers the objective screen on the next update.
        case 16 :
            if ((spr = new EnemySprite(Assets.ENEMY16_SPRITE, 16, -1)).load(0) != 100) return false;
            canScrollDown = true;
            spr.setPlacement(x1, y1, missileDepth);
            ((EnemySprite)spr).setTarget(x1, y1);
            addObject(spr);
            ((EnemySprite)spr).rollBurstDelay();
            targetBuilding = ((EnemySprite)spr);
            objectivePending = 1;
            break;
        // Types 17, 19 and 21 are objective squads in the same way. Type 21 also fills the charge
        // bar (9 of 9).
        case 17 :
            if ((spr = createSquad(Assets.SQUAD17_SPRITE, Assets.SQUAD17_BODY_SPRITE, 
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                targetBuilding = ((EnemySprite)spr);
                objectivePending = 1;
            }
            else return false;
            break;
        case 18 :
            if ((spr = createSquad(Assets.SQUAD18_SPRITE, Assets.SQUAD18_BODY_SPRITE, 
                            entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                targetBuilding = ((EnemySprite)spr);
                objectivePending = 1;
                // Type 18 stores a point half a tile to its left as waypoint 0. Phase 80 derives
                // waypoints 1-3 from it.
                waypoints[0][0] = x1 - ((tileWidth >> 1) << SWRCApp.fixedShift);
                waypoints[0][1] = y1;
            }
            else return false;
            break;
        case 19 :
            if ((spr = createSquad(Assets.SQUAD19_SPRITE, Assets.SQUAD19_BODY_SPRITE,
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                targetBuilding = ((EnemySprite)spr);
                objectivePending = 1;
            }
            else return false;
            break;
        case 20 :
            if ((spr = createSquad(Assets.SQUAD20_SPRITE, Assets.SQUAD20_BODY_SPRITE, 
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
            }
            else return false;
            break;
        case 21 :
            if ((spr = createSquad(Assets.SQUAD21_SPRITE, Assets.SQUAD_BODY_SPRITE, 
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                targetBuilding = ((EnemySprite)spr);
                objectivePending = 1;
                chargeLevel = 9;
            }
            else return false;
            break;
        // Types 22-24 fill bridgeParts slots 0-2 and remember home positions. Phase 80 links them
        // when slot 1 holds a type 23 squad.
        case 22 :
            if ((spr = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                ((Squad)spr).homeX = x1;
                ((Squad)spr).homeY = y1;
                bridgeParts[0] = spr;
            }
            else return false;
            break;
        case 23 :
            if ((spr = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 
                        entity, Assets.LEADER_PALETTE, Assets.LEADER_PALETTE)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                ((Squad)spr).homeX = x1;
                ((Squad)spr).homeY = y1;
                bridgeParts[1] = spr;
            }
            else return false;
            break;
        case 24 :
            if ((spr = createSquad(Assets.SQUAD_SPRITE, Assets.SQUAD_BODY_SPRITE, 
                        entity, -1, -1)) != null)
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((EnemySprite)spr).setTarget(x1, y1);
                ((Squad)spr).homeX = x1;
                ((Squad)spr).homeY = y1;
                bridgeParts[2] = spr;
            }
            else return false;
            break;
        // Buildings are queued first and configured after, with the kind set before loading.
        case 25 :
        case 26 :
            if (entity == 25) spr = new Building(Assets.BUILDING25_SPRITE);
            else spr = new Building(Assets.BUILDING26_SPRITE);
            ((Building)spr).kind = entity;
            if (spr.load(0) != 100) return false;
            else
            {
                spr.setPlacement(x1, y1, y1);
                registerObject(spr);
                ((Building)spr).configure();
            }
            break;
        // Entity 27 spots are stored in spotsA for the random pickers. A 13th would pass the
        // 12-slot array.
        case 27 :
            if ((spr = new Missile(Assets.ENTITY27_MISSILE_SPRITE)).load(0) != 100)
                return false;
            else
            {
                spr.setPlacement(x1, y1, squadDepth);
                ((Missile)spr).homeX = x1;
                ((Missile)spr).homeY = y1;
                ((Missile)spr).mode = 4;
                spotsA[spotCount++] = spr;
                addObject(spr);
            }
            break;
        // Entity 29 sprites go to bonuses, which holds at most 4.
        case 29 :
            if ((spr = new Sprite(Assets.ENTITY29_SPRITE, -1)).load(0) != 100)
                return false;
            else
            {
                spr.setPlacement(x1, y1, squadDepth);
                bonuses[bonusCount++] = spr;
                addObject(spr);
            }
            
            break;
        case 32 :
        case 33 :
        case 34 :
        case 35 :
        case 36 :
        case 37 :
        case 38 :
            // Pickups are collidable (bit 0x8) and carry bit 0x02000000 along with their kind
            // number.
            spr = new Sprite(Assets.PICKUP_SPRITE, -1);
            spr.flags |= 0x00000008;
            spr.flags |= 0x02000000;
            // collisionMask is tested against other objects' tag in intersects().
            spr.collisionMask = 1;
            spr.pickupKind = entity;
            if (spr.load(0) != 100) return false;
            else
            {   //frame is chosen by entity number
                // Entities 32-36 get amounts 50, 25, 100, 200 and 300.
                if (entity == 32) spr.pickupAmount = 50;
                else if (entity == 33) spr.pickupAmount = 25;
                else if (entity == 34) spr.pickupAmount = 100;
                else if (entity == 35) spr.pickupAmount = 200;
                else if (entity == 36) spr.pickupAmount = 300;
                // Frames 0-6 follow entity numbers 32-38. 37 and 38 keep the default pickupAmount.
                spr.setFrame(0 + entity - 32);
                spr.setPlacement(x1, y1, y1);
                registerObject(spr);
            }
            break;
        // Entity 144 is the one code above 127 that load phase 30 places. It is queued, and its
        // tile flag is kept.
        case 144 :
            if ((spr = new Sprite(Assets.HAZARD_SPRITE, -1)).load(0) != 100)
                return false;
            else
            {
                spr.setPlacement(x1, y1, y1);
                registerObject(spr);
            }
            break;
        default : break;
        }
        
        return true;
    }
    
    /*-----------------------------------------------------------------------------------
    *   Queue an object for insertion into the scene once it comes into view
    * ----------------------------------------------------------------------------------*/
    private void registerObject(Sprite spr)
    {
        // The parent is set now, because the object stays out of the scene until update moves it
        // in.
        spr.parent = this;
        objects.add(spr);
    }
    
    /*-----------------------------------------------------------------------------------
    *   Sort the queued objects
    * ----------------------------------------------------------------------------------*/
    private void sortByDepth()
    {
        // update takes objects from the end of this list and stops at the first one still above
        // the view. The order left here decides the order in which they enter.
        if (objects.size > 1)
            quickSort(0, objects.size - 1, objects);
    }
    
    /*-----------------------------------------------------------------------------------
    *   Auto-scroll to lock the player on-screen
    * ----------------------------------------------------------------------------------*/
    public final void updateCamera()
    {
        // Starts from the placement without the last shake offset, so shake offsets do not build
        // up.
        int px = posX, py = posY, dif;
        //world scrolling
        px -= shakeX;
        py -= shakeY;
        // The player is left of the margin, so the world shifts right by the difference. The
        // result is clamped so the left edge of the world never comes into view.
        dif = player.posX - (clipLeft + viewMargin);
        if (dif < 0)
        {
            px = posX - dif;
            if (px > 0) px = 0; //left-bound
        }
        // The matching right-edge case is clamped at -(width - width2), so the view stops at the
        // world's right edge.
        dif = player.posX - (clipRight - viewMargin);
        if (dif > 0)
        {
            px = posX - dif;
            if (px < -(width - width2)) px = -(width - width2); //right-bound
        }
        // Keeps the player at least bottomMargin above the bottom clip edge when moving up. The
        // view never scrolls down unless canScrollDown is set.
        dif = player.posY -  (clipBottom - bottomMargin);
        // Scrolling up is clamped at 0 so the view never passes the top of the world.
        if (dif < 0)
        {
            py = posY - dif;
            if (py > 0) py = 0; //top-bound
        }
        // Scrolling down is clamped so the view never passes the bottom of the world.
        if (canScrollDown)
        {
            dif = player.posY -  (clipBottom - edgeMargin);
            if (dif > 0)
            {
                py = posY - dif;
                if (py < -(height - height2)) py = -(height - height2);  //bottom-bound
            }
        }
        
        //shake the screen
        if (shaking)
        {
            // Shaking starts at one unit on each axis with random signs. Later calls flip one axis
            // or both: a draw of 0 falls through to default and flips both.
            if (shakeX == 0)
            {
                shakeX = shakeY = SWRCApp.oneUnit;
                switch (SWRCApp.instance.random.nextInt() & 3)
                {
                case 0 : break;
                case 1 : shakeX = -shakeX; break;
                case 2 : shakeY = -shakeY; break;
                default : shakeX = -shakeX; shakeY = -shakeY; break;
                }
            }
            else
            {
                // Every later draw flips at least one axis, so the shake offset moves on each
                // tick.
                switch (SWRCApp.instance.random.nextInt() & 3)
                {
                case 1 : shakeX = -shakeX; break;
                case 2 : shakeY = -shakeY; break;
                default : shakeX = -shakeX; shakeY = -shakeY; break;
                }
            }
            // The shake is applied after clamping, so it may briefly show one unit beyond an edge.
            px += shakeX;
            py += shakeY;
        }
        else shakeX = shakeY = 0; //reset to zero for next round of shaking
        
        // setPlacement also carries the world's own depth.
        setPlacement(px, py, depth);
    }
    
    /*-----------------------------------------------------------------------------------
    *   Process component events
    * ----------------------------------------------------------------------------------*/
    public final boolean handleEvent(Sprite spr, int evt, Object obj, int val)
    {
        switch (evt)
        {  
        // Event 0 stops the music and restores saved keys, then has no break and continues into
        // the event 9 handling.
        case 0 : 
            SWRCApp.instance.stopMusic();
            SWRCApp.instance.prefetchSound(2);
            SWRCApp.instance.useSavedKeys();   
        case 9 :
            SWRCApp.instance.setTopBanner(LocalizedStrings.pauseLabels[SWRCApp.instance.themeIndex]);
            SWRCApp.instance.setBottomBanner(null);
            SWRCApp.instance.gameCompleted = true;
            SWRCApp.instance.getImage(-1);
            break;
        // Queued objects that never entered the scene are removed via removeActor in reverse
        // order, and the queue is emptied.
        case 1 : //release all queued objects
            for (int i = objects.size-1 ; i >= 0 ; i--)
            {
                SWRCApp.instance.removeActor((Sprite) objects.elements[i]);
            }
            objects.clear();        
            return true;
        // Sprites with any of the pool bits (the three pickup pools' 0x40000000, 0x20000000 and
        // 0x10000000, or the hit effects' 0x00100000) are rewound to frame 0 and set back to
        // disabled with bit 0x1.
        case 201 :
            if ((spr.flags & 0x70100000) != 0)
            {
                spr.seekFrame(0);
                spr.flags |= 0x00000001;
                return true;
            }         
            break;
        // Keeps the label's right edge fixed while the new text changes its width.
        case 3001 : //reset status display
            int i = statusLabel.right;
            statusLabel.setText(LocalizedStrings.autoFireLabels[SWRCApp.instance.themeIndex]);
            statusLabel.measureText();
            statusLabel.setPlacement(i - statusLabel.width, statusLabel.posY, 0);
            break;
        case 6 :
            SWRCApp.instance.showScreen(5); 
            break;
        // On key value 0x00001020, a first event starts a 1000-unit timer and a second zeroes it
        // so the count stays above 1. update resets the count if the timer lapses first.
        case 5 :
            if (val == 0x00001020)
            {
                clickCount++;
                
                if (clickCount > 1) clickTimer = 0;
                else clickTimer = 1000;
            }

            return true;
        // Handles key value 0x00060000 (screen 5), 0x800 (next formation), 0x400 (rotate order)
        // and 0x1 (revive or bonus), then updates the click latch.
        case 4 :
            if (val == 0x00060000)
                SWRCApp.instance.showScreen(5);
            else if (val == 0x00000800) //next formation
            {
                // Formations cycle 0, 1, 2, then back to 0.
                if (++formationIndex >= 3) formationIndex = 0;
            }
            else if (val == 0x00000400) //rotate squad order
            {
                // The last member moves to the front: member 2 becomes member 0, and 0 and 1 move
                // up by one.
                PlayerUnit last = squad[2];
                squad[2] = squad[1];
                squad[1] = squad[0];
                squad[0] = last;
            }
            else if (val == 0x00000001)
            {
                // Takes the highest-index member with a negative alert, the downed unit that
                // update marked as revivable. Its mark is cleared first.
                i = squadSize - 1;
                for ( ; i >= 0 ; i--)
                {
                    if (unitAlert[i] < 0)
                    {
                        unitAlert[i] = 0;
                        break;
                    }
                }

                // With no member to revive, one stored bonus is spent, but only if a bonus object
                // could actually be spawned.
                if (i >= 0)
                    reviveUnit(i);
                else if ((SWRCApp.instance.bonus > 0)
                    && (trySpawnBonus()))
                {
                    SWRCApp.instance.bonus--;
                    updateBonusLabel();
                }

            }
            
            // A 0x00001020 event here clears a latched count. Any other key here clears a single,
            // unlatched press.
            if (val == 0x00001020)
            {
                if (clickCount > 1)
                {
                    clickCount = 0;
                    clickTimer = 0;
                }
            }
            else
            {
                if (clickCount < 2)
                {
                    clickCount = 0;
                    clickTimer = 0;
                }
            }
            return true;
        default : break;
        }
        
        return false;
    }
    
    /*-----------------------------------------------------------------------------------
    *   Perform per-frame loading operations
    * ----------------------------------------------------------------------------------*/
    public final int load(int state)
    {
        // Each call does one step and returns the next phase. Phase 30 may return 30 several
        // times; -1 means a resource failed; 100 means done.
        switch (state)
        {
        // Sizes the world to the screen for now and builds the HUD labels. Label positions depend
        // on one another, so this order is needed.
        case 0 : //set up the loading screen and HUD labels
            SWRCApp.instance.getImage(-1);
            // Allows up to 128 visible objects.
            setVisibleCapacity(128);
            setBounds(0, 0, SWRCApp.instance.screenWidth << SWRCApp.fixedShift, 
                SWRCApp.instance.screenHeight << SWRCApp.fixedShift);
            // difficulty 0 shows the plain loading text and later stages show the area text.
            loadingLabel = new TextBox(true);
            if (loadingLabel != null)
            {
                loadingLabel.setPlacement(0, 0, 0);
                loadingLabel.setSize(SWRCApp.instance.screenWidth << SWRCApp.fixedShift, 
                    SWRCApp.instance.screenHeight << SWRCApp.fixedShift);
                loadingLabel.hAlign = 1;
                loadingLabel.vAlign = 1;
                if (difficulty == 0)
                    loadingLabel.setText(LocalizedStrings.loadingLabels[SWRCApp.instance.themeIndex]);
                else
                    loadingLabel.setText(LocalizedStrings.loadingAreaLabels[SWRCApp.instance.themeIndex]);
            }
    
            //load the HUD icon
            if ((hudIcon = SWRCApp.loadImage(Assets.HUD_ICON)) == null) return -1;

            //setup XP display
            if ((xpLabel = new TextBox(false)) != null)
            {
                // The XP label's width is measured from its text, and the bonus label is placed
                // right after it.
                xpLabel.setText("X ");
                xpLabel.measureText();
                xpLabel.setSize(xpLabel.width, hudIcon.getHeight() << SWRCApp.fixedShift);
                xpLabel.setPlacement((hudIcon.getWidth() + 2) << SWRCApp.fixedShift, 0, 0);
                xpLabel.vAlign = 1;
                if (SWRCApp.debugLog) xpLabel.flags &= ~0x00000004;
            }
            else return -1;

            //setup bonus display
            if ((bonusLabel = new TextBox(false)) != null)
            {
                bonusLabel.setPlacement(((hudIcon.getWidth() + 2) << SWRCApp.fixedShift)
                    + xpLabel.width, 0, 0);
                bonusLabel.setSize(5 << SWRCApp.fixedShift, hudIcon.getHeight() << SWRCApp.fixedShift);
                bonusLabel.vAlign = 1;
                if (SWRCApp.debugLog) bonusLabel.flags &= ~0x00000004;
                
                updateBonusLabel();
                // The objective bar starts right of the bonus label and the charge bar below it,
                // each at least 29 pixels in.
                hudBarX = (bonusLabel.right >> SWRCApp.fixedShift) + 2;
                hudBarX = Math.max(hudBarX, 29);
                hudBarY = (bonusLabel.bottom >> SWRCApp.fixedShift) + 2;
                hudBarY = Math.max(hudBarY, 29);
            }
            else return -1;
    
            //setup score display
            if ((scoreLabel = new TextBox(false)) != null)
            {
                // The score field is 25 pixels wide, right-aligned with a 2-pixel margin from the
                // screen edge.
                scoreLabel.setPlacement((SWRCApp.instance.screenWidth - 25 - 2) << SWRCApp.fixedShift, 0, 0);
                scoreLabel.setSize(25 << SWRCApp.fixedShift, hudIcon.getHeight() << SWRCApp.fixedShift);
                scoreLabel.hAlign = 2;
                scoreLabel.vAlign = 1;
                if (SWRCApp.debugLog) scoreLabel.flags &= ~0x00000004;
                
                updateScoreLabel();
            }
            else return -1;

            //set up the STATUS label
            if ((statusLabel = new TextBox(false)) != null)
            {
                statusLabel.setText(LocalizedStrings.autoFireLabels[SWRCApp.instance.themeIndex]);
                statusLabel.measureText();
                // The status label sits under the score, right-aligned to it.
                statusLabel.setPlacement(scoreLabel.right - statusLabel.width, scoreLabel.bottom, 0);
            }
            else return -1;

            phase = 5;
            break;
        // The difficulty picks the block within the level's map resource.
        case 5 : //parse out tile map and tileset image
            loadMap(unitSpriteIds[levelIndex][0], 
                unitSpriteIds[levelIndex][1], difficulty);
            // The world size must be set here; the getTile* bounds checks and the camera clamps
            // use it.
            setSize(worldWidth, worldHeight);
            phase = 10;
            break;
        case 10 : //add player
            // Input moves this anchor, and the squad follows it.
            player = new Bumper();
            if (player == null) return -1;
            else if (player.load(0) != 100) return -1;
            else
            {
                addObject(player);
                phase = 15;
            }
            break;
        // Fills the directions table from 45 degrees converted to radians in fixed-point.
        case 15 : //precompute sine values
            {
                int angle = SWRCApp.divFixed(firstDirection, SWRCApp.degreesPerRadian);
                // The step is twice the start angle over 8, 11.25 degrees, so the 8 rows cover 45
                // to 123.75 degrees.
                int step = (angle << 1) / 8;
                for (int k = 0 ; k < 8; k++)
                {   
                    // Column 0 is the cosine of the angle and column 1 the cosine of 6434 minus
                    // the angle.
                    directions[k][0] = SWRCApp.cosFixed(angle);
                    directions[k][1] = SWRCApp.cosFixed(6434 - angle);
                    angle += step;
                }
            }

            phase = 20;
            break;
        case 20 : //add map view
            // Particles span the whole world and get the largest depth value.
            particles = new ParticleEmitter();
            if (particles == null) return -1;
            else
            {
                particles.parent = this;
                particles.setSize(worldWidth, worldHeight);
                particles.load(0);
                // The maximum depth value is used for the particles.
                particles.setPlacement(posX, posY, 0x7FFFFFFF);
            }

            // The emitter gets bit 0x2 before it is added to the scene.
            particles.flags |= 0x00000002;
            addObject(particles);
            phase = 25;
            break;
        // The strike Building is configured, set to kind 28, and disabled with bit 0x1 until
        // trySpawnBonus places it.
        case 25 : //add the object later looked up by flag 0x00040000
            {
                Building strike;
                (strike = new Building(Assets.BONUS_STRIKE_SPRITE)).kind = 28;
                strike.flags |= 0x00040000;
                if (strike.load(0) != 100) return -1;
                else
                {
                    addObject(strike);
                    strike.configure();
                    strike.flags |= 1;
                }
            }
            phase = 30;
            break;
        // Scans two map rows per call, so loading spreads across frames, with loadRow carried
        // between calls.
        case 30 : //place map entities, two rows per call
            for (int rows = 0 ; loadRow < mapRows && rows < 2 ; loadRow++)
            {
                int startOffset = loadRow * mapCols; //cache starting row position
                for (int i = 0 ; i < mapCols ; i++)
                {
                    // Marker codes fill waypoints, startPoint, pathBounds, bounds1 and bounds2 and
                    // keep their flag value. Every other code is handled below.
                    int tile = tileFlagLayer[startOffset + i] & 0xFF;
                    if (tile == 0xB0) //WAYPOINT
                    {
                        // Only the first four 0xB0 tiles become waypoints; later ones are ignored.
                        if (waypointCount < 4)
                        {
                            waypoints[waypointCount][0] = (i * tileWidth) + (tileWidth >> 1) << SWRCApp.fixedShift;
                            waypoints[waypointCount][1] = (loadRow * tileHeight) + (tileHeight >> 1) << SWRCApp.fixedShift;
                            waypointCount++;
                        }
                        continue;
                    }
                    else if (tile == 0xB4) //start point
                    {
                        startPoint[0] = (i * tileWidth) + (tileWidth >> 1) << SWRCApp.fixedShift;
                        startPoint[1] = (loadRow * tileHeight) + (tileHeight >> 1) << SWRCApp.fixedShift;
                        continue;
                    }
                    else if (tile == 0x92)
                    {
                        // 0x92 tiles are joined into one box of whole tiles, in pixels.
                        tmpBox[0] = (i * tileWidth);
                        tmpBox[1] = (loadRow * tileHeight);
                        tmpBox[2] = tmpBox[0] + tileWidth;
                        tmpBox[3] = tmpBox[1] + tileHeight;
                        // A box whose minimum is not below its maximum counts as empty, so the
                        // first tile found replaces it instead of being merged.
                        if ((pathBounds[0] < pathBounds[2]) && (pathBounds[1] < pathBounds[3]))
                        {
                            pathBounds[0] = Math.min(pathBounds[0], tmpBox[0]);
                            pathBounds[1] = Math.min(pathBounds[1], tmpBox[1]);
                            pathBounds[2] = Math.max(pathBounds[2], tmpBox[2]);
                            pathBounds[3] = Math.max(pathBounds[3], tmpBox[3]);
                        }
                        else
                        {
                            pathBounds[0] = tmpBox[0];
                            pathBounds[1] = tmpBox[1];
                            pathBounds[2] = tmpBox[2];
                            pathBounds[3] = tmpBox[3];
                        }
                        continue;
                    }
                    else if (tile == 0xB1)
                    {
                        // For 0xB1 and 0xB2, each tile adds a 1-pixel box at its centre, so the
                        // result spans the centres of all such tiles.
                        tmpBox[0] = (i * tileWidth) + (tileWidth >> 1);
                        tmpBox[1] = (loadRow * tileHeight) + (tileHeight >> 1);
                        tmpBox[2] = tmpBox[0] + 1;
                        tmpBox[3] = tmpBox[1] + 1;
                        if ((bounds1[0] < bounds1[2]) && (bounds1[1] < bounds1[3]))
                        {
                            bounds1[0] = Math.min(bounds1[0], tmpBox[0]);
                            bounds1[1] = Math.min(bounds1[1], tmpBox[1]);
                            bounds1[2] = Math.max(bounds1[2], tmpBox[2]);
                            bounds1[3] = Math.max(bounds1[3], tmpBox[3]);
                        }
                        else
                        {
                            bounds1[0] = tmpBox[0];
                            bounds1[1] = tmpBox[1];
                            bounds1[2] = tmpBox[2];
                            bounds1[3] = tmpBox[3];
                        }
                        continue;
                    }
                    else if (tile == 0xB2)
                    {
                        tmpBox[0] = (i * tileWidth) + (tileWidth >> 1);
                        tmpBox[1] = (loadRow * tileHeight) + (tileHeight >> 1);
                        tmpBox[2] = tmpBox[0] + 1;
                        tmpBox[3] = tmpBox[1] + 1;
                        if ((bounds2[0] < bounds2[2]) && (bounds2[1] < bounds2[3]))
                        {
                            bounds2[0] = Math.min(bounds2[0], tmpBox[0]);
                            bounds2[1] = Math.min(bounds2[1], tmpBox[1]);
                            bounds2[2] = Math.max(bounds2[2], tmpBox[2]);
                            bounds2[3] = Math.max(bounds2[3], tmpBox[3]);
                        }
                        else
                        {
                            bounds2[0] = tmpBox[0];
                            bounds2[1] = tmpBox[1];
                            bounds2[2] = tmpBox[2];
                            bounds2[3] = tmpBox[3];
                        }
                        continue;
                    }

                    //only entity numbers 1-127 and 144 are placed
                    if (((tile == 0) || (tile >= 0x80)) && (tile != 0x90))
                        continue;

                    // The tile centre is passed in fixed-point. Any failed entity load aborts
                    // loading with -1.
                    if (!placeEntity(tile, 
                        ((i * tileWidth) + (tileWidth >> 1)) << SWRCApp.fixedShift, 
                            ((loadRow * tileHeight) + (tileHeight >> 1)) << SWRCApp.fixedShift))
                        return -1;
                    // Placed entity codes are cleared so they are not placed again. 144 keeps its
                    // flag.
                    if ((tile != 0x90))
                        tileFlagLayer[startOffset + i] = 0x00;
                    
                    // Entity 25 blocks its tile and the next one to the right. The byte -123 reads
                    // back through getTileKind as 133, the same value returned outside the map.
                    if (tile == 25)
                    {
                        tileKindLayer[startOffset + i] = -123;
                        tileKindLayer[startOffset + i + 1] = -123;
                    }
                }

                rows++;
            }

            // While rows remain, the progress is 30 plus half the percentage of rows done,
            // covering 30-80. For 40 rows with 20 done it is 30 + 50 / 2 = 55. The call returns 30
            // so that this state runs again.
            if (loadRow < mapRows)
            {
                phase = 30 + ((loadRow * 100) / mapRows >> 1);
                return 30;
            }
            else phase = 80;
            
            break;
        // Links the type 22-24 bridge squads around the type 23 squad, if one was placed, and sets
        // mode 1.
        case 80 : //do additional setup for updates and combat
            if (bridgeParts[1] != null && ((Squad)bridgeParts[1]).type == 23)
            {
                ((Squad)bridgeParts[1]).setFormation(
                    (Squad)bridgeParts[0],
                    (Squad)bridgeParts[2]);
                cycleCounter = 0;
                mode = 1;
            }
            // The boxes were collected in pixels and from here on are compared with fixed-point
            // positions.
            pathBounds[0] = pathBounds[0] << SWRCApp.fixedShift;
            pathBounds[1] = pathBounds[1] << SWRCApp.fixedShift;
            pathBounds[2] = pathBounds[2] << SWRCApp.fixedShift;
            pathBounds[3] = pathBounds[3] << SWRCApp.fixedShift;
            bounds1[0] = bounds1[0] << SWRCApp.fixedShift;
            bounds1[1] = bounds1[1] << SWRCApp.fixedShift;
            bounds1[2] = bounds1[2] << SWRCApp.fixedShift;
            bounds1[3] = bounds1[3] << SWRCApp.fixedShift;
            bounds2[0] = bounds2[0] << SWRCApp.fixedShift;
            bounds2[1] = bounds2[1] << SWRCApp.fixedShift;
            bounds2[2] = bounds2[2] << SWRCApp.fixedShift;
            bounds2[3] = bounds2[3] << SWRCApp.fixedShift;

            //generate intermediate waypoints for entity type 18
            if (targetBuilding != null && targetBuilding.type == 18)
            {
                // Splits the distance between the objective and the bottom of the path box into
                // thirds. With y 300 and bottom 120 (in units), waypoints 1-3 get y 240, 180 and
                // 120.
                int delta = (waypoints[0][1] - pathBounds[3]) / 3;
                waypoints[1][0] = waypoints[0][0];
                waypoints[1][1] = waypoints[0][1] - delta;
                waypoints[2][0] = waypoints[0][0];
                waypoints[2][1] = waypoints[0][1] - (delta << 1);
                waypoints[3][0] = waypoints[0][0];
                waypoints[3][1] = pathBounds[3];
            }

            //add pooled missiles
            for (int i = 0 ; i < missileCount ; i++)
            {
                // Pooled missiles and hit effects start disabled (bit 0x1) at their own depths.
                Sprite s;
                if ((s = new Missile(Assets.MISSILE_SPRITE)).load(0) != 100) return -1;
                else
                {
                    s.setPlacement(0, 0, missileDepth);
                    s.flags |= 1;
                    addObject(s);
                }
            }
            
            //add pooled sprites handled by this world
            for (int i = 0 ; i < effectCount ; i++)
            {
                Sprite s;                
                if ((s = new Sprite(Assets.HIT_EFFECT_SPRITE, -1)).load(0) != 100) return -1;
                else
                {
                    s.setPlacement(0, 0, effectDepth);
                    s.flags |= 1;
                    s.flags |= 0x00100000;
                    s.handler = this;
                    addObject(s);
                }
            }

            //increment the loading phase counter
            phase = 81;
            break;
        // Phases 81, 82 and 84 each build one pickup pool. A pool gives -1 if any pickup fails or
        // the first one yields no bounds.
        case 81 : //add first pickup pool
            int i;
            HitSprite s;
            for (i = 0 ; i < fenceCount ; i++)
            {
                if ((s = ((HitSprite)createPickup(Assets.DEATH_BLAST_SPRITE, 0x40000000)))== null)
                    return -1;
                // The first pickup's bounds are computed once and shared by the whole pool.
                if (i == 0)
                {
                    if ((pickupBoundsA = s.computeBounds()) == null) return -1;
                }
                s.bounds = pickupBoundsA;
            }
            phase = 82;
            break;
        case 82 : //add second pickup pool
            for (i = 0 ; i < ringCount ; i++)
            {
                if ((s = ((HitSprite)createPickup(Assets.STRIKE_BLAST_SPRITE, 0x20000000)))== null)
                    return -1;
                if (i == 0)
                {
                    if ((pickupBoundsB = s.computeBounds()) == null) return -1;
                }
                s.bounds = pickupBoundsB;
            }
            // Phase 83 is not used: 82 moves straight on to 84.
            phase = 84;
            break;
        case 84 : //add third pickup pool
            for (i = 0 ; i < mineCount ; i++)
            {
                if ((s = ((HitSprite)createPickup(Assets.DEBRIS_BLAST_SPRITE, 0x10000000)))== null)
                    return -1;
                if (i == 0)
                {
                    if ((pickupBoundsC = s.computeBounds()) == null) return -1;
                }
                s.bounds = pickupBoundsC;
            }
            phase = 85;
            break;
        // Places the first view so the player is centred horizontally and three quarters of the
        // way down.
        case 85 : //calculate window bounds for map and update positions correspondingly
            int x =  player.posX - (width2 >> 1);
            // half plus a quarter of the view height puts the player at 3/4 of the view height.
            int y = player.posY - ((height2 >> 1) + (height2 >> 2));
            // The view is clamped to the world, ending one unit short of the far edge.
            if (x < 0) x = 0;
            else if (x >= worldWidth - width2) x = worldWidth - width2 - 1;
            if (y < 0) y = 0;
            else if (y >= worldHeight - height2) y = worldHeight - height2 - 1;
            setPlacement(-x, -y, depth);
            phase = 90;
            break;
        case 90 : //setup common variables for render
            // Each squad bar gets an equal share of the view width after 3 pixels per member. A
            // 176-pixel width gives (176 - 9) / 3 = 55.
            healthBarW = ((width2 >> SWRCApp.fixedShift) - (3 * squadSize)) / squadSize;
            // The objective bar and the charge bar each leave equal margins on both sides of the
            // view.
            targetBarW = (width2 >> SWRCApp.fixedShift) - (hudBarX << 1);
            hudBarH = (height2 >> SWRCApp.fixedShift) - (hudBarY << 1);
            phase = 99;
            break;
        // Sorting must come before update first releases queued objects. Dropping the loading
        // label ends the loading screen.
        case 99 : //sort the queued objects and drop the loading screen
            sortByDepth();
            loadingLabel = null;
            phase = 100;
            break;
        default : return -1;
        }
        
        return phase;
    }
    
    /*-----------------------------------------------------------------------------------
    *   Draw the tile map, the objects and the HUD
    * ----------------------------------------------------------------------------------*/
    public final void paint(Graphics g)
    {
        // viewX/viewY are the scroll in whole pixels. startX/startY are how far into the first
        // tile it starts; with tileShift 4 and viewX 37, startX is 5, drawing begins at column 2,
        // and that tile is drawn at x = -5.
        int viewX = -((scrollOriginX + posX) >> SWRCApp.fixedShift);
        int viewY = -((scrollOriginY + posY) >> SWRCApp.fixedShift);
        int startX = viewX & (1 << tileShift) - 1;
        int startY = viewY & (1 << tileShift) - 1;
        int x, y, col, tile, n, barW, fill, health;
        // pos is the map index of the first visible row. Adding col moves along a row and mapCols
        // moves down one row.
        int pos = ((viewY - startY) >> tileShift) * mapCols;
        int endY = bottom2 >> SWRCApp.fixedShift;
        int endX = right2 >> SWRCApp.fixedShift;
        for (y = -startY ; y < endY ; y += 1 << tileShift)
        {
            col = ((viewX - startX) >> tileShift); //column
            for (x = -startX ; x < endX ; x += 1 << tileShift)
            {   //tile rendering position
                // Indices outside the layer are skipped and tile 0 draws nothing. Only the low 7
                // bits choose an image.
                if ((pos + col) >= 0 && (pos + col < tileIdLayer.length)
                    && ((tile = (tileIdLayer[pos + col] & 0x7F)) > 0))
                    g.drawImage(tileImages[tile - 1], x, y, Graphics.LEFT | Graphics.TOP);
                col++;
            }
            pos += mapCols;
        }

        // Objects are drawn over the tiles and the HUD over the objects.
        super.paint(g); //do RENDER on objects
        int baseLeft = left2 >> SWRCApp.fixedShift;
        int baseTop = top2 >> SWRCApp.fixedShift;
        // Debug builds mark the waypoints and the player anchor. A waypoint with either coordinate
        // 0 counts as unset.
        if (SWRCApp.debugLog)
        {
            for (n = 0; n < 4 ; n++)
            {
                if (waypoints[n][0] == 0 || waypoints[n][1] == 0)
                    continue;
                x = (waypoints[n][0] + posX) >> SWRCApp.fixedShift;
                y = (waypoints[n][1] + posY) >> SWRCApp.fixedShift;
                g.setColor(0x008484FF);
                g.drawRect(x - 1, y - 1, 2, 2);
            }
            if (player != null)
            {
                x = (player.posX + posX) >> SWRCApp.fixedShift;
                y = (player.posY + posY) >> SWRCApp.fixedShift;
                g.setColor(0x00FFFFFF);
                g.drawRect(x - 1, y - 1, 2, 2);
            }
        }
        // Draws a bar above each effects sprite that has bit 0x2 set and bit 0x1 clear.
        for (n = effects.size-1 ; n >= 0 ; n--)
        {
            EnemySprite s = (EnemySprite)effects.elements[n];
            if (s == null) continue;
            else if ((s.flags & 0x00000002) != 0)
            {
                if ((s.flags & 0x00000001) != 0) continue; //skip hidden sprites
                else
                {
                    // The bar width is the current frame's width, read from the frame table.
                    barW = s.frameData[s.widthBase + (s.frameData[s.indexBase + s.frameIndex] & 255) + s.frameStep];
                    health = s.health;
                    x = ((s.posX + posX) >> SWRCApp.fixedShift) - (barW >> 1);
                    // The bar sits 10 pixels above the sprite's top edge, centred on its x.
                    y = ((s.top + posY) >> SWRCApp.fixedShift) - 5 - 5;
                    g.setColor(0x00FFFFFF);
                    g.drawRect(x, y, barW - 1, 4);
                    // The fill is scaled to the inner width. Any positive health shows at least 1
                    // pixel, so a living target never looks empty.
                    fill = (health * (barW - 2)) / s.maxHealth;
                    if ((health > 0) && (fill <= 0)) fill = 1;
                    g.setColor(0x004242FF);
                    g.fillRect(x + 1, y + 1, fill, 3);
                    g.setColor(0x00E74242);
                    g.fillRect(x + 1 + fill, y + 1, barW - 2 - fill, 3);
                }
            }
        }
        // Squad bars run along the bottom of the view, 5 pixels high, 2 pixels apart.
        y = (bottom2 >> SWRCApp.fixedShift) - 5 - 2;
        for (n = 0 ; n < squadSize ; n++)
        {
            // An odd alert hides the member's bars for that frame, which makes them blink while
            // the alert counts down.
            if ((unitAlert[n] & 1) != 0) continue;
            else if (squad[n] != null)
            {
                health = squad[n].health;
                x = (baseLeft + 2) + ((healthBarW + 2) * n);
                g.setColor(0x00FFFFFF);
                g.drawRect(x, y, healthBarW - 1, 4);
                fill = (health * (healthBarW - 2)) / squad[n].maxHealth;
                if ((health > 0) && (fill <= 0)) fill = 1;
                g.setColor(0x004FC11C);
                g.fillRect(x + 1, y + 1, fill, 3);
                g.setColor(0x00E74242);
                g.fillRect(x + 1 + fill, y + 1, healthBarW - 2 - fill, 3);
                // A member with a shield HUD also gets a thin bar above its health bar. The
                // colours switch when the HUD's bit 0x2 is set.
                if ((squad[n].hud != null) && (squad[n].hud.maxHealth > 0))
                {
                    int fullColor = 0x00F7F742; int emptyColor = 0x00EFA542;
                    if ((squad[n].hud.flags & 0x00000002) != 0)
                    {
                        fullColor = 0x008484FF; emptyColor = 0x00FF8484;
                    } 
                    
                    health = squad[n].hud.health;
                    g.setColor(0x00FFFFFF);
                    g.drawRect(x, y - 3, healthBarW - 1, 2);
                    fill = (health * (healthBarW - 2)) / squad[n].hud.maxHealth;
                    if ((health > 0) && (fill <= 0)) fill = 1;
                    g.setColor(fullColor);
                    g.fillRect(x + 1, y - 2, fill, 2);
                    g.setColor(emptyColor);
                    g.fillRect(x + 1 + fill, y - 2, healthBarW - 2 - fill, 2);
                }
            }
        }
        // The objective's health bar runs across the top, starting at hudBarX.
        if (targetBuilding != null)
        {
            health = targetBuilding.health;
            y = baseTop + 2;
            x = baseLeft + hudBarX;
            g.setColor(0x00FFFFFF);
            g.drawRect(x, y, targetBarW - 1, 4);
            fill = (health * (targetBarW - 2)) / targetBuilding.maxHealth;
            if ((health > 0) && (fill <= 0)) fill = 1;
            g.setColor(0x004242FF);
            g.fillRect(x + 1, y + 1, fill, 3);
            g.setColor(0x00E74242);
            g.fillRect(x + 1 + fill, y + 1, targetBarW - 2 - fill, 3);
        }
        if (chargeLevel > 0)
        {
            x = baseLeft + 2;
            y = baseTop + hudBarY;
            g.setColor(0x00FFFFFF);
            g.drawRect(x, y, 4, hudBarH - 1);
            // The charge bar fills from the bottom, in ninths. With hudBarH 100, level 9 fills 98
            // pixels and level 3 fills 32.
            if ((fill = (chargeLevel * (hudBarH - 2)) / 9) <= 0) fill = 1;
            g.setColor(0x00E74242);
            g.fillRect(x + 1, y + 1, 3, hudBarH - 2 - fill);
            g.setColor(0x004242FF);
            g.fillRect(x + 1, y + 1 + (hudBarH - 2 - fill), 3, fill);
            
        }
        scoreLabel.paint(g);
        xpLabel.paint(g);
        bonusLabel.paint(g);
        g.drawImage(hudIcon, 2, 2, Graphics.LEFT | Graphics.TOP);
        // The status label shows only while the double-press latch holds, and SWRCApp's dirtyFlag
        // is cleared on those frames.
        if (clickCount > 1)
        {
            statusLabel.paint(g);
            SWRCApp.instance.dirtyFlag = false;
        }
        else SWRCApp.instance.dirtyFlag = true;
    }

    /*-----------------------------------------------------------------------------------
    *   Detect collisions amongst all visible
    * ----------------------------------------------------------------------------------*/
    public final boolean intersects(Sprite spr)
    {
        Sprite thing;
        int i, j, counter = visibleCount, firstMask, firstTag;
        // Tests each unordered pair of visible objects once. A pair collides when one's collisionMask
        // shares a bit with the other's tag and the boxes intersect, and both then get event 101
        // naming the other. Objects need bit 8 set and bit 1 clear. The parameter is reused as a
        // loop variable and the result is always true.
        for (j = 0 ; j < counter ; j++)
        {
            // The outer loop picks the first object of each pair; the inner loop starts after it
            // so each pair is tested once.
            if (((thing = visibleObjects[j]).flags & 0x00000008) != 0)
                if ((thing.flags & 0x00000001) == 0) //ignore disabled processing
                {
                    firstMask = thing.collisionMask;
                    firstTag = thing.tag;
                    for (i = j + 1; i < counter ; i++)
                        if (((spr = visibleObjects[i]).flags & 0x00000008) != 0)
                            if ((spr.flags & 0x00000001) == 0) //ignore disabled processing
                                if (((firstMask & spr.tag) != 0 && thing.intersects(spr))
                                        || (((firstTag & spr.collisionMask) != 0 && spr.intersects(thing))))
                                {
                                    // Both objects get the event even when only one direction of
                                    // the mask and tag test matched.
                                    thing.handleEvent(thing, 101, spr, 0);
                                    spr.handleEvent(spr, 101, thing, 0);
                                }
                }
        }
        
        return true;
    }

    /*-----------------------------------------------------------------------------------
    *   Perform per-tick logic updates normalized to t=1024
    * ----------------------------------------------------------------------------------*/
    public final void update(int delay)
    {
        // flags2 starts as the latest key bits; the logic below may clear or extend it. delay is
        // scaled against 1024 in every speed formula.
        int dx, dy, x, y, r, flags2 = SWRCApp.instance.lastKeyState, i, i2, alive = 0;
        Sprite spr;
        // A single press lapses once clickTimer runs out. A latched double press has a timer of 0
        // and is not affected here.
        if (clickTimer > 0)
        {
            clickTimer = clickTimer - delay;
            if (clickTimer <= 0)
            {
                clickTimer = 0;
                clickCount = 0;
            }
        }

        //move queued objects into the scene once they come near the view
        while ((x = objects.size - 1) >= 0 &&
            (spr = (Sprite)objects.elements[x]).bottom >= clipTop - 30)
        {
            // Queued objects keep entering until the next one in line is still above the view, or
            // the queue is empty.
            objects.remove(spr);
            addObject(spr);
        }

        // A nonzero objectivePending shows the objective on the next tick, skipping all other logic.
        if (objectivePending > 0)
        {
            // The objective screen takes this tick, and nothing else in the world updates.
            SWRCApp.instance.showObjective(SWRCApp.instance.levelIndex);
            objectivePending = 0;
            return;
        }

        // Nothing further runs until load reaches phase 100.
        if (phase < 100) return;
        // After game over, the 3000-unit countdown runs down, then the screen changes; keys are
        // dropped meanwhile.
        if (gameOver)
        {
            // The screen changes on the tick after the timer reaches 0.
            if (pauseTimer == 0)
            {
                SWRCApp.instance.flushPending();
                SWRCApp.instance.showScreen(6);
            }
            else
            {
                pauseTimer = pauseTimer - delay;
                if (pauseTimer < 0) pauseTimer = 0;
            }
            // Key bits are dropped, so the squad and player stop taking input, but the rest of the
            // tick still runs.
            flags2 = 0; //kill keyscan
        }
        else if (roundEnded)
        {
            // A scene object with bit 0x00400000 must exist while roundEnded is set, because
            // rallyTarget is used without a null check.
            Squad rallyTarget = null;
            // The first scene object with bit 0x00400000 is the rally target. A scene object
            // carrying that bit must exist while roundEnded is set.
            for (x = 0 ; x < sceneObjects.size ; x++)
                if (((spr = (Sprite)sceneObjects.elements[x]).flags & 0x00400000) != 0)
                {
                    rallyTarget = (Squad)spr;
                    break;
                }

            // Each tick the player moves toward the target by at most the chase step on each axis.
            // With delay 1024 that is 50 units per axis.
            if (rallyStep == 0) //move the player to the flagged object
            {   
                x = (delay * chaseSpeed) >> 10;
                dx = rallyTarget.posX - player.posX;
                dy = rallyTarget.posY - player.posY;
                if (Math.abs(dx) > x) dx = (dx < 0 ? -x : x);
                if (Math.abs(dy) > x) dy = (dy < 0 ? -x : x);
                
                player.setPlacement(player.posX + dx, player.posY + dy, 
                    player.depth);
                updateCamera();
                // On arrival the members become active again and the rally moves on to step 1.
                if (dx == 0 && dy == 0) 
                {
                    rallyStep++;
                    for (i = 0 ; i < squadSize ; i++) squad[i].active = true;
                }
                // The target's state is set to 3 every tick until the player arrives.
                rallyTarget.state = 3;
            }
            else if (rallyStep == 1) //send it to the center of the path bounds
            {
                // The target is sent once to the centre of the path box, which becomes its home.
                // Its state of 4 marks that this was done.
                if (rallyTarget.state != 4)
                {
                    x = (pathBounds[2] + pathBounds[0]) >> 1;
                    y = (pathBounds[3] + pathBounds[1]) >> 1;
                    rallyTarget.setTarget(x, y);
                    rallyTarget.state = 4;
                    rallyTarget.homeX = x;
                    rallyTarget.homeY = y;
                }
                else if (rallyTarget.top < 0)
                {
                    // Once the target's top has gone above 0, the round ends with a 1000-unit
                    // pause, after which the level report is shown.
                    startPause(1000);
                    SWRCApp.instance.vibrate();
                    roundEnded = false;
                }
                else
                {
                    // Until then the player anchor rides along with the target and the camera
                    // follows.
                    player.setPlacement(rallyTarget.posX, rallyTarget.posY, player.depth);
                    updateCamera();
                }
            }

            // During the rally only the children update; key handling and the squad logic below
            // are skipped.
            super.update(delay);
            if (SWRCApp.debugLog && overflowCount > 0)
                SWRCApp.instance.showText("(B) game object limit exceeded by " + overflowCount);
            return;
        }
        else if (pauseActive)
        {
            // A normal pause counts down while play continues, and the level report appears when
            // it ends.
            pauseTimer = pauseTimer - delay;
            if (pauseTimer < 0) pauseTimer = 0;
            // The report is shown on the tick the countdown reaches 0.
            if (pauseTimer == 0)
            {
                pauseActive = false;
                SWRCApp.instance.showLevelReport(
                    SWRCApp.instance.levelIndex);
            }
        }

        //fast forward forces the down keys
        if (fastForward) flags2 = 0x00010100;
        
        ////////////////////////////////////////////////////////////////////////////////////
        // COUNT LIVING UNITS AND MARK A DOWNED UNIT THAT CAN BE REVIVED
        ////////////////////////////////////////////////////////////////////////////////////
        if (!gameOver)
        {
            // Remembers the first negative alert value found (-1 or -2, the blink phase), so a
            // re-marked unit keeps blinking without a jump.
            for (i = -1, i2 = 0 ; i2 < squadSize ; i2++)
                if (unitAlert[i2] < 0)
                {
                    i = unitAlert[i2];
                    break;
                }

            // Clears every revive mark, then marks the first downed non-level-5 member touching a
            // living teammate. dy becomes 1 if any non-level-5 member has more than 10 health and
            // could donate.
            for (y = -1, i2 = 0, dy = 0 ; i2 < squadSize ; i2++)
            {
                if (squad[i2] != null)
                {   
                    // The marks are cleared here so that at most one member is revivable after
                    // this loop.
                    if (unitAlert[i2] < 0) unitAlert[i2] = 0;
                    if (squad[i2].health > 0)
                    {
                        if (squad[i2].health > 10
                            && squad[i2].level != 5)
                        {
                            dy = 1;
                        }
                        alive++;
                    }
                    else if ((y == -1) && (squad[i2].level != 5) && isUnitInRange(squad[i2]))
                    {
                        // The new mark takes the remembered value, or -1 if no member was marked
                        // before.
                        y = i2;
                        unitAlert[i2] = i;
                        if (alertTimer <= 0) alertTimer = 250;
                    }
                }
            }

            // With no member above 10 health to donate, the mark is dropped again.
            if (y >= 0 && dy == 0) unitAlert[y] = 0;
            // alive counts every living member, level 5 included. When none is left, the game-over
            // countdown starts.
            if (alive == 0) //game over, blank all variables
            {
                gameOver = true;
                pauseTimer = 3000;
                flags2 = 0;
                fastForward = false;
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////
        // KEY HANDLING
        ////////////////////////////////////////////////////////////////////////////////////
        if (((flags2 & 0x00001020) != 0) || clickCount > 1)
            if (!fastForward)
            {
                // Attacks run while key 0x00001020 is held or the double press is latched, except
                // during fast forward.
                for (x = 0 ; x < squadSize ; x++)
                {
                    if (squad[x] != null)
                        squad[x].updateAttack();
                }
            }

        // Each single diagonal bit adds two direction groups. For example 0x2 adds 0xA014, which
        // holds both the up bits 0x8004 and the 0x2010 bits that move the player left; 0x200 adds
        // 0x14140, which holds the down and right groups.
        if ((flags2 & 0x00000002) != 0)
            flags2 |= 0x0000A014;
        else if ((flags2 & 0x00000008) != 0)
            flags2 |= 0x0000C044;
        else if ((flags2 & 0x00000080) != 0)
            flags2 |= 0x00012110;
        else if ((flags2 & 0x00000200) != 0)
            flags2 |= 0x00014140;

        // The step starts at the larger of the zone step and each living member's maxHealth, then
        // is capped at the flee step. With delay 1024 the cap is 30 << fixedShift. Fast forward
        // doubles the capped step.
        x = (delay * PlayerUnit.ZONE_STEP) >> 10;
        for (i = 0 ; i < squadSize ; i++) //fastest living unit sets the step
            if (squad[i] != null)
                if (squad[i].health > 0)
                    x = Math.max(x, squad[i].maxHealth);

        dy = (delay * fleeSpeed) >> 10;
        if (dy < x) x = dy;
        // The doubling comes after the cap, so fast forward can move the player twice the flee
        // speed.
        if (fastForward) x = x << 1;
        i = player.posX;
        r = player.posY;
        // Up has no clamp here; the tile test below stops it. Down is clamped to clampMargin above
        // the bottom clip edge.
        if ((flags2 & 0x00008004) != 0) //move player up
            r -= x;
        else if ((flags2 & 0x00010100) != 0) //move player down
            if ((r += x) >= clipBottom - clampMargin)
                r = clipBottom - clampMargin; //bottom-bound

        // Left and right are clamped to clampMargin inside the world width.
        if ((flags2 & 0x00002010) != 0)
        {
            if (((i -= x) < clampMargin)) i = clampMargin;
        }
        else if ((flags2 & 0x00004040) != 0)
            if (((i += x) >= width - clampMargin))
                i = width - clampMargin - 1; //right-bound

        // The move is taken only if the new spot is above the last tile row, of kind 0 and not
        // flagged 133. Otherwise both axes stay put and fast forward stops.
        if ((r < (height - (tileHeight << SWRCApp.fixedShift)))
            && (getTileKind(i, r) == 0
            && (getTileFlags(i, r) != 133)))
        {
            player.setPlacement(i, r, 0);
        }
        else fastForward = false;
        
        // The camera follows the player before the squad targets are set.
        updateCamera();
        // Each living member gets its formation position as its target. A lone survivor heads to
        // the anchor itself; targets change only when the member is not already there.
        for (i2 = 0 ; i2 < squadSize ; i2++)
        {
            i = player.posX;
            r = player.posY;
            // With exactly one member alive, offsets are skipped so that member stays on the
            // anchor.
            if (alive != 1)
            {
                i += squadOffsets[formationIndex][i2][0];
                r += squadOffsets[formationIndex][i2][1];
            } 
            if (squad[i2] != null && squad[i2].health > 0)
            {
                if (squad[i2].posX != i || squad[i2].posY != r)
                {
                    squad[i2].targetX = i;
                    squad[i2].targetY = r;
                }  
            }
        }
        
        // Children update after their targets are set, then the object order is sorted again.
        super.update(delay);
        if (SWRCApp.debugLog && overflowCount > 0)
            SWRCApp.instance.showText("(A) game object limit exceeded by " + overflowCount);

        sortObjects();
        // Reaching an 0xEE tile ends the stage.
        if (getTileFlags(player.posX, player.posY) == 0xEE)
        {
            // Below level index 5, stages 0-2 of a level run in order. After the third,
            // advanceLevel takes over; past that range the screen changes to 0.
            if (levelIndex < 5)
            {
                x = levelIndex;
                // The next stage is a new world for the same level at difficulty + 1. It takes the
                // squad types, and score and bonus are saved as the stage's starting values.
                y = difficulty + 1;
                if (y >= 3)
                {
                    SWRCApp.instance.advanceLevel();
                }
                else
                {
                    GameWorld gw = new GameWorld();
                    gw.levelIndex = x;
                    gw.difficulty = y;
                    SWRCApp.instance.scoreAtStart = SWRCApp.instance.score;
                    SWRCApp.instance.bonusAtStart = SWRCApp.instance.bonus;
                    SWRCApp.instance.stageIndex = y;
                    for (i = 0; i < squadSize; i++)
                        gw.unitTypes[i] = unitTypes[i];

                    SWRCApp.instance.flushPending();
                    SWRCApp.instance.pushScreen(gw);
                }
            }
            else
            {
                SWRCApp.instance.flushPending();
                SWRCApp.instance.showScreen(0);
            }
        }
        
        // Every 250 units, each positive alert counts down by one. Each negative one toggles
        // between -1 and -2 (-1 ^ 1 is -2), so the revive mark keeps blinking.
        if (alertTimer > 0)
        {
            alertTimer = alertTimer - delay;
            if (alertTimer <= 0)
            {
                alertTimer = 0;
                for (i2 = 0; i2 < squadSize; i2++)
                {
                    if (unitAlert[i2] > 0) unitAlert[i2]--;
                    else if (unitAlert[i2] < 0) unitAlert[i2] = unitAlert[i2] ^ 1;
                    // The timer restarts while any alert is still nonzero, and stops once all are
                    // 0.
                    if (unitAlert[i2] != 0) alertTimer = 250;
                }
            }
        }
    }    
}
