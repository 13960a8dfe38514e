/*
 * Handles two separate jobs. Key input: setFlag turns key codes into bits in pendingFlags,
 * updateFlags moves them into keyFlags, and publishFlags copies keyFlags to RaceController. Sound:
 * load opens up to nine MIDI players from resources, play starts a SoundThread for a track, and
 * playTrack starts a player only when no other is running. init must run before setFlag or
 * vibrate, and load before any playback call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundManager {
    // Maps key codes (low byte) to input bit masks
    private static byte[] keyMaskTable;
    public static int keyFlags;
    private static boolean changed;
    private static MIDlet midlet;
    private static boolean enabled;
    private static boolean vibrateEnabled;
    private static int loadedCount;
    private static int currentTrack;
    private static int lastTrack;
    private static int lastFlags;
    private static boolean playing;
    private static Player[] players;
    private static String[] resourceNames;
    private static int[] typeIndex;
    private static int[] timers;
    private static int queued;
    private static final String[] extensions = {
        ".mid", ".mid"
    };
    private static final String[] mimeTypes = {
        "audio/midi", "audio/midi"
    };
    private static boolean flagsDirty;
    public static int pendingFlags;

    public static void updateFlags() {
        // In GameScreen mode 6, keyFlags follows pendingFlags directly unless bit 0x40 is held.
        if(GameScreen.mode == 6 && (pendingFlags & 0x40) == 0)
            keyFlags = pendingFlags;
        if(flagsDirty) {
            // A press ORs its bits in until the next update, so a tap between updates is not lost.
            // Cleared first, so a press that lands during the copy marks the flags again.
            flagsDirty = false;
            keyFlags = keyFlags | pendingFlags;
        }
    }

    public static void publishFlags() {
        RaceController.lastGridEvents = keyFlags;
    }

    public static void init(MIDlet midlet1) {
        midlet = midlet1;
        keyMaskTable = new byte[256];
        // Digit keys 2, 8, 4, 6 and 5 have key codes equal to their ASCII values 50 to 56.
        keyMaskTable[50] = 4;
        keyMaskTable[56] = 8;
        keyMaskTable[52] = 1;
        keyMaskTable[54] = 2;
        keyMaskTable[53] = 16;
        // Negative key codes land at 249 to 255 through the low-byte mask, e.g. -3 & 0xff = 253.
        keyMaskTable[253] = 1;
        keyMaskTable[252] = 2;
        keyMaskTable[255] = 4;
        keyMaskTable[254] = 8;
        keyMaskTable[251] = 16;
        keyMaskTable[250] = 64;
        keyMaskTable[249] = 32;
        // -128 becomes 0x80 once masked with 0xff in setFlag.
        keyMaskTable[48] = -128;
    }

    public static void setFlag(int keyCode, boolean pressed) {
        if(pressed) {
            pendingFlags = pendingFlags | (keyMaskTable[keyCode & 0xff] & 0xff);
            flagsDirty = true;
            return;
        } else {
            // A release clears the bit in pendingFlags only; keyFlags keeps it until the next
            // updateFlags.
            pendingFlags = pendingFlags & ~(keyMaskTable[keyCode & 0xff] & 0xff);
            return;
        }
    }

    public static boolean reset(int id) {
        if(id == 0) {
            keyFlags = 0;
            changed = true;
            GameScreen.changed = 1;
            GameScreen.frame = -1;
            stopSound();
            lastTrack = -1;
            currentTrack = -1;
            return true;
        } else {
            return false;
        }
    }

    public static boolean restart(int id) {
        if(id == 0) {
            keyFlags = 0;
            changed = true;
            // Replays the last track only if it was started with flag 4; otherwise lastTrack is -1
            // and play ignores it.
            play(lastTrack, lastFlags);
            return true;
        } else {
            return false;
        }
    }

    public static boolean takeChanged() {
        // Read-and-clear, so each change is reported once.
        boolean flag = changed;
        changed = false;
        return flag;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
        if(!flag)
            stopSound();
    }

    public static void setVibrationEnabled(boolean flag) {
        vibrateEnabled = flag;
    }

    public static void play(int id, int flags) {
        if(!enabled)
            return;
        if(id >= 0 && id < loadedCount) {
            // Flag 4 remembers the track for restart, flag 2 is passed to the thread as looping,
            // and flag 8 is passed on as its third argument.
            if((flags & 4) != 0) {
                lastTrack = id;
                lastFlags = flags;
            } else {
                lastTrack = -1;
            }
            new Thread(new SoundThread(id, (flags & 2) != 0, (flags & 8) != 0))
            .start();
        }
    }

    public static boolean isLoaded(int id) {
        if(id < 0 || id >= loadedCount || players[id] == null)
            return false;
        else
            return true;
    }

    public static void load(String names[], int count) {
        stopSound();
        stopAll();
        lastTrack = -1;
        currentTrack = -1;
        players = new Player[9];
        resourceNames = new String[9];
        typeIndex = new int[9];
        timers = new int[4];
        queued = 0;
        for(int i = 0; i < 9; i++) {
            // Each name is tried with each extension until a player opens; a failure leaves that
            // slot null.
            for(int idx = 0; idx < 2; idx++) {
                try {
                    resourceNames[i] = new String((new StringBuffer()).append("/").append(names[i]).append(extensions[idx]).toString());
                    typeIndex[i] = idx;
                    players[i] = open(i);
                } catch(Exception exception) {
                    resourceNames[i] = null;
                    players[i] = null;
                }
                if(players[i] != null)
                    break;
            }

        }

        // The count is set to 9 whatever opened, so isLoaded must also check for a null player.
        loadedCount = 9;
    }

    // Creates the player of sound i. MicroEmulator hands back a closed player when it cannot open
    // a sound device, and closes a player when its sound ends.
    private static Player open(int i) throws Exception {
        Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourceNames[i]), mimeTypes[typeIndex[i]]);
        if(player.getState() == Player.CLOSED)
            throw new MediaException(resourceNames[i]);
        player.addPlayerListener(new PlayerListener());
        return player;
    }

    public static void stopSound() {
        try {
            if(currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].stop();
                // deallocate, unlike close in stopAll, leaves the player startable again.
                players[currentTrack].deallocate();
            }
            currentTrack = -1;
            queued = 0;
            playing = false;
            return;
        } catch(Exception exception) {
            return;
        }
    }

    public static void stopAll() {
        lastTrack = -1;
        playing = false;
        try {
            for(int i = 0; i < loadedCount; i++)
                if(players[i] != null) {
                    players[i].stop();
                    // Closed players cannot be restarted; playTrack opens them again.
                    players[i].close();
                }

            return;
        } catch(Exception exception) {
            return;
        }
    }

    public static boolean isPlaying() {
        return playing;
    }

    public static void vibrate(int duration) {
        if(!vibrateEnabled)
            return;
        else {
            Display.getDisplay(midlet).vibrate(duration);
            return;
        }
    }

    public static void clearPending() {
        lastTrack = -1;
        lastFlags = 0;
    }

    static void playTrack(int index, boolean loop) {
        if(!enabled || players[index] == null) {
            return;
        }
        try {
            // A new track starts only when no current player is in STARTED; otherwise the request
            // is dropped, not queued.
            boolean canPlay = currentTrack < 0 || players[currentTrack].getState() != Player.STARTED;
            if(canPlay) {
                if(players[index].getState() == Player.CLOSED)
                    players[index] = open(index);
                playing = true;
                if(loop)
                    players[index].setLoopCount(-1);
                else
                    players[index].setLoopCount(1);
                players[index].start();
                currentTrack = index;
            }
        } catch(Exception e) {
            return;
        }
    }

    static boolean setPlaying(boolean flag) {
        playing = flag;
        return playing;
    }

    static int getCount() {
        return queued;
    }

    static int[] getTimers() {
        return timers;
    }

    static int takeCount() {
        // Post-decrement: returns the count before it drops by one.
        return queued--;
    }
}
