import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in this JVM once, as the README's start command does but without a window. */
final class Host {
    /**
     * Shared by every test class in this JVM, so all of them drive the same MIDlet.
     */
    private static boolean started;

    /** Returns once ProjectMain is constructed and started (Headless.main runs both in this thread). */
    static synchronized void start() {
        start("Program.jad");
    }

    /** As start(), with the app properties of the JAD file jad. */
    static synchronized void start(String jad) {
        if(!started) {
            // Set before Headless.main, so a second call from any test class returns at once and
            // no second MIDlet starts.
            started = true;
            // The system class loader lets the tests see the game's own static classes.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml",
                "--rms", "memory", "--propertiesjad", jad, "ProjectMain"});
        }
    }

    /** Presses and releases key, slower than the menus poll their keys. */
    static void press(int key) throws InterruptedException {
        GameScreen screen = (GameScreen)Display.getDisplay(GameScreen.midlet).getCurrent();
        screen.keyPressed(key);
        Thread.sleep(150);
        screen.keyReleased(key);
        Thread.sleep(150);
    }

    /** Answers the start prompt (Sound, Vibration, Start); the logos and the main menu follow. */
    static void answerStartPrompt() throws InterruptedException {
        // -2 moves down and -5 is fire: two steps down from Sound reach Start.
        press(-2);
        press(-2);
        press(-5);
    }

    /** Waits up to millis for GameScreen mode and CarTable screen (-2: any). */
    static void waitFor(String what, int mode, int screenId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A screenId of -2 drops the screen check. A timeout falls through to the assertions,
        // which then report the mode and screen reached.
        while((GameScreen.mode != mode || screenId > -2 && CarTable.screenId != screenId) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(what, mode, GameScreen.mode);
        if(screenId > -2)
            assertEquals(what, screenId, CarTable.screenId);
    }

    /**
     * The message is null, so a failure shows only the expected and actual mode.
     */
    static void waitForMode(int mode, long millis) throws InterruptedException {
        waitFor(null, mode, -2, millis);
    }
}
