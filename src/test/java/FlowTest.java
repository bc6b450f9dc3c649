/*
 * Plays one game in MicroEmulator through a stage exit, a room exit, a boss defeat and the ending,
 * checking the page and the player at each hand-over. The tests run in name order and share the
 * game started once, each beginning where the last one left it, so renaming or reordering them
 * breaks the chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The flow between stages, rooms and scenes, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

    @BeforeClass
    public static void newGame() throws Exception {
        // A new game, then the stage 0 intro scene paged through.
        Host.newGame();
        Host.skipScene();
    }

    /** Moves the player onto the cell of the first actor of a kind. */
    static void walkOnto(int kind) throws Exception {
        Actor a = Host.find(kind);
        Host.place(a.tileX >> 2, a.tileY >> 2);
    }

    @Test
    public void a_stageExitLeadsThroughTheNextIntroIntoThatStage() throws Exception {
        assertTrue(Host.waitPage(2));
        // Stepping onto the kind 13 actor's cell leads to page 29 with stage 1 already chosen;
        // select then enters play.
        walkOnto(13);
        assertTrue(Host.waitPage(29));
        assertEquals(1, Clock.stageIndex);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(2));
        assertEquals(1, Clock.stageIndex);
        assertEquals(12, Actor.player.health);
        // The centre of cell (3, 4): 3 * 4 + 2 and 4 * 4 + 2.
        assertEquals(3 * 4 + 2, Actor.player.tileX);
        assertEquals(4 * 4 + 2, Actor.player.tileY);
    }

    @Test
    public void b_roomExitChangesTheRoomThenShowsTheLevelText() throws Exception {
        Host.goToStage(11);
        // The kind 23 actor starts a scene on page 9; three frames later a popup of kind 1 shows
        // and the player sits in cell row 26.
        walkOnto(23);
        assertTrue(Host.waitPage(9));
        Host.frames(3);
        assertEquals(1, GameCanvas.popupKind);
        assertEquals(26 * 4 + 2, Actor.player.tileY);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(18));
        assertEquals(0, GameCanvas.listOffset);
        assertTrue(Host.waitPage(2));
        assertEquals(26 * 4 + 2, Actor.player.tileY);
    }

    @Test
    public void c_bossDefeatLeadsThroughVictoryToTheLastStage() throws Exception {
        Host.goToStage(14);
        // Backwards, since release(true) removes the actor and shifts the later ones down.
        for (int i = Clock.actorCount - 1; i >= 0; i--) {
            if (Clock.actors[i].kind == 41) Clock.actors[i].release(true);
        }
        assertTrue(Host.waitPage(9));
        Host.skipScene();
        assertTrue(Host.waitPage(16));
        assertEquals(1, GameCanvas.listOffset);
        assertTrue(Host.waitPage(18));
        assertEquals(1, GameCanvas.listOffset);
        assertTrue(Host.waitPage(29));
        assertEquals(15, Clock.stageIndex);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(2));
    }

    @Test
    public void d_lastStageEndsWithTheEndingTextThenTheMenu() throws Exception {
        // Continues on stage 15, where the previous test left the game.
        walkOnto(23);
        assertTrue(Host.waitPage(9));
        Host.skipScene();
        assertTrue(Host.waitPage(30));
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(8));
    }
}
