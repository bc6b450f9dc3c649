import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The host starts MidletApp: splash, loading bar, then the sound prompt, with the JAD's version in the about text. */
    @Test
    public void startsThroughSplashAndLoadingToTheSoundPrompt() throws Exception {
        Host.start();
        assertTrue(Host.waitPage(0));
        assertTrue(Host.waitPage(5));
        assertTrue(Host.waitPage(21));
        assertTrue(Clock.textTable[1], Clock.textTable[1].indexOf("|版本1.0.0|") > 0);
        assertEquals(Clock.imageNames.length, GameCanvas.imageBank.length);
        assertTrue(GameCanvas.soundCount >= 12);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.waitPage(8));
        assertTrue(GameCanvas.soundOn);
    }
}
