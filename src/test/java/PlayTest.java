/*
 * Plays stage 0 of one new game through the Host driver, which presses or holds keys for some
 * frames, places the player on map cells and waits for a page, while each check reads the static
 * state of Clock, Actor and GameCanvas. The tests run in name order on that one game, so each
 * starts where the last ended: the chest opened in d is still marked after the retry in f, and f
 * and g end on page 8, where the next test's first SELECT starts. Cells are four tile units wide,
 * so tile positions are compared after a shift right by two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 0 played from a new game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * One game for the whole class; no test resets state, so a failure can leave later tests on
     * the wrong page.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Host.newGame();
    }

    @Test
    public void a_stageZeroOpensWithItsIntroScene() throws Exception {
        assertEquals(0, Clock.stageIndex);
        // The scene runs on page 9, showing text 0 in a popup of kind 0; two SELECT presses bring
        // up text 1.
        assertTrue(Host.waitPage(9));
        Host.frames(3);
        assertEquals(0, GameCanvas.popupKind);
        assertEquals(Clock.texts[0], GameCanvas.popupText);
        Host.press(Host.SELECT);
        Host.press(Host.SELECT);
        Host.frames(3);
        assertEquals(Clock.texts[1], GameCanvas.popupText);
        Host.skipScene();
        // Page 2 is where play runs in every test here.
        assertTrue(Host.waitPage(2));
        assertEquals(0, Actor.player.kind);
        assertEquals(12, Actor.player.health);
    }

    @Test
    public void b_playerWalksAndTheCameraFollows() throws Exception {
        Host.place(3, 30);
        Host.frames(3);
        int x = Actor.player.worldX, y = Actor.player.worldY, cameraY = Clock.cameraY;
        // Holding UP raises worldX and lowers worldY.
        Host.hold(Host.UP, 20);
        assertTrue(Actor.player.worldX > x);
        assertTrue(Actor.player.worldY < y);
        // Camera Y follows world Y scaled down by 256, within 2: a drop of 2560 in worldY must
        // lower cameraY by 10, give or take 2.
        assertEquals((y - Actor.player.worldY) >> 8, cameraY - Clock.cameraY, 2);
    }

    @Test
    public void c_stageActorsAct() throws Exception {
        Actor guard = Host.find(3);
        Host.place(4, 20);
        Host.frames(5);
        // The guard's direction changes with the player's cell: 9 beside it at (4,20), 6 at
        // (14,30).
        assertEquals(9, guard.direction);
        Host.place(14, 30);
        Host.frames(5);
        assertEquals(6, guard.direction);
    }

    @Test
    public void d_chestGivesTheKeyThatOpensTheDoor() throws Exception {
        Actor chest = Host.find(15), door = Host.find(16);
        Host.place(4, 5);
        // Walking right from (4,5) brings the player to the chest, and SELECT opens it.
        Host.hold(Host.RIGHT, 25);
        Host.press(Host.SELECT);
        Host.frames(20);
        assertTrue(Clock.isMarked(chest.actorId));
        // Bit 0x40 of statusBits[0] is set by the chest and cleared again when the door opens.
        assertTrue((Actor.statusBits[0] & 0x40) != 0);
        // Each SELECT moves the popup on; kind -1 means none is shown.
        while (GameCanvas.popupKind != -1) {
            Host.press(Host.SELECT);
        }
        Host.frames(10);
        Host.place(5, 14);
        Host.hold(Host.RIGHT, 10);
        Host.press(Host.SELECT);
        Host.frames(20);
        // Once opened, the door's mode is -1 and it stays marked.
        assertEquals(-1, door.mode);
        assertTrue(Clock.isMarked(door.actorId));
        assertEquals(0, Actor.statusBits[0] & 0x40);
        while (GameCanvas.popupKind != -1) {
            Host.press(Host.SELECT);
        }
    }

    /** Jumps from the cell beside the pit into it. */
    static void jumpIntoPit() throws Exception {
        // The ten frames let the previous step settle; walking right from (9,9), then KEY_1, jumps
        // into the pit.
        Host.frames(10);
        Host.place(9, 9);
        Host.hold(Host.RIGHT, 12);
        Host.press(Host.KEY_1);
    }

    @Test
    public void e_fallIntoPitCostsHealthAndPutsThePlayerBack() throws Exception {
        // Health is reset first, so a single point of loss reads as 12 going to 11.
        Actor.player.health = 12;
        jumpIntoPit();
        // lastSafeTile packs x in its high 16 bits and y in its low 16: 0x00240025 gives x 36, y
        // 37.
        int x = Actor.lastSafeTile >> 16, y = Actor.lastSafeTile & 65535;
        // The fall shows page 16 before play resumes on page 2.
        assertTrue(Host.waitPage(16));
        assertTrue(Host.waitPage(2));
        assertEquals(11, Actor.player.health);
        assertEquals(x >> 2, Actor.player.tileX >> 2);
        assertEquals(y >> 2, Actor.player.tileY >> 2);
    }

    @Test
    public void f_deathLeadsToGameOverThenRetryOrMenu() throws Exception {
        // With one point of health, the fall kills and leads to page 4.
        Actor.player.health = 1;
        jumpIntoPit();
        assertTrue(Host.waitPage(4));
        // The left soft key retries through the scene on page 1 with health back at 12, and the
        // chest stays marked.
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitPage(1));
        Host.skipScene();
        assertTrue(Host.waitPage(2));
        assertEquals(12, Actor.player.health);
        assertTrue(Clock.isMarked(Host.find(15).actorId));
        Actor.player.health = 1;
        jumpIntoPit();
        assertTrue(Host.waitPage(4));
        // On the second death, the right soft key leads to page 8 instead.
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitPage(8));
    }

    /** Opens the pause menu on a fresh stage 0 and picks entry index, counting down from the top. */
    static void pick(int index) throws Exception {
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitPage(15));
        for (int i = 0; i < index; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.SELECT);
    }

    @Test
    public void g_pauseMenuEntries() throws Exception {
        // From page 8, SELECT, two left soft keys, the purchase step and the scene start play
        // again.
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(20));
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_LEFT);
        Host.passPurchase();
        Host.skipScene();
        assertTrue(Host.waitPage(2));
        pick(0);
        assertTrue(Host.waitPage(2));
        boolean sound = GameCanvas.soundOn;
        // Entry 3 flips soundOn and leaves the menu open, so three UPs reach entry 0, which
        // resumes play.
        pick(3);
        assertFalse(sound == GameCanvas.soundOn);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(2));
        // Entry 4 opens page 6; the right soft key returns to the menu.
        pick(4);
        assertTrue(Host.waitPage(6));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitPage(15));
        // Counting from entry 4, where the cursor was left, DOWN picks entry 5 and page 19; four
        // UPs from entry 5 then reach entry 1, which starts the scene on page 1.
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(19));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitPage(15));
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(1));
        Host.skipScene();
        assertTrue(Host.waitPage(2));
        // Entry 2 leads to page 8, where h begins.
        pick(2);
        assertTrue(Host.waitPage(8));
    }

    /** From the main menu, a new game through to play on stage 0. */
    static void newGameFromMenu() throws Exception {
        Host.press(Host.SELECT);
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_LEFT);
        Host.passPurchase();
        Host.skipScene();
        assertTrue(Host.waitPage(2));
    }

    @Test
    public void h_hudShowsPortraitHeartsAndWeapon() throws Exception {
        newGameFromMenu();
        Host.press(Host.KEY_7);
        assertTrue(Actor.weapon >= 2);
        // Pausing holds the game while the test draws the HUD on its own 240 by 320 image.
        GameCanvas.paused = true;
        Host.frames(3);
        Image hud = Image.createImage(240, 320);
        GameCanvas.screenGraphics = hud.getGraphics();
        GameCanvas.drawHud();
        GameCanvas.paused = false;
        assertEquals(Actor.weapon, GameCanvas.iconSprite.action);
        int[] pixel = new int[1];
        // The colours are compared without alpha; 46 + 5 * 16 = 126 on row 4 matches the pixel at
        // (120, 24), while 142, one 16-pixel step on, is white.
        hud.getRGB(pixel, 0, 1, 120, 24, 1, 1);
        assertEquals(0x1e1e5a, pixel[0] & 0xffffff);
        hud.getRGB(pixel, 0, 1, 46 + 5 * 16, 4, 1, 1);
        assertEquals(0x1e1e5a, pixel[0] & 0xffffff);
        hud.getRGB(pixel, 0, 1, 46 + 6 * 16, 4, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        hud.getRGB(pixel, 0, 1, 207, 20, 1, 1);
        assertEquals(0x96785a, pixel[0] & 0xffffff);
        assertNotNull(GameCanvas.hudSprite);
    }

    /** Walks from two cells away into the box of the help sign past the door. */
    static void walkToHelpSign() throws Exception {
        Host.place(6, 20);
        Host.hold(Host.UP, 6);
    }

    @Test
    public void i_helpSignAsksOnceAStage() throws Exception {
        walkToHelpSign();
        // The first walk in opens page 25; its left soft key leads to page 6 and back to the menu,
        // and SELECT on the top entry resumes.
        assertTrue(Host.waitPage(25));
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitPage(6));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitPage(15));
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(2));
        // A second walk in on the same stage stays on page 2.
        walkToHelpSign();
        Host.frames(5);
        assertEquals(2, GameCanvas.currentPage);
        pick(2);
        assertTrue(Host.waitPage(8));
        // After a new game the sign asks again, and its right soft key returns straight to play.
        newGameFromMenu();
        walkToHelpSign();
        assertTrue(Host.waitPage(25));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(Host.waitPage(2));
    }
}
