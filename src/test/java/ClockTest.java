/*
 * Checks Clock's map, step, mark, checkpoint and actor-list rules against the game's real resource
 * files, with stage 0 built again before each test and no host running. Tile coordinates here are
 * 4 pixels wide and 2 high, so a cell holds tiles column * 4 to column * 4 + 3 and row * 4 to row
 * * 4 + 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Clock's rules on stage 0, built without the host. */
public class ClockTest {

    @Before
    public void buildStageZero() {
        // reset writes a checkpoint into slot 0 of these start arrays.
        Actor.startTileX = new int[3];
        Actor.startTileY = new int[3];
        Actor.statusBits = new byte[3];
        Clock clock = new Clock();
        // Frames 1 to 4 load the texts, the image bank array, the sprite sheets and the HUD
        // actors; frame 5, the sounds, is not run.
        for (int frame = 1; frame <= 4; frame++) {
            clock.showLoading(frame);
        }
        Clock.stageIndex = 0;
        Clock.rebuild();
    }

    @Test
    public void tileCodesKeepTheTerrainUnderAStamp() {
        // Tile (22, 82) lies in cell column 5, row 20 (22 >> 2, 82 >> 2), ground code 9; tile x -1
        // gives column -1, off the map, which reads as wall 30.
        int x = 5 * 4 + 2, y = 20 * 4 + 2;
        assertEquals(9, Clock.codeAt(x, y));
        assertEquals(30, Clock.codeAt(-1, y));
        assertEquals(30, Clock.codeAt(x, 56 * 4));
        Clock.setTileItem(x, y, 7);
        // Tile (23, 80) is in the same cell, so any tile of the cell reads its stamp: 9 | 0x80 | 7
        // << 8.
        assertEquals(9 | 0x80 | 7 << 8, Clock.codeAt(x + 1, y - 2));
        Clock.clearTile(x, y);
        assertEquals(9, Clock.codeAt(x, y));
        // Variant 1 lays ground 22 under the stamp; setTile then writes the whole code, dropping
        // the stamp with it.
        Clock.placeTile(x, y, 3, 1, 6);
        assertEquals(22 | 0x80 | 3 << 8, Clock.codeAt(x, y));
        Clock.setTile(x, y, 0, 6);
        assertEquals(9, Clock.codeAt(x, y));
    }

    @Test
    public void terrainClasses() {
        for (int code = 0; code < 31; code++) {
            // Bit 0x80 is set on each code to show that a stamp does not change the terrain class.
            assertEquals("walkable " + code, code >= 9 && code <= 20 || code == 22, Clock.isWalkable(code | 0x80));
            assertEquals("slope " + code, code >= 1 && code <= 8, Clock.isSlope(code));
        }
        assertEquals(3, Clock.slopeOffset(3));
    }

    @Test
    public void stepsFollowTheDiagonalDirections() {
        assertEquals((25 << 16) + 50, Clock.toTile(100, 100));
        // Direction 9 is 1 | 8, left and up, so (10, 10) moves 2 each way to (8, 8); 12, 6 and 3
        // cover the other diagonals, and stepNear moves only 1.
        assertEquals((8 << 16) + 8, Clock.stepTile(10, 10, 9));
        assertEquals((12 << 16) + 8, Clock.stepTile(10, 10, 12));
        assertEquals((12 << 16) + 12, Clock.stepTile(10, 10, 6));
        assertEquals((8 << 16) + 12, Clock.stepTile(10, 10, 3));
        assertEquals((11 << 16) + 9, Clock.stepNear(10, 10, 12));
        // From y 0 an upward step packs y -2 as 65534 in the low half, which leaves x intact and
        // lands far below the map, so it reads as wall.
        int up = Clock.stepTile(10, 0, 12);
        assertEquals(12, up >> 16);
        assertEquals(30, Clock.codeAt(up >> 16, up & 65535));
        // Tiles 32 to 35 and 48 to 51 share cell (8, 12); tile x 36 starts cell 9.
        assertEquals(Clock.regionAt(32, 48), Clock.regionAt(35, 51));
        assertFalse(Clock.regionAt(32, 48) == Clock.regionAt(36, 48));
    }

    @Test
    public void nearestFreeIsTheCentreOfAFreeCell() {
        // Tile (20, 83) is cell (5, 20), whose centre tile (22, 82) is free, giving pixel x 88 and
        // y 164, packed.
        assertEquals((5 * 16 + 8 << 16) + 20 * 8 + 4, Clock.nearestFree(5 * 4, 20 * 4 + 3));
        Clock.setTileItem(5 * 4, 20 * 4, 9);
        int free = Clock.nearestFree(5 * 4, 20 * 4);
        // The packed pixels are turned back into tiles with >> 2 and >> 1 to check that the chosen
        // cell is unstamped and walkable.
        assertEquals(0, Clock.codeAt((free >> 16) >> 2, (free & 65535) >> 1) & 0x80);
        assertTrue(Clock.isWalkable(Clock.codeAt((free >> 16) >> 2, (free & 65535) >> 1)));
        assertTrue(free != (5 * 16 + 8 << 16) + 20 * 8 + 4);
    }

