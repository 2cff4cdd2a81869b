import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static b game = null;
    private static Display display = null;

    public S() {
        S.display = Display.getDisplay(this);

        try {
            S.game = new b(this);
            // The thread starts in the constructor, before startApp makes the canvas current, so
            // it must cope with running while not yet shown.
            b.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        S.display.setCurrent(S.game);
        b.paused = false;
    }

    public final void pauseApp() {
        if(S.game != null)
            S.game.hideNotify();

        // notifyPaused runs before the paused flag is set.
        this.notifyPaused();
        b.paused = true;
    }

    public final void destroyApp(final boolean unconditional) {
        if (S.game != null)
            b.release();

        S.game = null;

        if (S.display != null)
            S.display.setCurrent(null);

        S.display = null;
        // display is cleared first, since notifyDestroyed ends the MIDlet.
        this.notifyDestroyed();
    }
}
