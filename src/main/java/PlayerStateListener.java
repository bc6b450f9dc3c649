/*
 * Turns media player events into a status string on the game canvas, stopping the player when its
 * media ends.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlayerStateListener implements PlayerListener {

    private long startTime = 0L;

    public void playerUpdate(Player player, String state, Object data) {
        // Events are matched by reference to the listener constants, and any other event leaves
        // the status unchanged.
        if (state == PlayerListener.END_OF_MEDIA) {
            try {
                // Stop is retried while the player still reports started; an exception ends the
                // loop, but the status still becomes stopped.
                while (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception ex) {
            }
            GameCanvas.soundStatus = "stopped";
        } else if (state == PlayerListener.STARTED) {
            this.startTime = System.currentTimeMillis();
            GameCanvas.soundStatus = "started";
        } else if (state == PlayerListener.DEVICE_UNAVAILABLE) {
            GameCanvas.soundStatus = "device busy";
        }
    }

}
