/*
 * Hosts the game as a MIDlet: startApp shows the shared canvas and starts the game, pauseApp stops
 * music and flags the canvas paused unless shopState is other than -1, and destroyApp clears the
 * static running flag before notifying the platform.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDACT extends MIDlet {
    public GameCanvas canvas = new GameCanvas(this);

    public MIDACT midlet = this;

    protected void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGame();
    }

    protected void pauseApp() {
        // Do nothing while the shop is open
        if (!(GameCanvas.gameScreen != null && GameCanvas.gameScreen.shopState != -1)) {
            GameUtil.stopMusic();
            // Pause the running game
            if (GameCanvas.state == 1 && GameCanvas.gameScreen != null) {
                GameCanvas.gameScreen.clearKeys();
            }
            canvas.paused = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing this static flag lets the game loop end.
        GameCanvas.running = false;
        midlet.notifyDestroyed();
        midlet = null;
    }

    protected void exit() {
        midlet.destroyApp(true);
    }

    public void openUrl(String url) {
        try {
            // If the request throws, destroyApp is skipped and the app keeps running.
            midlet.platformRequest(url);
            midlet.destroyApp(true);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
