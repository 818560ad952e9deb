/*
 * Builds the game canvas in the constructor, shows it and starts its thread, and publishes the
 * MIDlet and its MIDlet-Version value through static fields. Pause and resume forward to the
 * canvas's hide and show notifications, and the first resume is skipped.
 */
package Default;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainGameCanvas;

public final class MainMIDlet extends MIDlet {
    private boolean firstStart = true;
    public MainGameCanvas gamecanvas;
    public static MainMIDlet instance;
	public static String version=null;
    public static boolean isCanUpLoad=true;
	public  MainMIDlet() {
        instance =this;
        version=instance.getAppProperty("MIDlet-Version");
        gamecanvas = new MainGameCanvas(this);
        Display.getDisplay(this).setCurrent(gamecanvas);
        gamecanvas.startGameThread();
    }    

    public final void pauseApp() { gamecanvas.hideNotify(); }
    public final void startApp() {
        // The platform calls startApp at launch and again after each pause, and every call starts
        // another GameLoop thread.
        new Thread(new GameLoop(this)).start();
    }
    public final void exit() {
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }
    public final void destroyApp(boolean forced) { notifyDestroyed(); }
    public void resume() {
        if (firstStart) {
            firstStart = false;
            return;
        }
        gamecanvas.showNotify();
    }
    public void pause() {
        pauseApp();
    }
    public void destroy(boolean forced) {
        destroyApp(forced);
    }
}
