/**
 * One class drives every actor kind: kind picks the branch taken in activate, update, setMode and
 * reactTo. Positions are fixed point with 256 units per pixel, and tile cells are stamped with the
 * actor while it holds its cell.
 */
public class Actor
{
    /**
     * Set when a kind-0 or kind-2 jump (mode 13) walks off a slope ledge onto a lower tile. While
     * it is set, the landing action starts only once velocityY is above 0 as well as worldY
     * reaching depth, so a jump that leaves a ledge does not land on its first tick.
     */
    static boolean steppedOffLedge;
    /**
     * Shared Clock instance through which actors read and record per-stage marks (isMarked,
     * markCollected), dismiss text and change rooms. It is not assigned in this class.
     */
    static Clock stage;
    /**
     * Start tiles indexed by character kind 0 to 2. goToStage writes entry 0 and zeroes entries 1
     * and 2. activate uses a nonzero entry once and then zeroes it.
     */
    static int[] startTileX;
    static int[] startTileY;
    /**
     * Horizontal position in fixed point, 256 units per pixel. worldX >> 8 is the pixel column
     * used for drawing and for tile lookup.
     */
    int worldX;
    /**
     * Drawn height in the same units. On the ground it equals depth, and a worldY smaller than
     * depth means the actor is above its ground line; distanceToGround measures that gap in
     * pixels.
     */
    int worldY;
    /**
     * Ground line in fixed point. updateTile converts worldX and depth, not worldY, so an actor in
     * the air keeps the tile of the ground under it.
     */
    int depth;
    /**
     * Destination that reachedTarget compares with the current tile. Some modes reuse targetX and
     * targetY for other things: world positions (kind 0 mode 16), landing heights (targetY of
     * kinds 11, 24 and 38) or saved velocities (kind 41 mode 1).
     */
    int targetX;
    int targetY;
    // tile coordinates; tile positions are passed around packed as (x << 16) + y
    int tileX;
    int tileY;
    /**
     * velocityX moves worldX. velocityZ moves depth and, in the motion step of update, worldY with
     * it. velocityY moves only worldY and gains gravity each tick for kinds that use it. All are
     * added once per update, in 1/256 pixel units.
     */
    int velocityX;
    int velocityY;
    int velocityZ;
    int gravity;
    /**
     * Hit points. Kinds 0 to 2 use the scale of maxHealth or a fixed 12; other kinds take theirs
     * from vars or fixed counts in activate. Each kind's own code decides what happens at 0 or
     * below.
     */
    byte health;
    /**
     * Cap for the kind-0 player's health. Each item-8 pickup raises it by 2 while it is below 16,
     * so it goes 12, 14, 16 and stops. goToStage copies it into savedHealth.
     */
    public static byte maxHealth = 12;
    /**
     * Ticks of protection after a hit. update counts it down to 0. attackNearby, hurtPlayer and
     * the kind-24 and kind-42 projectiles skip targets whose cooldown is above 0. Players get 30
     * ticks per hit and other kinds 10.
     */
    byte cooldown;
    /**
     * Progress bits shared by all actors. In entry 0, bit w (values 4, 8, 16, 32) marks weapon w
     * (2 to 5) as owned, which cycleWeapon reads as (statusBits[0] >> w) & 1. Value 1 allows the
     * kind-25 boarding jump, 2 makes ground code 21 passable, and 64 is used up by kind 16 in mode
     * 2. In entry 1, bits 1, 2 and 4 unlock kind 1's forms 2, 4 and 6. Entry 2 bit 1 is set each
     * tick kind 2 runs.
     */
    static byte[] statusBits;
    /**
     * flags[0] mirrors the sprite and the sign of a loaded velocityX; setAction derives it from
     * direction bit 4 for every kind but 11. setGrounded keeps flags[1] and flags[3] opposite.
     * load and save pack the four flags as bits 1, 2, 4 and 8.
     */
    boolean[] flags;
    /**
     * Fifteen per-actor bytes filled from the level record. What they mean depends on kind:
     * waypoints, box bounds, linked actor ids, item types or trail positions. flagSet and setFlag
     * also use single entries as booleans.
     */
    byte[] vars;
    /**
     * Selects the branch taken in activate, update, setMode and reactTo, and the sprite sheet
     * taken from Clock.sheets.
     */
    int kind;
    /**
     * Sprite frame that advanceFrame draws, looked up from anim for the current action and
     * cellIndex.
     */
    int frameIndex;
    /**
     * Animation row. setAction forces bit 0 on when direction has bit 2, so each pair of rows
     * serves both depth facings. Code compares (action & 254) to ignore that bit; for example
     * actions 10 and 11 both match case 10.
     */
    int action;
    int cellIndex;
    /**
     * Ticks spent on the current cell. advanceFrame moves to the next cell once this reaches that
     * cell's duration in anim.cellData.
     */
    byte frameTick;
    /**
     * Set when the last cell wraps back to 0 and cleared only by setAction. It therefore stays
     * true through later loops of the same action, and checks such as "if (frameEnded)
     * setMode(...)" rely on the next setAction to clear it.
     */
    boolean frameEnded;
    SpriteSheet anim;
    /**
     * Facing made of two bit pairs: 1 or 4 for the horizontal side and 8 or 2 for depth, giving 3,
     * 6, 9 or 12. As faceToward sets them, bit 1 faces smaller worldX and bit 8 smaller depth. 15
     * - direction gives the opposite facing (9 becomes 6, 12 becomes 3). Kinds 22 and 29 use 0.
     */
    byte direction;
    /**
     * Facing from the previous tick, or from before the last moveToward turn. setAction re-applies
     * an unchanged action when direction differs from it.
     */
    byte prevDirection;
    /**
     * Ticks since the last setAction, counted up by update. Many action steps wait on it.
     */
    int stateTimer;
    int mode;
    /**
     * Mode before the last setMode. Temporary modes (hurt, strike, shot) use it to return.
     */
    int prevMode;
    /**
     * Ticks since the last setMode. Some code also sets it to 0 directly to restart a wait without
     * changing mode.
     */
    int modeTimer;
    /**
     * Identity that tile stamps and stage marks refer to. actorFromCode and Clock.findActor map a
     * tile code back to the actor.
     */
    int actorId;
    short prevTile;
    /**
     * Index of the next waypoint in walkPath. It wraps modulo the waypoint count.
     */
    int patrolIndex;
    /**
     * When true, update lifts the actor's stamp from its tile before the kind step and stamps the
     * new tile afterward, so other actors see the cell as taken. release clears the stamp.
     */
    boolean holdsCell;
    /**
     * Kind-specific state: the form offset for kind 1 (0, 2, 4 or 6 added to actions), the stack
     * level for kind 11, the spawn action for kind 26, action & 252 for kind 33, the jump count
     * for kind 2 and a tick counter for kind 5.
     */
    int subState;
    /**
     * Latched state per kind: kind 33 pressed or struck, kind 15 opened, kind 16 open. Kind 30
     * requires it on each unmarked actor it watches.
     */
    boolean triggered;
    /**
     * Set per kind in activate or enter hooks. 0 turns off the edge test at the top of update.
     */
    int boundsCheck;
    /**
     * Bit 1 marks a kind-33 target or a kind-31 strike as lit. A strike copies it from a lit actor
     * ahead, and kind-33 variants 8 and 12 react only to attackers that have it.
     */
    byte hitFlag;
    /**
     * Per-kind link to another actor: the carrier of a pile or object, the rider of a kind-18 or
     * kind-1 carrier, the leader of a chain segment, or the spawner of a projectile. Links are
     * often two-way (a.target = b and b.target = a), and both ends are cleared together.
     */
    Actor target;
    /**
     * The one actor (pile top, rock or kind-38 object) the player is lifting or carrying.
     * interactWith and mode 23 set it; put-down and mode 0 clear it.
     */
    static Actor grabbed;
    /**
     * Set by reactTo before it dispatches, and read by per-kind hit code and enter hooks to face
     * or react to the attacker. Player hurt modes clear it after use.
     */
    Actor lastAttacker;
    /**
     * Kind-22 child spawned for characters 0 to 2 and falling rocks. release removes it together
     * with its owner.
     */
    Actor overlay;
    /**
     * Set by kind 41 in mode 6, or in mode 9 when the wave index is 0. The next kind-41 update
     * drops six rocks around the player and clears it.
     */
    static boolean bossSpawn = false;
    /**
     * Set to 1 after kind 1 has started in form 6 on stage 0, so that happens only once.
     */
    public int introShown = 0;
    /**
     * Lets kind 1 remove its form-6 bit only once on stage 6.
     */
    public boolean toggled;
    /**
     * True only while the last mode change was from 8 to 3. walkPath then keeps the current target
     * once instead of taking the next waypoint.
     */
    boolean justChanged = false;
    public static final String[] soundNames = new String[]
            {
                    "select", "game over", "get item", "good action", "menu browse", "switch", "story", "title",
                    "Gloria", "Louis", "arrow shoot", "enemy hurt"
            };
    public static byte[][] soundData;
    /**
     * Item actor (kind 29) shown during pickup mode 14. enterModeKind0 reads its action to grant
     * the item, and mode 14 releases it after three ticks.
     */
    static Actor linkedItem;
    /**
     * The actor under control. switchCharacter moves it between kinds 0, 1 and 2, and most enemy
     * code aims at it.
     */
    static Actor player;
    /**
     * Health given to kind 0 when activate uses a stored start tile. goToStage sets it to
     * maxHealth, a kind-23 checkpoint sets it to the current health, and a fall (code 23 or being
     * thrown off a carrier) sets it to -1.
     */
    static byte savedHealth = 0;
    static int fireHeldTicks = 0;
    /**
     * Charges stored by tryCharge, at most 9. At 9 the next attack uses the all-round action 46
     * and the count returns to 0.
     */
    public static int comboCount = 0;
    /**
     * Stack level kind 0 stands on; 0 means the floor. Each level is 12 pixels (3072 units), so on
     * a pile worldY sits carryLevel * 3072 above the floor.
     */
    static int carryLevel = 0;
    /**
     * Set by tryCharge. While true, an attack press does not start attack mode 12.
     */
    public static boolean charging = false;
    /**
     * Packed (x << 16) + y of the last walkable take-off tile, recorded when a jump starts.
     */
    static int lastSafeTile = 0;
    /**
     * Tile kind 0 is put on when boarding a kind-25 launcher. During flight (mode 24, action 40)
     * the player's tile is stepped out from it one tile per arc frame.
     */
    static int takeOffX;
    static int takeOffY;
    /**
     * Selected weapon: -1 none; 2, 3 and 4 fire kinds 21, 28 and 39 through fireWeapon; 5 uses a
     * heal charge.
     */
    static byte weapon = -1;
    /**
     * Ticks in a row kind 0 kept the same facing. In mode 9, pushing into a wall for more than 10
     * of them makes it let go of its carrier.
     */
    static int stuck = 0;
    /**
     * Set when a kind-33 variant 8 or 12 with vars[0] >= 0 becomes active, and cleared when one of
     * them is struck.
     */
    static boolean shotFired = false;
    /**
     * Heal uses left for weapon 5. At 0 the heal bit is cleared and the selection falls back to
     * weapon 2 if that is owned.
     */
    static byte healCharges = 0;
    /**
     * Arc heights in pixels for the five launcher flight frames from 52 up, indexed by frameIndex
     * - 52. They are applied when the player jumps out mid-flight.
     */
    public static final int[] jumpOffsetsHigh = new int[]{ -28, -12, 0, -9, -30 };
    /**
     * Arc heights for the flight frames from 38 below 52, indexed by frameIndex - 38.
     */
    public static final int[] jumpOffsetsLow = new int[]{ -28, -9, 15, 9, -6 };
    /**
     * |xDiff| + |yDiff| from the last moveToward. Kind 10 aims again when the player has moved
     * farther away than this.
     */
    int pathDistance = 0;
    /**
     * Index into waveClocks of the kind-41 actor whose turn it is. Mode 3 advances it and mode 8
     * wraps it past 2.
     */
    static byte currentWave = 0;
    /**
     * The three kind-41 actors, indexed by their vars[0]. An entry is set to null when that actor
     * dies.
     */
    static Actor[] waveClocks = new Actor[3];
    static boolean spawnRequested = false;

    /**
     * The arrays match reset, which loops over 15 vars and 4 flags, and pushTrail, which writes up
     * to vars[12].
     */
    public Actor()
    {
        vars = new byte[15];
        flags = new boolean[4];
    }

    /**
     * Switches the actor to another kind's sheet with action 0, grounded, at position 0. Timers,
     * facing and vars keep their values.
     */
    void setType(int kind)
    {
        this.kind = kind;
        anim = Clock.sheets[this.kind];
        action = 0;
        setGrounded(true);
        worldY = 0;
        worldX = 0;
    }

    /**
     * Reads a level record at pos: two skipped bytes, kind, action, flag bits, var count, then x
     * and y in pixels as shorts, eight more skipped bytes, and the vars. Positions are multiplied
     * by 256 into world units; depth is left for activate to set.
     */
    void load(byte[] record, int pos)
    {
        pos += 2;
        kind = record[ pos++ ];
        anim = Clock.sheets[ kind ];

        action = record[ pos++ ];
        byte flagBits = record[ pos++ ];
        this.flags[ 0 ] = (flagBits & 1) != 0;
        this.flags[ 1 ] = (flagBits & 2) != 0;
        this.flags[ 2 ] = (flagBits & 4) != 0;
        this.flags[ 3 ] = (flagBits & 8) != 0;

        // Facing comes from the mirror flag (4 when mirrored, else 1) and from action bit 0 (2
        // when set, else 8). For example, flag bit 1 set with action 3 gives direction 6.
        if (this.flags[ 0 ])
            direction = 4;
        else
            direction = 1;

        if ((action & 1) == 0)
            direction |= 8;
        else
            direction |= 2;

        // After this, flags[3] is true for every loaded actor, whatever the record held.
        if (!this.flags[ 3 ])
            this.flags[ 3 ] = true;

        // varLen bytes are copied into vars, which holds 15, so a record can carry at most 15.
        byte varLen = record[ pos++ ];
        worldX = Clock.readShort( record, pos ) << 8;
        pos += 2;
        worldY = Clock.readShort( record, pos ) << 8;
        // Moves past the two y bytes and eight more, to the first var byte.
        pos += 10;

        if (varLen > 0)
            System.arraycopy( record, pos, vars, 0, varLen );
    }

    /**
     * Writes action, flag bits and position back at the offsets load reads them from. The kind,
     * the var count and the vars in the record are left unchanged.
     */
    void save(byte[] record, int pos)
    {
        // Skips the two leading bytes and the kind byte.
        pos += 3;
        record[ pos++ ] = (byte) action;

        byte flagBits = 0;

        // Rebuilds the layout load decodes: flags[0] to flags[3] as 1, 2, 4 and 8.
        if (this.flags[ 0 ]) flagBits++;

        if (this.flags[ 1 ]) flagBits += 2;

        if (this.flags[ 2 ]) flagBits += 4;

        if (this.flags[ 3 ]) flagBits += 8;

        record[ pos++ ] = flagBits;

        // Skips the var-count byte so that x lands where load reads it.
        pos++;

        // Positions are stored as whole pixels, high byte first. For example, worldX 74565 is
        // pixel 291, written as bytes 1 and 35; the fraction below a pixel is dropped.
        int x = worldX >> 8;

        record[ pos++ ] = (byte)(x >> 8);
        record[ pos++ ] = (byte) x;

        int y = worldY >> 8;
        record[ pos++ ] = (byte)(y >> 8);
        record[ pos++ ] = (byte) y;
    }

    /**
     * Starts an action: resets the timers, the first cell and the frame, and loads the action's
     * velocities. A repeat call with the same action and no reset is ignored unless the facing
     * changed from prevDirection, so per-tick code can call it without restarting the animation.
     */
    void setAction(int action, boolean reset)
    {
        // A facing with bit 2 selects the odd row, so setAction(4) while facing 6 runs action 5.
        if ((direction & 2) != 0) action |= 1;

        if (action == this.action &&
                !reset &&
                prevDirection == direction) return;

        // Kind 11 keeps the mirror flag it already has.
        if (kind != 11) flags[ 0 ] = (direction & 4) != 0;

        stateTimer = 0;
        frameEnded = false;
        this.action = action;
        cellIndex = 0;
        frameTick = 0;
        frameIndex = anim.getCellIndex(this.action, cellIndex);

        loadActionFrame();
    }

    /**
     * Each set bit of cellFlags[action] copies one of the four entries at cellOffsets[action * 4 +
     * i] into velocityX, velocityZ, velocityY and gravity; components whose bit is clear keep
     * their values. Callers run it again to restart motion after code has set velocityX to 0 for a
     * blocked tile.
     */
    void loadActionFrame()
    {
        byte velocityBits = anim.cellFlags[ action ];

        if ((velocityBits & 1) != 0)
        {
            velocityX = anim.cellOffsets[ action << 2 ];

            // The stored horizontal speed is for the unmirrored sprite, so it changes sign with
            // flags[0].
            if (flags[ 0 ]) velocityX = -velocityX;
        }

        if ((velocityBits & 2) != 0) velocityZ = anim.cellOffsets[ (action << 2) + 1 ];

        if ((velocityBits & 4) != 0) velocityY = anim.cellOffsets[ (action << 2) + 2 ];

        if ((velocityBits & 8) != 0) gravity = anim.cellOffsets[ (action << 2) + 3 ];
    }

    /**
     * Draws the current frame relative to the camera, then advances the animation by one tick
     * unless GameCanvas.inGameView is set. Any exception ends the call, so a bad index skips the
     * rest of that tick for this actor.
     */
    void advanceFrame(int cameraX, int cameraY)
    {
        try
        {
            int drawX = (worldX >> 8) - cameraX;
            int drawY = (worldY >> 8) - cameraY;
            anim.drawFrame( drawX, drawY, flags[ 0 ], frameIndex );

            if (GameCanvas.inGameView) return;

            frameTick++;

            // cellData[action] holds a pair per cell, and the second entry is that cell's duration
            // in ticks. With duration 3 the cell is drawn three times before cellIndex moves on.
            if (frameTick < anim.cellData[ action ][ (cellIndex << 1) + 1 ]) return;
            cellIndex++;
            // After the last cell it wraps to 0 and sets frameEnded, which the per-kind code reads
            // as "animation finished".
            if (cellIndex > anim.cellWidths[ action ] - 1)
            {
                cellIndex = 0;
                frameEnded = true;
            }

            frameIndex = anim.getCellIndex(action, cellIndex);
            frameTick = 0;
        } catch (Exception e)
        {
        }
    }

    /**
     * Faces the given actor by comparing positions; null leaves the facing as it was. For example,
     * this at worldX 25600 and depth 20480 facing an actor at 12800 and 30720 gives 1 | 2 = 3.
     */
    void faceToward(Actor actor)
    {
        if (actor == null) return;

        if (worldX > actor.worldX) direction = 1;
        else direction = 4;

        if (depth > actor.depth) direction |= 8;
        else direction |= 2;
    }

    /**
     * Tests whether another actor is inside this actor's hit box. The box bounds come from
     * anim.header and are measured by inBox in this actor's facing frame.
     */
    boolean canReach(Actor actor)
    {
        // Kind 0 in the all-round action 46 or 47 uses a square of plus or minus header[2] around
        // itself, so its box covers every side.
        if (kind == 0 && (action & 254) == 46)
            return inBox( actor, -anim.header[ 2 ], anim.header[ 2 ], -anim.header[ 2 ], anim.header[ 2 ] );

        return inBox( actor, anim.header[ 0 ], anim.header[ 1 ], anim.header[ 3 ], anim.header[ 2 ] );
    }

    /**
     * Brings a loaded or spawned actor into play: restarts its action, makes its spawn height the
     * ground line, finds its tile and sets per-kind start state. A holdsCell set here makes update
     * stamp the actor on its tile from the next tick.
     */
    void activate()
    {
        setAction( action, true );
        // The record's y becomes the ground line. Kinds 10, 25 and 26 then move it or worldY for
        // their own use.
        depth = worldY;
        updateTile();

        switch (kind)
        {
            case 0:
                holdsCell = true;
                // A nonzero stored x means goToStage, or Clock.reset after a checkpoint, left a
                // start tile for this kind. A stored x of 0 cannot be told apart from none.
                if (startTileX[0] != 0)
                {
                    tileX = startTileX[ 0 ];
                    tileY = startTileY[ 0 ];
                    setTileXY( tileX, tileY );
                    worldY = depth;

                    // Cleared so the stored tile is used only once. savedHealth becomes the
                    // health only on that path.
                    startTileX[ 0 ] = 0;
                    health = savedHealth;
                } else
                    health = maxHealth;

                // Each character gets a kind-22 overlay, which syncOverlay keeps on its ground
                // line.
                overlay = spawnChild( 22, 0 );
                Clock.focusOn( this );
                player = this;

                // setMode(0) runs enterModeKind0, which moves the actor onto a free position at
                // its tile.
                setMode( 0 );

                GameCanvas.redrawNeeded = true;
                break;

            case 1:
                holdsCell = true;
                // Health is a fixed 12, not maxHealth, and savedHealth does not apply to this
                // kind.
                health = 12;
                if (startTileX[1] != 0)
                {
                    tileX = startTileX[ 1 ];
                    tileY = startTileY[ 1 ];
                    setTileXY( tileX, tileY );
                    worldY = depth;
                    startTileX[ 1 ] = 0;
                }
                overlay = spawnChild( 22, 0 );
                // Flag 10 on kinds 1 and 2 marks the character as under control. switchCharacter
                // sets it on the character that takes over.
                setFlag( 10, false );
                // mode is set before setMode so that prevMode also becomes 0.
                mode = 0;
                setMode( 0 );
                subState = 0;
                break;

            case 2:
                holdsCell = true;
                health = 12;
                if (startTileX[2] != 0)
                {
                    tileX = startTileX[ 2 ];
                    tileY = startTileY[ 2 ];
                    setTileXY( tileX, tileY );
                    worldY = depth;
                    startTileX[ 2 ] = 0;
                }
                setFlag( 10, false );
                overlay = spawnChild( 22, 0 );
                setMode( 0 );
                break;

            case 3:
                holdsCell = true;
                // vars[3] of 0 keeps the actor in guard mode 2; any other value makes it patrol in
                // mode 3.
                if (vars[ 3 ] == 0) setMode( 2 );
                else setMode( 3 );

                // With flag 0 set, health comes from vars[1]; otherwise it is 3.
                if (flagSet( 0 ))
                    health = vars[ 1 ];
                else health = 3;
                break;

            case 4:
                holdsCell = true;
                // Flag 0 selects the variant whose mode 2 moves it near the player, with vars[1]
                // health. Without it the actor starts in mode 4 with 2 health.
                if (flagSet( 0 ))
                {
                    health = vars[ 1 ];
                    setMode( 2 );
                } else
                {
                    setMode( 4 );
                    health = 2;
                }
                break;

            case 5:
                holdsCell = true;
                subState = 0;
                // vars[3] is the rotation phase for mode 2, and vars[4] the facing restored when
                // leaving mode 1.
                vars[ 3 ] = 0;
                vars[ 4 ] = direction;
                setMode( 2 );
                health = vars[ 1 ];
                break;

            case 6:
                holdsCell = true;
                health = vars[ 1 ];
                setMode( 0 );
                break;

            case 7:
                holdsCell = true;
                subState = 0;
                health = vars[ 0 ];
                setMode( 1 );
                break;

            case 10:
                // Starts 25 pixels (6400 units) above its ground line.
                worldY -= 6400;
                health = vars[ 0 ];
                setMode( 0 );
                break;

            case 11:
                holdsCell = true;
                // The spawn action is kept in vars[0] as a base that enterModeKind11 adds to its
                // actions 0, 6 and 12.
                vars[ 0 ] = (byte) action;
                setMode( 0 );
                subState = 0;
                boundsCheck = 1;
                break;

            case 12:
                holdsCell = true;
                // An actor that is already marked is removed at once. The first activation records
                // the mark, so any later activation removes it.
                if (stage.isMarked( actorId ))
                {
                    release( true );
                    break;
                }
                stage.markCollected( actorId, -1 );
                break;

            case 13:
                setAction( 2, false );
                boundsCheck = 1;
                break;

            case 15:
                holdsCell = true;
                // A marked kind 15 starts in the opened mode 1.
                if (stage.isMarked( actorId ))
                {
                    setMode( 1 );
                    break;
                }
                setMode( 0 );
                break;

            case 16:
                holdsCell = true;
                // Variant index from the spawn action. enterModeKind16 uses it to pick rows
                // (variant * 2), and release uses it to choose the tile value it writes back.
                vars[ 6 ] = (byte)(action >> 1);
                // A marked kind 16 starts open in mode -1; otherwise it starts in the mode stored
                // in vars[0].
                if (stage.isMarked( actorId ))
                {
                    setMode( -1 );
                    break;
                }
                setMode( vars[ 0 ] );
                break;

            case 17:
                holdsCell = true;
                // subState holds the action that follows the transition action 8.
                subState = 8;
                // Spawn actions 0 and 2 walk the waypoints whose count is vars[2]; other actions
                // keep their spawn action.
                if ((action & 254) == 0 || (action & 254) == 2)
                {
                    walkPath( 2, action & 254 );
                }
                boundsCheck = 2;
                break;

            case 18:
                holdsCell = true;
                boundsCheck = 2;

                // Action 4 starts on the waypoint list at vars[0] and has no edge test.
                if ((action & 254) == 4)
                {
                    boundsCheck = 0;
                    walkPath( 0, action & 254 );
                }
                break;

            case 20:
                setAction( 2, true );
                break;

            // Kinds 36, 44 and 45 fall through, so they also get boundsCheck 1.
            case 36:
            case 44:
            case 45:
                holdsCell = true;
            case 21:
            case 31:
                boundsCheck = 1;
                break;

            case 23:
                // The marked check comes after the action is set, so a marked kind 23 is removed
                // during activation.
                setAction( 4, true );

                if (stage.isMarked( actorId ))
                    release( true );
                break;

            case 24:
                boundsCheck = 1;
                holdsCell = true;
                break;

            case 25:
                // prevDirection holds the spawn facing.
                prevDirection = direction;
                // The ground line is set 48 pixels (12288 units) deeper for action 0 and 72 pixels
                // (18432 units) for other actions.
                if ((action & 254) == 0)
                    depth += 12288;
                else
                    depth += 18432;
                boundsCheck = 2;
                break;

            case 26:
                // On stage 1 the actor with id 37 is removed once marked, whatever its action.
                if (Clock.stageIndex == 1 && actorId == 37 && stage.isMarked( actorId ))
                {
                    release( true );
                    break;
                }

                // Marked actors whose action is 34/35, 44/45 or 0 to 3 are removed; other marked
                // ones stay.
                if (stage.isMarked( actorId ) && ((action & 254) == 34 || (action & 254) == 44 || action <= 3))
                {
                    release( true );
                    break;
                }

                // depth is overwritten with a fixed constant. The spawn action moves to subState
                // and the shown action becomes 2; updateKind26 switches on subState.
                depth = 268369920;
                subState = action;
                setAction( 2, true );

                boundsCheck = 2;
                // Variant 12 follows a character and has no edge test.
                if ((subState & 254) == 12)
                    boundsCheck = 0;
                break;

            case 28:
                hitFlag = 1;
                break;

            case 29:
                holdsCell = true;
                direction = 0;
                if (actorId >= 0 && stage.isMarked( actorId ))
                    release( true );
                break;

            case 30:
                setFlag( 7, action != 2 );
                setMode( 0 );
                setAction( 6, true );
                boundsCheck = 2;
                break;

            case 32:
                depth = -1;
                boundsCheck = 2;
                break;

            case 33:
                holdsCell = true;
                // action & 252 picks one of four variants: 0, 4, 8 or 12. Variant 0 holds no cell
                // and takes depth -1.
                subState = action & 252;

                if (subState == 0) { depth = -1; holdsCell = false; }
                else if (subState == 8) {
                    // In variant 8, low action bits above 1 start it with hitFlag set.
                    if ((action & 3) > 1) hitFlag = 1;
                    // An unlit variant with vars[0] >= 0 sets the shared shotFired.
                    if (vars[0] >= 0) shotFired = true;
                }
                else if (subState == 12) {
                    // A marked variant 12 starts lit in its struck action 14.
                    if (stage.isMarked( actorId )) {
                        hitFlag = 1;
                        setAction( 14, true );
                    } else if (vars[0] >= 0)
                        shotFired = true;
                }
                boundsCheck = 2;
                break;

            case 34:
                depth = -1;
                boundsCheck = 2;
                break;

            case 38:
                holdsCell = true;
                break;

            case 41:
                currentWave = 0;
                // Registers itself under its wave index. Entries 1 and 2 are placed 288 pixels
                // (73728 units) deeper.
                waveClocks[vars[0]] = this;
                if (vars[0] != 0) waveClocks[vars[0]].depth += 73728;

                setMode( 0 );
                // Each wave actor takes 4 hits, and reactTo sets the damage to 1.
                health = 4;
                break;

            case 46:
                holdsCell = true;
                setMode( 0 );
                break;

            default:
                break;
        }
    }

