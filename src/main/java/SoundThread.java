/**
 * Plays one sound for SoundManager.play. With wait set it first waits until the playing sound
 * has ended, so queued sounds play one after another.
 */
final class SoundThread implements Runnable {
    private final int id;
    private final boolean loop;
    private final boolean wait;

    SoundThread(int id, boolean loop, boolean wait) {
        this.id = id;
        this.loop = loop;
        this.wait = wait;
    }

    public void run() {
        try {
            while(wait && SoundManager.isPlaying())
                Thread.sleep(50);
        } catch(InterruptedException e) {
            return;
        }
        SoundManager.playTrack(id, loop);
    }
}
