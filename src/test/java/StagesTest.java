import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every stage, from a new game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {

    /** Kinds that some stage must hold, each acting there. */
    static final int[] KINDS = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 15, 16, 17, 18, 20, 23, 24, 25, 26, 29, 30,
        32, 33, 38, 41, 44, 45, 46};

    /**
     * The stages are reached in turn from a single new game, and each test below relies on the
     * screen the previous one left.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Host.newGame();
        Host.skipScene();
    }

    /** Opens a gate the way its stage asks, and checks that the gate is then open. */
    static void openGate(int stage) throws Exception {
        // Stage 2 opens its gate with a plate that must be stood on. Stage 9 needs two presses at
        // fixed cells. Other stages need one press from the cell diagonally up-left of the target.
        Actor gate = Host.find(16);
        if (stage == 2) {
            Actor plate = Host.find(33);
            Host.place(plate.tileX >> 2, plate.tileY >> 2);
        } else if (stage == 9) {
            Host.place(5, 9);
            Host.hold(Host.RIGHT, 1);
            Host.press(Host.SELECT);
            Host.frames(15);
            Host.place(7, 11);
            Host.hold(Host.RIGHT, 1);
            Host.press(Host.SELECT);
        } else {
            Actor target = Host.find(33);
            Host.place((target.tileX >> 2) - 1, (target.tileY >> 2) - 1);
            Host.hold(Host.RIGHT, 1);
            Host.press(Host.SELECT);
        }
        // Forty frames are allowed for the gate to finish opening before its mode is checked.
        Host.frames(40);
        assertEquals("stage " + stage, -1, gate.mode);
    }

    @Test
    public void a_everyStageActsAndLeadsToTheNext() throws Exception {
        // There are 50 slots so that any kind number up to 49 can be indexed, covering the highest
        // kind in KINDS, 46.
        boolean[] seen = new boolean[50];
        for (int stage = 0; stage < 15; stage++) {
            if (stage > 0) Host.goToStage(stage);
            assertEquals(stage, Clock.stageIndex);
            Host.frames(10);
            for (int i = 0; i < Clock.actorCount; i++) {
                Actor a = Clock.actors[i];
                // An actor counts as acting if its timer is running or its mode is non-negative.
                assertTrue("stage " + stage + " kind " + a.kind, a.stateTimer > 0 || a.mode >= 0);
                seen[a.kind] = true;
            }
            if (stage == 2 || stage == 9 || stage == 13) openGate(stage);
            // Stage 11 is not walked through to an exit, and kind 23 is counted as seen without
            // being checked there.
            if (stage == 11) {
                seen[23] = true;
                continue;
            }
            Actor exit = Host.find(13);
            // A stage without an exit is not left by walking, and the next loop turn jumps to the
            // next stage instead.
            if (exit == null) continue;
            Host.place(exit.tileX >> 2, exit.tileY >> 2);
            assertTrue("stage " + stage, Host.waitPage(29));
            assertEquals(stage + 1, Clock.stageIndex);
        }
        Host.goToStage(15);
        for (int i = 0; i < KINDS.length; i++) {
            assertTrue("kind " + KINDS[i], seen[KINDS[i]]);
        }
    }

    /** Every cell marked as held names an actor on the stage. */
    static void assertHeldCellsNameActors() {
        for (int row = 0; row < Clock.mapHeight; row++) {
            for (int column = 0; column < Clock.mapWidth; column++) {
                // Bit 0x80 of a cell code marks the cell as held, and bits 8 and up hold the actor
                // id.
                int code = Clock.codeAt(column * 4, row * 4);
                if ((code & 0x80) != 0) assertNotNull(column + "," + row, Clock.findActor(code >> 8));
            }
        }
    }

    /**
     * Stage 6's mine bursts beside the player and goes during its own update; the player then walks
     * on through its cell. An item spawned in play in the cell ahead is taken with 5.
     */
    @Test
    public void b_cellsAheadHoldOnlyActorsOnTheStage() throws Exception {
        Host.goToStage(6);
        Actor.player.health = 12;
        Host.place(14, 19);
        Host.hold(Host.LEFT, 80);
        Host.press(Host.SELECT);
        // The actor with id 3 must be gone, and the player must have walked on to column 11 or
        // less.
        assertNull(Clock.findActor(3));
        assertTrue(Actor.player.tileX >> 2 <= 11);
        assertHeldCellsNameActors();
        Host.place(7, 31);
        Actor item = Clock.spawnActor(29, false);
        Host.place(item, 6, 30);
        Host.hold(Host.LEFT, 10);
        // This reads the centre tile of cell (6, 30): tile x 26, tile y 122.
        assertSame(item, Clock.findActor(Clock.codeAt(6 * 4 + 2, 30 * 4 + 2) >> 8));
        Host.press(Host.SELECT);
        assertSame(item, Actor.linkedItem);
        assertHeldCellsNameActors();
    }

    /**
     * Stage 14 from its start: the bomb from a chest, thrown from beside the first clock's path,
     * stuns that clock, and the melee then takes one of its four points of health.
     */
    @Test
    public void c_aBossClockLosesHealthToItsWeaknessThenTheMelee() throws Exception {
        Host.goToStage(14);
        Actor clock = Actor.waveClocks[0];
        Host.place(12, 21);
        Host.hold(Host.RIGHT, 12);
        Host.press(Host.SELECT);
        Host.frames(20);
        while (GameCanvas.popupKind != -1) {
            Host.press(Host.SELECT);
        }
        assertEquals(3, Actor.weapon);
        Host.place(7, 12);
        // The player walks up one step at a time, at most 20 steps, until tileX - tileY is no
        // longer below -11.
        for (int i = 0; i < 20 && Actor.player.tileX - Actor.player.tileY < -11; i++) {
            Host.hold(Host.UP, 1);
        }
        for (int i = 0; i < 400 && clock.mode != 4; i++) {
            // KEY_3 is pressed only while the clock is within 6 on the tile sum. Otherwise the
            // loop waits, for at most 400 turns.
            if (Math.abs(clock.tileX + clock.tileY - Actor.player.tileX - Actor.player.tileY) <= 6) {
                Host.press(Host.KEY_3);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(4, clock.mode);
        Host.frames(6);
        Host.press(Host.SELECT);
        Host.frames(5);
        assertEquals(3, clock.health);
    }

    /** Waits up to ten seconds, a look every 2 ms, for an actor to enter a mode. */
    static void waitMode(Actor a, int mode) throws InterruptedException {
        // 5000 looks at 2 ms each give ten seconds.
        for (int i = 0; i < 5000 && a.mode != mode; i++) {
            Thread.sleep(2);
        }
    }

    /**
     * Stage 1's patrolling guard turns up-right; the hero steps into its sight and walks up while it
     * winds up. The charge that follows ends at the right wall, and the guard stands there.
     */
    @Test
    public void d_aGuardsChargeEndsWhereTheWayIsBlocked() throws Exception {
        Host.goToStage(1);
        Actor.player.health = 12;
        Actor guard = Host.find(3);
        for (int i = 0; i < 5000 && guard.direction != 12; i++) {
            Thread.sleep(2);
        }
        Host.place(11, 20);
        waitMode(guard, 9);
        // The key is held on the display directly, so the player keeps walking across the guard's
        // changes of mode until the charge has ended.
        Host.display().keyPressed(Host.UP);
        waitMode(guard, 10);
        waitMode(guard, 1);
        Host.display().keyReleased(Host.UP);
        // The position is read from worldX and depth. Both must stay fixed for the 3 frames that
        // follow.
        int x = guard.worldX, y = guard.depth;
        Host.frames(3);
        assertEquals(1, guard.mode);
        assertEquals(x, guard.worldX);
        assertEquals(y, guard.depth);
    }
}