    /**
     * Removes the actor in order: its overlay, its tile stamp, then Clock.removeActor. vanish is
     * passed through to removeActor; update passes false when an actor fails the edge test.
     */
    void release(boolean vanish)
    {
        if (overlay != null)
        {
            overlay.release( true );
            overlay = null;
        }

        if (holdsCell)
        {
            // Kind 16 does not simply clear its cell. It writes tile value 1 for variant 3 and 0
            // for other variants, with its facing, through Clock.setTile.
            if (kind != 16)
                Clock.clearTile( tileX, tileY );
            else
                if (vars[6] == 3)
                    Clock.setTile( tileX, tileY, 1, direction );
                else
                    Clock.setTile( tileX, tileY, 0, direction );
        }

        // The removed actor is left in the airborne flag state.
        setGrounded( false );

        Clock.removeActor( this, vanish );
    }

    /**
     * vars entries double as flags. Only values above 0 count as set, so the -1 that reset writes
     * reads as clear.
     */
    boolean flagSet(int idx)
    {
        return vars[ idx ] > 0;
    }

    /**
     * Stores exactly 1 or 0.
     */
    void setFlag(int idx, boolean value)
    {
        if (value) vars[ idx ] = 1;
        else vars[ idx ] = 0;
    }

    /**
     * After this call flags[1] and flags[3] hold opposite values.
     */
    void setGrounded(boolean on)
    {
        flags[ 1 ] = !on;
        flags[ 3 ] = on;
    }

    /**
     * Shows a text line in a popup, taken by index from Clock.altTexts when useAlt is set and from
     * Clock.texts otherwise. withSound plays sound 2 first.
     */
    void showText(boolean withSound, int popupType, int icon, int textIndex, boolean useAlt)
    {
        if (withSound) GameCanvas.playSound(2);
        String line;

        if (useAlt) line = Clock.altTexts[ textIndex ];
        else line = Clock.texts[ textIndex ];

        if (line == "") return;

        GameCanvas.showPopup(popupType, icon, line);
    }

    /**
     * One tick: drops actors that fail the edge test, advances timers, lifts the tile stamp, runs
     * the per-kind step and motion, then stamps again. Motion follows two patterns. Ground kinds
     * add velocityX and velocityZ and pin worldY to depth. Airborne kinds also add gravity to
     * velocityY and move worldY by velocityY + velocityZ.
     */
    void update()
    {
        // boundsCheck 1 tests the ground line and 2 the drawn height. The actor is dropped at once
        // when Clock.inBounds fails.
        if (boundsCheck > 0 && !Clock.inBounds( worldX, boundsCheck == 1 ? depth : worldY, 70 ))
        {
            release( false );
            return;
        }

        stateTimer++;
        modeTimer++;

        // cooldown counts down to 0 and stays there.
        if (cooldown > 0) cooldown--;

        // The stamp is lifted before the kind step, so lookups at the actor's own tile read the
        // ground code (kind 0 tests for code 23 there) instead of its own id. It is stamped again
        // at the new tile at the end.
        if (holdsCell)
        {
            if (kind != 16)
                Clock.clearTile( tileX, tileY );
            else
                if (vars[6] == 3)
                    Clock.setTile( tileX, tileY, 1, direction );
                else
                    Clock.setTile( tileX, tileY, 0, direction );
        }

        switch (kind)
        {
            case 0:
                updateKind0();

                // Gravity is added before the move. A jump with velocityY -2048 and gravity 256
                // rises 1792 units on its first tick.
                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;
                depth += velocityZ;

                // worldY is clamped to the ground line, except during launcher flight (action
                // 40/41), whose arc may cross it.
                if ((action & 254) != 40 && worldY > depth)
                    worldY = depth;

                if (overlay != null) syncOverlay();
                break;

            case 1:
                updateKind1();

                worldX += velocityX;
                worldY += velocityZ;
                depth += velocityZ;

                // A rider in mode 26 or 27 is carried 18 pixels (4608 units) above this actor, 10
                // units deeper, with the same facing.
                if (target != null && (target.mode == 27 || target.mode == 26))
                {
                    target.copyPosition( this );

                    target.worldY = worldY - 4608;
                    target.depth = depth + 10;

                    target.direction = direction;

                    target.setAction( 0, false );
                }

                if (overlay != null) syncOverlay();
                break;

            case 2:
                updateKind2();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;
                depth += velocityZ;

                // Kind 2 is clamped the same way in every action.
                if (worldY > depth)
                    worldY = depth;

                if (overlay != null) syncOverlay();
                break;

            case 3:
                updateKind3();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 4:
                updateKind4();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 5:
                updateKind5();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 6:
                updateKind6();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 7:
                updateKind7();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 9:
                updateKind9();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 10:
                // Kinds 10 and 11 move worldY freely with no clamp; their own steps decide when
                // they land.
                updateKind10();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;

                depth += velocityZ;
                break;

            case 11:
                updateKind11();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;

                depth += velocityZ;
                break;

            case 13:
                updateKind13();
                break;

            case 14:
                // A kind-14 effect is removed when its animation ends.
                if (frameEnded) release( true );
                break;

            case 15:
                updateKind15();
                break;

            case 16:
                updateKind16();
                break;

            case 17:
                updateKind17();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;
                depth += velocityZ;
                break;

            case 18:
                updateKind18();
                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;

                // A kind-18 carrier moves its rider in modes 16, 9 and 5. The rider copies the
                // carrier's position only in actions below 8, but is always kept 10 units deeper.
                if (target != null && (target.mode == 16 || target.mode == 9 || target.mode == 5))
                {
                    if ((action & 254) < 8)
                    {
                        target.copyPosition( this );
                    }

                    target.depth = depth + 10;
                }
                break;

            case 20:
                updateKind20();
                break;

            case 21:
                updateKind21();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 23:
                updateKind23();
                break;

            case 24:
                updateKind24();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;
                depth += velocityZ;
                break;

            case 25:
                updateKind25();
                break;

            case 26:
                updateKind26();
                break;

            case 27:
                updateKind27();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 28:
                updateKind28();
                break;

            case 30:
                updateKind30();
                break;

            case 31:
                updateKind31();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 32:
                updateKind32();
                break;

            case 33:
                updateKind33();
                break;

            case 35:
                updateKind35();
                break;

            case 36:
                updateKind36();

                worldX += velocityX;
                depth += velocityZ;

                // Action 2 floats 26 pixels (6656 units) above the ground line.
                if ((action & 254) == 2)
                {
                    worldY = depth - 6656;
                    break;
                }
                worldY = depth;
                break;

            case 37:
                updateKind37();

                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            case 38:
                updateKind38();

                velocityY += gravity;

                worldX += velocityX;
                worldY += velocityY + velocityZ;
                depth += velocityZ;
                break;

            case 39:
                updateKind39();
                break;

            case 41:
                updateKind41();

                worldX += velocityX;
                worldY += velocityZ;
                depth += velocityZ;

                // In actions 30 to 49 the tile is taken 48 pixels to the side given by flags[0]
                // and 48 pixels deeper, instead of by updateTile, so that cell is the one stamped.
                if (action >= 30 && action <= 49)
                {
                    int offset = flags[ 0 ] ? 48 : -48;
                    int vectorXY = Clock.toTile((worldX >> 8) + offset, (depth >> 8) + 48);
                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;
                    break;
                }
                updateTile();
                break;

            case 42:
                // Kind 42 keeps its spawn velocity and has no gravity.
                worldX += velocityX;
                worldY += velocityZ;
                depth += velocityZ;

                updateTile();

                // The bolt disappears once its drawn position leaves the map.
                if (!Clock.inBounds(worldX, worldY, 0))
                {
                    release(true);
                    return;
                }

                // A hit costs the player 1 health and gives it 30 ticks of cooldown. The spawner
                // (target) is recorded as the attacker.
                if (canReach(player) && player.cooldown <= 0)
                {
                    player.lastAttacker = target;
                    player.health--;
                    player.cooldown = 30;
                    player.setMode(1);
                    GameCanvas.redrawNeeded = true;
                    release(true);
                }

                // With flag 0 clear, which happens after a reflection, the bolt also strikes other
                // actors and disappears on the first one it hits.
                if (!flagSet(0) && attackNearby(0) != null)
                    release( true );
                break;

            case 43:
            case 47:
            case 48:
            case 49:
                updateKind43();
                break;

            case 46:
                updateKind46();
                worldX += velocityX;
                depth += velocityZ;
                worldY = depth;
                break;

            default:
                break;
        }

        // Stamps again only while GameCanvas.currentPage is 2. Kind 16 writes its variant value
        // and facing through placeTile; other kinds write their id through setTileItem.
        if (holdsCell && GameCanvas.currentPage == 2)
        {
            updateTile();

            if (kind != 16)
                Clock.setTileItem( tileX, tileY, actorId );
            else if (vars[6] == 3)
                Clock.placeTile( tileX, tileY, actorId, 1, direction );
            else Clock.placeTile( tileX, tileY, actorId, 0, direction );
        }

        // Kind 0 standing on a stack lets go of its cell after the stamp.
        if (kind == 0 && mode == 23) holdsCell = false;
    }

    /**
     * Records the previous mode, restarts modeTimer and runs the kind's enter hook. It runs even
     * when newMode equals mode, so calling it again restarts that mode.
     */
    void setMode(int newMode)
    {
        modeTimer = 0;

        if (mode == 8 && newMode == 3)
            justChanged = true;
        else justChanged = false;

        prevMode = mode;
        mode = newMode;

        switch (kind)
        {
            case 0:
                enterModeKind0();
                break;

            case 1:
                enterModeKind1();
                break;

            case 2:
                enterModeKind2();
                break;

            case 3:
                enterModeKind3();
                break;

            case 4:
                enterModeKind4();
                break;

            case 5:
                enterModeKind5();
                break;

            case 6:
                enterModeKind6();
                break;

            case 7:
                enterModeKind7();
                break;

            case 10:
                enterModeKind10();
                break;

            case 11:
                enterModeKind11();
                break;

            case 15:
                enterModeKind15();
                break;

            case 16:
                enterModeKind16();
                break;

            case 41:
                enterModeKind41();
                break;

            case 46:
                enterModeKind46();
                break;

            default:
                break;
        }
    }

    /**
     * Applies a hit from attacker and returns whether it counted. Cases that return early handle
     * health themselves; the others set canHit, and the shared tail subtracts damage and sets a
     * 10-tick cooldown.
     */
    boolean reactTo(int damage, Actor attacker)
    {
        boolean canHit = false;
        // lastAttacker is set first because the per-kind handlers read it.
        lastAttacker = attacker;

        switch (kind)
        {
            case 1:
                canHit = reactKind1();
                break;

            case 3:
                // Kinds 21 and 28 stun kind 3 into mode 8 with no damage. Other attackers deal
                // damage unless kind 3 is in modes 9 to 11 or the attacker is kind 39.
                if (lastAttacker.kind != 21 && lastAttacker.kind != 28)
                {
                    if (mode == 9 || mode == 10 || mode == 11 || lastAttacker.kind == 39) return false;
                    setMode( 0 );
                    health -= damage;
                    cooldown = 10;
                } else if (mode != 8)
                {
                    setMode( 8 );
                    return true;
                }
                // Returns true even when the stun was already running, so the attacker counts it
                // as a hit.
                return true;

            case 4:
                // Kind 4 takes damage only from kind 36.
                if (lastAttacker.kind == 36)
                {
                    setMode( 0 );
                    canHit = true;
                }
                break;

            case 5:
                // In mode 2 a hit only stops kind 5 into mode 1. In mode 1 it takes damage from
                // anything but kind 39.
                if (mode == 2)
                {
                    setMode( 1 );
                    canHit = false;
                    break;
                }
                if (mode == 1 && lastAttacker.kind != 39)
                {
                    setMode( 0 );
                    canHit = true;
                }
                break;

            case 6:
                canHit = reactKind6();
                break;

            case 7:
                if (lastAttacker.kind != 21 && mode != 1 && mode != 2)
                {
                    // Kind 39 destroys it at once: a kind-38 child is left, its held target is
                    // removed, and no damage is counted.
                    if (lastAttacker.kind == 39)
                    {
                        GameCanvas.playSound( 11 );
                        spawnChild( 38, 0 );
                        if (target != null)
                            target.release( true );
                        release( true );
                        return false;
                    }

                    // Mode 7 ignores hits.
                    if (mode == 7) return false;

                    health -= damage;
                    cooldown = 10;
                    subState++;

                    // Flag 1 silences the hurt sound and, on death, passes vanish false to
                    // release.
                    if (!flagSet( 1 ))
                        GameCanvas.playSound( 11 );

                    if (health <= 0)
                    {
                        spawnChild( 14, 0 );
                        if (target != null)
                        {
                            target.release( true );
                            target = null;
                        }
                        if (!flagSet( 1 ))
                            release( true );
                        else
                            release( false );
                    } else
                        setMode( 0 );
                    return true;
                }
                return false;

            case 10:
                // Kind 21 does not hurt kind 10.
                if (lastAttacker.kind == 21) return false;

                health -= damage;
                cooldown = 10;

                if (health <= 0)
                {
                    spawnChild( 14, 0 );
                    release( true );
                } else
                    setMode( 5 );
                GameCanvas.playSound( 11 );
                return true;

            case 16:
                // Kind 16 never loses health. A hit only sets its cooldown and may change its mode
                // or show a text.
                cooldown = 10;

                switch (mode)
                {
                    case 0:
                        showText( false, 0, 0, 7, false );
                        break;

                    case 1:
                        boolean ok = true;

                        // The variant in action 10 opens only for kind 28, and variant 6 only for
                        // kind 39.
                        if ((action & 254) == 10 && lastAttacker.kind != 28)
                            ok = false;

                        if (vars[ 6 ] == 6 && lastAttacker.kind != 39)
                            ok = false;

                        if (ok)
                            setMode( 5 );
                        break;

                    case 2:
                        // Mode 2 opens once by using up status bit 0x40. Without that bit, a hit
                        // by the player shows text 8.
                        if ((statusBits[0] & 0x40) != 0)
                        {
                            showText( false, 1, 6, 9, false );
                            setMode( 5 );
                            statusBits[0] &= ~0x40;
                            break;
                        }
                        if (lastAttacker == player) showText( false, 0, 0, 8, false );
                        break;

                    default:
                        break;
                }
                canHit = false;
                break;

            case 24:
                // A kind-28 hit on action 2 moves it to action 4. A kind-31 hit breaks it into a
                // kind-28 child.
                if (lastAttacker.kind == 28 && 2 == (action & 254))
                {
                    setAction( 4, true );
                    break;
                }
                if (lastAttacker.kind == 31)
                {
                    spawnChild( 28, 0 );
                    release( true );
                }
                break;

            case 33:
                // Variant 4 reacts to its first hit with sound 5 and action 4.
                if (subState == 4 && !triggered)
                {
                    if (!triggered)
                    {
                        triggered = true;
                        GameCanvas.playSound(5);
                    }
                    setAction(4, true);
                    break;
                }

                // Variants 8 and 12 react only to attackers with hitFlag bit 1 set, and variant 12
                // only while not yet triggered.
                if (subState != 8 && (subState != 12 || triggered) || (attacker.hitFlag & 1) == 0)
                    break;

                hitFlag = 1;

                if (!triggered)
                {
                    triggered = true;
                    GameCanvas.playSound(5);
                }
                // Striking a lit target clears the shared shotFired.
                shotFired = false;

                // Variant 8 goes to action 10 and can be struck again. Variant 12 ends in action
                // 14 and records its mark.
                if (subState == 8)
                {
                    setAction( 10, true );
                    break;
                }
                setAction( 14, true );
                stage.markCollected( actorId, -1 );
                break;

            case 35:
                // A chain segment passes the hit to its target and disappears. The tail (action 2)
                // yields only to kind 39; other segments yield only to a hit passed on by the
                // segment behind (kind 35). So a kind-39 hit on the tail travels up the chain to
                // the kind-5 head, whose reactTo ends its mode 2.
                if (((action & 254) == 2 && lastAttacker.kind == 39)
                        || ((action & 254) == 0 && lastAttacker.kind == 35))
                {
                    target.reactTo( damage, this );
                    canHit = false;
                    release( true );
                }
                break;

            case 36:
                // Only kind 0, kind 31 or a null attacker affect kind 36.
                if (lastAttacker != null && lastAttacker.kind != 0 && lastAttacker.kind != 31)
                    break;

                // Facings that add up to 15 are exact opposites (9 and 6, 12 and 3). A head-on hit
                // turns the shot around and sets flag 0, which makes updateKind36 strike other
                // actors instead of the player.
                if ((action & 254) == 2 && direction + lastAttacker.direction == 15)
                {
                    direction = lastAttacker.direction;
                    setAction( 2, true );
                    setFlag( 0, true );
                }

                canHit = true;
                break;

            case 38:
                if (lastAttacker.kind == 21)
                {
                    canHit = true;
                    direction = lastAttacker.direction;
                    setFlag( 1, true );
                    // It slides (action 6) only when the tile ahead is not a slope, not code 0,
                    // and not taken by an actor unless this one is 20 or more pixels above the
                    // ground.
                    int tile = codeAhead();
                    if (!Clock.isSlope( tile ) && ((tile & 0x80) == 0 || distanceToGround() >= 20) && tile != 0)
                    {
                        setAction( 6, true );
                    }
                }
                break;

            case 41:
                // Every hit on kind 41 counts as 1 damage.
                damage = 1;
                canHit = reactKind41();
                break;

            case 42:
                // A kind-21 hit turns a flying bolt back and clears flag 0, so the bolt can then
                // strike other actors.
                if ((action & 254) == 0 && lastAttacker.kind == 21)
                {
                    velocityX = -velocityX;
                    velocityZ = -velocityZ;
                    setFlag( 0, false );
                    canHit = true;
                }
                break;

            default:
                break;
        }

        if (canHit)
        {
            health -= damage;
            cooldown = 10;
        }

        return canHit;
    }

    /**
     * Hits the first actor in Clock.actors that this actor can reach, that has no cooldown and is
     * not kind 0, and whose reactTo accepts the hit. Kind 1 can be hit only by kind 21. Returns
     * that actor, or null.
     */
    Actor attackNearby(int dmg)
    {
        for (int i = 0; i < Clock.actorCount; i++)
        {
            Actor found = Clock.actors[i];

            // reactTo runs before the kind != 28 test. A kind-28 blast therefore applies its hit
            // to every actor it can reach, and the call still returns null.
            if (found != this && canReach(found) && found.cooldown <= 0 && found.kind != 0
                    && (found.kind != 1 || kind == 21) && found.reactTo(dmg, this) && kind != 28)
                return found;
        }

        return null;
    }

    /**
     * Deals 1 damage to the player with 30 ticks of cooldown and puts it in hurt mode 1. force
     * skips the reach test. The player is not hurt in modes 14 and 28 or while its cooldown is
     * above 0.
     */
    boolean hurtPlayer(boolean force)
    {
        if (player.cooldown <= 0 && player.mode != 14 && player.mode != 28)
        {
            if (!force && !canReach(player))
                return false;

            player.lastAttacker = this;
            player.health--;
            player.cooldown = 30;

            // In launcher mode 24 the player is first put back on a free position at its tile.
            if (player.kind == 0 && player.mode == 24)
                player.setTileXY( player.tileX, player.tileY );

            player.setMode( 1 );
            GameCanvas.redrawNeeded = true;

            return true;
        }
        return false;
    }

    /**
     * Copies the position only; velocities, tile and facing stay as they were.
     */
    void copyPosition(Actor from)
    {
        worldX = from.worldX;
        depth = from.depth;
        worldY = from.worldY;
    }

    /**
     * Both ends are inclusive. For example, randomRange(-4, 4) takes a non-negative value modulo 9
     * and adds -4, giving -4 to 4.
     */
    public static int randomRange(int start, int end)
    {
        return Math.abs(GameCanvas.random.nextInt()) % (end - start + 1) + start;
    }

    /**
     * Returns the actor to a blank state, with -1 in vars, action, mode, prevMode, health and
     * prevTile. Position, kind, anim and actorId are left alone, and overlay is dropped without
     * being released.
     */
    void reset()
    {
        for (int i = 0; i < 4; i++)
            flags[i] = false;

        for (int i = 0; i < 15; i++)
            vars[i] = -1;

        velocityX = velocityY = velocityZ =
                gravity = 0;

        target = null;
        health = -1;
        modeTimer = 0;

        action = -1;
        stateTimer = 0;
        direction = 0;

        prevTile = -1;

        holdsCell = false;
        mode = -1;
        prevMode = -1;

        overlay = null;
        hitFlag = 0;

        triggered = false;
        patrolIndex = 0;
        lastAttacker = null;

        subState = 0;
        boundsCheck = 0;
        cooldown = 0;
    }

    /**
     * Height above the ground line in pixels, minus the velocityY still to be applied. For
     * example, depth 25600, worldY 20480 and velocityY -512 give 22.
     */
    int distanceToGround()
    {
        return (depth - worldY - velocityY) >> 8;
    }

    /**
     * Sets the facing from the low four key bits held last tick and starts moveAction; returns
     * false when no direction key is held. Keys 1 and 8 set direction bit 1 (else 4), and keys 1
     * and 4 set bit 8 (else 2). So key 1 alone gives 9, key 2 gives 6, key 4 gives 12 and key 8
     * gives 3.
     */
    boolean readMoveInput(int moveAction)
    {
        if ((GameCanvas.previousKeys & 15) == 0) return false;

        if ((GameCanvas.previousKeys & 9) != 0) direction = 1;
        else direction = 4;

        if ((GameCanvas.previousKeys & 5) != 0) direction |= 8;
        else direction |= 2;

        // Flag 12, set by trySlopeSlide for the current tick, stops the slide action from being
        // replaced.
        if (!flagSet( 12 )) setAction( moveAction, false );

        return true;
    }

