import javax.microedition.media.Player;

/**
 * Clears SoundManager's playing flag when a sound has played to its end. A looping player that
 * starts over is still STARTED; stopSound and stopAll clear the flag themselves when they stop one.
 */
final class PlayerListener implements javax.microedition.media.PlayerListener {
    public void playerUpdate(Player player, String event, Object data) {
        // Both checks are needed: a looping player also reports END_OF_MEDIA but stays STARTED.
        if(END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED)
            SoundManager.setPlaying(false);
    }
}
