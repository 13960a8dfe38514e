import org.microemu.app.Headless;

/** Starts the MIDlet in this JVM once, as the README's start command does but without a window. */
final class Host {
    private static boolean started;

    /** Returns once ProjectMain is constructed and started (Headless.main runs both in this thread). */
    static synchronized void start() {
        start("Program.jad");
    }

    /** As start(), with the app properties of the JAD file jad. */
    static synchronized void start(String jad) {
        if(!started) {
            started = true;
            // The system class loader lets the tests see the game's own static classes.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml",
                "--rms", "memory", "--propertiesjad", jad, "ProjectMain"});
        }
    }
}
