import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: shared data loaded on page 5, the map of the current stage, its actors, the camera,
 * the per-stage marks and the scenes that run on page 9. GameCanvas creates one instance and
 * reaches the rest through static members.
 *
 * The map is a grid of 16 by 8 pixel cells holding tile codes: the low 7 bits are the terrain, bit
 * 0x80 marks a cell held by an actor whose id sits from bit 8 up. Tile coordinates are 4 pixels
 * wide and 2 pixels high, so a cell spans 4 by 4 of them and one diagonal step, 2 by 2, moves 8
 * pixels across and 4 pixels down, the way actors walk.
 */
public class Clock {

    /**
     * Bank image files by id. Id 0 is chosen by stage group in GameCanvas.loadImage, 12 is never
     * loaded, 15 holds the digits and 19 the menu background.
     */
    static final String[] imageNames = {
        "louis.png", "hero.png", "foe.png", "prop.png", "hud.png", null, null, null, null, null,
        null, null, null, null, null, "num.png", null, null, null, "menu.png"
    };
    /**
     * Kinds of the two HUD actors: portraits, hearts and dialog box (19), and weapon and popup
     * icons from the item sheet (29).
     */
    static final int HUD_KIND = 19, ICON_KIND = 29;

    /**
     * Tables of /text.txt by their fixed position in the file: 0 to 4 here, and the first entry of
     * table 5 is the story text.
     */
    static String[] textTable, texts, altTexts, levelTexts, stageTitles;
    static SpriteSheet[] sheets;
    static int entryCount;
    /**
     * Overwritten by every openStream, so entryLength answers only for the file opened last.
     */
    private static int[] entryLengths;

    static int stageIndex;
    /**
     * No stage has the index -1, so the first rebuild always clears the marks and the checkpoint.
     */
    private static int builtStage = -1;
    static long startTime, timerTicks;
    /** Packed tile the player restarts from after the last checkpoint, or -1 for the stage start. */
    static int spawnIndex = -1;
    /** Marks by actor id for the stage being played: 0 unmarked. */
    static int[] switchFlags = new int[128];
    static int[] counters = new int[3];

    static int mapWidth, mapHeight;
    private static int[] map;
    static byte[] levelData;
    /**
     * Start of each actor record in levelData. The index is the record's actor id.
     */
    static int[] actorOffsets;
    /**
     * Pairs of actor id and scene number. An id set to -1 has fired and cannot fire again until
     * the next rebuild reloads the pairs.
     */
    private static byte[] events;

    static Actor[] actors = new Actor[96];
    static int actorCount;
    static int cameraX, cameraY;
    private static Actor focus;
    private static int shakeX, shakeY;

    static Actor lastExit;
    static boolean barrierLifted;

    static int introScene = -1, nextScene = -1, nextStage = -1, pendingLevel = -1, bossPhase;
    static boolean scenePending, scrollLevelText, victory, sceneMusic, levelMusic, hasOverlay;
    static String pendingText;
    private static byte[] scene;
    private static int scenePos, sceneWait;

