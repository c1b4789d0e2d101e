/*
 * Boots the game once, on the first startApp: builds and shows a full-screen GameCore, stores this
 * MIDlet statically, and starts a thread that calls GameCore.run repeatedly until destroyApp
 * clears running, then calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Hulk extends MIDlet implements Runnable {
    public static boolean running = false;
    public static GameCore gameCanvas;
    public static String appVersion;
    private Thread thread;
    public static boolean cheatsEnabled;
    static MIDlet midlet;
    boolean started = false;

    protected final void startApp() {
        // Prevents a second setup, since the platform may call startApp again after pauseApp.
        if (!started) {
            GameScreen.soundOn = getAppProperty("sound") != null;

            gameCanvas = new GameCore();
            gameCanvas.setFullScreenMode(true);
            Hulk.midlet = this;
            Display.getDisplay(this).setCurrent(gameCanvas);

            this.thread = new Thread(this);
            running = true;
            thread.start();

            cheatsEnabled = getAppProperty("turnonthecheats") != null;

            appVersion = getAppProperty("MIDlet-Version");

            started = true;
        }
    }

    public final void run() {
        while (running) {
            gameCanvas.run();
        }
        // Reached only after running becomes false, so the platform learns the MIDlet has
        // finished.
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        running = false;
    }

    public final void pauseApp() {
    }
}
