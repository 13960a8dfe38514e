/*
 * Ties the MIDlet lifecycle to one GameScreen: the constructor builds it, startApp shows it and
 * starts its loop, pauseApp pauses it, and destroyApp stops the loop and all sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {
	private static GameScreen mainScreen;
	private static Display display;

	public ProjectMain() {
		System.gc();
		mainScreen = new GameScreen(this);
	}

	public void startApp() {
		display = Display.getDisplay(this);

		// mainScreen is null only after destroyApp has run.
		if(mainScreen != null) {
			display.setCurrent(mainScreen);
			mainScreen.startLoop();
            GameScreen.handleKeyResume(1);
		}
	}

	public void pauseApp() {
        GameScreen.handleKeyPause(1);
	}

	public final void exit() {
		// Cleanup runs here because notifyDestroyed does not call destroyApp.
		destroyApp(true);
		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
		if(mainScreen != null)
			mainScreen.stopLoop();
		SoundManager.stopAll();
        mainScreen = null;
		
	}
}
