/*
 * MIDlet entry point: it starts the game canvas and offers static helpers for quitting, vibrating
 * and opening a URL through the stored instance. The first startApp builds and starts a DisCanvas.
 * Each later startApp calls showCanvas, which runs canvas on a new thread and makes it the current
 * display. quitApp, vibrate and goToURL all go through instance, which initialize sets and quitApp
 * clears.
 */
package dalbelio.disciples;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    static Midlet instance;
    public final static int ERROR_SOFTKEY_CODE = 9999;
    private String L_SOFTKEY;
    private String R_SOFTKEY;
    public int SPEED_PARAM;
    DisCanvas canvas;
    public static int startCount = 0;

    protected void startApp() {
        if (startCount == 0) {
            new DisCanvas(this).start();
            startCount++;
        } else {
            showCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static void vibrate(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }

    public static void goToURL(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, so the app quits in that case; exceptions are ignored.
            if (instance.platformRequest(url)) {
                Midlet.quitApp();
            }
        } catch (Exception e) {
        }
    }

    public void initialize() {
        L_SOFTKEY = "";
        R_SOFTKEY = "";
        SPEED_PARAM = 3;
        instance = this;
        canvas = new DisCanvas();
    }

    public void showCanvas() {
        (new Thread(canvas)).start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void reset() {
        initialize();
    }

    public void resumeCanvas() {
        showCanvas();
    }
}
