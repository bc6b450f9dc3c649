/*
 * Shows one game canvas and runs it on its own thread; destroying the app clears the clock start
 * time, the display and the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MidletApp extends MIDlet {


    public static MidletApp instance;
    public static GameCanvas canvas;
    public static long buildStamp = 826366246L;

    public MidletApp() {
        instance = this;
    }

    public void startApp() {

        // The null check keeps a restart after a pause from creating a second canvas and thread.
        if (canvas == null) {
            canvas = new GameCanvas();

            Display.getDisplay(this).setCurrent(canvas);

            new Thread(canvas).start();
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean force) {
        Clock.startTime = 0L;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        instance = null;
    }

}
