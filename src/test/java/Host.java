import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator headless, in this JVM and with its class loader, so that tests
 * read the game's state directly. Key codes are the device's: -1..-4 arrows, -5 select, -6/-7 soft
 * keys, 48..57 digits.
 */
public class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_STAR = 42, KEY_POUND = 35;

    static void start() throws Exception {
        // The system class loader lets the tests and the game share the same static fields.
        org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--device", "device/device.xml",
                "--usesystemclassloader", "--propertiesjad", "target/game.jad", "MidletApp"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void frames(int n) throws InterruptedException {
        // About 70 ms a frame.
        Thread.sleep(n * 70L);
    }

    /** Holds a key for a few frames, so that the game sees it go down. */
    static void press(int code) throws InterruptedException {
        hold(code, 3);
    }

    static void hold(int code, int frameCount) throws InterruptedException {
        display().keyPressed(code);
        frames(frameCount);
        display().keyReleased(code);
        // Two idle frames let the release be seen before the next key.
        frames(2);
    }

    /** Waits up to ten seconds for a page. */
    static boolean waitPage(int page) throws InterruptedException {
        // 200 tries of 50 ms make the ten seconds.
        for (int i = 0; i < 200 && GameCanvas.currentPage != page; i++) {
            Thread.sleep(50);
        }
        return GameCanvas.currentPage == page;
    }

    /** Puts the player on the centre of a map cell, lifting its mark from the cell it leaves. */
    static void place(int column, int row) {
        place(Actor.player, column, row);
    }

    static void place(Actor a, int column, int row) {
        // The old cell is cleared first so that it is not left stamped.
        Clock.clearTile(a.tileX, a.tileY);
        a.setTileXY(column * 4 + 2, row * 4 + 2);
        a.worldY = a.depth;
        a.updateTile();
    }

    static Actor find(int kind) {
        return Actor.player.findByKind(kind);
    }

    /**
     * Answers the purchase prompt each time page 1 asks it (a later stage group may take several
     * steps of progress), then waits for the stage to run.
     */
    static void passPurchase() throws InterruptedException {
        for (int i = 0; i < 300 && (GameCanvas.currentPage == 1 || GameCanvas.currentPage == 24
                || GameCanvas.currentPage == 26 || GameCanvas.currentPage == 28); i++) {
            // Pages 24 and 26 are answered with the left soft key. Pages 1 and 28 are only waited
            // through.
            if (GameCanvas.currentPage == 24 || GameCanvas.currentPage == 26) {
                press(SOFT_LEFT);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** Plays the intro scene through: every dialog page takes a key. */
    static void skipScene() throws InterruptedException {
        passPurchase();
        for (int i = 0; i < 40 && GameCanvas.currentPage == 9; i++) {
            press(SELECT);
        }
    }

    /** Sends the game to a stage the way a stage exit does, through its intro text. */
    static void goToStage(int index) throws InterruptedException {
        Clock.stageIndex = index;
        // Sets the page directly instead of walking to an exit.
        GameCanvas.instance.setPage(29);
        waitPage(29);
        press(SOFT_LEFT);
        passPurchase();
        skipScene();
        waitPage(2);
    }

    /** From the start to play on stage 0: sound off, new game, the story paged through, purchase prompt. */
    static void newGame() throws Exception {
        start();
        waitPage(21);
        // The right soft key turns sound off.
        press(SOFT_RIGHT);
        waitPage(8);
        press(SELECT);
        waitPage(20);
        press(SOFT_LEFT);
        waitPage(12);
        // Up to ten story pages.
        for (int i = 0; i < 10 && GameCanvas.currentPage == 12; i++) {
            press(SELECT);
        }
        waitPage(1);
        passPurchase();
    }
}