    @Test
    public void marksLastThroughARetryButNotIntoAnotherStage() {
        Clock.markCollected(2, -1);
        assertTrue(Clock.isMarked(2));
        assertFalse(Clock.isMarked(-1));
        // Rebuilding the same stage counts as a retry, so the mark stays.
        Clock.rebuild();
        assertTrue(Clock.isMarked(2));
        assertEquals(1, Host.find(15).mode);
        Clock.markCollected(2, 0);
        assertFalse(Clock.isMarked(2));
        Clock.markCollected(2, -1);
        // Another stage clears every mark.
        Clock.stageIndex = 1;
        Clock.rebuild();
        assertFalse(Clock.isMarked(2));
    }

    @Test
    public void aCheckpointIsTheRestartPointUntilTheStageChanges() {
        Actor.player.tileX = 30;
        Actor.player.tileY = 70;
        // dismissText packs tile (30, 70) as the restart point, and reset unpacks it into start
        // slot 0.
        Clock.dismissText();
        Clock.reset();
        assertEquals(30, Actor.startTileX[0]);
        assertEquals(70, Actor.startTileY[0]);
        Clock.stageIndex = 1;
        // A new stage drops the checkpoint, so reset no longer writes slot 0.
        Clock.rebuild();
        assertEquals(0, Actor.startTileX[0]);
        Clock.reset();
        assertEquals(0, Actor.startTileX[0]);
    }

    @Test
    public void anActorRemovedDuringTheUpdateLeavesTheNextOneUpdated() {
        // Two actors spawned in play; the first is set to end its frame, which takes it off the
        // stage during its update.
        Actor puff = Clock.spawnActor(14, false), next = Clock.spawnActor(14, false);
        puff.frameEnded = true;
        int count = Clock.actorCount;
        Clock.updateActors();
        assertEquals(count - 1, Clock.actorCount);
        // The copy taken at the start of the frame still reaches the second actor once, although
        // the removal shifted it into the first one's slot.
        assertEquals(1, next.stateTimer);
        assertSame(next, Clock.actors[Clock.actorCount - 1]);
    }

    @Test
    public void aDefeatedRecordActorIsMarkedDone() {
        Actor guard = Host.find(3);
        // release(true) counts as vanishing: the actor leaves the stage and its id is marked done.
        guard.release(true);
        assertNull(Clock.findActor(guard.actorId));
        assertTrue(Clock.isMarked(guard.actorId));
    }

    @Test
    public void anActorLeavingTheMapKeepsItsStateInItsRecord() {
        Actor chest = Host.find(15);
        chest.worldX = 200 << 8;
        chest.worldY = 300 << 8;
        // release(false) writes the pixel position 200, 300 into record bytes 6 and 8, and a spawn
        // from that record reads it back as fixed point.
        chest.release(false);
        assertFalse(Clock.isMarked(chest.actorId));
        assertEquals(200, Clock.readShort(Clock.levelData, Clock.actorOffsets[chest.actorId] + 6));
        assertEquals(300, Clock.readShort(Clock.levelData, Clock.actorOffsets[chest.actorId] + 8));
        Actor again = Clock.spawnActor(chest.actorId, true);
        assertEquals(200 << 8, again.worldX);
    }

    @Test
    public void emptyTextsAreTheLiteralEmptyString() {
        // assertSame holds only because readTables stores the "" literal for every empty line.
        assertSame("", Clock.textTable[0]);
        assertSame("", Clock.texts[3]);
        assertEquals(16, Clock.stageTitles.length);
        assertTrue(Clock.texts.length > 32);
    }

    @Test
    public void packedFilesOpenAtTheirEntry() throws Exception {
        // Entry 8 is read whole by its indexed length and starts with a RIFF header; entry 0,
        // opened at the start of the data, starts with a MIDI header.
        DataInputStream in = Clock.openStream("/sound.bin", 8);
        byte[] clip = new byte[Clock.entryLength(8)];
        in.readFully(clip);
        Clock.closeStream(in);
        assertEquals(12, Clock.entryCount);
        assertEquals("RIFF", new String(clip, 0, 4, "US-ASCII"));
        in = Clock.openStream("/sound.bin", 0);
        clip = new byte[4];
        in.readFully(clip);
        assertEquals("MThd", new String(clip, "US-ASCII"));
    }
}
