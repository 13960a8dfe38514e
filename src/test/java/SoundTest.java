import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Host.start();
        // The game loads its sounds in its first pass of the loop; once mode 0 moves on, that is done.
        long end = System.currentTimeMillis() + 10000;
        // Either check ends the wait: a mode other than 0, or a frame count above 0.
        while(GameScreen.mode == 0 && GameScreen.frame <= 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /** Loads the sounds as GameScreen does, with or without a sound device, and turns sound on. */
    private static void load(boolean device) {
        SoundDevice.on = device;
        // The sounds are named snd0 to snd8.
        String[] names = new String[9];
        for(int i = 0; i < 9; i++)
            names[i] = "snd" + i;
        SoundManager.load(names, 9);
        SoundManager.setEnabled(true);
        if(device)
            assumeTrue("Java Sound found no device and no synthesizer", SoundManager.isLoaded(3));
    }

    /** Leaves the sounds as the game found them on this machine: not loaded, sound off. */
    @After
    public void unload() {
        // Loading again with no device drops the sounds; it is skipped when nothing is loaded.
        if(SoundManager.isLoaded(3))
            load(false);
        SoundManager.setEnabled(false);
    }

    /** Waits up to ms for isPlaying to become the given value; returns the time it took. */
    private static long waitFor(boolean playing, long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        // A 5 ms poll keeps the measured time close to the real length of the sound.
        while(SoundManager.isPlaying() != playing && System.currentTimeMillis() - start < ms)
            Thread.sleep(5);
        assertEquals("isPlaying", playing, SoundManager.isPlaying());
        return System.currentTimeMillis() - start;
    }

    @Test
    public void isPlayingTurnsFalseWhenAShortSoundEnds() throws InterruptedException {
        load(true);
        // The whistle (0.3 s) twice: MicroEmulator closes a player at its end, so the second
        // blast plays only if the player is opened again.
        for(int i = 0; i < 2; i++) {
            RaceController.playSound(5);
            waitFor(true, 5000);
            // The whistle lasts 0.3 s, so more than 200 ms of playing shows it ran to its end.
            assertTrue("ended early", waitFor(false, 3000) > 200);
        }
    }

    @Test
    public void aQueuedSoundWaitsForThePlayingOne() throws InterruptedException {
        load(true);
        // The two-blast whistle (0.6 s) and then a goal cheer (2.5 s), both queued (flag 8). Had
        // the cheer not waited, it would have been dropped while the whistle played.
        RaceController.playSound(13);
        SoundManager.play(8, 9);
        waitFor(true, 5000);
        assertTrue("the whistle was cut", waitFor(false, 3000) > 400);
        // The cheer must start within 500 ms of the whistle ending.
        waitFor(true, 500);
        // The cheer lasts 2.5 s, so more than 2 s shows it played almost whole.
        assertTrue("the cheer did not play", waitFor(false, 5000) > 2000);
    }

    @Test
    public void withoutASoundDeviceNothingLoadsAndNothingPlays() throws InterruptedException {
        load(false);
        assertFalse(SoundManager.isLoaded(3));
        RaceController.playSound(5);
        // The 200 ms wait is long enough for a sound that had started to show as playing.
        Thread.sleep(200);
        assertFalse(SoundManager.isPlaying());
    }

    @Test
    public void vibrationOffSuppressesVibrate() {
        // Display.getDisplay needs the MIDlet alive, and a test before this one may have exited it.
        assumeTrue("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet() instanceof ProjectMain);
        final int[] calls = new int[1];
        final Device device = DeviceFactory.getDevice();
        // Every call goes on to the real device, and only vibrate is counted.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[] {Device.class}, new InvocationHandler() {
                public Object invoke(Object self, Method m, Object[] a) throws Exception {
                    if(m.getName().equals("vibrate"))
                        calls[0]++;
                    return m.invoke(device, a);
                }
            }));
        try {
            // A goal vibrates 2 s.
            SoundManager.setVibrationEnabled(false);
            RaceController.playSound(6);
            assertEquals("vibrated while off", 0, calls[0]);
            SoundManager.setVibrationEnabled(true);
            RaceController.playSound(6);
            assertEquals("did not vibrate while on", 1, calls[0]);
        } finally {
            // Vibration is left off and the real device put back, whatever the outcome, so the
            // next tests start as they found them.
            SoundManager.setVibrationEnabled(false);
            DeviceFactory.setDevice(device);
        }
    }
}
