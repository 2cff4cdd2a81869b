/*
 * Runs a game as a MIDlet: the constructor builds one GameScreen and starts its static thread,
 * startApp shows it and clears GameScreen.busy, pauseApp sets busy again, and destroyApp stops the
 * game and releases the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static GameScreen game = null;
    private static Display display = null;

    public S() {
        S.display = Display.getDisplay(this);

        try {
            S.game = new GameScreen(this);
            // The thread starts here, once, because startApp can run again after each pause and
            // starting a Thread twice throws.
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        S.display.setCurrent(S.game);
        GameScreen.busy = false;
    }

    public final void pauseApp() {
        if(S.game != null)
            S.game.hideNotify();

        this.notifyPaused();
        GameScreen.busy = true;
    }

    public final void destroyApp(final boolean unconditional) {
        if (S.game != null)
            GameScreen.stopGame();

        S.game = null;

        if (S.display != null)
            S.display.setCurrent(null);

        S.display = null;
        this.notifyDestroyed();
    }
}
