/*
 * MIDlet entry point: on first start it loads the text table, then the high-score tables and
 * sounds, and shows the splash menu. Starting a game builds the game canvas and drives it with a
 * repeating timer task; quit cancels that timer before ending the MIDlet.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BombsApp extends MIDlet {
    public MinesweeperCanvas gameScreen;

    public Timer timer = null;

    public GameTickTask gameTask;

    public static BombsApp instance = null;

    public HighScores highScores;

    public BombsApp() {
    }

    public void startApp() {
        // The static instance doubles as a once-only guard, so a repeated startApp after a pause
        // does not reload anything.
        if (instance == null) {
            instance = this;
            try {
                // Texts must load first, because the HighScores constructor reads its command
                // labels from them.
                TextResources.loadTexts("/local.bin");
                highScores = new HighScores(this);

                MinesweeperCanvas.loadSounds();

                Display.getDisplay(this).setCurrent(new SplashMenuCanvas(this, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public static void quit() {
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startGame() {
        try {
            gameScreen = new MinesweeperCanvas(this);
            gameTask = new GameTickTask(gameScreen);
            timer = new Timer();
            // First tick after 50 ms, then one every 50 ms, about twenty per second.
            timer.schedule(gameTask, 50, 50);
            Display.getDisplay(this).setCurrent(gameScreen);
        } catch (Exception e) {
            // The alert stays until dismissed, then the splash menu takes over.
            Alert a = new Alert("Exception occured", e.toString(), null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(a, new SplashMenuCanvas(this, false));
        }
    }

}