    /**
     * Measures the tile gap to targetX and targetY on the two rotated axes and checks that each is
     * within range. For example, tile (10, 4) with target (12, 6) gives 0 along and 2 across, so
     * range 2 passes and range 1 fails.
     */
    boolean reachedTarget(int range)
    {
        return (Math.abs(((tileX - tileY) - (targetX - targetY)) >> 1) <= range) &&
                (Math.abs(((targetX + targetY) - (tileX + tileY)) >> 1) <= range);
    }

    // follows the target chain to the last actor in it, the top of a pile
    Actor topOf(Actor actor)
    {
        while (actor.target != null)
            actor = actor.target;

        return actor;
    }

    /**
     * Spawns a child of childKind at this actor's position and facing and starts childAction.
     * Returns null when Clock.spawnActor returns null.
     */
    Actor spawnChild(int childKind, int childAction)
    {
        Actor child = Clock.spawnActor( childKind, false );

        if (child != null)
        {
            // Kinds 43 and 47 start 20 pixels above the ground line instead of at this actor's
            // height; kind 47 is also one unit deeper.
            if (childKind == 43)
            {
                child.worldX = worldX;
                child.depth = depth;
                child.worldY = ((worldY >> 8) - 20) << 8;
            }
            else if (childKind == 47)
            {
                child.worldX = worldX;
                child.depth = depth + 1;
                child.worldY = ((worldY >> 8) - 20) << 8;
            } else child.copyPosition( this );

            child.direction = direction;

            // Kinds 29 and 22 get facing 0 whatever the parent faces.
            if (childKind == 29 || childKind == 22) child.direction = 0;

            child.setAction( childAction, true );
        }
        return child;
    }

    // tile codes with bit 0x80 set hold an actor id in the upper bits
    Actor actorFromCode(int code)
    {
        // Codes without bit 0x80 are plain ground. With it, code >> 8 is the actorId that
        // Clock.findActor looks up.
        if ((code & 0x80) == 0) return null;
        return Clock.findActor( code >> 8 );
    }

    /**
     * Blocked when the next tile holds an actor or is not walkable.
     */
    boolean isBlockedAhead()
    {
        int code = codeAhead();
        return (code & 0x80) != 0 || !Clock.isWalkable(code);
    }

    /**
     * True if either of the next two tiles holds an actor or is not walkable. The second tile is
     * read only when the first is clear.
     */
    boolean blockedTwoAhead()
    {
        int code = codeAhead();

        if ((code & 0x80) == 0 && Clock.isWalkable( code ))
        {
            code = codeTwoAhead();

            if ((code & 0x80) == 0 && Clock.isWalkable( code )) return false;
            return true;
        }

        return true;
    }

    /**
     * Finds the next tile in the facing. On a slope tile the y coordinate moves by slopeOffset *
     * 6, negated when the facing has bit 8. For example, offset 2 while facing 6 returns y + 12.
     */
    int stepOnSlope()
    {
        int vectorXY = Clock.stepTile(tileX, tileY, direction);

        int x = vectorXY >> 16;
        int y = vectorXY & 65535;
        int code = Clock.codeAt(x, y);

        int offset;

        if (Clock.isSlope(code))
        {
            offset = Clock.slopeOffset( code );

            if ((direction & 8) != 0) offset = -offset;
        } else
            offset = 0;

        return (x << 16) + (y + offset * 6);
    }

    /**
     * Returns the first actor of that kind in Clock.actors order, or null.
     */
    Actor findByKind(int kind)
    {
        for (int i = 0; i < Clock.actorCount; i++)
        {
            if (Clock.actors[i].kind == kind)
            {
                return Clock.actors[i];
            }
        }
        return null;
    }

    /**
     * Picks the next patrol waypoint and starts action. vars[idx] holds the waypoint count and
     * vars[idx + 1 + patrolIndex] the waypoint. Its low six bits are a distance, doubled into
     * tiles; bit 128 makes the x step negative (facing bit 1, else 4) and bit 64 the y step
     * (facing bit 8, else 2).
     */
    void walkPath(int idx, int action)
    {
        // Just after a mode 8 to 3 change, the current target is kept and the flag is cleared, so
        // the leg that was cut off is resumed.
        if (!justChanged) {
            byte waypoint = vars[ idx + 1 + patrolIndex ];

            if (justChanged)
                justChanged = false;

            // For example, waypoint 133 is distance 5, so 10 tiles. Bit 128 gives x -10 with
            // facing bit 1, and bit 64 clear gives y +10 with bit 2. The facing is 3 and the
            // target is (tileX - 10, tileY + 10).
            int row = (waypoint & 63) << 1;
            int col = row;

            if ((waypoint & 128) != 0) {
                direction = 1;
                col = -col;
            } else direction = 4;

            if ((waypoint & 64) != 0) {
                direction |= 8;
                row = -row;
            } else direction |= 2;

            targetY = row + tileY;
            targetX = col + tileX;
            // patrolIndex goes back to 0 after the last waypoint.
            patrolIndex++;
            patrolIndex %= vars[ idx ];
        } else justChanged = false;

        setAction( action, true );
    }

    /**
     * Tile offset of target from this actor on the same rotated axes as inBox and reachedTarget,
     * before any flip for facing.
     */
    int offsetAlong(Actor target) { return (target.tileX - target.tileY) - (tileX - tileY) >> 1; }

    int offsetAcross(Actor target) { return (tileX + tileY) - (target.tileX + target.tileY) >> 1; }

    /**
     * Turns to walk toward target along one of the two tile axes and starts action. Returns false,
     * with the old facing restored, when no way is open. targetX and targetY become the point on
     * the chosen axis level with the target, so reachedTarget tells callers when to turn again.
     */
    boolean moveToward(int moveSpeed, int action, Actor target)
    {
        byte oldDir = direction;
        boolean skip = false;

        int xDiff = offsetAlong(target);
        int yDiff = offsetAcross(target);

        targetX = target.tileX;
        targetY = target.tileY;

        int flipBits;

        // First picks the diagonal toward the target. flipBits is the bit pair to flip if that way
        // is blocked: 5 flips the horizontal bits and 10 the depth bits.
        if (yDiff > 0)
        {
            if (xDiff > 0)
            {
                flipBits = 5;
                direction = 12;
            } else
            {
                flipBits = 10;
                direction = 3;
            }
        } else if (xDiff > 0)
        {
            flipBits = 10;
            direction = 12;
        } else
        {
            flipBits = 5;
            direction = 3;
        }

        // When one axis is already within moveSpeed, it walks only along the other axis and does
        // not try the other way if that is blocked.
        if (Math.abs( xDiff ) <= moveSpeed)
        {
            direction = yDiff > 0 ? (byte) 9 : (byte) 6;
            skip = true;
        } else if (Math.abs( yDiff ) <= moveSpeed)
        {
            direction = xDiff > 0 ? (byte) 12 : (byte) 3;
            skip = true;
        }

        // Kinds 10 and 0 ignore blocking and turn only when code 30 is ahead.
        if (kind != 10 && kind != 0)
        {
            // If the chosen facing is blocked within two tiles, it switches to the other axis (12
            // or 3 becomes 9 or 6). For example, xDiff 5 and yDiff 3 first choose 12, then 9 if 12
            // is blocked.
            if (blockedTwoAhead())
            {
                direction ^= flipBits;

                if (blockedTwoAhead() || skip)
                {
                    direction = oldDir;
                    return false;
                }
            }
        } else
        {
            if (codeAhead() == 30)
                direction ^= flipBits;
        }

        // For facings 9 and 6 the target point lies yDiff tiles off on both coordinates; for 12
        // and 3 it lies xDiff off with opposite signs. With yDiff 3 and facing 9 the target is
        // (tileX - 3, tileY - 3).
        if (direction == 9 || direction == 6)
        {
            targetX = tileX - yDiff;
            targetY = tileY - yDiff;
        } else if (direction == 12 || direction == 3)
        {
            targetX = tileX + xDiff;
            targetY = tileY - xDiff;
        }

        pathDistance = Math.abs( xDiff ) + Math.abs( yDiff );

        // prevDirection keeps the old facing so that setAction restarts the action for the new
        // one.
        if (direction != oldDir)
            prevDirection = oldDir;

        setAction( action, false );
        return true;
    }

    // tests whether a lies in a box relative to this actor's facing
    boolean inBox(Actor a, int minX, int maxX, int minY, int maxY)
    {
        // x and y are the offsets on the rotated tile axes. For facings 12 and 3 they swap, and
        // bits 2 and 4 negate them, so one set of bounds gives the same box for any facing.
        int x = ((a.tileX - a.tileY) - (tileX - tileY)) >> 1;
        int y = ((tileX + tileY) - (a.tileX + a.tileY)) >> 1;

        if (direction == 12 || direction == 3)
        {
            int tmp = x;
            x = y;
            y = tmp;
        }

        if ((direction & 2) != 0) y = -y;
        if ((direction & 4) != 0) x = -x;
        // The bounds are inclusive.
        if (y < minY || y > maxY || x < minX || x > maxX)
        {
            return false;
        }
        return true;
    }

    /**
     * vars[firstVar..firstVar+3] hold minX, maxX, minY and maxY in the facing frame.
     */
    boolean playerInVarBox(int firstVar)
    {
        return inBox( player, vars[ firstVar ], vars[ firstVar + 1 ], vars[ firstVar + 2 ], vars[ firstVar + 3 ] );
    }

    /**
     * Gives this actor a kind-22 overlay running overlayAction.
     */
    void attachOverlay(int overlayAction)
    {
        overlay = spawnChild( 22, overlayAction );
    }

    /**
     * Keeps the overlay at the owner's x on its ground line, one pixel shallower, whatever the
     * owner's height.
     */
    void syncOverlay()
    {
        overlay.worldX = worldX;
        overlay.depth = overlay.worldY = depth - 256;
    }

    int codeNear()
    {
        // Tile code at Clock.stepNear's step in the facing. Movement code reads it as the ground
        // being walked onto.
        int vectorXY = Clock.stepNear(tileX, tileY, direction);
        return Clock.codeAt(vectorXY >> 16, vectorXY & 65535);
    }

    /**
     * Tile code one Clock.stepTile step in the facing.
     */
    int codeAhead()
    {
        int vectorXY = Clock.stepTile(tileX, tileY, direction);
        return Clock.codeAt(vectorXY >> 16, vectorXY & 65535);
    }

    /**
     * Tile code two Clock.stepTile steps in the facing, used for look-ahead past the next tile.
     */
    int codeTwoAhead()
    {
        int vectorXY = Clock.stepTile(tileX, tileY, direction);
        vectorXY = Clock.stepTile(vectorXY >> 16, vectorXY & 65535, direction);

        return Clock.codeAt(vectorXY >> 16, vectorXY & 65535);
    }

    /**
     * Clock.nearestFree turns a tile into a packed free pixel position, which is multiplied by 256
     * into worldX and depth. worldY is left alone, so callers that need the actor on the ground
     * set worldY = depth afterward.
     */
    void setTileXY(int x, int y)
    {
        int freeXY = Clock.nearestFree( x, y );
        worldX = (freeXY >> 16) << 8;
        depth = (freeXY & 65535) << 8;
    }

    /**
     * Reverses the facing (15 - direction) to test the tile behind, stops ground motion if that
     * tile is blocked, and restores the facing. Knockback modes use it because they move backward.
     */
    void stopIfBehindBlocked()
    {
        direction = (byte)(15 - direction);

        if (isBlockedAhead()) velocityZ = velocityX = 0;

        direction = (byte)(15 - direction);
    }

    /**
     * Takes the tile from the pixel x and the ground line, so height does not change the tile.
     */
    void updateTile()
    {
        int vectorXY = Clock.toTile(worldX >> 8, depth >> 8);
        tileX = vectorXY >> 16;
        tileY = vectorXY & 65535;
    }

    /**
     * Pulls loose kind-11 piles next to this cell onto it, unless the cell already holds an actor.
     * The facing steps through 12, 6, 3 and 9, and each step checks the tile ahead. A pile with
     * nothing on it (target null) is moved to this actor's position, with its ground line at this
     * actor's height. direction ends at 9.
     */
    void liftAdjacentPiles()
    {
        if ((Clock.codeAt(tileX, tileY) & 0x80) != 0) return;

        direction = 9;

        Actor actor;
        for (int i = 0; i < 4; i++)
        {
            // Rotates the four facing bits right by one; for example 9 (1001) becomes 12 (1100).
            direction = (byte) ((((direction << 4) + direction) >> 1) & 15);
            int code = codeAhead();

            if ((code & 0x80) != 0)
            {
                actor = Clock.findActor( code >> 8 );

                if (actor != null && actor.kind == 11 && actor.target == null)
                {
                    actor.copyPosition( this );
                    actor.depth = actor.worldY;
                }
            }
        }
    }

    /**
     * Picks a random tile around the player: one of four corners, range away on both coordinates,
     * then moved by offset along that corner's side. Returns (x << 16) + y with y masked to 16
     * bits.
     */
    int randomTileNearPlayer(int minRange, int maxRange, int offsetFrom, int offsetTo)
    {
        int range = randomRange(minRange, maxRange);
        int offset = randomRange(offsetFrom, offsetTo);
        int corner = randomRange(0, 3);

        int x, y;

        // For example, corner 1 with range 3 and offset 2 gives (px + 5, py - 1).
        if (corner == 0) { x = player.tileX - range; y = player.tileY - range; x += offset; y -= offset; }
        else if (corner == 1) { x = player.tileX + range; y = player.tileY - range; x += offset; y += offset; }
        else if (corner == 2) { x = player.tileX - range; y = player.tileY + range; x -= offset; y -= offset; }
        else { x = player.tileX + range; y = player.tileY + range; x -= offset; y += offset; }

        return (x << 16) + (y & 65535);
    }

    /**
     * Hands control to the first actor of kindToSwap. Fails on ground code 23 or when no such
     * actor exists, and returns true with no change when that kind is already the player. The old
     * character is parked (kind 0 in mode 26, kinds 1 and 2 idle with flag 10 cleared) and the new
     * one gets the camera.
     */
    boolean switchCharacter(int kindToSwap)
    {
        Actor newPlayer;
        if (Clock.codeAt(player.tileX, player.tileY) == 23) return false;

        if (kindToSwap == player.kind)
            return true;

        newPlayer = findByKind(kindToSwap);

        if (newPlayer == null)
            return false;

        GameCanvas.resetKeyState();

        if (player.kind == 0)
            player.setMode( 26 );
        else if (player.kind == 1)
        {
            player.setAction( 0 + player.subState, true );
            player.setFlag(10, false);
        } else
        {
            player.setAction( 0, true );
            player.setFlag(10, false);
        }

        player = newPlayer;
        Clock.focusOn( player );
        GameCanvas.redrawNeeded = true;

        if (newPlayer.kind == 0)
        {
            // Kind 0 resumes its parked prevMode, except that mode 5, or flag 11 with nothing
            // carried, falls back to mode 0.
            if (player.prevMode == 5 || (player.flagSet(11) && player.target == null)) player.prevMode = 0;

            player.setMode( player.prevMode );
        }
        else player.setFlag(10, true);

        // Clears any scrolling text left by the previous character.
        GameCanvas.scrollingCredits = false;
        GameCanvas.pageTimer = 0;

        GameCanvas.scrollText = null;

        return true;
    }

    /**
     * Hazard that hurts the player within a box of plus or minus vars[0] and 18 pixels of height.
     * In actions 0 and 2 it walks its waypoints; in actions 4 and 6 it waits vars[1] ticks before
     * its next step.
     */
    void updateKind17()
    {
        if (Math.abs( worldY - player.worldY ) < 4608 &&
                inBox( player, -vars[ 0 ], vars[ 0 ], -vars[ 0 ], vars[ 0 ] ))
            hurtPlayer(true);

        updateTile();

        // It holds a cell only while it is on the ground.
        holdsCell = worldY >= depth;

        switch (action & 254)
        {
            case 0:
            case 2:
                if (reachedTarget( 1 ))
                {
                    walkPath( 2, action & 254 );
                }
                break;

            case 4:
                // stateTimer restarts at each setAction, so this exact comparison fires once per
                // action.
                if (stateTimer == vars[ 1 ])
                {
                    setAction( 8, true );
                    subState = 6;
                }
                break;

            case 6:
                if (stateTimer == vars[ 1 ])
                {
                    worldY = depth;
                    setAction( 10, true );
                }
                break;

            // Action 8 is a short transition: after 8 ticks it switches to the action held in
            // subState.
            case 8:
                if (stateTimer > 8)
                    setAction( subState, true );
                break;

            default:
                break;
        }
    }

