import javax.microedition.media.Player;

/**
 * Clears SoundManager's playing flag when a sound ends or is stopped.
 */
final class PlayerListener implements javax.microedition.media.PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
        if(END_OF_MEDIA.equals(event) || STOPPED.equals(event))
            SoundManager.setPlaying(false);
    }
}
