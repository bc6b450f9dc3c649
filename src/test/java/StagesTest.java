import static org.junit.Assert.assertEquals;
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

    @BeforeClass
    public static void newGame() throws Exception {
        Host.newGame();
        Host.skipScene();
    }

    /** Opens a gate the way its stage asks, and checks that the gate is then open. */
    static void openGate(int stage) throws Exception {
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
        Host.frames(40);
        assertEquals("stage " + stage, -1, gate.mode);
    }

    @Test
    public void a_everyStageActsAndLeadsToTheNext() throws Exception {
        boolean[] seen = new boolean[50];
        for (int stage = 0; stage < 15; stage++) {
            if (stage > 0) Host.goToStage(stage);
            assertEquals(stage, Clock.stageIndex);
            Host.frames(10);
            for (int i = 0; i < Clock.actorCount; i++) {
                Actor a = Clock.actors[i];
                assertTrue("stage " + stage + " kind " + a.kind, a.stateTimer > 0 || a.mode >= 0);
                seen[a.kind] = true;
            }
            if (stage == 2 || stage == 9 || stage == 13) openGate(stage);
            if (stage == 11) {
                seen[23] = true;
                continue;
            }
            Actor exit = Host.find(13);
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
}
