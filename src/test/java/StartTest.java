/*
 * Starts the app through Host and checks startup, then the main-menu cheat code; the second test
 * relies on the first leaving the menu on page 8. Startup passes pages 0, 5 and 21, loads one
 * image per name and at least 12 sounds, and the left soft key at the sound prompt turns sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** The host starts MidletApp: splash, loading bar, then the sound prompt, with the JAD's version in the about text. */
    @Test
    public void startsThroughSplashAndLoadingToTheSoundPrompt() throws Exception {
        Host.start();
        assertTrue(Host.waitPage(0));
        assertTrue(Host.waitPage(5));
        assertTrue(Host.waitPage(21));
        // indexOf above 0 requires the marker to be present and not at the very start.
        assertTrue(Clock.textTable[1], Clock.textTable[1].indexOf("|版本1.0.0|") > 0);
        assertEquals(Clock.imageNames.length, GameCanvas.imageBank.length);
        assertTrue(GameCanvas.soundCount >= 12);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitPage(8));
        assertTrue(GameCanvas.soundOn);
    }

    static void enter(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Host.press(keys[i]);
        }
    }

    /** On the main menu: one key wrong changes nothing; the cheat code holds through a new game. */
    @Test
    public void theCheatCodeOnTheMenuLastsIntoANewGame() throws Exception {
        int up = Host.UP, down = Host.DOWN;
        // The sixth key is wrong here, so no status bits, weapon or bonus change.
        enter(new int[] {up, up, down, down, Host.KEY_STAR, Host.KEY_POUND, down, up});
        assertEquals(0, Actor.statusBits[0]);
        assertEquals(-1, Actor.weapon);
        assertFalse(GameCanvas.bonusUnlocked);
        enter(new int[] {up, up, down, down, Host.KEY_STAR, Host.KEY_STAR, down, up});
        assertTrue(GameCanvas.bonusUnlocked);
        Host.press(Host.SELECT);
        assertTrue(Host.waitPage(20));
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_LEFT);
        Host.passPurchase();
        // After the cheat, a new game starts with the low seven bits of statusBits 0 to 2 set,
        // weapon 2 and two heal charges.
        assertTrue(Host.waitPage(9));
        for (int i = 0; i < 3; i++) {
            assertEquals(0x7f, Actor.statusBits[i] & 0x7f);
        }
        assertEquals(2, Actor.weapon);
        assertEquals(2, Actor.healCharges);
    }
}
