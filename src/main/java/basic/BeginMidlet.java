/*
 * Serves as the MIDlet entry point. The constructor records the singleton, creates the GameCanvas,
 * shows it and starts its thread. The lifecycle callbacks resume or pause that canvas. Quit and
 * URL-launch requests only set static flags for other code to act on; launchPlatformUrl later
 * passes the stored URL to the platform.
 */
package basic;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class BeginMidlet extends MIDlet {
    private static BeginMidlet instance;
    public GameCanvas screen;
    private static int startState = 1;
    public static boolean quitRequested = false;
    public static boolean initializing = true;
    public static String launchUrl;
    public static boolean urlPending;

    public BeginMidlet() {
        // Assigned first, so getInstance returns this MIDlet from here on.
        instance = this;
        if (this.screen == null) {
            this.screen = new GameCanvas();
        }
        initializing = false;
        Display.getDisplay(this).setCurrent(this.screen);
        this.screen.startThread();
    }

    protected void startApp() {
        // startState starts at 1 and nothing here changes it, so every startApp call resumes the
        // canvas.
        if (startState == 1) {
            this.screen.resume();
        }
    }

    protected void pauseApp() {
        this.screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static final BeginMidlet getInstance() {
        return instance;
    }

    public static void requestQuit() {
        quitRequested = true;
    }

    /**
     * Stores the URL and also raises quitRequested, so a launch request also ends the run;
     * launchPlatformUrl later consumes launchUrl.
     */
    public static void requestLaunch(String url, boolean allowReentry) {
        urlPending = true;
        launchUrl = url;
        quitRequested = true;
    }

    public void destroy() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchPlatformUrl() {
        // Cleared before the request, so the flag is false even when platformRequest throws.
        urlPending = false;
        try {
            platformRequest(launchUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
    }
}