    public Clock() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Page 5, frames 1 to 5 (page 0 hands over after counting its last frame): texts, the image
     * bank, the sprite sheets, the HUD actors, the sounds.
     */
    void showLoading(int frame) {
        try {
            switch (frame) {
                case 1:
                    String[][] tables = readTables("/text.txt");
                    textTable = tables[0];
                    texts = tables[1];
                    altTexts = tables[2];
                    levelTexts = tables[3];
                    stageTitles = tables[4];
                    GameCanvas.storyText = tables[5][0];
                    GameCanvas.updateVersionText();
                    break;
                case 2:
                    GameCanvas.imageBank = new Image[imageNames.length];
                    break;
                case 3: {
                    // Entries are read back to back from entry 0, so each load must consume
                    // exactly its entry. An entry of length 0 gets no sheet, and its slot stays
                    // null.
                    DataInputStream in = openStream("/sheet.bin", 0);
                    sheets = new SpriteSheet[entryCount];
                    for (int i = 0; i < sheets.length; i++) {
                        if (entryLength(i) > 0) {
                            sheets[i] = new SpriteSheet();
                            sheets[i].load(in);
                        }
                    }
                    closeStream(in);
                    break;
                }
                case 4:
                    Actor.stage = this;
                    GameCanvas.hudSprite = new Actor();
                    GameCanvas.hudSprite.setType(HUD_KIND);
                    GameCanvas.iconSprite = new Actor();
                    GameCanvas.iconSprite.setType(ICON_KIND);
                    break;
                case 5:
                    GameCanvas.instance.loadSounds();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a UTF-8 file of tables, each opened by a line starting with '#', one entry a line.
     * Empty entries are the literal "", which Actor.showText compares by reference.
     */
    static String[][] readTables(String name) throws Exception {
        InputStream in = Clock.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        // The whole file is decoded at once, so a multi-byte character is never cut at a line end.
        String all = new String(out.toByteArray(), "UTF-8");
        Vector tables = new Vector();
        Vector lines = null;
        int start = 0;
        while (start < all.length()) {
            // Lines split on '\n' only, so a '\r' before it stays in the line, and a "\r" line is
            // not an empty entry. A trailing newline adds no entry, because start then reaches the
            // end.
            int end = all.indexOf('\n', start);
            if (end < 0) end = all.length();
            String line = all.substring(start, end);
            start = end + 1;
            if (line.startsWith("#")) {
                lines = new Vector();
                tables.addElement(lines);
            } else {
                // The file must open with a '#' line, since lines is null before the first one.
                lines.addElement(line.length() == 0 ? "" : line);
            }
        }
        String[][] result = new String[tables.size()][];
        for (int i = 0; i < result.length; i++) {
            lines = (Vector) tables.elementAt(i);
            result[i] = new String[lines.size()];
            lines.copyInto(result[i]);
        }
        return result;
    }

    /**
     * Opens a packed file (entry count, then each entry's length, then the entries back to back)
     * positioned at entry id. entryCount and entryLength answer from its index.
     */
    static DataInputStream openStream(String name, int id) throws Exception {
        DataInputStream in = new DataInputStream(Clock.class.getResourceAsStream(name));
        entryCount = in.readUnsignedShort();
        entryLengths = new int[entryCount];
        int skip = 0;
        for (int i = 0; i < entryCount; i++) {
            entryLengths[i] = in.readInt();
            // Sums the lengths of the entries before id. With lengths 10, 20 and 30, id 2 skips 30
            // bytes.
            if (i < id) skip += entryLengths[i];
        }
        // skipBytes may skip fewer bytes than asked, hence the loop.
        while (skip > 0) {
            skip -= in.skipBytes(skip);
        }
        return in;
    }

    static int entryLength(int id) {
        return entryLengths[id];
    }

    static void closeStream(DataInputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Page 1, frames 1 to 7: the stage title, then the bank images the stage draws with. Image 0
     * is dropped first, since the stage group picks its file.
     */
    void showTitle(int frame) {
        if (frame == 1) {
            GameCanvas.stageTitle = stageTitles[stageIndex];
            GameCanvas.unloadImage(0);
        } else {
            // Four ids a frame: frame 2 loads 0 to 3, and frame 6 loads 16 to 19. Null names and
            // id 19 are passed over. From frame 7 the range is past the table.
            for (int i = (frame - 2) * 4; i < (frame - 1) * 4 && i < imageNames.length; i++) {
                if (imageNames[i] != null && i != 19) GameCanvas.loadImage(i);
            }
        }
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(16777215);
        // 120 is the horizontal centre of the 240 pixel screen.
        g.drawString(GameCanvas.stageTitle, 120, 140, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds stage stageIndex from /stage.bin: its intro scene, its map, its scene triggers and its
     * actor records, and spawns every record not held back for a trigger (record byte 10).
     */
    static void rebuild() {
        try {
            DataInputStream in = openStream("/stage.bin", stageIndex);
            // Signed: a negative value means the stage has no intro scene.
            introScene = in.readByte();
            scenePending = introScene >= 0;
            mapWidth = in.readUnsignedByte();
            mapHeight = in.readUnsignedByte();
            map = new int[mapWidth * mapHeight];
            for (int i = 0; i < map.length; i++) {
                // One byte a cell, so a freshly read map holds terrain only and no actor stamps.
                map[i] = in.readUnsignedByte();
            }
            events = new byte[in.readUnsignedByte() * 2];
            in.readFully(events);
            levelData = new byte[in.readUnsignedShort()];
            in.readFully(levelData);
            closeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = 0;
        // Each record's first byte is its whole length, so records chain. Lengths 12 and 14 give
        // offsets 0 and 12 and a count of 2.
        for (int i = 0; i < levelData.length; i += levelData[i]) {
            count++;
        }
        actorOffsets = new int[count];
        for (int i = 0, id = 0; id < count; i += levelData[i]) {
            actorOffsets[id++] = i;
        }
        // A new stage starts unmarked and without a checkpoint; a retry keeps both.
        if (builtStage != stageIndex) {
            builtStage = stageIndex;
            for (int i = 0; i < switchFlags.length; i++) {
                switchFlags[i] = 0;
            }
            spawnIndex = -1;
        }
        GameCanvas.stageCleared = false;
        actorCount = 0;
        focus = null;
        shakeX = shakeY = 0;
        for (int id = 0; id < count; id++) {
            // Records with a nonzero byte 10 wait for a scene's place step. Either way, an actor's
            // id is its record number.
            if (levelData[actorOffsets[id] + 10] == 0) spawnActor(id, true);
        }
    }

    static void setPlayer(Actor a) {
        // Null keeps the current player and only refocuses on it.
        if (a != null) Actor.player = a;
        focusOn(Actor.player);
    }

    /**
     * Restarts the stage clock. After a checkpoint the player starts from it.
     */
    static void reset() {
        startTime = System.currentTimeMillis();
        timerTicks = 0L;
        if (spawnIndex >= 0) {
            // spawnIndex holds x in its high 16 bits and y in the low 16, as dismissText packs it.
            // Slot 0 is the player's start.
            Actor.startTileX[0] = spawnIndex >> 16;
            Actor.startTileY[0] = spawnIndex & 65535;
        }
    }

    /**
     * Index in the map of the cell holding a tile, or -1 off the map.
     */
    private static int cell(int x, int y) {
        // Arithmetic shifts turn tiles -1 to -4 into -1, so slightly negative tiles also fall off
        // the map.
        int column = x >> 2, row = y >> 2;
        if (column < 0 || row < 0 || column >= mapWidth || row >= mapHeight) return -1;
        return row * mapWidth + column;
    }

    /**
     * Off the map every tile reads as wall.
     */
    static int codeAt(int x, int y) {
        int i = cell(x, y);
        return i < 0 ? 30 : map[i];
    }

    private static void setCode(int x, int y, int code) {
        int i = cell(x, y);
        if (i >= 0) map[i] = code;
    }

    static void clearTile(int x, int y) {
        setCode(x, y, codeAt(x, y) & 127);
    }

    static void setTileItem(int x, int y, int id) {
        // Keeps the terrain and replaces any earlier stamp. Id 7 on terrain 9 gives 9 | 0x80 |
        // 0x700.
        setCode(x, y, (codeAt(x, y) & 127) | 0x80 | id << 8);
    }

    /**
     * The ground a door or gate leaves in its cell: plain ground, or for variant 1 ground that
     * takes no put-downs.
     */
    static void setTile(int x, int y, int variant, int dir) {
        // Writes the whole code, so any stamp in the cell goes with it.
        setCode(x, y, variant == 1 ? 22 : 9);
    }

    static void placeTile(int x, int y, int id, int variant, int dir) {
        // Ground first: setTile would wipe a stamp written before it.
        setTile(x, y, variant, dir);
        setTileItem(x, y, id);
    }

    static boolean isWalkable(int code) {
        // Only the terrain counts. Whether the cell is held is tested apart, with bit 0x80.
        code &= 127;
        return code >= 9 && code <= 20 || code == 22;
    }

    static boolean isSlope(int code) {
        code &= 127;
        return code >= 1 && code <= 8;
    }

    /**
     * Levels of 12 pixels that a slope cell rises.
     */
    static int slopeOffset(int code) {
        // Code 3 rises 3 levels, 36 pixels.
        return code & 127;
    }

    static int toTile(int px, int py) {
        // Pixel (100, 100) is tile (25, 50). y is masked so that its sign cannot reach the x half.
        return ((px >> 2) << 16) + ((py >> 1) & 65535);
    }

    /**
     * One diagonal step: horizontal bit 1 left or 4 right, depth bit 8 up or 2 down.
     */
    static int stepTile(int x, int y, int dir) {
        return step(x, y, dir, 2);
    }

    static int stepNear(int x, int y, int dir) {
        return step(x, y, dir, 1);
    }

    private static int step(int x, int y, int dir, int size) {
        // Left wins over right and up over down when both bits are set. Tile (10, 10) with dir 12
        // steps to (12, 8).
        if ((dir & 1) != 0) x -= size;
        else if ((dir & 4) != 0) x += size;
        if ((dir & 8) != 0) y -= size;
        else if ((dir & 2) != 0) y += size;
        // A negative y comes back through & 65535 as a large value, which codeAt still reads as
        // off the map.
        return (x << 16) + (y & 65535);
    }

    /**
     * Pixel position, packed, of the centre of a tile's cell. When that cell is held or not
     * walkable, the first free cell around it is taken instead.
     */
    static int nearestFree(int x, int y) {
        // Snaps to the centre tile of the cell: tile (20, 83) becomes (22, 82).
        x = (x & ~3) + 2;
        y = (y & ~3) + 2;
        for (int i = 0; i < 9; i++) {
            // Search order is the centre, right, left, then the row below, then the row above.
            int tx = x + (i % 3 == 2 ? -4 : i % 3 * 4);
            int ty = y + (i / 3 == 2 ? -4 : i / 3 * 4);
            int code = codeAt(tx, ty);
            // Tile (22, 82) gives pixels (88, 164).
            if ((code & 0x80) == 0 && isWalkable(code)) return (tx << 2 << 16) + (ty << 1);
        }
        // When no neighbour is free, the centre is returned even though it is held.
        return (x << 2 << 16) + (y << 1);
    }

    static int regionAt(int x, int y) {
        // Any two tiles of the same cell give the same key: (32, 48) and (35, 51) both give cell
        // (8, 12).
        return ((x >> 2) << 16) + ((y >> 2) & 65535);
    }

    /**
     * Whether a fixed point position lies on the map, widened by margin pixels.
     */
    static boolean inBounds(int wx, int wy, int margin) {
        // Positions carry 8 fraction bits.
        int px = wx >> 8, py = wy >> 8;
        return px >= -margin && py >= -margin && px < mapWidth * 16 + margin && py < mapHeight * 8 + margin;
    }

    static int readShort(byte[] data, int index) {
        // Big-endian and signed: bytes 0xFF, 0x38 give -200.
        return (short) ((data[index] << 8) | (data[index + 1] & 255));
    }

    /**
     * Draws the visible cells from the stage's tile image (bank 0), whose 16 by 8 regions follow
     * the terrain codes row by row. The camera follows the focused actor within the map.
     */
    static void updateWorld() {
        if (focus != null) {
            // Centres the focus on the 240 by 288 view, clamped to the map. The shake is added
            // after the clamp, so it can show past an edge. A map smaller than the view pins the
            // camera at 0.
            cameraX = Math.max(0, Math.min((focus.worldX >> 8) - 120, mapWidth * 16 - 240)) + shakeX;
            cameraY = Math.max(0, Math.min((focus.worldY >> 8) - 144, mapHeight * 8 - 288)) + shakeY;
        }
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 240, 288);
        g.setColor(0);
        g.fillRect(0, 0, 240, 288);
        // With a 160 pixel wide image, 10 columns, code 23 is drawn from (48, 16).
        int columns = GameCanvas.imageWidth(0) / 16;
        // The start is clamped at 0 because a shake can make the camera negative.
        for (int row = Math.max(0, cameraY >> 3); row < mapHeight && row * 8 < cameraY + 288; row++) {
            for (int column = Math.max(0, cameraX >> 4); column < mapWidth && column * 16 < cameraX + 240; column++) {
                int code = map[row * mapWidth + column] & 127;
                // Code 0 is left as the black fill.
                if (code != 0) {
                    GameCanvas.drawBankRegion(g, 0, code % columns * 16, code / columns * 8, 0,
                            column * 16 - cameraX, row * 8 - cameraY);
                }
            }
        }
    }

    /**
     * Updates every actor present at the start of the frame and still on the stage, then draws
     * them all, the nearest ground line last. One that left the stage during its own update gives
     * back the cell that the end of that update stamped again.
     */
    static void updateActors() {
        timerTicks++;
        // A snapshot, so actors spawned during updates wait for the next frame, and removals do
        // not shift the walk.
        Actor[] list = new Actor[actorCount];
        System.arraycopy(actors, 0, list, 0, actorCount);
        for (int i = 0; i < list.length; i++) {
            Actor a = list[i];
            // Skips an actor that an earlier update in this frame removed.
            if (indexOf(a) < 0) continue;
            a.update();
            // Clears only a stamp carrying this actor's own id, never a cell another actor has
            // since taken.
            if (indexOf(a) < 0 && (codeAt(a.tileX, a.tileY) & ~127) == (0x80 | a.actorId << 8)) clearTile(a.tileX, a.tileY);
        }
        list = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            int j = i;
            // Strictly greater keeps insertion stable: equal depths draw in stage order.
            for (; j > 0 && list[j - 1].depth > actors[i].depth; j--) {
                list[j] = list[j - 1];
            }
            list[j] = actors[i];
        }
        for (int i = 0; i < list.length; i++) {
            list[i].advanceFrame(cameraX, cameraY);
        }
    }

    private static int indexOf(Actor a) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == a) return i;
        }
        return -1;
    }

    /**
     * A new actor of kind n, placed afterwards by the caller, or with fromRecord the stage's actor
     * n from its record; either is activated. Null when the stage is full. An actor spawned in play
     * takes the lowest id past the records that no present actor has, its mark cleared.
     */
    static Actor spawnActor(int n, boolean fromRecord) {
        // At 96 actors nothing more is spawned.
        if (actorCount == actors.length) return null;
        Actor a = new Actor();
        a.reset();
        // The actor is on the stage before it is loaded and activated.
        actors[actorCount++] = a;
        if (fromRecord) {
            a.load(levelData, actorOffsets[n]);
            a.actorId = n;
        } else {
            a.setType(n);
            // Ids past the records are reused once their actor is gone. The stale mark of the
            // earlier holder is cleared next.
            int id = actorOffsets.length;
            while (findActor(id) != null) id++;
            a.actorId = id;
            switchFlags[id] = 0;
        }
        a.activate();
        return a;
    }

    /**
     * Takes an actor off the stage. One that vanished (died, was taken) is marked done for the
     * stage; one that left the map keeps its state in its record.
     */
    static void removeActor(Actor a, boolean vanish) {
        int i = indexOf(a);
        if (i < 0) return;
        // -1 makes the id read as marked, which can fire a scene in checkEvents.
        if (vanish) markCollected(a.actorId, -1);
        else if (a.actorId < actorOffsets.length) a.save(levelData, actorOffsets[a.actorId]);
        // Shifting keeps the remaining actors in order.
        System.arraycopy(actors, i + 1, actors, i, actorCount - i - 1);
        actors[--actorCount] = null;
        // The camera falls back to the player.
        if (focus == a) focus = Actor.player;
    }

    static Actor findActor(int id) {
        for (int i = 0; i < actorCount; i++) {
            // Negative ids never match. sceneActor maps them to the player instead.
            if (actors[i].actorId == id && id >= 0) return actors[i];
        }
        return null;
    }

    static void focusOn(Actor a) {
        focus = a;
    }

    /**
     * Shifts the view: 32 is no shift on an axis.
     */
    static void shakeView(int x, int y) {
        // shakeView(34, 30) shifts the view 2 right and 2 up.
        shakeX = x - 32;
        shakeY = y - 32;
    }

    static boolean isMarked(int id) {
        return id >= 0 && switchFlags[id] != 0;
    }

    static void markCollected(int id, int value) {
        if (id >= 0) switchFlags[id] = value;
    }

    /**
     * Room exits run the scene of that room number.
     */
    static void changeRoom(int room) {
        loadScene(room);
    }

    /**
     * At a checkpoint: the sign text goes, and the player's tile becomes the restart point.
     */
    static void dismissText() {
        GameCanvas.scrollingCredits = false;
        // Packed as reset unpacks it: x in the high 16 bits, y in the low 16.
        spawnIndex = (Actor.player.tileX << 16) + Actor.player.tileY;
    }

    /**
     * Scene n of /scene.bin: a flags byte (1 scene music, 2 level music, 4 overlay, 8 scrolling
     * level text), the boss phase, then its steps.
     */
    static void loadScene(int n) {
        try {
            DataInputStream in = openStream("/scene.bin", n);
            scene = new byte[entryLength(n)];
            in.readFully(scene);
            closeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sceneMusic = (scene[0] & 1) != 0;
        levelMusic = (scene[0] & 2) != 0;
        hasOverlay = (scene[0] & 4) != 0;
        scrollLevelText = (scene[0] & 8) != 0;
        // Signed byte.
        bossPhase = scene[1];
        scenePos = 2;
        sceneWait = 0;
        scenePending = false;
        // Clears what the previous scene asked for.
        nextScene = nextStage = pendingLevel = -1;
        victory = false;
    }

    private static Actor sceneActor(int id) {
        return id < 0 ? Actor.player : findActor(id);
    }

    /**
     * Runs the scene's steps until one waits (a dialog, a scrolling text, a pause), then updates
     * and draws the stage. True once the scene has ended. Steps: 0 end; 1 dialog and 2 box (icon,
     * text); 3 scrolling text (altText); 4 letterbox (on); 5 pause (ticks); 6 camera on actor (id,
     * -1 the player); 7 place actor (id, start tile bytes x and y); 8 action (id, action); 9 next
     * stage; 10 next scene; 11 level text; 12 victory; 13 stage cleared.
     */
    static boolean sceneDone() {
        // Steps run without a frame between them until a pause, a popup or a scrolling text holds
        // the scene. An unknown op is passed over without operands.
        while (sceneWait == 0 && GameCanvas.popupKind == -1 && !GameCanvas.scrollingCredits) {
            byte[] s = scene;
            int op = s[scenePos++];
            switch (op) {
                case 0:
                    return true;
                case 1:
                case 2:
                    // Operands are icon first, then text index. Kind 0 is a dialog and kind 1 a
                    // box.
                    pendingText = texts[s[scenePos + 1]];
                    GameCanvas.showPopup(op - 1, s[scenePos], pendingText);
                    scenePos += 2;
                    break;
                case 3:
                    GameCanvas.scrollText = altTexts[s[scenePos++]];
                    GameCanvas.scrollingCredits = true;
                    break;
                case 4:
                    GameCanvas.letterbox = s[scenePos++] != 0;
                    break;
                case 5:
                    sceneWait = s[scenePos++];
                    break;
                case 6:
                    focusOn(sceneActor(s[scenePos++]));
                    break;
                case 7: {
                    Actor a = sceneActor(s[scenePos]);
                    // A record held back by byte 10 is spawned here the first time it is placed.
                    if (a == null) a = spawnActor(s[scenePos], true);
                    // Each byte counts 2 tiles: 13 gives tile 26, the centre of cell 6.
                    a.setTileXY((s[scenePos + 1] & 255) << 1, (s[scenePos + 2] & 255) << 1);
                    a.worldY = a.depth;
                    a.updateTile();
                    scenePos += 3;
                    break;
                }
                case 8:
                    sceneActor(s[scenePos]).setAction(s[scenePos + 1], true);
                    scenePos += 2;
                    break;
                case 9:
                    nextStage = s[scenePos++];
                    break;
                case 10:
                    nextScene = s[scenePos++];
                    break;
                case 11:
                    pendingLevel = s[scenePos++];
                    break;
                case 12:
                    victory = true;
                    break;
                case 13:
                    GameCanvas.stageCleared = true;
                    break;
            }
        }
        // A pause counts down once per frame while the stage keeps playing.
        if (sceneWait > 0) sceneWait--;
        updateWorld();
        updateActors();
        return false;
    }

    /**
     * Page 2: the first scene whose actor id has been marked (taken, opened, used, defeated) runs,
     * once per stage build.
     */
    static void checkEvents() {
        // Only the first marked pair fires in a call. Setting it to -1 keeps it from firing twice.
        for (int i = 0; i < events.length; i += 2) {
            if (events[i] >= 0 && isMarked(events[i])) {
                events[i] = -1;
                loadScene(events[i + 1]);
                GameCanvas.instance.setPage(9);
                return;
            }
        }
    }

}