    /**
     * Carrier: lets a jumping player that comes down over it ride, then runs its action cycle.
     * Actions 6 to 12 form a loop of waiting, carrying and throwing the rider off.
     */
    void updateKind18()
    {
        updateTile();

        // A rider whose target no longer points back is forgotten.
        if (target != null && target.target != this)
            target = null;

        int state = action & 254;

        // This actor must be inside the player's facing box (plus or minus 6 across, 1 to 6 on the
        // other axis), no higher than the player, with the player jumping (mode 13).
        if (state != 6 && player.inBox(this, -6, 6, 1, 6) && distanceToGround() <= player.distanceToGround() &&
                target == null && player.mode == 13)
        {
            // Action 2 carries only kind 0. For any other player the rest of this tick is skipped.
            if (state == 2 && player.kind != 0) return;

            target = player;
            player.target = this;

            // Action 2 carries the player in mode 9 with flag 13; other actions carry it in mode
            // 16.
            if (state != 2)
            {
                player.setMode( 16 );
            }
            else
            {
                player.setFlag( 13, true );
                player.setMode( 9 );
            }
        }

        switch (state)
        {
            case 0:
                if (stateTimer > 20)
                {
                    walkPath( 0, 4 );
                }
                break;

            case 2:
                // Action 2 stops when the player is hurt. Meeting a nonzero tile ahead, it stops
                // and moves to the tile Clock.regionAt returns.
                if (player.mode == 1)
                    velocityZ = velocityX = 0;

                if (codeAhead() != 0)
                {
                    velocityZ = velocityX = 0;

                    int vectorXY = Clock.regionAt(tileX, tileY);

                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;

                    setTileXY(tileX, tileY);
                }
                break;

            case 4:
                if (reachedTarget( 0 ))
                {
                    setAction( 0, true );
                }
                break;

            case 6:
                if (stateTimer > 50)
                {
                    setAction( 8, true );
                }
                break;

            case 8:
                if (target != null)
                {
                    setAction( 10, true );
                }
                break;

            case 10:
                if (stateTimer > 20)
                    setAction( 12, true );
                break;

            case 12:
                if (stateTimer > 20) {
                    setAction( 6, true );
                    if (target != null && target.mode == 16) {
                        // Throwing off a rider in mode 16 marks a fall (savedHealth -1) and shows
                        // page 16.
                        savedHealth = -1;
                        // stateTimer is 50 after the reset, so action 6, which waits for more than
                        // 50 ticks, moves on after one more tick.
                        stateTimer += 50;
                        GameCanvas.instance.showPage( 16 );
                    }
                    target = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Enter hook for kind 5. Mode 0 is the hurt reaction, 1 the stopped state, 2 a rotating attack
     * with a new chain, and 3 the walk back.
     */
    void enterModeKind5()
    {
        switch (mode)
        {
            case 0:
                // 15 - lastAttacker.direction faces the attacker. That facing is kept in vars[5]
                // for mode 3.
                direction = (byte)(15 - lastAttacker.direction);
                targetX = tileX;
                targetY = tileY;
                vars[ 5 ] = direction;
                setAction( 6, true );
                GameCanvas.playSound( 11 );
                break;

            case 1:
                vars[ 4 ] = direction;
                direction = 6;
                setAction( 0, true );
                break;

            case 2:
                direction = vars[ 4 ];
                setAction( 2, false );
                // A new chain of four segments is spawned each time mode 2 starts.
                spawnChain();
                break;

            case 3:
                direction = vars[ 5 ];
                setAction( 4, false );
                break;

            default:
                break;
        }
    }

    /**
     * cooldown is set to 10 each tick outside mode 1, so attackNearby skips kind 5. In mode 2 hits
     * reach it only through reactTo calls passed up its chain.
     */
    void updateKind5()
    {
        updateTile();
        cooldown = 10;

        switch (mode)
        {
            case 0:
                stopIfBehindBlocked();

                // After 10 ticks a dead kind 5 leaves a kind-14 child; a living one walks back in
                // mode 3.
                if (modeTimer > 10)
                {
                    if (health <= 0)
                    {
                        spawnChild( 14, 0 );
                        release( true );
                        break;
                    }
                    setMode( 3 );
                }
                break;

            case 1:
                cooldown = 0;

                // Stays stopped for 100 ticks before starting a new chain in mode 2.
                if (modeTimer >= 100)
                    setMode( 2 );
                break;

            case 2:
                hurtPlayer(false);

                subState++;

                // Every 15 ticks the facing takes one step of an 8-phase pattern kept in vars[3].
                // Phases other than 3 and 7 rotate it, and phases 4 to 6 then reverse it.
                if (subState == 15)
                {
                    subState = 0;
                    int phase = vars[ 3 ];

                    if (++phase == 8) phase = 0;

                    if (phase % 4 != 3)
                        direction = (byte)((((direction << 4) + direction) >> 1) & 15);
                    if (phase > 3 && phase != 7) direction = (byte)(15 - direction);

                    setAction( 2, true );

                    vars[ 3 ] = (byte) phase;
                }
                break;

            case 3:
                // targetX and targetY were set to the tile where it was hit, so reaching that tile
                // ends the walk back.
                if (reachedTarget( 1 ))
                    setMode( 2 );
                break;

            default:
                break;
        }
    }

    // spawns a chain of four kind-35 segments, each following the previous one
    void spawnChain()
    {
        Actor prev = this;

        for (int i = 0; i < 4; i++)
        {
            Actor segment;
            // Only the fourth segment holds its cell and uses action 2.
            if (i == 3)
            {
                segment = prev.spawnChild( 35, 2 );
                segment.holdsCell = true;
            } else
            {
                segment = prev.spawnChild( 35, 0 );
                segment.holdsCell = false;
            }

            segment.target = prev;
            // Every segment stores the head's actorId so it can be released once the head is
            // collected.
            segment.vars[ 0 ] = (byte) actorId;

            // Each segment is placed 6 pixels (1536 units) from the one before, on the sides given
            // by that one's facing bits.
            if ((prev.direction & 8) != 0) segment.depth += 1536;
            else
                segment.depth -= 1536;

            if ((prev.direction & 1) != 0) segment.worldX += 1536;
            else
                segment.worldX -= 1536;

            // Three pushes fill the trail with the segment's own start, so it stays in place for
            // its first ticks before it follows.
            segment.pushTrail(segment);
            segment.pushTrail(segment);
            segment.pushTrail(segment);

            // 40 ticks of cooldown keep a new segment from being hit at once.
            segment.cooldown = 40;
            prev = segment;
        }
    }

    /**
     * Chain segment: hurts the player and disappears once the head's id is marked. Each tick it
     * moves to the oldest of the three positions in its trail, then records the leader's current
     * one, so it follows three ticks behind.
     */
    void updateKind35()
    {
        updateTile();

        hurtPlayer(false);

        if (Clock.isMarked( vars[ 0 ] ))
        {
            release( true );
            return;
        }

        // Rebuilds world units from the stored pixel bytes. For example, bytes 1 and 35 give pixel
        // 291 and worldX 74496.
        worldX = ((vars[ 1 ] & 255) << 8) + (vars[ 2 ] & 255);
        worldX <<= 8;

        depth = ((vars[ 3 ] & 255) << 8) + (vars[ 4 ] & 255);
        depth <<= 8;
        worldY = depth;

        pushTrail(this.target);
    }

    // shifts the recorded positions and appends the leader's current one
    void pushTrail(Actor leader)
    {
        // vars[5..12] move down to vars[1..8], dropping the oldest record. vars[0] keeps the
        // head's id.
        System.arraycopy( vars, 5, vars, 1, 8 );

        // Each record is four bytes: x and depth as 16-bit pixel values, high byte first.
        vars[ 9 ] = (byte)(leader.worldX >> 16);
        vars[ 10 ] = (byte)((leader.worldX & 65280) >> 8);

        vars[ 11 ] = (byte)(leader.depth >> 16);
        vars[ 12 ] = (byte)((leader.depth & 65280) >> 8);
    }

    /**
     * Enter hook for a stackable pile. Mode 0 rests, 1 is being lifted, 2 is carried above the
     * carrier, and 4 drops onto the tile ahead, stacking on a pile already there. Only a pile at
     * the bottom of a stack (subState 0 or less) holds a cell.
     */
    void enterModeKind11()
    {
        holdsCell = false;

        switch (mode)
        {
            case 0:
                setAction( 0 + vars[ 0 ], false );
                holdsCell = subState <= 0;
                break;

            case 1:
                direction = target.direction;
                setAction( 6 + vars[ 0 ], false );
                // Flag 1 means it sat on another pile whose id is in vars[1]; lifting it unlinks
                // that pile.
                if (flagSet( 1 ))
                {
                    Clock.findActor( vars[ 1 ] ).target = null;
                    vars[ 1 ] = -1;
                }
                break;

            case 2:
                // Carried 40 pixels (10240 units) above the carrier and one pixel deeper.
                copyPosition( target );
                depth += 256;
                worldY -= 10240;

                setAction( 0 + vars[ 0 ], false );
                break;

            case 4:
            {
                int vectorXY;
                // Flag 1 here means the carrier was hit, so the pile drops on the carrier's own
                // tile. Otherwise it drops on the tile ahead, with slopes allowed for.
                if (flagSet( 1 ))
                {
                    vectorXY = (target.tileX << 16) + target.tileY;
                    vars[ 1 ] = -1;
                } else
                    vectorXY = target.stepOnSlope();

                int newTileX = vectorXY >> 16;
                int newTileY = vectorXY & 65535;

                setTileXY( newTileX, newTileY );

                // Starts at the carrier's hand height, 40 pixels plus 12 per level the carrier
                // stands on. targetY is where it will settle.
                worldY = depth - carryLevel * 3072 - 10240;
                targetY = depth;

                subState = 0;

                Actor below = actorFromCode(Clock.codeAt(newTileX, newTileY));

                // Dropped on a pile, it stacks on that stack's top: one level higher, with targetY
                // raised 12 pixels per level. For example, a top at level 1 gives subState 2 and
                // targetY 6144 units above the ground line.
                if (below != null && below.kind == 11)
                {
                    Actor top = topOf(below);
                    subState = top.subState + 1;
                    targetY -= subState * 12 << 8;
                    // depth is set 128 units beyond the top's.
                    depth = top.depth + 128;

                    top.target = this;
                    vars[ 1 ] = (byte) top.actorId;
                }

                direction = target.direction;
                target = null;

                setAction( 12 + vars[ 0 ], false );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Per-tick pile logic: watches for the player landing on top, follows a carrier, and settles
     * after a drop.
     */
    void updateKind11()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                if (target == null)
                {
                    // A falling kind-0 player within 12 pixels and in the same region gets on top,
                    // in mode 23.
                    if (player.kind == 0 && player.velocityY > 0 && player.distanceToGround() < 12
                            && Clock.regionAt(tileX, tileY) == Clock.regionAt(player.tileX, player.tileY))
                    {
                        player.target = this;
                        player.setMode( 23 );
                    }
                    break;
                }

                if (target.kind == 0)
                {
                    if (target.mode == 6)
                    {
                        setMode( 1 );
                        break;
                    }
                    // Flag 14 on the player comes from tryGrabPile during a jump. Once the player
                    // stops rising, it stands on this pile.
                    if (target.flagSet(14) && target.velocityY >= 0)
                    {
                        target.target = this;
                        Clock.clearTile( target.tileX, target.tileY );
                        setFlag( 14, false );

                        target.setMode( 23 );

                        target = null;
                    }
                }
                break;

            case 1:
                // If the carrier leaves modes 6 and 8 while lifting, the pile drops.
                if (target.mode != 6 && target.mode != 8)
                {
                    setMode( 4 );
                    break;
                }

                if (frameEnded)
                    setMode( 2 );
                break;

            case 2:
                copyPosition( target );
                depth += 256;
                worldY -= 10240;

                // The carrier putting down (mode 7) or being hit (mode 1) drops the pile. A hit
                // sets flag 1, so the pile falls on the carrier's tile.
                if (target.mode != 7 && target.mode != 1)
                    break;

                if (target.mode == 1) setFlag( 1, true );
                setMode( 4 );
                break;

            case 4:
                // The drop ends at targetY, with the height set exactly to it.
                if (worldY >= targetY)
                {
                    worldY = targetY;
                    setMode( 0 );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Once its opening animation ends, kind 15 stays opened.
     */
    void updateKind15()
    {
        if (mode == 2 && frameEnded)
            setMode( 1 );
    }

    /**
     * Mode 2 opens it: spawns a kind-29 item of type vars[0] 40 pixels above the player, puts the
     * player in pickup mode 14 and records the mark.
     */
    void enterModeKind15()
    {
        switch (mode)
        {
            case 0:
                setAction( 2, true );
                boundsCheck = 1;
                break;

            case 1:
                triggered = true;
                setAction( 4, false );
                break;

            case 2:
                linkedItem = player.spawnChild( 29, vars[ 0 ] );

                linkedItem.depth += 256;
                linkedItem.worldY -= 10240;

                setAction( 0, true );
                player.setMode( 14 );
                stage.markCollected( actorId, -1 );

                // Item types 0, 1 and 6 do not request a redraw.
                if (vars[ 0 ] != 1 && vars[ 0 ] != 0 && vars[ 0 ] != 6)
                    GameCanvas.redrawNeeded = true;
                break;

            default:
                break;
        }
    }

    /**
     * Enter hook for kind 16. Mode -1 is open with no cell, 3 closed and 5 opening. The rows
     * depend on the variant; for example variant 2 uses action 4 when closed and 18 when opening.
     */
    void enterModeKind16()
    {
        holdsCell = true;
        boundsCheck = 1;

        switch (mode)
        {
            case -1:
                if (flagSet( 5 )) setAction( 30, true );
                else setAction( 28, true );
                triggered = true;
                holdsCell = false;

                // With vars[0] below 3 it records its own mark; otherwise, with vars[1] of 0, it
                // is removed. A vars[4] other than -1 marks that linked id with vars[1] - 1.
                if (vars[ 0 ] < 3) stage.markCollected( actorId, -1 );
                else if (vars[ 1 ] == 0) release( true );

                if (vars[ 4 ] != -1) stage.markCollected( vars[ 4 ], vars[ 1 ] - 1 );

                boundsCheck = 0;
                break;

            case 3:
                setAction( (vars[ 6 ] << 1) + 0, true );
                break;

            case 5:
                setAction( 14 + (vars[ 6 ] << 1), true );
                boundsCheck = 0;
                break;

            default:
                break;
        }
    }

    /**
     * When open with vars[1] above 0, it sends a player within plus or minus 4 of its box to stage
     * vars[1] - 1. Opening lasts 6 ticks. Variant 6 hurts the player while closed.
     */
    void updateKind16()
    {
        if (mode == -1)
        {
            if (vars[ 1 ] > 0 && inBox( player, -4, 4, -4, 4 ))
                goToStage( 1, 2, 3 );
        }
        else if (mode == 5)
        {
            if (stateTimer > 6)
                setMode( -1 );
        }
        else if (vars[ 6 ] == 6)
        {
            hurtPlayer(false);
        }
    }

    /**
     * Zone whose box is vars[1..4]. When the player is on the ground inside it and not in mode 24,
     * vars[0] chooses the effect: -1 a checkpoint, -2 to -4 a character switch, other values a
     * room change.
     */
    void updateKind23()
    {
        if (playerInVarBox( 1 ) && player.worldY >= player.depth &&
                player.mode != 24)
        {
            if (vars[ 0 ] == -1)
            {
                // A checkpoint saves kind 0's health for the next activate and removes itself.
                if (player.health > 0)
                {
                    savedHealth = findByKind( 0 ).health;
                    stage.markCollected( actorId, -1 );

                    stage.dismissText();

                    release( true );
                }
            } else if (vars[ 0 ] == -2)
            {
                if (switchCharacter( 1 ))
                {
                    stage.markCollected( actorId, -1 );
                    release( true );
                    return;
                }
            } else if (vars[ 0 ] == -3)
            {
                if (switchCharacter( 0 ))
                {
                    stage.markCollected( actorId, -1 );
                    release( true );
                    return;
                }
            } else if (vars[ 0 ] == -4)
            {
                if (switchCharacter( 2 ))
                {
                    stage.markCollected( actorId, -1 );
                    release( true );
                    return;
                }
            } else
            {
                // With flags[0], any character can use the zone and Clock.lastExit is cleared.
                // Without it, only kind 0 can, and the zone records itself there.
                if (flags[ 0 ]) Clock.lastExit = null;
                else
                {
                    if (player.kind != 0) return;
                    Clock.lastExit = this;
                }

                player.targetX = worldX;
                player.targetY = worldY;

                stage.markCollected( actorId, -1 );
                Clock.clearTile( player.tileX, player.tileY );
                // Room 15 marks the stage cleared.
                if (vars[0] == 15) GameCanvas.stageCleared = true;
                stage.changeRoom( vars[ 0 ] );

                if (!Clock.barrierLifted) {
                    if (flags[0]) GameCanvas.instance.showPage(16);
                    else GameCanvas.instance.showPage(9);
                }
            }
        }
    }

    /**
     * Third character: switches back to kind 0 with key 8192 when idle, and walks, strikes, jumps
     * twice and rides carriers.
     */
    void updateKind2()
    {
        if ((GameCanvas.previousKeys & 8192) != 0 && player == this && !GameCanvas.letterbox && mode == 0
                && switchCharacter(0)) return;

        // statusBits[2] bit 1 is set on each tick this kind runs, which allows the second jump in
        // mode 13.
        statusBits[2] |= 1;
        prevDirection = direction;

        updateTile();

        switch (mode)
        {
            case 0:
                worldY = depth;

                if (flagSet( 10 ))
                {
                    // Standing on code 23 ends in a fall: savedHealth -1, action 24 and page 16.
                    if (Clock.codeAt(tileX, tileY) == 23)
                    {
                        savedHealth = -1;
                        setAction(24, true);
                        GameCanvas.instance.showPage( 16 );
                        break;
                    }

                    if (readMoveInput(2))
                    {
                        // If a move key is held with velocityX at 0 and the way ahead clear, the
                        // walk speed is loaded again.
                        if (0 == velocityX && !isBlockedAhead()) loadActionFrame();
                    } else if ((GameCanvas.previousKeys & 256) != 0)
                        setMode( 3 );
                    else if ((GameCanvas.previousKeys & 16) != 0)
                        setMode( 13 );
                    else setAction( 0, false );

                    int code = codeNear();
                    Actor occupant = actorFromCode( code );
                    setFlag( 12, false );

                    // An actor on the next tile stops it; a kind-18 carrier in action 8 or later
                    // is boarded in mode 16.
                    if (occupant != null)
                    {
                        velocityX = velocityZ = 0;

                        if (occupant.kind == 18 && (occupant.action & 254) >= 8)
                        {
                            target = occupant;
                            occupant.target = this;
                            setMode( 16 );
                        }
                        break;
                    }

                    // Codes 1 to 8 are stepped down in mode 4 when facing with bit 2 and block
                    // otherwise. Codes 9 to 20 are walked on freely.
                    if (code != 0 && code < 21)
                    {
                        if (code < 9 && (direction & 2) != 0)
                        {
                            setMode( 4 );
                            break;
                        }
                        if (code < 9 && (direction & 2) == 0)
                            velocityZ = velocityX = 0;
                        break;
                    }

                    // Code 0 and codes 21 and up stop it, unless a slide along a diagonal tile is
                    // possible.
                    if (trySlopeSlide( code, 6, 4, 12 )) break;

                    velocityZ = velocityX = 0;
                }
                break;

            case 1:
                // Knockback stops at a wall behind. At 0 health it shows page 16 and stops this
                // update.
                stopIfBehindBlocked();

                if (health <= 0)
                {
                    GameCanvas.instance.showPage( 16 );
                    return;
                }

                if (frameEnded) setMode( 0 );
                break;

            case 3:
                // On tick 5 of the strike a kind-31 strike actor is spawned, linked to this one,
                // one pixel deeper or shallower depending on facing.
                if (stateTimer == 5)
                {
                    Actor strike = spawnChild( 31, 0 );
                    strike.target = this;

                    if ((direction & 2) != 0) strike.depth += 256;
                    else strike.depth -= 256;
                }

                // After the strike it returns to the mode it came from.
                if (frameEnded) setMode( prevMode );
                break;

            case 4:
                if (codeNear() == 0)
                    velocityX = velocityZ = 0;

                // Mode 4 walks down a step until it reaches the ground line.
                if (worldY >= depth)
                    setMode( 0 );
                break;

            case 13:
                switch (action & 254)
                {
                    // Action 8 is the take-off. When it ends, the actor is in the air in action 10
                    // (12 for a second jump), and the next tile decides whether it stops or
                    // carries it down a slope.
                    case 8:
                        if (frameEnded)
                        {
                            if (subState == 0)
                                setAction( 10, false );
                            else
                                setAction( 12, false );

                            target = null;

                            int code = codeNear();
                            if ((code & 127) >= 24) velocityZ = velocityX = 0;

                            if (code < 9 && code > 0 && (direction & 2) == 0)
                            {
                                velocityX = velocityZ = 0;
                            } else if (code < 9 && code > 0 && (direction & 2) != 0)
                            {
                                int xy = stepOnSlope();
                                setTileXY( xy >> 16, xy & 65535 );
                            } else if ((code & 127) == 0 || (code & 127) == 21)
                            {
                                velocityX = velocityZ = 0;
                            }

                            // a pile ahead can only be stepped onto when not sunk below its top
                            Actor occupant = actorFromCode( code );
                            if (occupant != null)
                            {
                                if (occupant.kind == 11)
                                {
                                    occupant = topOf( occupant );
                                    if (distanceToGround() > (occupant.subState + 1) * 12)
                                        break;
                                }

                                if (occupant.kind != 18)
                                    velocityZ = velocityX = 0;
                            }
                        }
                        break;

                    case 10:
                    case 12:
                    {
                        // A new jump key during the first jump starts a second one in mid-air.
                        if ((GameCanvas.newKeys & 16) != 0 && subState == 0 && (statusBits[2] & 1) != 0)
                        {
                            subState = 1;
                            setMode( 13 );
                            break;
                        }

                        int code = codeNear();

                        // Facing away from a slope (bit 2 clear), it walks off only when high
                        // enough over the lower tile (code * 12 pixels). It is then pushed off at
                        // 4 pixels per tick sideways and 2 in depth, and steppedOffLedge is set.
                        if (code < 9 && code > 0 && (direction & 2) == 0)
                        {
                            int vectorXY = stepOnSlope();

                            int landing = Clock.codeAt(vectorXY >> 16, vectorXY & 65535);

                            if (Clock.isWalkable(landing) && (landing & 128) == 0)
                            {
                                if (distanceToGround() > code * 12)
                                {
                                    if (direction == 9) { velocityX = -1024; velocityZ = -512; }
                                    else if (direction == 12) { velocityX = 1024; velocityZ = -512; }
                                    else if (direction == 6) { velocityX = 1024; velocityZ = 512; }
                                    else if (direction == 3) { velocityX = -1024; velocityZ = 512; }

                                    vectorXY = stepOnSlope();
                                    setTileXY( vectorXY >> 16, vectorXY & 65535 );
                                    steppedOffLedge = true;
                                }
                                else velocityX = velocityZ = 0;
                            } else
                                velocityX = velocityZ = 0;
                        } else if (code < 9 && code > 0 && (direction & 2) != 0)
                        {
                            int vectorXY = stepOnSlope();
                            setTileXY( vectorXY >> 16, vectorXY & 65535 );
                        } else if ((code & 127) != 0 && (code & 127) != 21)
                        {
                            if ((code & 127) >= 24) velocityZ = velocityX = 0;
                        } else
                            velocityX = velocityZ = 0;

                        int ahead = codeAhead();
                        int yOffset;

                        if (Clock.isSlope( ahead ))
                        {
                            yOffset = Clock.slopeOffset( ahead );

                            if ((direction & 8) != 0) yOffset = -yOffset;
                        } else
                            yOffset = 0;

                        // tileY is shifted by the slope offset for the actor lookup and shifted
                        // back afterward.
                        tileY += yOffset * 6;

                        Actor occupant = actorFromCode(codeAhead());

                        tileY -= yOffset * 6;

                        if (occupant != null)
                        {
                            velocityZ = velocityX = 0;

                            if (occupant.kind == 18 && (occupant.action & 254) != 2 && (occupant.action & 254) != 6
                                    && occupant.distanceToGround() <= distanceToGround() && occupant.target == null)
                            {
                                occupant.target = this;
                                target = occupant;
                                setMode( 16 );
                            }
                        }

                        // After walking off a ledge it lands only while falling.
                        if (steppedOffLedge)
                        {
                            if (velocityY > 0 && worldY >= depth)
                                setAction( 16, false );
                            break;
                        }

                        // Reaching the ground line starts landing action 16, which mode 13 ends on
                        // the next tick.
                        if (worldY >= depth) setAction( 16, false );
                        break;
                    }

                    case 16:
                        subState = 0;
                        setMode( 0 );
                        break;

                    default:
                        break;
                }
                break;

            case 16:
            {
                // Riding a carrier: moves with it, can strike from its back (action 18), jump off
                // or step off onto walkable ground. It holds no cell while riding.
                holdsCell = false;

                subState = 0;

                if ((action & 254) == 18)
                {
                    if (frameEnded)
                    {
                        Actor strike = spawnChild( 31, 0 );
                        strike.target = this;

                        if ((direction & 2) != 0) strike.depth += 256;
                        else strike.depth -= 256;

                        setAction( 0, true );
                    }
                    break;
                }

                // Input depends on the carrier's action: below 8 the rider uses walk action 0,
                // from 8 on action 2. With no move key, a new jump key jumps off and key 256
                // strikes.
                if (((target.action & 254) >= 8 || !readMoveInput(0)) && ((target.action & 254) < 8 || !readMoveInput(2)))
                {
                    if ((GameCanvas.newKeys & 16) != 0)
                    {
                        setTileXY(tileX, tileY);
                        target.target = null;
                        setMode( 13 );
                        break;
                    }

                    if ((GameCanvas.previousKeys & 256) != 0)
                    {
                        setAction( 18, true );
                        break;
                    }

                    setAction( 0, false );
                }

                // Projects the next position from the current velocity to find the tile the rider
                // is heading for.
                targetX = worldX + velocityX;
                targetY = worldY + velocityZ;

                int vectorXY = Clock.toTile(targetX >> 8, targetY >> 8);

                int nextXY = Clock.stepNear(vectorXY >> 16, vectorXY & 65535, direction);

                int code = Clock.codeAt(nextXY >> 16, nextXY & 65535);

                Actor occupant = actorFromCode(code);

                // Only codes 9 and up, other than 23, allow leaving the carrier; inside the
                // carrier's own region it keeps riding.
                if (code >= 9 && code != 23)
                {
                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;

                    if (Clock.regionAt(tileX, tileY) == Clock.regionAt(target.tileX, target.tileY))
                        break;

                    if (occupant != null)
                    {
                        // It can move straight onto an adjacent carrier in action 8 or later.
                        if (occupant.kind == 18 && (occupant.action & 254) >= 8)
                        {
                            target.target = null;
                            target = occupant;
                            occupant.target = this;
                            break;
                        }

                        velocityZ = velocityX = 0;
                        break;
                    }

                    // While moving, it steps off onto the free tile next to the carrier and
                    // returns to mode 0.
                    if (velocityX != 0)
                    {
                        int stepXY = Clock.stepTile(target.tileX, target.tileY, direction);
                        int freeXY = Clock.nearestFree( stepXY >> 16, stepXY & 65535 );
                        worldX = (freeXY >> 16) << 8;
                        depth = (freeXY & 65535) << 8;

                        target.target = null;
                        target = null;

                        setMode( 0 );
                    }
                    break;
                }

                velocityZ = velocityX = 0;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Enter hook for kind 2. Every mode holds a cell.
     */
    void enterModeKind2()
    {
        holdsCell = true;

        switch (mode)
        {
            case 0:
                updateTile();
                setAction( 0, true );
                // Moves onto a free position at the current tile.
                setTileXY(tileX, tileY);
                break;

            case 1:
                // Hurt: faces the attacker, forgets it and plays sound 8.
                faceToward( lastAttacker );
                lastAttacker = null;
                setAction( 20, false );
                GameCanvas.playSound( 8 );
                break;

            case 3:
                setAction( 18, true );
                break;

            case 4:
            {
                setAction( 14, false );
                int code = codeNear();
                // Stepping down onto a code 1 to 8 tile moves it to the tile stepOnSlope gives.
                if (code > 0 && code < 9 && (direction & 2) != 0)
                {
                    int vectorXY = stepOnSlope();
                    setTileXY( vectorXY >> 16, vectorXY & 65535 );
                }
                break;
            }

            case 13:
                // Records the take-off cell as lastSafeTile only when it is walkable.
                if (Clock.isWalkable(Clock.codeAt(tileX, tileY)))
                    lastSafeTile = (tileX << 16) + tileY;
                setAction( 8, false );
                break;

            case 16:
                // Boarding: takes the carrier's position.
                copyPosition( target );
                setAction( 0, false );
                break;

            case 28:
                setAction( 22, false );
                break;

            default:
                break;
        }
    }

    /**
     * Strike actor: hits the first actor it can reach, and once something stops it, removes itself
     * two ticks later.
     */
    void updateKind31()
    {
        if (flagSet( 1 ))
        {
            if (modeTimer == 2) release( true );
            return;
        }

        updateTile();

        // A hit on anything other than its owner (target) starts the two-tick end.
        Actor found = attackNearby( 1 );

        if (found != null && found != target)
        {
            setFlag( 1, true );

            modeTimer = 0;
        }

        found = actorFromCode(codeAhead());

        if (found != null)
        {
            // Passing a lit actor ahead lights this strike and switches it to action 6.
            if ((found.hitFlag & 1) != 0 && (hitFlag & 1) == 0)
            {
                hitFlag |= 1;

                setAction( 6, true );
            }

            // Kind 16 in variants 0 and 1 stops it.
            if (found.kind == 16 && found.vars[6] < 2)
            {
                setFlag( 1, true );
                modeTimer = 0;
            }
        }

        // A slope two tiles ahead stops it when the facing has bit 8.
        if (Clock.isSlope( codeTwoAhead() ) && (direction & 8) != 0)
        {
            setFlag( 1, true );
            velocityZ = velocityX = 0;

            modeTimer = 0;
        }
    }

    /**
     * Waits, walks toward the player and shoots. A hit from the player spawns four kind-9 children
     * around it.
     */
    void updateKind6()
    {
        switch (mode)
        {
            case 0:
                if (modeTimer > 10)
                    setMode( 3 );
                break;

            case 1:
                if (frameEnded)
                {
                    // Only a hit from kind 0 spawns the children: four kind-9 actors 17.5 pixels
                    // (4480 units) left and right and 8.75 pixels (2240 units) up and down, each
                    // facing a different way, with this actor as target.
                    if (lastAttacker.kind == 0)
                    {
                        setAction( 4, true );

                        Actor minion = spawnChild( 9, 2 );
                        minion.worldX -= 4480;
                        minion.direction = 6;
                        minion.setAction( 2, true );
                        minion.target = this;

                        minion = spawnChild( 9, 2 );
                        minion.worldX += 4480;
                        minion.direction = 9;
                        minion.setAction( 2, true );
                        minion.target = this;

                        minion = spawnChild( 9, 2 );
                        minion.worldY -= 2240;
                        minion.depth = minion.worldY;
                        minion.direction = 3;
                        minion.setAction( 2, true );
                        minion.target = this;

                        minion = spawnChild( 9, 2 );
                        minion.worldY += 2240;
                        minion.depth = minion.worldY;
                        minion.direction = 12;
                        minion.setAction( 2, true );
                        minion.target = this;

                        setMode( 6 );
                    }
                    else
                        setMode( 0 );
                }

                stopIfBehindBlocked();
                break;

            case 2:
                if (frameEnded)
                {
                    // The projectile starts 10 pixels sideways and 5 in depth toward the facing.
                    Actor projectile = spawnChild( 9, 0 );
                    projectile.target = this;

                    projectile.worldX += ((direction & 1) != 0) ? -2560 : 2560;
                    projectile.depth += ((direction & 8) != 0) ? -1280 : 1280;
                    projectile.worldY = projectile.depth;
                    setMode( 4 );
                }
                break;

            case 3:
                // With the player within plus or minus 6 across and 18 along, it shoots; blocked
                // ahead, it goes back to waiting.
                if (inBox( player, -6, 6, -18, 18 ))
                {
                    setMode( 2 );
                    break;
                }
                if (isBlockedAhead())
                {
                    setMode( 0 );
                    break;
                }
                // Aims again each time it reaches its path point.
                if (reachedTarget( 1 ))
                    moveToward( 1, 0, player );
                break;

            case 4:
                if (modeTimer > 20)
                    setMode( 5 );
                break;

            case 5:
                if (frameEnded)
                    setMode( 0 );
                break;

            default:
                break;
        }
    }

    /**
     * Hit rule for kind 6: in action 4 only kind 28 counts; in other actions anything but kinds
     * 28, 21 and 39.
     */
    boolean reactKind6()
    {
        if ((action & 254) == 4)
        {
            if (lastAttacker.kind == 28)
            {
                setMode( 1 );
                return true;
            }
        } else if (lastAttacker.kind != 28 && lastAttacker.kind != 21 && lastAttacker.kind != 39)
        {
            setMode( 1 );
            return true;
        }
        return false;
    }

    void enterModeKind6()
    {
        // worldY is pinned to the ground line on each mode change.
        worldY = depth;
        switch (mode)
        {
            case 0:
            case 4:
                setAction( 8, true );
                break;

            case 1:
                faceToward(lastAttacker);

                // Dying from the hit leaves a kind-14 child.
                if (health <= 0)
                {
                    spawnChild( 14, 0 );
                    release( true );
                    return;
                }
                // A hit from kind 0 plays action 10; other hits play action 6.
                if (lastAttacker.kind == 0)
                    setAction( 10, true );
                else setAction( 6, true );
                GameCanvas.playSound( 11 );
                break;

            case 2:
                faceToward(player);
                setAction( 2, true );
                break;

            case 3:
                moveToward( 1, 0, player );

                // If the way two tiles ahead is blocked, it turns around and waits.
                if (blockedTwoAhead())
                {
                    direction = (byte)(15 - direction);
                    setMode( 0 );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 9. Action 0 is a projectile that catches the player in a kind-38 explosion. Action 2
     * circles its spawner, hurting the player after 20 ticks, and is removed when the spawner
     * leaves action 4.
     */
    void updateKind9()
    {
        updateTile();

        if ((action & 254) == 0)
        {
            if (canReach(player) && player.cooldown <= 0)
            {
                Actor explode = spawnChild( 38, 0 );
                explode.setFlag( 2, true );
                explode.target = target;

                // The player is put on the ground, the explosion placed on it, and the player held
                // in mode 28 until the explosion goes off.
                player.worldY = player.depth;
                explode.copyPosition(player);

                player.setMode( 28 );
                release( true );
            }
            else if (stateTimer > 20)
                release( true );
            else
            {
                // A kind-38 object ahead stops the projectile.
                Actor occupant = actorFromCode(codeAhead());

                if (occupant != null && occupant.kind == 38)
                    release( true );
            }
        } else
        {
            if (stateTimer > 20)
                hurtPlayer(false);

            // Every 20 ticks it turns 6, 12, 9, 3 and back to 6. stateTimer is kept across the
            // restart until 80, then begins again at 0, giving another 20 harmless ticks.
            if (stateTimer % 20 == 0)
            {
                if (direction == 6) direction = 12;
                else if (direction == 12) direction = 9;
                else if (direction == 9) direction = 3;
                else if (direction == 3) direction = 6;

                int keepTimer = 0;

                if (stateTimer < 80) keepTimer = stateTimer;

                setAction( 2, true );
                stateTimer = keepTimer;
            }

            // The spawner leaving action 4 frees the spawner and removes this actor.
            if ((target.action & 254) != 4)
            {
                target.target = null;
                release( true );
            }
        }
    }

    /**
     * Object that can be lifted (action 2), carried (0 with flag 0), dropped (4), pushed (6) or
     * set off (action 10, after flag 2).
     */
    void updateKind38()
    {
        updateTile();

        switch (action & 254)
        {
            case 0:
                // Flag 0 means the actor is carried 40 px above the carrier, 1 px (256) deeper.
                // The carrier putting it down or being hit drops it.
                if (flagSet( 0 ))
                {
                    holdsCell = false;
                    copyPosition( target );
                    depth += 256;
                    worldY -= 10240;
                    direction = target.direction;

                    if (target.mode != 7 && target.mode != 1)
                        break;

                    // A hit carrier drops it on its own tile; a put-down places it on the tile
                    // ahead.
                    if (target.mode == 1)
                    {
                        setTileXY(target.tileX, target.tileY);
                    } else
                    {
                        int vectorXY = Clock.stepTile( target.tileX, target.tileY, target.direction );
                        setTileXY( vectorXY >> 16, vectorXY & 65535 );
                    }
                    setAction( 4, true );

                    setFlag( 0, false );
                    targetY = depth;
                    break;
                }
                // As an explosion (flag 2), after 30 ticks it goes off, lets the player go and
                // hurts it through the spawner.
                if (flagSet(2) && stateTimer > 30)
                {
                    setAction( 10, true );
                    player.setMode(0);
                    target.hurtPlayer( true );
                }
                break;

            case 2:
                // Lifting ends at once if the lifter is hurt; otherwise, when it rises to targetY,
                // it is carried.
                if (target.mode == 1)
                {
                    setTileXY(target.tileX, target.tileY);
                    setAction( 4, true );

                    setFlag( 0, false );
                    targetY = depth;
                    break;
                }

                if (worldY <= targetY)
                {
                    worldY = targetY;
                    setAction( 0, true );

                    setFlag( 0, true );
                }
                break;

            case 4:
                // Landing at targetY makes it hold a cell again.
                if (worldY >= targetY)
                {
                    worldY = depth;
                    holdsCell = true;
                    setAction( 0, true );
                }
                break;

            case 6:
            {
                int code = codeAhead();
                // A push keeps sliding for at most 3 ticks while the next tile is not a slope, not
                // 0, not taken by an actor (unless it is 20 or more pixels up), and is code 1 to
                // 20 or 24.
                if (!Clock.isSlope( code ) && ((code & 0x80) == 0 || distanceToGround() >= 20) && stateTimer <= 3
                        && code != 0 && (code <= 20 || code == 24))
                    break;

                setAction( 0, true );
                break;
            }

            case 10:
                if (frameEnded)
                    release( true );
                break;

            default:
                break;
        }
    }

    /**
     * Rock: can be broken by a grounded actor (action 0), carried (4), lifted (8), thrown (6),
     * dropped from above (10) or flown as a projectile (14 and 16).
     */
    void updateKind24()
    {
        updateTile();
        // holdsCell is set again each tick, and only some actions clear it.
        holdsCell = true;

        switch (action & 254)
        {
            case 0:
                for (int i = 0; i < Clock.actorCount; i++)
                {
                    Actor found = Clock.actors[i];

                    // found.distanceToGround is that actor's height above its ground line, so only
                    // an actor within 5 pixels of the ground breaks it.
                    if (found != this && found.holdsCell && canReach(found))
                    {
                        // Only the first reachable actor holding its cell is considered. It bursts
                        // the rock only if within 5 px of ground and not kind 21.
                        if (found.distanceToGround() <= 5 && found.kind != 21)
                        {
                            spawnChild( 28, 0 );
                            release( true );
                        }
                        break;
                    }
                }
                break;

            case 4:
                if (flagSet( 0 ))
                {
                    holdsCell = false;

                    copyPosition( target );
                    direction = target.direction;

                    // Carried 40 pixels above and one pixel deeper. A hit carrier breaks it.
                    depth += 256;
                    worldY -= 10240;

                    if (target.mode == 1)
                    {
                        spawnChild( 28, 0 );

                        release( false );
                    }
                }
                break;

            case 6:
            {
                int code = codeAhead();
                // A thrown rock breaks on a slope when facing without bit 2, on an occupied tile
                // while low, or on reaching the ground. It leaves a kind-28 blast with flag 10.
                if (Clock.isSlope( code ) && (direction & 2) == 0 ||
                        (code & 0x80) != 0 && distanceToGround() < 20 || worldY >= depth)
                {
                    spawnChild( 28, 0 ).setFlag( 10, true );
                    release( false );
                }
                break;
            }

            case 8:
                if (target.mode == 1)
                {
                    spawnChild( 28, 0 );

                    release( false );
                    break;
                }
                if (worldY <= targetY)
                {
                    worldY = targetY;
                    setAction( 4, true );

                    setFlag( 0, true );
                }
                break;

            case 10:
                holdsCell = false;
                // A falling rock within 40 pixels of the ground hurts the player and holds a cell.
                // On landing it leaves a kind-28 blast with flag 11.
                if (distanceToGround() < 40)
                {
                    hurtPlayer(false);
                    holdsCell = true;
                }

                if (worldY >= depth)
                {
                    spawnChild( 28, 0 ).setFlag( 11, true );
                    release( true );
                }
                break;

            case 14:
                // Projectile actions disappear past the map edge. Action 14 catches the player in
                // an explosion the way kind 9 does; action 16 costs it one health.
                if (!Clock.inBounds( worldX, worldY, 0 ))
                {
                    release( true );
                    return;
                }

                if (canReach( player ) && player.cooldown <= 0)
                {
                    Actor explode = spawnChild( 38, 0 );
                    explode.setFlag( 2, true );
                    explode.target = target;

                    player.worldY = player.depth;

                    explode.copyPosition(player);

                    player.setMode( 28 );
                    release( true );
                }
                break;

            case 16:
                if (!Clock.inBounds( worldX, worldY, 0 ))
                {
                    release( true );
                    return;
                }

                if (canReach( player ) && player.cooldown <= 0)
                {
                    player.lastAttacker = target;
                    player.health--;
                    player.cooldown = 30;
                    player.setMode( 1 );
                    GameCanvas.redrawNeeded = true;
                    release( true );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Switches the view shake between 27 and 37 on even and odd modeTimer ticks.
     */
    void shakeScreen()
    {
        if (modeTimer % 2 == 0)
            Clock.shakeView(27, 32);
        else
            Clock.shakeView(37, 32);
    }

    /**
     * Tile code dist steps along one of the four facings, with both coordinates moving by dist.
     * Any other facing returns 30.
     */
    public int codeDiagonal(int x, int y, int dir, int dist)
    {
        switch (dir) {
            case 3:
                return Clock.codeAt( x - dist, y - dist );
            case 6:
                return Clock.codeAt( x - dist, y + dist );
            case 9:
                return Clock.codeAt( x + dist, y - dist );
            case 12:
                return Clock.codeAt( x + dist, y + dist );
            default:
                return 30;
        }
    }

    /**
     * Lets the player grab the top of the pile the code refers to in mid-jump, when the player's
     * height in pixels equals the top's level times 12. Sets flag 14 and links the top to the
     * player; updateKind11 completes the move.
     */
    public boolean tryGrabPile(int code)
    {
        if ((code & 0x80) != 0) {
            Actor pile = actorFromCode(code);

            if (pile.kind == 11) {
                Actor top = topOf(pile);

                if (top.subState * 12 == (depth - worldY) >> 8) {
                    top.target = this;

                    setFlag( 14, true );

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks for an actor beside the next tile: checks up to three cells 6 tiles off along the
     * facing's two axes and the diagonal between, and passes the first one found to interactWith.
     * Does nothing when the tile ahead is not walkable or is itself taken.
     */
    boolean tryInteractSide()
    {
        int code = codeAhead();

        if (!Clock.isWalkable(code)) return false;

        if (0 == (code & 0x80)) {
            Actor occupant = null;

            switch (direction) {
                case 3:
                    occupant = actorFromCode( Clock.codeAt( tileX - 6, tileY ) );

                    if (occupant == null) {
                        occupant = actorFromCode( Clock.codeAt( tileX, tileY + 6 ) );

                        if (occupant == null) occupant = actorFromCode( Clock.codeAt( tileX - 6, tileY + 6 ) );
                    }
                    break;

                case 6:
                    occupant = actorFromCode( Clock.codeAt( tileX + 6, tileY ) );

                    if (occupant == null) {
                        occupant = actorFromCode( Clock.codeAt( tileX, tileY + 6 ) );

                        if (occupant == null) occupant = actorFromCode( Clock.codeAt( tileX + 6, tileY + 6 ) );
                    }
                    break;

                case 9:
                    occupant = actorFromCode( Clock.codeAt( tileX - 6, tileY ) );

                    if (occupant == null) {
                        occupant = actorFromCode( Clock.codeAt( tileX, tileY - 6 ) );

                        if (occupant == null) occupant = actorFromCode( Clock.codeAt( tileX - 6, tileY - 6 ) );
                    }
                    break;

                case 12:
                    occupant = actorFromCode( Clock.codeAt( tileX, tileY - 6 ) );

                    if (occupant == null) {
                        occupant = actorFromCode( Clock.codeAt( tileX + 6, tileY ) );

                        if (occupant == null) occupant = actorFromCode( Clock.codeAt( tileX + 6, tileY - 6 ) );
                    }
                    break;

                default:
                    break;
            }

            if (occupant != null) return interactWith(occupant);
        }

        return false;
    }

    /**
     * Starts using the occupant: lifts a pile top, a kind-24 rock in action 4 or a kind-38 object
     * in action 0 (mode 6, grabbed set, carrier linked), opens a closed kind 15, or collects a
     * kind-29 item. Returns false when none applies.
     */
    boolean interactWith(Actor occupant)
    {
        switch (occupant.kind) {
            case 11:
            {
                Actor top = topOf(occupant);

                setMode(6);
                top.target = this;

                grabbed = top;
                return true;
            }

            case 15:
                if (occupant.mode == 0) {
                    occupant.setMode(2);
                    return true;
                }
                break;

            case 24:
                if ((occupant.action & 254) == 4) {
                    setMode(6);
                    occupant.target = this;

                    occupant.setAction(8, true);
                    // A lifted object rises to 40 pixels above the lifter's ground line.
                    occupant.targetY = depth - 10240;
                    grabbed = occupant;
                    return true;
                }
                break;

            case 29:
                // A picked-up item is raised 40 pixels and granted through mode 14.
                if (occupant.action == 0) {
                    stage.markCollected( occupant.actorId, -1 );

                    linkedItem = occupant;

                    linkedItem.depth += 256;
                    linkedItem.worldY -= 10240;

                    setMode( 14 );

                    return true;
                }
                break;

            case 38:
                if ((occupant.action & 254) == 0) {
                    setMode(6);
                    occupant.target = this;

                    occupant.setAction(2, true);
                    occupant.targetY = depth - 10240;
                    grabbed = occupant;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    // slides sideways along diagonal tiles 26-29 when the side tile is free
    boolean trySlopeSlide(int code, int upAction, int downAction, int flagIdx)
    {
        if (velocityX == 0) return false;

        int sideCode = 0;

        // Each diagonal code checks one neighbouring cell and applies only for the two facings
        // that run into it. For example, code 26 while facing 9 checks (tileX - 1, tileY + 1).
        switch (code)
        {
            case 26:
                if (direction != 3 && direction != 12)
                {
                    sideCode = Clock.codeAt( tileX - 1, tileY + 1 );
                    break;
                }
                return false;

            case 27:
                if (direction != 9 && direction != 6)
                {
                    sideCode = Clock.codeAt( tileX - 1, tileY - 1 );
                    break;
                }
                return false;

            case 28:
                if (direction != 9 && direction != 6)
                {
                    sideCode = Clock.codeAt( tileX + 1, tileY + 1 );
                    break;
                }
                return false;

            case 29:
                if (direction != 3 && direction != 12)
                {
                    sideCode = Clock.codeAt( tileX + 1, tileY - 1 );
                    break;
                }
                return false;

            default:
                break;
        }

        if (Clock.isWalkable( sideCode ) && null == actorFromCode(sideCode))
        {
            // Codes 26 and 28 play upAction and 27 and 29 downAction. Flag flagIdx stops
            // readMoveInput replacing that action this tick.
            if (code == 26 || code == 28)
            {
                setAction( upAction, false );
                setFlag( flagIdx, true );
                return true;
            }
            if (code == 27 || code == 29)
            {
                setAction( downAction, false );
                setFlag( flagIdx, true );
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick logic for kind 0. Each mode handles its own input, ground checks and move to the
     * next mode.
     */
    void updateKind0()
    {
        // Stage 0 grants weapon bits 4, 8 and 16; stage 1 removes them and drops the
        // selected weapon.
        if (Clock.stageIndex == 0)
        {
            statusBits[0] |= 4;
            statusBits[0] |= 8;
            statusBits[0] |= 0x10;
        }
        else if (Clock.stageIndex == 1)
        {
            statusBits[0] &= ~4;
            statusBits[0] &= ~8;
            statusBits[0] &= ~0x10;

            weapon = -1;
            GameCanvas.redrawNeeded = true;
        }

        // fireHeldTicks counts ticks in a row with key bit 256 held. tryCharge needs more than 6.
        if ((GameCanvas.previousKeys & 256) != 0)
            fireHeldTicks++;
        else
            fireHeldTicks = 0;

        // Key 8192 while idle switches to kind 2, or to kind 1 when there is no kind 2.
        if ((GameCanvas.previousKeys & 8192) != 0 && (mode == 0 || mode == 27))
        {
            if (switchCharacter( 2 )) return;
            if (switchCharacter( 1 )) return;
        }

        // stuck counts ticks with an unchanged facing.
        if (prevDirection == direction) stuck++;
        else stuck = 0;

        prevDirection = direction;
        updateTile();

        switch (mode)
        {
            case 0:
            {
                // Standing on cell code 23 marks a fall (savedHealth -1) and shows page 16.
                if (Clock.codeAt(tileX, tileY) == 23)
                {
                    savedHealth = -1;
                    setAction( 56, true );
                    GameCanvas.instance.showPage( 16 );
                    break;
                }

                worldY = depth;

                // Move keys walk. Holding key 256 charges, uses something beside, or attacks. New
                // keys 16, 32 and 128 jump or change weapon, and 64 uses the weapon.
                if (readMoveInput( 4 ))
                {
                    if (0 == velocityX && !isBlockedAhead()) loadActionFrame();
                } else if ((GameCanvas.previousKeys & 256) != 0) {
                    setAction( 0, false );
                    // Holding attack long enough charges. A press that neither charges nor uses
                    // something attacks in mode 12, unless a charge is running.
                    if (tryCharge())
                    {
                        comboCount++;
                        break;
                    }
                    if (tryInteractSide()) break;
                    if (!charging) setMode( 12 );
                } else
                {
                    if ((GameCanvas.newKeys & 16) != 0)
                    {
                        setMode( 13 );
                        break;
                    }
                    if ((GameCanvas.newKeys & 32) != 0)
                    {
                        cycleWeapon(true);
                        break;
                    }
                    if ((GameCanvas.newKeys & 128) != 0)
                    {
                        cycleWeapon(false);
                        break;
                    }
                    if ((GameCanvas.newKeys & 64) != 0)
                    {
                        // Weapon 5 heals 6, up to maxHealth, and uses a charge. With none left,
                        // the heal bit clears and the selection returns to weapon 2 if owned.
                        if (weapon == 5)
                        {
                            health += 6;
                            if (health > maxHealth) health = maxHealth;
                            healCharges--;
                            if (healCharges == 0)
                            {
                                statusBits[0] &= ~0x20;
                                if ((statusBits[0] & 4) != 0) weapon = 2;
                                else weapon = -1;
                            }
                            GameCanvas.redrawNeeded = true;
                            break;
                        }
                        // A shot plays firing mode 5.
                        if (fireWeapon())
                        {
                            setMode( 5 );
                            break;
                        }
                    } else setAction( 0, false );
                }

                int code = codeNear();

                setFlag( 12, false );

                // Ground check: codes 9 to 22 pass; codes below 9 pass only when facing with bit
                // 2, starting step-down mode 4; code 21 needs status bit 2. Any other code tries a
                // slope slide or stops.
                if ((code & 0x80) == 0)
                {
                    if (code != 0 && (code >= 9 || (direction & 2) != 0) && code < 23
                            && ((statusBits[0] & 2) != 0 || code != 21))
                    {
                        if (code < 9 && (direction & 2) != 0 && velocityX != 0)
                            setMode( 4 );
                    } else
                    {
                        if (trySlopeSlide(code, 8, 6, 12)) break;

                        velocityZ = velocityX = 0;
                    }

                    // With key 256 the only key held, the player uses whatever actor is ahead.
                    if (GameCanvas.previousKeys == 256)
                    {
                        int ahead = codeAhead();
                        if ((ahead & 0x80) != 0) interactWith(Clock.findActor( ahead >> 8 ));
                    }
                    break;
                }

                Actor occupant = Clock.findActor( code >> 8 );

                velocityX = velocityZ = 0;

                // A kind-18 carrier ahead: in action 2 it is boarded in mode 9 with flag 13; in
                // action 8 and up, while it is on the ground, it is boarded in mode 16.
                if (occupant.kind == 18)
                {
                    if ((occupant.action & 254) == 2)
                    {
                        setFlag( 13, true );

                        setMode( 9 );
                        target = occupant;
                        occupant.target = this;
                        break;
                    }
                    if ((occupant.action & 254) >= 8 && occupant.distanceToGround() == 0)
                    {
                        target = occupant;
                        occupant.target = this;

                        setMode( 16 );
                    }
                    break;
                }

                if (GameCanvas.previousKeys == 256)
                    interactWith(occupant);
                break;
            }

            case 1:
                // After being hurt, the player goes back to riding (flag 13), to the kind-1
                // carrier (previous mode 27), to standing on a pile, or to mode 0.
                lastAttacker = null;
                if (health <= 0)
                {
                    GameCanvas.instance.showPage( 16 );
                    return;
                }

                setAction( 12, false );

                if (carryLevel > 0) velocityZ = velocityX = 0;
                if (frameEnded)
                {
                    if (flagSet( 13 ))
                        setMode( 9 );
                    else if (prevMode == 27)
                        setMode( 27 );
                    else if (carryLevel > 0 && target != null)
                        setMode( 23 );
                    else
                        setMode( 0 );
                }

                stopIfBehindBlocked();
                break;

            case 2:
                // Waits for a popup text to close.
                if (!GameCanvas.popupTextActive) setMode( 0 );
                break;

            case 4:
                if (codeNear() == 0)
                    velocityX = velocityZ = 0;

                // Stepping down ends on the ground. With flag 11 (holding something) it goes to
                // carry mode 8.
                if (worldY >= depth)
                {
                    if (!flagSet( 11 ))
                    {
                        setMode( 0 );
                        break;
                    }
                    setMode( 8 );
                    setAction( 28, false );
                }
                break;

            case 5:
                if (frameEnded)
                {
                    if (prevMode == 9)
                    {
                        // Returning to mode 9 after a shot stops the carrier.
                        this.target.velocityZ = 0;
                        this.target.velocityX = 0;
                    }
                    setMode( prevMode );
                }
                break;

            case 6:
                // Lift mode: when the animation ends it carries in mode 8, or on a stack in mode
                // 23 with flag 11.
                setAction( 24, false );

                if (frameEnded)
                {
                    if (carryLevel > 0)
                    {
                        setFlag( 11, true );
                        setMode( 23 );
                        break;
                    }
                    setMode( 8 );
                }
                break;

            case 7:
                if (frameEnded)
                {
                    // The put-down ends the carry.
                    grabbed = null;
                    if (carryLevel > 0) setMode( 23 );
                    else setMode( 0 );

                    setAction( 0, false );
                }
                break;

            case 8:
            {
                worldY = depth;
                // Carry mode: walks with action 30. A new press of 256, 1024 or 4096 puts the
                // object down if the tile ahead allows it.
                if (readMoveInput( 30 ))
                {
                    if (0 == velocityX && !isBlockedAhead()) loadActionFrame();
                } else if ((GameCanvas.newKeys & 256) == 0 && (GameCanvas.newKeys & 1024) == 0 && (GameCanvas.newKeys & 4096) == 0)
                {
                    setAction( 28, false );
                } else
                {
                    velocityZ = velocityX = 0;

                    // A rock is thrown (action 6) instead of put down.
                    if (grabbed.kind == 24)
                    {
                        grabbed.setAction( 6, true );
                        setMode( 7 );
                        break;
                    }

                    int ahead = codeAhead();
                    Actor occupant = actorFromCode(ahead);
                    // Cannot put down onto an actor, except onto a single-level pile when not
                    // carrying a kind-38 object.
                    if (occupant != null && (grabbed.kind == 38 || occupant.kind != 11 || topOf( occupant ).subState > 0))
                        break;

                    int ground = ahead & 127;

                    // A kind-38 object can be set down on code 24.
                    if (ground == 24 && grabbed.kind == 38)
                    {
                        setMode( 7 );
                        break;
                    }

                    if (!Clock.isWalkable( ground ))
                        break;

                    setMode( 7 );
                }

                int code = codeNear();

                if (actorFromCode(code) != null)
                {
                    velocityX = velocityZ = 0;
                    break;
                }

                if (code < 9 || code >= 23 || (code == 21 && (statusBits[0] & 2) == 0))
                {
                    if (trySlopeSlide( code, 34, 32, 12 ))
                        break;

                    velocityZ = velocityX = 0;
                }

                setFlag( 12, false );
                break;
            }

            case 9:
                // Mode 9: move keys steer the carrier by putting the rider's tile next to it.
                // Pushing into a wall for more than 10 ticks makes it let go and step off.
                if (readMoveInput( 4 ))
                {
                    int vectorXY = Clock.stepNear(target.tileX, target.tileY, direction);

                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;

                    if (prevDirection == direction)
                    {
                        int code = codeNear();

                        if (code >= 9 && code < 21)
                        {
                            if (stuck > 10)
                            {
                                target.target = null;
                                target = null;

                                vectorXY = Clock.stepNear(tileX, tileY, direction);
                                tileX = vectorXY >> 16;
                                tileY = vectorXY & 65535;

                                setTileXY(tileX, tileY);
                                setMode( 0 );
                                break;
                            }
                            velocityZ = velocityX = 0;
                            break;
                        }
                        velocityZ = velocityX = 0;
                    }
                    break;
                }

                if (GameCanvas.newKeys == 64)
                {
                    if (weapon == 5)
                    {
                        health += 6;
                        if (health > maxHealth) health = maxHealth;
                        healCharges--;
                        if (healCharges == 0)
                        {
                            statusBits[0] &= ~0x20;
                            if ((statusBits[0] & 4) != 0) weapon = 2;
                            else weapon = -1;
                        }
                        GameCanvas.redrawNeeded = true;
                        break;
                    }
                    if (fireWeapon())
                    {
                        setMode( 5 );
                        // Firing weapon 2 from the carrier pushes the carrier back at 4 pixels
                        // sideways and 2 in depth, facing away from the shot.
                        if (weapon == 2)
                        {
                            if ((direction & 1) == 0) target.velocityX = -1024;
                            else target.velocityX = 1024;

                            if ((direction & 8) == 0) target.velocityZ = -512;
                            else target.velocityZ = 512;

                            target.direction = (byte)(15 - direction);
                        }
                    }
                    break;
                }

                if ((GameCanvas.newKeys & 32) != 0)
                {
                    cycleWeapon(true);
                    break;
                }
                if ((GameCanvas.newKeys & 128) != 0)
                {
                    cycleWeapon(false);
                    break;
                }
                setAction( 0, false );
                break;

            case 12:
                // The attack action is chosen on the first tick. With 9 charges stored it is the
                // all-round action 46, and the count restarts.
                if (modeTimer == 1)
                {
                    if (comboCount == 9)
                    {
                        setAction( 46, false );
                        comboCount = 0;
                        GameCanvas.redrawNeeded = true;
                        GameCanvas.showOverlay = true;
                        break;
                    }
                    setAction( 10, false );
                }

                // From tick 3 the attack hits: action 10 deals 1 damage and the all-round action
                // 2.
                if (modeTimer > 2)
                {
                    if ((action & 254) == 10) attackNearby( 1 );
                    else attackNearby( 2 );
                }

                if (frameEnded)
                {
                    GameCanvas.attackCounter = 0;

                    if (carryLevel > 0)
                    {
                        setMode( 23 );
                        break;
                    }
                    setMode( 0 );
                }
                break;

            case 13:
                // Jump mode 13: action 18 takes off, 20 is in the air and 22 lands.
                switch (action & 254)
                {
                    case 18:
                        if (frameEnded)
                        {
                            // At take-off from a stack the ground line drops back to the floor
                            // below it; from the kind-1 carrier it matches the carrier's depth.
                            if (carryLevel > 0)
                                depth = worldY + carryLevel * 3072;
                            else if (prevMode == 27)
                                depth = target.depth;

                            updateTile();
                            setAction( 20, false );

                            target = null;

                            int code = codeNear();

                            if ((code & 127) >= 24) velocityZ = velocityX = 0;
                            else if ((code & 127) == 21 && (statusBits[0] & 2) == 0)
                                velocityZ = velocityX = 0;

                            if (code < 9 && code > 0 && (direction & 2) == 0)
                                velocityX = velocityZ = 0;
                            else if (code < 9 && code > 0 && (direction & 2) != 0)
                            {
                                int vectorXY = stepOnSlope();
                                setTileXY( vectorXY >> 16, vectorXY & 65535 );
                            } else if (code == 0)
                                velocityX = velocityZ = 0;

                            Actor occupant = actorFromCode(code);

                            if (occupant != null)
                            {
                                if (occupant.kind == 11)
                                {
                                    occupant = topOf( occupant );
                                    if (distanceToGround() > (occupant.subState + 1) * 12)
                                        break;
                                }
                                if (occupant.kind != 18)
                                    velocityZ = velocityX = 0;
                            }

                            // With a clear tile ahead, it tries to grab a pile top: the tile
                            // ahead, the cells 3 steps diagonal to either side of it, then one
                            // tile further when the tile ahead is flat and free.
                            if ((codeAhead() & 0x80) == 0)
                            {
                                int vectorXY = Clock.stepTile(tileX, tileY, direction);

                                int aheadX = vectorXY >> 16;
                                int aheadY = vectorXY & 65535;

                                int ahead = Clock.codeAt(aheadX, aheadY);

                                if (!tryGrabPile(ahead) && !tryGrabPile( codeDiagonal(aheadX, aheadY, direction, -3) )
                                        && !tryGrabPile( codeDiagonal(aheadX, aheadY, direction, 3) )
                                        && !Clock.isSlope( ahead ) && (ahead & 0x80) == 0)
                                {
                                    int nextXY = Clock.stepTile(aheadX, aheadY, direction);
                                    tryGrabPile(Clock.codeAt( nextXY >> 16, nextXY & 65535 ));
                                }
                            }
                        }
                        break;

                    case 20:
                    {
                        int code = codeNear();

                        if (Clock.isSlope( code ) && (direction & 2) == 0)
                        {
                            int vectorXY = stepOnSlope();

                            if ((Clock.codeAt(vectorXY >> 16, vectorXY & 65535) & 0x80) != 0)
                            {
                                velocityX = velocityZ = 0;
                            } else if (distanceToGround() > code * 12)
                            {
                                if (direction == 9)
                                {
                                    velocityX = -1024;
                                    velocityZ = -512;
                                }
                                else if (direction == 12)
                                {
                                    velocityX = 1024;
                                    velocityZ = -512;
                                }
                                else if (direction == 6)
                                {
                                    velocityX = 1024;
                                    velocityZ = 512;
                                }
                                else if (direction == 3)
                                {
                                    velocityX = -1024;
                                    velocityZ = 512;
                                }

                                vectorXY = stepOnSlope();
                                setTileXY( vectorXY >> 16, vectorXY & 65535 );
                                steppedOffLedge = true;
                            } else velocityX = velocityZ = 0;
                        } else if (code < 9 && code > 0 && (direction & 2) != 0)
                        {
                            int vectorXY = stepOnSlope();
                            setTileXY( vectorXY >> 16, vectorXY & 65535 );
                        } else if (code == 0)
                            velocityX = velocityZ = 0;
                        else if ((code & 127) >= 24) velocityZ = velocityX = 0;
                        else if ((code & 127) == 21 && (statusBits[0] & 2) == 0)
                            velocityZ = velocityX = 0;

                        // landing on a pile under us
                        Actor under = actorFromCode(Clock.codeAt(tileX, tileY));

                        // Coming down over a pile, within its top height, it lands on it in mode
                        // 23 when in the same region; otherwise it bumps to a stop.
                        if (under != null && under.kind == 11 && under.target != this &&
                                distanceToGround() < (under.subState + 1) * 12)
                        {
                            if (Clock.regionAt(tileX, tileY) == Clock.regionAt(under.tileX, under.tileY)
                                    && velocityY > 0)
                            {
                                target = under;
                                worldY = depth - ((under.subState + 1) * 12 << 8);
                                targetY = depth;

                                setMode( 23 );
                                break;
                            }
                            velocityZ = velocityX = 0;
                        }

                        Actor ahead = actorFromCode(code);

                        if (ahead != null)
                        {
                            if (ahead.kind == 11)
                            {
                                ahead = topOf(ahead);

                                // The pile top's height is raised by the slope offset of its tile.
                                int yOffset = Clock.isSlope(code) ? Clock.slopeOffset(code) : 0;

                                if (distanceToGround() > (ahead.subState + 1 + yOffset) * 12)
                                {
                                    if (Clock.regionAt(tileX, tileY) == Clock.regionAt(ahead.tileX, ahead.tileY)
                                            && velocityY >= 0)
                                    {
                                        target = ahead;

                                        worldY = depth - ((ahead.subState + 1) * 12 << 8);
                                        targetY = depth;

                                        setMode( 23 );
                                    }
                                    break;
                                }
                                velocityZ = velocityX = 0;
                            }

                            if (ahead.kind != 18)
                            {
                                velocityZ = velocityX = 0;
                            } else if ((ahead.action & 254) != 6 && ahead.distanceToGround() <= distanceToGround()
                                    && ahead.target == null)
                            {
                                // A free carrier ahead, not in action 6 and no higher than the
                                // player, is boarded in mode 16.
                                ahead.target = this;
                                target = ahead;
                                setMode( 16 );
                            }
                        }

                        if (steppedOffLedge)
                        {
                            if (velocityY > 0 && worldY >= depth)
                                setAction( 22, false );
                            break;
                        }

                        if (worldY >= depth) setAction( 22, false );
                        break;
                    }

                    case 22:
                        setMode( 0 );
                        break;

                    default:
                        break;
                }
                break;

            case 14:
                // Pickup mode: after 3 ticks the item is released and control returns.
                if (modeTimer > 3)
                {
                    setMode( 0 );
                    linkedItem.release( true );
                }
                break;

            case 16:
            {
                // Riding mode 16 works like kind 2's, with attacks from the carrier's back. Attack
                // actions 10 and 46 hit with damage 1 each tick; other actions hide the overlay.
                this.holdsCell = false;

                if ((action & 254) != 10 && (action & 254) != 46) GameCanvas.showOverlay = false;
                else attackNearby( 1 );

                if (((target.action & 254) >= 8 || !readMoveInput( 0 )) && ((target.action & 254) < 8 || !readMoveInput( 4 )))
                {
                    if ((GameCanvas.newKeys & 16) != 0)
                    {
                        setTileXY(tileX, tileY);
                        target.target = null;
                        setMode( 13 );
                        break;
                    }

                    if ((GameCanvas.previousKeys & 256) != 0)
                    {
                        if (tryCharge())
                        {
                            comboCount++;
                            break;
                        }
                        if (!charging && (action & 254) != 10 && (action & 254) != 46)
                        {
                            if (comboCount == 9)
                            {
                                setAction( 46, false );
                                comboCount = 0;
                                GameCanvas.redrawNeeded = true;
                                GameCanvas.showOverlay = true;
                                break;
                            }
                            setAction( 10, false );
                        }
                        break;
                    }

                    if ((action & 254) != 10 || frameEnded) setAction( 0, false );
                }

                targetX = worldX + velocityX;
                targetY = worldY + velocityZ;

                int vectorXY = Clock.toTile(targetX >> 8, targetY >> 8);
                int nextXY = Clock.stepNear( vectorXY >> 16, vectorXY & 65535, direction );

                int code = Clock.codeAt(nextXY >> 16, nextXY & 65535);

                Actor occupant = actorFromCode(code);

                if (code >= 9 && code != 23)
                {
                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;

                    if (Clock.regionAt(tileX, tileY) == Clock.regionAt(target.tileX, target.tileY))
                        break;

                    if (occupant != null)
                    {
                        if (occupant.kind == 18 && (occupant.action & 254) >= 8)
                        {
                            target.target = null;
                            target = occupant;
                            occupant.target = this;
                            break;
                        }
                        velocityZ = velocityX = 0;
                        break;
                    }

                    if (velocityX != 0)
                    {
                        int stepXY = Clock.stepTile(target.tileX, target.tileY, direction);
                        int freeXY = Clock.nearestFree( stepXY >> 16, stepXY & 65535 );
                        worldX = (freeXY >> 16) << 8;
                        depth = (freeXY & 65535) << 8;

                        target.target = null;
                        target = null;

                        setMode( 0 );
                    }
                    break;
                }

                velocityZ = velocityX = 0;
                break;
            }

            // Climb mode 18: when action 18 ends it heads for a spot 12 pixels above the target, a
            // quarter of the gap per tick, with no gravity.
            case 18:
                switch (action & 254)
                {
                    case 18:
                        if (frameEnded)
                        {
                            setAction( 20, false );

                            velocityX = (target.worldX - worldX) >> 2;
                            velocityY = (target.worldY - 3072 - worldY) >> 2;

                            gravity = 0;
                            velocityZ = 0;
                        }
                        break;

                    case 20:
                        if (stateTimer == 4)
                        {
                            setAction( 22, false );
                            break;
                        }
                        // Ten units beyond the target's depth sort the climber in front.
                        if (stateTimer == 2) depth = target.depth + 10;
                        // The depth change above happens on tick 2 of action 20.
                        break;

                    case 22:
                        if (frameEnded)
                        {
                            // Lands on the target: on a pile in mode 23, on the kind-1 carrier in
                            // mode 27.
                            if (0 == carryLevel) depth = worldY;

                            if (target.kind != 1)
                                setMode( 23 );
                            else setMode( 27 );
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 19:
                // Mode 19 is the knockback from a kind-21 shot, facing 9.
                direction = 9;
                setAction( 12, false );

                if (frameEnded)
                {
                    if (flagSet( 11 ))
                    {
                        setMode( 8 );
                        break;
                    }
                    setMode( 0 );
                    break;
                }
                stopIfBehindBlocked();
                break;

            case 21:
                // Mode 21 steps off a stack. Facing without bit 2 it ends once above the ground
                // line; otherwise it ends on landing.
                if ((direction & 2) == 0)
                {
                    if (worldY < depth)
                    {
                        if (flagSet( 11 )) setMode( 8 );
                        else setMode( 0 );

                        target = null;
                        setTileXY(tileX, tileY);
                    }
                    break;
                }
                if (worldY >= depth)
                {
                    if (flagSet( 11 )) setMode( 8 );
                    else setMode( 0 );
                    target = null;
                    setTileXY(tileX, tileY);
                }
                break;

            case 23:
            {
                // Standing on a pile (mode 23), depth follows the pile, 128 units beyond it.
                this.holdsCell = false;

                depth = target.depth + 128;

                if (readMoveInput(flagSet( 11 ) ? 30 : 4))
                {
                    if (0 == velocityX && !isBlockedAhead()) loadActionFrame();
                }
                else if ((GameCanvas.previousKeys & 256) != 0)
                {
                    velocityZ = 0;
                    velocityX = 0;

                    targetX = worldX + velocityX;
                    targetY = worldY + velocityZ + carryLevel * 3072;

                    int vectorXY = Clock.toTile(targetX >> 8, targetY >> 8);

                    int nextXY = Clock.stepTile( vectorXY >> 16, vectorXY & 65535, direction );

                    int code = Clock.codeAt(nextXY >> 16, nextXY & 65535);

                    Actor occupant = actorFromCode(code);

                    // Holding something, it puts it down only on codes 9 to 20 with no pile higher
                    // than carryLevel there.
                    if (flagSet( 11 ))
                    {
                        if (occupant != null && (occupant.kind != 11 || topOf( occupant ).subState > carryLevel) ||
                                code < 9 || (code & 127) > 20)
                            break;

                        grabbed = null;
                        setMode( 7 );
                    }
                    else
                    {
                        // With empty hands it lifts a pile top at its own level; otherwise it
                        // charges or attacks.
                        if (occupant != null && occupant.kind == 11)
                        {
                            Actor top = topOf( occupant );

                            if (top.subState > carryLevel) break;

                            if (top.subState == carryLevel)
                            {
                                top.target = this;
                                grabbed = top;
                                setMode( 6 );
                                break;
                            }
                        }

                        if (tryCharge()) comboCount++;
                        else if (!charging) setMode( 12 );
                    }
                }
                else
                {
                    if ((GameCanvas.newKeys & 16) != 0 && !flagSet( 11 ))
                    {
                        setMode( 13 );
                        break;
                    }
                    if ((GameCanvas.newKeys & 32) != 0)
                    {
                        cycleWeapon(true);
                        break;
                    }
                    if ((GameCanvas.newKeys & 128) != 0)
                    {
                        cycleWeapon(false);
                        break;
                    }

                    if (flagSet( 11 )) setAction( 28, false );
                    else setAction( 0, false );
                }

                targetX = worldX + velocityX;
                targetY = worldY + velocityZ + carryLevel * 3072;

                int vectorXY = Clock.toTile(targetX >> 8, targetY >> 8);
                int nextXY = Clock.stepTile( tileX, tileY, direction );

                int code = Clock.codeAt(nextXY >> 16, nextXY & 65535);
                Actor occupant = actorFromCode(code);

                // Leaving the stack is possible onto codes 9 to 20, onto code 21 with status bit
                // 2, or onto an occupant. A pile whose top is below the current level becomes the
                // new one to stand on.
                if ((code >= 9 && code <= 20) || (code == 21 && 0 != (statusBits[0] & 2)) || occupant != null)
                {
                    tileX = vectorXY >> 16;
                    tileY = vectorXY & 65535;

                    if (Clock.regionAt(tileX, tileY) == Clock.regionAt(target.tileX, target.tileY))
                        break;

                    if (occupant != null)
                    {
                        Actor top = topOf( occupant );
                        if (top.kind == 11 && top.subState < carryLevel)
                        {
                            target = top;
                            setMode( 23 );
                            break;
                        }

                        velocityZ = 0;
                        velocityX = 0;
                        break;
                    }

                    // While moving it steps to the free tile beside the stack and goes down in
                    // mode 21.
                    if (velocityX != 0)
                    {
                        int stepXY = Clock.stepTile(target.tileX, target.tileY, direction);
                        int freeXY = Clock.nearestFree( stepXY >> 16, stepXY & 65535 );
                        worldX = (freeXY >> 16) << 8;
                        depth = (freeXY & 65535) << 8;

                        setMode( 21 );
                    }
                    break;
                }

                velocityZ = 0;
                velocityX = 0;
                break;
            }

            case 24:
                switch (action & 254)
                {
                    // Launcher mode 24: action 38 waits to be launched, 40 flies and 48 lands with
                    // a shake.
                    case 38:
                        if (frameEnded)
                        {
                            target = null;
                            setMode( 0 );
                        }
                        break;

                    case 40:
                    {
                        // During flight the tile is stepped from the take-off tile once per arc
                        // frame. A jump key lets go at that tile, with the arc height of that
                        // frame.
                        int vectorXY = Clock.stepTile(takeOffX, takeOffY, direction);

                        int offset;
                        int height;

                        if (frameIndex >= 52)
                        {
                            offset = frameIndex - 52;
                            height = jumpOffsetsHigh[ offset ];
                        }
                        else
                        {
                            offset = frameIndex - 38;
                            height = jumpOffsetsLow[ offset ];
                        }

                        for (int i = 0; i < offset; i++)
                            vectorXY = Clock.stepTile(vectorXY >> 16, vectorXY & 65535, direction);

                        tileX = vectorXY >> 16;
                        tileY = vectorXY & 65535;

                        if ((GameCanvas.newKeys & 16) != 0)
                        {
                            setTileXY( vectorXY >> 16, vectorXY & 65535 );
                            worldY = depth + (height << 8);

                            setMode( 13 );
                        }
                        break;
                    }

                    case 48:
                        // The shake shrinks as the landing goes on: (32 - stateTimer) * 4.
                        Clock.shakeView(32, (byte)((32 - stateTimer) << 2));

                        if (frameEnded)
                        {
                            int vectorXY = Clock.stepTile(target.tileX, target.tileY, direction);

                            tileX = vectorXY >> 16;
                            tileY = vectorXY & 65535;

                            setTileXY(tileX, tileY);
                            worldY = depth;

                            setMode( 0 );
                            target = null;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 27:
                // Riding kind 1 (mode 27): once the carrier leaves form 6, the player is put on
                // the first neighbouring tile with code 9 to 20, trying four facings.
                if (target.subState != 6)
                {
                    for (int i = 0; i < 4; i++)
                    {
                        direction = (byte) ((((direction << 4) + direction) >> 1) & 15);
                        int vectorXY = Clock.stepTile(tileX, tileY, direction);

                        int code = Clock.codeAt(vectorXY >> 16, vectorXY & 65535);

                        if ((code <= 20) & (code >= 9))
                        {
                            tileX = vectorXY >> 16;
                            tileY = vectorXY & 65535;

                            setTileXY(tileX, tileY);
                            worldY = depth;

                            setMode( 0 );
                            return;
                        }
                    }

                    // With no such neighbour, health becomes -1 and page 16 is shown.
                    health = -1;
                    GameCanvas.instance.showPage( 16 );
                    return;
                }

                if ((action & 254) == 42)
                    break;

                if ((GameCanvas.newKeys & 16) != 0)
                {
                    target.target = null;
                    setMode( 13 );
                    break;
                }
                if ((GameCanvas.newKeys & 32) != 0)
                {
                    cycleWeapon(true);
                    break;
                }
                if ((GameCanvas.newKeys & 128) != 0)
                {
                    cycleWeapon(false);
                    break;
                }
                if ((GameCanvas.newKeys & 64) != 0)
                {
                    if (weapon == 5)
                    {
                        health += 6;
                        if (health > maxHealth) health = maxHealth;
                        healCharges--;
                        if (healCharges == 0)
                        {
                            statusBits[0] &= ~0x20;
                            if ((statusBits[0] & 4) != 0) weapon = 2;
                            else weapon = -1;
                        }
                        GameCanvas.redrawNeeded = true;
                        break;
                    }
                    fireWeapon();
                }
                break;

            default:
                break;
        }
    }

    /**
     * A charge needs key 256 held more than 6 ticks and fewer than 9 charges counted.
     */
    boolean tryCharge()
    {
        if (fireHeldTicks > 6 && comboCount < 9)
        {
            // Action 44 is the charge animation.
            setAction( 44, false );
            GameCanvas.redrawNeeded = true;
            charging = true;
            return true;
        }
        return false;
    }

    /**
     * Spawns the selected weapon's shot and plays firing action 42. Returns false with no weapon
     * or with weapon 5.
     */
    boolean fireWeapon()
    {
        Actor shot = null;

        if (weapon == 2) shot = spawnChild( 21, 0 );
        else if (weapon == 3) shot = spawnChild( 28, 0 );
        else if (weapon == 4) shot = spawnChild( 39, 0 );

        if (shot != null)
        {
            if (shot.kind == 21)
            {
                // Kind 21 starts on the next tile at the player's height above the ground.
                int vectorXY = Clock.stepTile( tileX, tileY, direction );
                shot.setTileXY( vectorXY >> 16, vectorXY & 65535 );
                shot.setMode( 0 );
                shot.worldY += worldY - depth;
            } else if (shot.kind == 28)
            {
                // Kind 28 lands five near steps ahead, 32 pixels up. Flag 10 keeps it from hurting
                // kind 1 and ends it after 10 ticks.
                shot.setFlag( 10, true );
                int vectorXY = Clock.stepNear( tileX, tileY, direction );

                for (int i = 0; i < 4; i++)
                    vectorXY = Clock.stepNear( vectorXY >> 16, vectorXY & 65535, direction );

                shot.setTileXY( vectorXY >> 16, vectorXY & 65535 );
                shot.updateTile();
                shot.worldY = shot.depth - 8192;
            } else if (shot.kind == 39)
            {
                // Kind 39 lands one step plus four near steps ahead, 24 pixels up.
                int vectorXY = Clock.stepTile(tileX, tileY, direction);

                for (int i = 0; i < 4; i++)
                    vectorXY = Clock.stepNear( vectorXY >> 16, vectorXY & 65535, direction );

                shot.setTileXY( vectorXY >> 16, vectorXY & 65535 );
                shot.updateTile();
                shot.worldY = shot.depth - 6144;
            }

            setAction( 42, false );
            return true;
        }
        return false;
    }

    /**
     * Enter hook for kind 0. The whole body runs inside a try that discards any exception, so a
     * failing mode setup ends the call quietly.
     */
    void enterModeKind0()
    {
        try {
            Clock.shakeView(32, 32);
            // steppedOffLedge lasts only until the next mode change.
            steppedOffLedge = false;

            holdsCell = true;

            // Each mode change resets the overlay to action 0; modes 23 and 24 then set it to 1.
            overlay.setAction( 0, true );

            GameCanvas.showOverlay = false;

            switch (mode)
            {
                case 0:
                    // Mode 0 drops carried state and moves onto the tile's free position.
                    grabbed = null;
                    carryLevel = 0;
                    updateTile();

                    setTileXY(tileX, tileY);
                    setFlag( 11, false );
                    setFlag( 13, false );

                    setAction( 0, false );
                    break;

                case 1:
                    // Being hurt keeps a kind-18 carrier, the kind-1 carrier or a stack, and
                    // forgets other targets.
                    if (target != null && target.kind != 18 && 0 == carryLevel && target.kind != 1)
                        target = null;

                    faceToward( lastAttacker );
                    break;

                case 2:
                case 26:
                    setAction( 0, false );
                    break;

                case 4:
                {
                    setAction( 36, false );
                    int code = codeNear();
                    if (code > 0 && code < 9 && (direction & 2) != 0)
                    {
                        int vectorXY = stepOnSlope();
                        setTileXY( vectorXY >> 16, vectorXY & 65535 );
                    }
                    break;
                }

                case 7:
                    setFlag( 11, false );
                    setAction( 26, false );
                    break;

                case 8:
                    setAction( 28, false );
                    carryLevel = 0;
                    setFlag( 11, true );
                    break;

                case 13:
                {
                    int code = Clock.codeAt(tileX, tileY);

                    // The take-off tile is remembered if it is walkable or code 21.
                    if (Clock.isWalkable(code) || code == 21) lastSafeTile = (tileX << 16) + tileY;

                    // With status bit 1 it looks for a kind-25 launcher not in action 0. The
                    // launcher's tileY is shifted by 24 for the box test and restored after; a
                    // match is boarded in mode 24.
                    if ((statusBits[0] & 1) != 0)
                    {
                        for (int i = 0; i < Clock.actorCount; i++)
                        {
                            Actor found = Clock.actors[ i ];

                            if (found.kind == 25 && (found.action & 254) != 0 && found != target
                                    && ((found.action & 254) != 2
                                    || (direction != 3 || !found.flags[0]) && (direction != 6 || found.flags[0])))
                            {
                                found.tileY += 24;

                                if (inBox( found, (found.action & 254) == 2 ? -9 : -6,
                                        (found.action & 254) == 2 ? 9 : 6, (found.action & 254) == 2 ? -6 : -2, 12 ) &&
                                        ((found.action & 254) == 2
                                                || !found.flags[0] && (direction == 9 || direction == 6)
                                                || found.flags[0] && (direction == 12 || direction == 3)))
                                {
                                    if (target != null)
                                    {
                                        target.target = null;
                                        target = null;
                                    }

                                    target = found;
                                    setMode( 24 );
                                    found.tileY -= 24;
                                    return;
                                }
                                found.tileY -= 24;
                            }
                        }
                    }

                    // Otherwise it is a normal jump (action 18). A pile top at the player's level,
                    // or a kind-1 carrier in form 6, ahead turns it into climbing mode 18.
                    setAction( 18, false );

                    Actor ahead = actorFromCode(codeAhead());
                    if (ahead != null)
                    {
                        if (ahead.kind == 11)
                        {
                            Actor top = topOf( ahead );
                            // Only a pile top at exactly carryLevel qualifies.
                            if (top.subState < carryLevel || top.subState != carryLevel) break;
                            setMode( 18 );
                            target = top;
                            break;
                        }
                        if (ahead.kind == 1 && ahead.subState == 6)
                        {
                            setMode( 18 );
                            target = ahead;
                            ahead.target = this;
                        }
                    }
                    break;
                }

                case 14:
                    // The pickup grants the item by linkedItem.action: 0 status bit 1, 2 to 4 the
                    // weapons, 5 a heal charge, 6 status bit 64, 8 more maximum health and full
                    // health.
                    cooldown = 5;

                    switch (linkedItem.action)
                    {
                        case 0:
                            statusBits[0] |= 1;
                            showText( true, 0, 0, 0, true );
                            break;

                        case 2:
                            weapon = 2;
                            statusBits[0] |= 4;
                            showText( true, 0, 0, 3, true );
                            break;

                        case 3:
                            weapon = 3;
                            statusBits[0] |= 8;
                            showText( true, 0, 0, 1, true );
                            break;

                        case 4:
                            weapon = 4;
                            statusBits[0] |= 16;
                            showText( true, 0, 0, 3, true );
                            break;

                        case 5:
                            // Weapon 5 is selected only on first pickup. Each pickup adds one
                            // charge to healCharges.
                            if ((statusBits[0] & 32) == 0) weapon = 5;
                            statusBits[0] |= 32;
                            healCharges++;
                            showText( true, 0, kind, 5, false );
                            break;

                        case 6:
                            statusBits[0] |= 64;
                            showText( true, 0, kind, 4, false );
                            break;

                        case 8:
                            showText( true, 0, 0, 32, false );
                            // maxHealth rises by 2 only while below 16.
                            if (maxHealth < 16)
                            {
                                maxHealth += 2;
                                GameCanvas.showExtra = true;
                            }
                            health = maxHealth;
                            GameCanvas.redrawNeeded = true;
                            break;

                        default:
                            break;
                    }

                    setAction( 28, false );
                    break;

                case 16:
                    copyPosition( target );
                    setAction( 0, false );
                    break;

                case 21:
                    setAction( 36, false );
                    if ((direction & 2) == 0)
                    {
                        velocityY = -256;
                        gravity = 0;
                        break;
                    }
                    velocityY = 256;
                    gravity = 256;
                    break;

                case 23:
                    // On a pile the level is the top's level + 1. Unless coming from a lift or
                    // put-down, it moves to the pile's tile and takes its height.
                    carryLevel = target.subState + 1;

                    tileX = target.tileX;
                    tileY = target.tileY;

                    if (prevMode != 6 && prevMode != 7)
                    {
                        setTileXY(tileX, tileY);
                        worldY = depth - carryLevel * 3072;
                    }

                    depth = target.depth + 128;

                    if (flagSet( 11 )) setAction( 28, true );
                    else setAction( 0, true );

                    overlay.setAction( 1, true );
                    break;

                case 24:
                    holdsCell = false;
                    overlay.setAction( 1, true );

                    // For launcher action 2 the player's facing follows the launcher's mirror
                    // flag.
                    if ((target.action & 254) == 2)
                        direction = target.flags[ 0 ] ? (byte) 12 : (byte) 9;

                    setAction( 38, true );

                    // The take-off tile is offset from the launcher: 5 and 12 (or 11) tiles for
                    // action 2, 9 and 9 for other actions, with signs from the facing.
                    if ((direction & 1) == 0)
                    {
                        if ((target.action & 254) == 2) takeOffX = target.tileX - 5;
                        else takeOffX = target.tileX - 9;
                    } else
                    {
                        if ((target.action & 254) == 2) takeOffX = target.tileX + 5;
                        else takeOffX = target.tileX + 9;
                    }

                    if ((direction & 8) == 0)
                    {
                        if ((target.action & 254) == 2) takeOffY = target.tileY - 12;
                        else takeOffY = target.tileY - 9;
                    } else
                    {
                        if ((target.action & 254) == 2) takeOffY = target.tileY + 11;
                        else takeOffY = target.tileY + 9;
                    }

                    tileX = takeOffX;
                    tileY = takeOffY;

                    setTileXY(takeOffX, takeOffY);
                    worldY = depth;
                    break;

                case 27:
                    setAction( 0, true );
                    break;

                case 28:
                    setAction( 54, false );
                    break;

                default:
                    break;
            }

        } catch (Exception e) {}
    }

    /**
     * Kind 39 hits once each tick until its animation ends.
     */
    void updateKind39()
    {
        attackNearby( 1 );

        if (frameEnded)
            release( true );
    }

    /**
     * Moves the selection to the next owned weapon among 2 to 5, wrapping around; forward counts
     * down. With no weapon it starts from 4. For example, owning 2 and 4 with 4 selected, forward
     * skips 3 and picks 2. After 8 steps with nothing owned the selection stays.
     */
    public void cycleWeapon(boolean forward)
    {
        byte steps = 0;

        byte w = weapon == -1 ? 4 : weapon;

        while (true) {

            if (forward) w--;
            else w++;

            steps++;
            if (steps > 8) break;

            if (forward) {
                if (w < 2) w = 5;
            } else if (w > 5) w = 2;

            // Bit w of statusBits[0] marks weapon w as owned.
            if (((statusBits[0] >> w) & 1) != 0) {
                weapon = w;
                break;
            }
        }
        GameCanvas.redrawNeeded = true;
    }

    /**
     * Second character, kind 1. Keys change its form (subState 0, 2, 4 or 6), and in form 6 it can
     * carry the player.
     */
    void updateKind1()
    {
        if ((GameCanvas.previousKeys & 8192) != 0 && player == this && !GameCanvas.letterbox
                && switchCharacter(0)) return;

        prevDirection = direction;
        updateTile();

        // Form 2 is always unlocked. Form 6 is unlocked on stage 0 and removed once on stage 6.
        statusBits[1] |= 1;

        if (Clock.stageIndex == 0)
            statusBits[1] |= 4;
        else if (Clock.stageIndex == 6 && !toggled)
        {
            statusBits[1] &= ~4;
            toggled = true;
        }

        switch (mode)
        {
            case 0:
            {
                worldY = depth;

                // On stage 0 it starts in form 6 once.
                if (Clock.stageIndex == 0 && introShown == 0)
                {
                    subState = 6;
                    setMode( 4 );
                    introShown = 1;
                }

                int ground = Clock.codeAt(tileX, tileY);

                // Code 21 costs 4 health unless it is in form 2.
                if (ground == 21 && subState != 2 && cooldown <= 0)
                {
                    health -= 4;
                    setMode( 1 );
                }

                if (flagSet( 10 ))
                {
                    // Each form's walk action is 8 + subState.
                    if (readMoveInput( 8 + subState ))
                    {
                        if (0 == velocityX)
                        {
                            int code = codeAhead();
                            // Form 6 loads its speed again only when the tile ahead is taken, not
                            // walkable, or (code & 24) is 0.
                            if (subState == 6 && ((code & 0x80) != 0 || !Clock.isWalkable( code ) || (code & 24) == 0))
                                loadActionFrame();
                        }
                    } else if ((GameCanvas.previousKeys & 256) != 0 && subState == 0)
                    {
                        // Key 256 attacks only in form 0.
                        setMode( 2 );
                    } else if ((GameCanvas.previousKeys & 16) != 0)
                    {
                        // Key 16 returns to form 0 on codes 9 to 23 with nothing carried. Keys 64,
                        // 32 and 128 choose forms 2, 4 and 6 when unlocked.
                        if (subState != 0 && target == null && ground >= 9 && ground <= 23)
                        {
                            subState = 0;
                            setMode( 4 );
                        }
                    }
                    else if ((GameCanvas.previousKeys & 64) != 0)
                    {
                        if (subState != 2 && (statusBits[1] & 1) != 0 && target == null)
                        {
                            subState = 2;
                            setMode( 4 );
                        }
                    }
                    else if ((GameCanvas.previousKeys & 32) != 0)
                    {
                        if (subState != 4 && (statusBits[1] & 2) != 0 && target == null)
                        {
                            subState = 4;
                            setMode( 4 );
                        }
                    }
                    else if ((GameCanvas.previousKeys & 128) != 0)
                    {
                        if (subState != 6 && (statusBits[1] & 4) != 0)
                        {
                            subState = 6;
                            setMode( 4 );
                        }
                    }
                    else setAction( 0 + subState, false );

                    int code = codeAhead();

                    // Stops outside codes 9 to 20, except that form 2 also passes codes 21 to 24
                    // and form 6 passes code 24.
                    if ((code < 9 || code >= 21) &&
                            (subState != 2 || code < 21 || code == 25 || code >= 26) &&
                            (subState != 6 || code != 24))
                    {
                        velocityZ = velocityX = 0;
                    }

                    if (actorFromCode( code ) != null)
                        velocityZ = velocityX = 0;
                    break;
                }

                // In form 6 it picks up a jumping player that has it 1 to 6 ahead; the player rides
                // in mode 27.
                if (player.inBox(this, -6, 6, 1, 6) && subState == 6 && Clock.isWalkable(player.codeAhead())
                        && distanceToGround() <= player.distanceToGround() && target == null && player.mode == 13)
                {
                    target = player;
                    player.target = this;
                    player.setMode( 27 );
                }
                break;
            }

            case 1:
                lastAttacker = null;
                stopIfBehindBlocked();

                if (health <= 0)
                {
                    GameCanvas.instance.showPage( 16 );
                    return;
                }

                // After a hit, form 4 returns to mode 5 and other forms to mode 0.
                if (frameEnded)
                {
                    if (subState == 4)
                    {
                        setMode( 5 );
                        break;
                    }
                    setMode( 0 );
                }
                break;

            case 2:
                // Form 0 attack: under control it hits other actors; otherwise it hurts the
                // player.
                if (flagSet( 10 ))
                    attackNearby( 1 );
                else hurtPlayer(false);

                if (frameEnded)
                    setMode( prevMode );
                break;

            case 4:
                // Mode 4 applies the form's base action, then goes to mode 0, or to mode 5 for
                // form 4.
                setAction( 0 + subState, true );
                if (subState == 4)
                {
                    setMode( 5 );
                    break;
                }
                setMode( 0 );
                break;

            case 5:
            {
                // Mode 5 is form 4's state. Only forms 0, 2 and 6 can be chosen from it. Kind 16
                // in actions below 4 and codes outside 9 to 23 stop it, and action 12 goes back to
                // 4 after 9 ticks.
                if (flagSet( 10 ))
                {
                    int ground = Clock.codeAt(tileX, tileY);
                    if ((GameCanvas.previousKeys & 16) != 0)
                    {
                        if (subState != 0 && ground >= 9 && ground <= 23)
                        {
                            subState = 0;
                            setMode( 4 );
                        }
                    } else if ((GameCanvas.previousKeys & 64) != 0)
                    {
                        if (subState != 2)
                        {
                            subState = 2;
                            setMode( 4 );
                        }
                    }
                    else if ((GameCanvas.previousKeys & 128) != 0 && subState != 6 && (statusBits[1] & 4) != 0)
                    {
                        subState = 6;
                        setMode( 4 );
                    }
                }

                int code = codeNear();
                Actor occupant = actorFromCode(code);

                if (occupant != null && occupant.kind == 16 && occupant.action < 4)
                {
                    velocityZ = velocityX = 0;
                }

                if (code < 9 || (code & 127) > 23)
                {
                    velocityZ = velocityX = 0;
                }

                if ((action & 254) == 12 && stateTimer > 9)
                    setAction( 4, true );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Hit rule for kind 1. Kind 21 bounces off form 4 in mode 5 (action 12, the shot removed) and
     * never hurts. Kind 28 with flag 10 and any hit on form 4 do nothing. Other hits go to mode 1.
     */
    boolean reactKind1()
    {
        if (lastAttacker.kind == 21)
        {
            if (mode == 5 && (action & 254) == 4)
            {
                direction = lastAttacker.direction;
                setAction( 12, true );
                lastAttacker.release( true );
                lastAttacker = null;
                return false;
            }
            return false;
        }

        if (lastAttacker.kind == 28 && lastAttacker.flagSet( 10 ))
            return false;

        if (subState == 4) return false;

        setMode( 1 );
        return true;
    }

    /**
     * Kind 1's mode actions are offset by form: mode 0 uses the base, mode 1 (hurt) 16 and mode 2
     * (attack) 24. Mode 5 is action 4.
     */
    void enterModeKind1()
    {
        switch (mode)
        {
            case 0:
                setAction( 0 + subState, true );
                break;
            case 1:
                setAction( 16 + subState, true );
                break;
            case 2:
                setAction( 24 + subState, true );
                break;
            case 5:
                setAction( 4, true );
                break;
            default:
                break;
        }
    }

    /**
     * Enter hook for kind 4. In mode 0 it faces the attacker; without flag 0 it stops, and with it
     * it keeps the knockback speed action 10 loads.
     */
    void enterModeKind4()
    {
        switch (mode)
        {
            case 0:
                direction = (byte)(15 - lastAttacker.direction);
                setAction( 10, false );

                if (!flagSet( 0 ))
                    velocityZ = velocityX = 0;

                GameCanvas.playSound( 11 );
                break;

            case 1:
                if (flagSet( 0 ))
                    faceToward( player );

                setAction( 4, false );
                break;

            case 2:
                setAction( 6, false );
                break;

            case 4:
                faceToward( player );
                setAction( 0, true );
                break;

            default:
                break;
        }
    }

    /**
     * Kind 4 casts kind-36 shots. The flag-0 variant also disappears and reappears near the
     * player.
     */
    void updateKind4()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                stopIfBehindBlocked();

                if (frameEnded)
                {
                    if (health <= 0)
                    {
                        if (!flagSet( 0 ))
                            spawnChild( 14, 0 );

                        release( true );
                        break;
                    }
                    if (flagSet( 0 ))
                    {
                        setMode( 2 );
                        break;
                    }
                    setMode( 4 );
                }
                break;

            case 1:
                if (frameEnded)
                {
                    // One cast in three, with the player within 30, spawns the shot at the player;
                    // the others spawn it at kind 4 with action 2.
                    if (randomRange( 0, 2 ) >= 2 &&
                            inBox( player, -30, 30, -30, 30 ))
                    {
                        player.spawnChild( 36, 0 );
                    }
                    else spawnChild( 36, 2 );

                    setMode( 4 );
                }
                break;

            case 2:
                switch (action & 254)
                {
                    case 6:
                        if (frameEnded)
                            setAction( 12, false );
                        return;

                    case 8:
                        if (frameEnded)
                            setMode( 1 );
                        return;

                    case 12:
                        if (stateTimer > 10)
                        {
                            // Moves to a random tile around the player (range -4 to 4, offset 15
                            // to 25). It tries again each tick until the tile is walkable.
                            int pos = randomTileNearPlayer(-4, 4, 15, 25);
                            int y = pos & 65535;
                            int x = pos >> 16;
                            if (Clock.isWalkable(Clock.codeAt(x, y)))
                            {
                                setTileXY(x, y);

                                worldY = depth;
                                setAction( 8, true );
                            }
                        }
                        return;

                    default:
                        return;
                }

            case 4:
                // After 12 ticks it casts or moves again.
                if (stateTimer >= 12)
                {
                    if (flagSet( 0 ))
                    {
                        setMode( 2 );
                        break;
                    }
                    setMode( 1 );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind-36 shot. Action 0 waits 25 ticks, then becomes action 4. Action 2 hits the player, or,
     * with flag 0 after being turned back, other actors. Action 4 lasts 20 ticks and hurts the
     * player.
     */
    void updateKind36()
    {
        updateTile();

        switch (action & 254)
        {
            case 0:
                holdsCell = false;
                if (stateTimer > 25)
                    setAction( 4, true );
                break;

            case 2:
                if (!flagSet( 0 ))
                {
                    // It does not hurt the player during attack mode 12.
                    if (player.mode != 12 && hurtPlayer(false))
                        release( true );
                    break;
                }

                if (attackNearby( 1 ) != null)
                    release( true );
                break;

            case 4:
                holdsCell = false;

                if (stateTimer > 20)
                {
                    release( true );
                    break;
                }
                if (hurtPlayer(false))
                    release( true );
                break;

            default:
                break;
        }
    }

    /**
     * Enter hook for kind 3. Modes 4 and 10 walk toward the player; when no path is found they
     * fall back to modes 1 and 11.
     */
    void enterModeKind3()
    {
        switch (mode)
        {
            case 0:
                direction = (byte)(15 - lastAttacker.direction);
                setAction( 4, false );
                GameCanvas.playSound( 11 );
                break;

            case 1:
                setAction( 0, true );
                break;

            case 2:
                setAction( 6, false );
                velocityZ = velocityX = 0;
                break;

            case 3:
                walkPath( 2, 2 );
                break;

            case 4:
                if (!moveToward( 4, 2, player ))
                {
                    direction = (byte)(15 - direction);
                    setMode( 1 );
                }
                break;

            // Mode 7 is death: a kind-14 child and removal.
            case 7:
                spawnChild( 14, 0 );
                release( true );
                break;

            case 8:
                setAction( 8, true );
                break;

            case 9:
                setAction( 10, true );
                break;

            case 10:
                if (!moveToward( 4, 6, player ))
                    setMode( 11 );
                break;

            case 11:
                velocityZ = velocityX = 0;
                setAction( 15, true );
                break;

            default:
                break;
        }
    }

    /**
     * Kind 3 guards, patrols, chases and charges, and is stunned in mode 8 for 50 ticks.
     */
    void updateKind3()
    {
        updateTile();

        prevDirection = direction;

        switch (mode)
        {
            case 0:
                if (frameEnded)
                {
                    if (health <= 0)
                    {
                        setMode( 7 );
                        break;
                    }
                    setMode( 4 );
                    break;
                }
                stopIfBehindBlocked();
                break;

            case 1:
                if (modeTimer < 6) break;

                // Close up (plus or minus 12, -20 to 18) it attacks in mode 11; in the wider box
                // it chases in mode 4.
                if (inBox(player, -12, 12, -20, 18))
                {
                    setMode( 11 );
                    break;
                }
                if (inBox(player, -24, 24, -20, 36))
                    setMode( 4 );
                break;

            // Guard mode turns to face the player and restarts its action only when the facing
            // changes.
            case 2:
                prevDirection = direction;
                faceToward( player );

                if (prevDirection != direction)
                {
                    setAction( 6, true );
                    velocityZ = velocityX = 0;
                }
                hurtPlayer(false);
                break;

            case 3:
            {
                int halfWidth = 24;
                int reachAhead = 36;
                int reachBehind = -20;

                // vars[2] of 2 gives a narrower box that reaches further in one direction.
                if (vars[ 2 ] == 2)
                {
                    halfWidth = 12;
                    reachAhead = 24;
                    reachBehind = -32;
                }

                if (inBox(player, -halfWidth, halfWidth, reachBehind, reachAhead))
                {
                    setMode( 4 );
                    break;
                }
                if (reachedTarget( 0 ))
                    setMode( 3 );
                break;
            }

            case 4:
            {
                int code = codeAhead();

                if (inBox(player, -12, 12, -20, 18))
                {
                    setMode( 9 );
                    break;
                }

                // Chases while the way is clear and the tile ahead is code 20 or lower; otherwise
                // it rests in mode 1.
                if (!isBlockedAhead() && code <= 20)
                {
                    if (reachedTarget( 4 ))
                        moveToward( 4, 2, player );
                    break;
                }
                setMode( 1 );
                break;
            }

            case 8:
                if (modeTimer > 50)
                    setMode( prevMode );
                break;

            case 9:
                if (frameEnded)
                    setMode( 10 );
                break;

            // The charge lasts at most 100 ticks and stops at walls.
            case 10:
            {
                hurtPlayer(false);

                int code = codeAhead();

                if (isBlockedAhead() || code > 20)
                {
                    setMode( 1 );
                    break;
                }

                if (modeTimer > 100)
                {
                    setMode( 1 );
                    break;
                }

                if (reachedTarget( 4 ))
                    moveToward( 4, 6, player );
                break;
            }

            case 11:
                hurtPlayer(false);

                if (modeTimer > 30)
                    setMode( 4 );
                break;

            default:
                break;
        }
    }

    /**
     * Kind-28 blast: hits nearby actors unless flag 11 is set, hurts the player within 5 pixels of
     * the ground unless flag 10 is set, and ends with its animation, or after 10 ticks with flag
     * 10.
     */
    void updateKind28()
    {
        updateTile();

        if (!flagSet( 11 ))
            attackNearby( 1 );

        if (!flagSet( 10 ))
        {
            if (player.distanceToGround() <= 5)
                hurtPlayer(false);

            if (frameEnded)
                release( true );
        }
        else if (stateTimer > 10)
            release( true );
    }

    /**
     * Stepping within plus or minus 3 of it sends the player to stage vars[0] - 1 at the start
     * tile from vars[1] and vars[2].
     */
    void updateKind13()
    {
        if (inBox(player, -3, 3, -3, 3))
        {
            goToStage( 0, 1, 2 );
        }
    }

    /**
     * Sets the next stage and kind 0's start tile. Stored tile bytes are doubled, so 30 becomes
     * tile 60. Full health carries over, and page 29 is shown.
     */
    void goToStage(int stepIdx, int xLocIdx, int yLocIdx)
    {
        Clock.stageIndex = vars[ stepIdx ] - 1;

        savedHealth = maxHealth;

        startTileX[ 0 ] = (vars[ xLocIdx ] & 255) << 1;
        startTileY[ 0 ] = (vars[ yLocIdx ] & 255) << 1;

        startTileX[ 2 ] = 0;
        startTileY[ 2 ] = 0;
        startTileX[ 1 ] = 0;
        startTileY[ 1 ] = 0;

        GameCanvas.instance.showPage( 29 );
    }

    /**
     * Spawner: at stateTimer vars[1] it spawns a kind-21 shot in mode 1. At vars[0] the timer is
     * set to -1, so the cycle repeats every vars[0] + 1 ticks.
     */
    void updateKind20()
    {
        if (stateTimer == vars[ 1 ])
            spawnChild( 21, 0 ).setMode( 1 );
        else if (stateTimer == vars[ 0 ])
            stateTimer = -1;
    }

    /**
     * Kind 26, driven by subState: follows a character or the player, or shows text when the
     * player enters its box.
     */
    void updateKind26()
    {
        prevDirection = direction;

        // With flag 5, most variants are removed after 100 ticks.
        if (flagSet( 5 ) && (subState & 254) != 0 && modeTimer >= 100)
            release( true );

        // Variant 12 hovers 50 pixels (12800 units) above another character (kind 0 to 2, not the
        // player), and on stage 0 is removed after 80 ticks.
        if ((subState & 254) == 12)
        {
            if (Clock.stageIndex == 0 && modeTimer >= 80)
                release( true );

            if (target == player || target == null)
            {
                for (int i = 0; i < 3; i++)
                {
                    Actor mate = player.findByKind( i );
                    if (mate != null && mate != player)
                    {
                        target = mate;
                        break;
                    }
                }
            }

            if (target == null)
                setAction( 2, false );
            else
            {
                setAction( subState, false );
                worldX = target.worldX;
                worldY = target.worldY - 12800;
            }
            return;
        }

        // Variant 34 stays on the player, animating with GameCanvas.animPhase, until the player
        // enters its box.
        if ((subState & 254) == 34)
        {
            target = player;
            setAction( subState + GameCanvas.animPhase, false );
            worldX = target.worldX;
            worldY = target.worldY;

            if (playerInVarBox( 1 ))
            {
                stage.markCollected( actorId, -1 );
                release( true );
            }
            return;
        }

        if (playerInVarBox( 1 ))
        {
            if ((subState & 254) == 44)
            {
                GameCanvas.instance.showPage( 25 );
                stage.markCollected( actorId, -1 );
                release( true );
                return;
            }

            // Actions 0 to 3 show only while unmarked; later variants show each time.
            if (subState <= 3 && !stage.isMarked( actorId ) || subState > 3)
            {
                // Flag 5 shows a popup text once per visit; without it the text scrolls.
                if (flagSet( 5 ))
                {
                    if (!flagSet( 10 ))
                        showText( false, 0, player.kind, vars[ 0 ], true );
                } else
                {
                    GameCanvas.scrollingCredits = true;
                    GameCanvas.pageTimer = 40;
                    GameCanvas.scrollText = Clock.altTexts[ vars[ 0 ] ];
                }

                setFlag( 10, true );

                // Some stage and text pairs unlock kind 1's forms.
                if (Clock.stageIndex == 1)
                {
                    if (vars[ 0 ] == 1)
                        statusBits[1] |= 1;
                } else if (Clock.stageIndex == 6)
                {
                    if (vars[ 0 ] == 1 || vars[ 0 ] == 2)
                        statusBits[1] |= 2;
                } else if (Clock.stageIndex == 11 && vars[ 0 ] == 0)
                    statusBits[1] |= 4;

                if (subState <= 3)
                {
                    stage.markCollected( actorId, -1 );
                    release( true );
                } else
                {
                    setAction( subState, false );
                    stage.markCollected( actorId, -1 );
                }
            }
        } else if (flagSet( 10 ))
        {
            setAction( 2, false );
            GameCanvas.pageTimer = 0;
            setFlag( 10, false );
        }
    }

    /**
     * Camera mover. In mode 1 it glides for vars[2] ticks: the 32-tick outward leg triggers the
     * actor in subState and heads back, and the 16-tick return leg hands control back.
     */
    void updateKind27()
    {
        if (mode == 1)
        {
            if (modeTimer == vars[ 2 ])
            {
                if (modeTimer == 32)
                {
                    // A triggered actor that is not kind 16 gets a kind-14 child.
                    Actor triggeredActor = triggerActor( subState );
                    if (triggeredActor.kind != 16)
                        triggeredActor.spawnChild( 14, 0 );

                    velocityZ = velocityX = 0;
                    setMode( 0 );
                } else
                {
                    release( true );
                    GameCanvas.letterbox = false;

                    if (player.kind == 0 && player.flagSet( 11 ))
                        player.setMode( 8 );
                    else
                        player.setMode( 0 );

                    if (player.kind == 2 || player.kind == 1)
                        player.setFlag( 10, true );

                    Clock.focusOn( player );
                }
            }
        } else if (mode == 0 && modeTimer > 20)
        {
            // Return leg: a sixteenth of the gap per tick for 16 ticks.
            velocityX = (player.worldX - worldX) / 16;
            velocityZ = (player.worldY - worldY) / 16;
            vars[ 2 ] = 16;
            setMode( 1 );
        }
    }

    /**
     * Launcher. Action 2 launches a player that has boarded. Other actions open (action 4) when
     * the player comes from the side its mirror flag allows, and start the flight.
     */
    void updateKind25()
    {
        if ((action & 254) == 2)
        {
            if ((player.action & 254) == 38)
            {
                // tileY is shifted by 24 for the box test and restored after.
                tileY += 24;
                if (player.inBox(this, -6, 6, -2, 12))
                    player.setAction( 48, true );
                tileY -= 24;
            }
        } else
        {
            tileY += 24;
            if (player.inBox(this, -6, 6, -2, 12))
            {
                if (flags[ 0 ] && (player.direction == 12 || player.direction == 3))
                    setAction( 4, false );
                else if (!flags[ 0 ] && (player.direction == 9 || player.direction == 6))
                    setAction( 4, false );
            } else
                setAction( 0, false );
            tileY -= 24;

            if (player.target == this && (player.action & 254) == 38)
            {
                // Puts the player 22 pixels to the side, and 72 or 52 pixels lower by facing, as
                // the flight starts.
                player.setAction( 40, true );

                if ((player.direction & 1) != 0)
                    player.worldX = worldX + 5632;
                else
                    player.worldX = worldX - 5632;

                if ((player.direction & 8) != 0)
                    player.worldY = worldY + 18432;
                else
                    player.worldY = worldY + 13312;

                // The shake is scaled by the gap between launcher and player.
                Clock.shakeView((byte)(32 - ((worldX - player.worldX) >> 10)), (byte)(32 - ((worldY - player.worldY) >> 10)));
            }
        }
    }

    /**
     * Enter hook for kind 7. Every mode except 1 holds a cell.
     */
    void enterModeKind7()
    {
        holdsCell = true;

        switch (mode)
        {
            case 0:
                direction = (byte)(15 - lastAttacker.direction);
                setAction( 10, true );
                break;

            case 1:
                holdsCell = false;
                setAction( 8, true );
                break;

            case 2:
                setAction( 6, true );
                break;

            case 3:
                setAction( 0, true );
                break;

            case 4:
                if (!moveToward( 1, 2, player ))
                    setMode( 3 );
                break;

            case 6:
                setAction( 4, true );
                break;

            case 7:
                faceToward( player );
                setAction( 12, true );
                // Mode 7 holds a kind-8 child in target until updateKind7 lets it go.
                target = spawnChild( 8, 0 );
                break;

            default:
                break;
        }
    }

    /**
     * Kind 7 hides in mode 1 until the player enters its vars[2..5] box, then switches between
     * chasing and throwing.
     */
    void updateKind7()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                // Knockback checks two tiles behind.
                direction = (byte)(15 - direction);

                if (blockedTwoAhead())
                    velocityZ = velocityX = 0;

                direction = (byte)(15 - direction);

                if (frameEnded)
                {
                    // After a hit, an even hit count throws (mode 7) and an odd one chases.
                    if (subState % 2 == 0)
                    {
                        setMode( 7 );
                        break;
                    }
                    setMode( 4 );
                }
                break;

            case 1:
                if (playerInVarBox( 2 ))
                    setMode( 6 );
                break;

            case 2:
                if (frameEnded)
                    setAction( 8, false );

                if (modeTimer > 20)
                    setMode( 6 );
                break;

            case 3:
                if (modeTimer > 15)
                    setMode( 7 );
                break;

            case 4:
                if (inBox( player, -6, 6, -9, 9 ))
                {
                    setMode( 3 );
                    break;
                }
                if (reachedTarget( 1 ))
                {
                    setMode( 4 );
                    break;
                }
                if (blockedTwoAhead())
                    setMode( 4 );
                break;

            case 6:
                if (frameEnded)
                    setMode( 4 );
                break;

            case 7:
                if (frameEnded)
                {
                    // Throw: action 12 lets the child go into action 2 and spawns a kind-37 child;
                    // action 14 frees the child and goes back to chasing.
                    if ((action & 254) == 12)
                    {
                        setAction( 14, true );
                        target.setAction( 2, true );
                        spawnChild( 37, 0 );
                        break;
                    }
                    target.release( true );
                    target = null;
                    setMode( 4 );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind 37 hurts the player for 20 ticks.
     */
    void updateKind37()
    {
        updateTile();
        hurtPlayer(false);

        if (stateTimer > 20)
            release( true );
    }

    /**
     * Kind 43 lasts 5 ticks.
     */
    void updateKind43()
    {
        updateTile();

        if (stateTimer > 5)
            release( true );
    }

    /**
     * Kind 46 waits in mode 0 and moves in mode 1.
     */
    void enterModeKind46()
    {
        switch (mode)
        {
            case 0:
                setAction( 2, true );
                break;
            case 1:
                setAction( 0, true );
                break;
            default:
                break;
        }
    }

    /**
     * Starts moving when the player enters its box, and is removed once the tile near it is not
     * walkable and not code 24.
     */
    void updateKind46()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                if (playerInVarBox( 1 ))
                    setMode( 1 );
                break;

            case 1:
            {
                int code = codeNear();
                if (!Clock.isWalkable( code ) && code != 24)
                    release( true );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Enter hook for kind 10. Mode 2 aims at the player, 3 attacks and 5 recoils.
     */
    void enterModeKind10()
    {
        switch (mode)
        {
            case 0:
                setAction( 2, true );
                break;
            case 1:
                setAction( 6, true );
                break;
            case 2:
                moveToward( 1, 0, player );
                break;
            case 3:
                setAction( 4, true );
                break;
            case 4:
                setAction( 0, true );
                break;
            case 5:
                setAction( 8, true );
                break;
            default:
                break;
        }
    }

    /**
     * Kind 10 wakes when the player enters its box, chases and attacks.
     */
    void updateKind10()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                if (playerInVarBox( 1 ))
                {
                    if (flagSet( 5 ))
                    {
                        setMode( 1 );
                        break;
                    }
                    setMode( 2 );
                }
                break;

            case 1:
                if (modeTimer > 20)
                    setMode( 2 );
                break;

            case 2:
                // Within plus or minus 4 it attacks. Code 30 ahead makes it stop and aim again.
                if (inBox( player, -4, 4, -4, 4 ))
                    setMode( 3 );
                else if (codeAhead() == 30)
                {
                    velocityZ = velocityX = 0;
                    moveToward( 1, 0, player );
                } else if (reachedTarget( 1 ))
                    moveToward( 1, 0, player );
                else if (Math.abs(offsetAlong(player)) + Math.abs(offsetAcross(player)) > pathDistance)
                    moveToward( 1, 0, player );

                if (!Clock.inBounds( worldX, depth, 0 ))
                    setMode( 1 );
                break;

            case 3:
                hurtPlayer(false);
                if (frameEnded)
                {
                    // After the attack it rises back 25 pixels.
                    worldY = depth - 6400;
                    setMode( 4 );
                }
                if (codeAhead() == 30)
                    velocityZ = velocityX = 0;
                break;

            case 4:
                if (codeAhead() == 30 || modeTimer > 15)
                    setMode( 1 );

                if (!Clock.inBounds( worldX, depth, 0 ))
                    setMode( 1 );
                break;

            case 5:
                // The recoil checks behind for code 30 and moves 2 pixels away from it.
                direction = (byte)(15 - direction);
                if (codeAhead() == 30)
                {
                    velocityZ = velocityX = 0;
                    worldX += 512;
                    worldY += 512;
                    depth += 512;
                }
                direction = (byte)(15 - direction);

                if (modeTimer > 6)
                    setMode( 1 );

                if (!Clock.inBounds( worldX, depth, 0 ))
                    setMode( 1 );
                break;

            default:
                break;
        }
    }

    /**
     * Finds the actor with this id, or spawns it through Clock.spawnActor(id, true), then sets it
     * off. A kind 25 is released, a kind 16 switches open or shut, and kind 17 in action 10 moves
     * to action 4.
     */
    Actor triggerActor(int id)
    {
        Actor found = Clock.findActor( id );

        if (found == null)
            found = Clock.spawnActor( id, true );
        else if (found.kind == 25)
            found.release( true );

        if (found.kind == 16)
        {
            if (found.mode == -1)
                found.setMode( found.vars[ 0 ] );
            else
                found.setMode( 5 );
        } else if (found.kind == 17 && found.action == 10)
            found.setAction( 4, true );

        return found;
    }

    /**
     * Switch logic: waits until each actor listed in vars[0..2] (stopping at -1) is marked or
     * triggered, then triggers the ones in vars[3..5]. In mode 1, when that no longer holds,
     * linked kind-16 actors are shut.
     */
    void updateKind30()
    {
        boolean ready = true;

        for (int i = 0; i <= 2; i++)
        {
            byte id = vars[ i ];

            if (id == -1) break;

            if (!Clock.isMarked( id ))
            {
                Actor found = Clock.findActor( id );

                if (found == null)
                {
                    ready = false;
                    break;
                }
                if (!found.triggered)
                {
                    ready = false;
                    break;
                }
            }
        }

        if (mode == 0)
        {
            if (ready)
            {
                for (int i = 3; i <= 5 && vars[ i ] != -1; i++)
                {
                    if (flags[ 0 ])
                        GameCanvas.playSound( 3 );

                    if (flagSet( 6 ) && i == 3)
                    {
                        // pan the camera to the triggered actor's stored position
                        int base = Clock.actorOffsets[ vars[ 3 ] ] + 6;
                        // Base + 6 is where load reads a record's position, so this reads the
                        // triggered actor's stored x and y in pixels.
                        int destX = Clock.readShort( Clock.levelData, base ) << 8;
                        int destY = Clock.readShort( Clock.levelData, base + 2 ) << 8;

                        Actor camera = player.spawnChild( 27, 2 );
                        // The camera covers the distance in 32 ticks.
                        camera.velocityX = (destX - player.worldX) / 32;
                        camera.velocityZ = (destY - player.worldY) / 32;
                        camera.vars[ 2 ] = 32;
                        camera.subState = vars[ 3 ];
                        camera.setMode( 1 );

                        if (player.kind == 0)
                            player.setMode( 26 );
                        else
                        {
                            player.setFlag( 10, false );
                            player.setMode( 0 );
                        }

                        Clock.focusOn( camera );
                        GameCanvas.letterbox = false;
                    } else
                        triggerActor( vars[ i ] );
                }

                // Flag 7 makes the switch one-shot; otherwise it waits in mode 1.
                if (flagSet( 7 ))
                {
                    release( true );
                    return;
                }
                setMode( 1 );
                return;
            }
        } else if (mode == 1 && !ready)
        {
            for (int i = 3; i <= 5 && vars[ i ] != -1; i++)
            {
                Actor found = Clock.findActor( vars[ i ] );

                if (found != null && found.kind == 16)
                    found.setMode( 3 );
            }
            setMode( 0 );
            return;
        }
    }

    /**
     * Kind-21 shot. Mode 0 sets flag 11 on its first hit and ends 4 ticks later. Mode 1 knocks
     * back kind 0 (mode 19) and ends on a pile that is on the ground.
     */
    void updateKind21()
    {
        updateTile();

        switch (mode)
        {
            case 0:
                if (attackNearby( 1 ) != null)
                {
                    vars[ 11 ] = 1;
                    modeTimer = 0;
                }

                if (flagSet( 11 ) && modeTimer > 4)
                    release( true );
                break;

            case 1:
            {
                Actor found = actorFromCode(codeAhead());

                if (found == null) return;

                if (found.kind == 0)
                {
                    found.setMode( 19 );
                    break;
                }

                if (found.kind == 11 && found.worldY >= found.depth)
                    release( true );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Kind 33 action cycle: 0 pressed, waiting vars[0] ticks; 2 idle, checking; 4 struck,
     * returning to action 6 after vars[0] + 10 ticks.
     */
    void updateKind33()
    {
        switch (action & 254)
        {
            case 0:
                if (vars[ 0 ] > 0 && stateTimer >= vars[ 0 ])
                {
                    triggered = false;
                    checkPlate();

                    if (!triggered)
                        setAction( 2, false );
                }
                break;

            case 2:
                checkPlate();

                if (triggered)
                    GameCanvas.playSound( 5 );
                break;

            case 4:
                if (vars[ 0 ] > 0 && stateTimer >= vars[ 0 ] + 10)
                {
                    triggered = false;
                    setAction( 6, false );
                }
                break;

            default:
                break;
        }
    }

    // pressed while a heavy enough actor stands on it
    void checkPlate()
    {
        liftAdjacentPiles();

        Actor on = actorFromCode(Clock.codeAt(tileX, tileY));

        // Kinds 0, 11, 38 and 2, and kind 1 in forms 0 or 6, press it when on the ground.
        if (on != null
                && (on.kind == 0 || on.kind == 11 || on.kind == 38 || on.kind == 2
                || on.kind == 1 && (on.subState == 0 || on.subState == 6))
                && on.distanceToGround() == 0)
        {
            setAction( 0, false );
            triggered = true;
            // stateTimer restarts, so the press lasts while the weight stays.
            stateTimer = 0;
        }
    }

    /**
     * Kind 32 is triggered while the actor with id vars[0] stands on the ground at its tile.
     */
    void updateKind32()
    {
        triggered = false;

        target = Clock.findActor( vars[ 0 ] );

        liftAdjacentPiles();

        if (target != null && target.worldY >= target.depth && target.tileX == tileX && target.tileY == tileY)
            triggered = true;
    }

    /**
     * Kind-41 wave actor. A pending rock drop takes priority; otherwise the mode steps through
     * wait, attack, lunge, defeat and wave change.
     */
    void updateKind41()
    {
        if (bossSpawn)
        {
            for (int i = 0; i < 6; i++)
            {
                int pos = randomTileNearPlayer(-18, 18, -12, 12);
                int y = pos & 65535;
                int x = pos >> 16;

                if (Clock.isWalkable(Clock.codeAt(x, y)))
                {
                    Actor rock = spawnChild( 24, 10 );
                    rock.setTileXY( x, y );
                    // Rocks start 288 to 308 pixels up, with their overlay on the ground.
                    rock.worldY = rock.depth - ((288 + randomRange(0, 20)) << 8);
                    rock.attachOverlay( 0 );
                    rock.overlay.worldY = rock.overlay.depth;
                }
            }
            bossSpawn = false;
            return;
        }

        switch (mode)
        {
            case 0:
                if (currentWave == vars[ 0 ])
                    setMode( 7 );
                break;

            case 1:
            {
                hurtPlayer(false);

                // Flag 11 pauses motion after a shot; every 30 ticks the saved velocity is
                // restored.
                if (flagSet( 11 ))
                {
                    if (modeTimer % 30 == 0)
                    {
                        setFlag( 11, false );
                        velocityX = targetX;
                        velocityZ = targetY;
                    }
                    return;
                }

                // Moves back and forth between tile limits that depend on flags[0].
                if (tileX < (this.flags[ 0 ] ? 30 : 60) && velocityX < 0)
                {
                    velocityX = -velocityX;
                    velocityZ = -velocityZ;
                } else if (tileX > (this.flags[ 0 ] ? 58 : 86) && velocityX > 0)
                {
                    velocityX = -velocityX;
                    velocityZ = -velocityZ;
                }

                // Wave 0 spawns kind-24 action-14 rocks every 10 ticks.
                if (vars[ 0 ] == 0)
                {
                    if (modeTimer % 10 == 0)
                        spawnFromSide( 24, 14 );
                    break;
                }

                // Wave 1 spawns three kind-24 action-16 shots every 20 ticks, spread 16 pixels
                // along and 8 in depth.
                if (vars[ 0 ] == 1)
                {
                    if (modeTimer % 20 == 0)
                    {
                        spawnFromSide( 24, 16 );
                        Actor left = spawnFromSide( 24, 16 );
                        left.worldX += 4096;
                        left.depth = left.worldY += this.flags[ 0 ] ? -2048 : 2048;
                        Actor right = spawnFromSide( 24, 16 );
                        right.worldX -= 4096;
                        right.depth = right.worldY += this.flags[ 0 ] ? 2048 : -2048;
                    }
                    break;
                }

                // Wave 2 fires bolts with kind-37 children every 15 ticks. After a bolt comes back
                // (flag 10) it waits for the player to line up, then lunges in mode 2.
                if (flagSet( 10 ))
                {
                    if (this.flags[ 0 ] && Math.abs(offsetAlong(player)) < 3
                            || !this.flags[ 0 ] && Math.abs(offsetAcross(player)) < 3)
                        setMode( 2 );
                    break;
                }

                if (modeTimer % 15 == 0)
                {
                    Actor bolt = spawnFromSide( 42, 0 );
                    bolt.setFlag( 0, true );
                    Actor trail = spawnFromSide( 37, 0 );
                    trail.setFlag( 10, true );
                    trail.velocityX = bolt.velocityX;
                    trail.velocityZ = bolt.velocityZ;
                    setFlag( 11, true );
                    targetX = velocityX;
                    targetY = velocityZ;
                    velocityZ = 0;
                    velocityX = 0;
                    modeTimer = 0;
                }
                break;
            }

            case 2:
                hurtPlayer(false);

                if ((action & 254) == 36)
                {
                    if (stateTimer > 15)
                    {
                        setAction( 38, true );
                        // The lunge widens the hit box by 8 through header[2].
                        anim.header[ 2 ] += 8;
                    }
                    break;
                }

                if ((action & 254) == 38 && frameEnded)
                    setMode( 4 );
                break;

            // Defeat step: currentWave advances. A dead wave leaves waveClocks and, if none
            // remain, plays mode 10; otherwise the others reposition in mode 8.
            case 3:
                if (frameEnded)
                {
                    currentWave++;

                    if (health <= 0)
                    {
                        waveClocks[ vars[ 0 ] ] = null;

                        boolean allGone = true;
                        for (int i = 0; i < 3; i++)
                        {
                            if (waveClocks[ i ] != null)
                                allGone = false;
                        }

                        if (allGone)
                        {
                            setMode( 10 );
                            return;
                        }
                        release( true );
                    } else
                        setFlag( 10, false );

                    for (int i = 0; i < 3; i++)
                    {
                        if (waveClocks[ i ] != null)
                            waveClocks[ i ].setMode( 8 );
                    }
                }
                break;

            case 4:
                hurtPlayer(false);

                if (modeTimer > 40)
                {
                    if (vars[ 0 ] == 2)
                        anim.header[ 2 ] -= 8;
                    setMode( 1 );
                }
                break;

            // Mode 6 hurts and shakes for 90 ticks, asking for a rock drop once no rocks and no
            // kind-28 blasts without flag 10 remain.
            case 6:
                hurtPlayer(false);
                shakeScreen();

                if (stateTimer > 90)
                {
                    setMode( 0 );
                    return;
                }

                for (int i = 0; i < Clock.actorCount; i++)
                {
                    Actor found = Clock.actors[ i ];

                    if (found.kind == 24 || found.kind == 28 && !found.flagSet( 10 ))
                        return;
                }

                bossSpawn = true;
                break;

            case 7:
                if (frameEnded)
                    setMode( 1 );
                break;

            // Mode 8 puts the active wave at its first position and the others behind it.
            case 8:
                if (frameEnded)
                {
                    if (currentWave > 2)
                        currentWave = 0;

                    boolean placedFirst = false;

                    for (int i = 0; i < 3; i++)
                    {
                        if (currentWave == i)
                        {
                            if (waveClocks[ i ] == null)
                                currentWave++;
                            else
                            {
                                waveClocks[ i ].direction = waveClocks[ i ].flags[ 0 ] ? (byte) 3 : (byte) 6;
                                waveClocks[ i ].setMode( 9 );
                                waveClocks[ i ].worldX = waveClocks[ i ].flags[ 0 ] ? 30720 : 90624;
                                waveClocks[ i ].worldY = waveClocks[ i ].depth = waveClocks[ i ].flags[ 0 ] ? 4352 : 4096;
                            }
                        } else if (placedFirst)
                        {
                            if (waveClocks[ i ] != null)
                            {
                                waveClocks[ i ].direction = waveClocks[ i ].flags[ 0 ] ? (byte) 3 : (byte) 6;
                                waveClocks[ i ].setMode( 9 );
                                waveClocks[ i ].worldX = waveClocks[ i ].flags[ 0 ] ? 39936 : 98304;
                                waveClocks[ i ].worldY = waveClocks[ i ].depth = waveClocks[ i ].flags[ 0 ] ? -256 : 6656;
                                waveClocks[ i ].depth += 73728;
                            }
                        } else
                        {
                            if (waveClocks[ i ] != null)
                            {
                                waveClocks[ i ].direction = waveClocks[ i ].flags[ 0 ] ? (byte) 3 : (byte) 6;
                                waveClocks[ i ].setMode( 9 );
                                waveClocks[ i ].worldX = waveClocks[ i ].flags[ 0 ] ? 21504 : 76800;
                                waveClocks[ i ].worldY = waveClocks[ i ].depth = waveClocks[ i ].flags[ 0 ] ? 4608 : 0;
                                waveClocks[ i ].depth += 73728;
                            }
                            placedFirst = true;
                        }
                    }
                }
                break;

            case 9:
                if (modeTimer > 6)
                {
                    if (currentWave == 0)
                        bossSpawn = true;

                    for (int i = 0; i < 3; i++)
                    {
                        if (waveClocks[ i ] != null)
                        {
                            if (bossSpawn)
                                waveClocks[ i ].setMode( 6 );
                            else
                                waveClocks[ i ].setMode( 0 );
                        }
                    }
                }
                break;

            // Mode 10 (started by the last defeat) ends after 12 ticks.
            case 10:
                if (modeTimer > 12)
                    release( true );
                break;

            default:
                break;
        }
    }

    /**
     * Spawns a child 56 pixels to the side given by flags[0] and 56 pixels deeper, linked back to
     * this actor.
     */
    Actor spawnFromSide(int childKind, int childAction)
    {
        int side = flags[ 0 ] ? 56 : -56;
        Actor child = Clock.spawnActor( childKind, false );
        child.worldX = worldX + (side << 8);
        child.depth = depth + 14336;
        child.worldY = child.depth;
        child.direction = direction;
        child.setAction( childAction, true );
        child.target = this;
        return child;
    }

    /**
     * Hit rule for kind 41. In mode 1 each wave needs its own attacker: kind 28 for wave 0 and
     * kind 39 for wave 1 open it up (mode 4), and a returned kind-42 bolt sets flag 10 for wave 2.
     * In mode 4 only kind 0's hit counts.
     */
    boolean reactKind41()
    {
        if (mode == 1)
        {
            if (vars[ 0 ] == 0)
            {
                if (lastAttacker.kind == 28)
                    setMode( 4 );
            } else if (vars[ 0 ] == 1)
            {
                if (lastAttacker.kind == 39)
                    setMode( 4 );
            } else if (lastAttacker.kind == 42)
                setFlag( 10, true );
        } else if (mode == 4 && lastAttacker.kind == 0)
        {
            setMode( 3 );
            return true;
        }
        return false;
    }

    void enterModeKind41()
    {
        // Each mode uses a block of rows offset by vars[0] * 2, so the three waves share the
        // sheet.
        switch (mode)
        {
            case 0:
                setAction( 12 + (vars[ 0 ] << 1), true );
                break;
            case 1:
                setAction( 30 + (vars[ 0 ] << 1), true );
                break;
            case 2:
                setAction( 36, true );
                break;
            case 3:
                if (vars[ 0 ] == 2)
                    anim.header[ 2 ] -= 8;
                setAction( 24 + (vars[ 0 ] << 1), true );
                GameCanvas.playSound( 11 );
                break;
            case 4:
                setAction( 40 + (vars[ 0 ] << 1), true );
                break;
            case 6:
                setAction( 46 + (vars[ 0 ] << 1), true );
                break;
            case 7:
                setAction( 18 + (vars[ 0 ] << 1), true );
                break;
            case 8:
                setAction( 0 + (vars[ 0 ] << 1), true );
                break;
            case 9:
                setAction( 6 + (vars[ 0 ] << 1), true );
                break;
            case 10:
                spawnChild( 28, 4 );
                break;
            default:
                break;
        }
    }
}
