/**
 * Plays one sound for SoundManager.play. With wait set it joins the queue: it plays once the
 * sounds queued before it have played and the playing sound has ended. stopSound and load empty the
 * queue, and a queued sound that has not played by then is dropped.
 */
final class SoundThread implements Runnable {
    // Queue tickets handed out so far, and the last ticket that played
    private static int issued;
    private static int served;
    private final int id;
    private final boolean loop;
    private final int ticket;

    SoundThread(int id, boolean loop, boolean wait) {
        this.id = id;
        this.loop = loop;
        int t = 0;
        if(wait) {
            // Taken on the caller's thread, so queued sounds play in the order they were asked for.
            synchronized(SoundThread.class) {
                SoundManager.takeCount();
                t = ++issued;
            }
        }
        // Ticket 0 means the sound is not queued, and run plays it at once.
        ticket = t;
    }

    public void run() {
        synchronized(SoundThread.class) {
            try {
                while(ticket != 0) {
                    // The count goes down by one for each sound queued since it was last set to 0,
                    // so the tickets above first are the ones still in the queue.
                    int first = issued + SoundManager.getCount();
                    // The queue was emptied after this ticket was issued, so the sound is dropped.
                    if(ticket <= first)
                        return;
                    // Only the next ticket after both the last served and the emptied ones may
                    // play, and only when nothing is playing.
                    if(ticket == Math.max(served, first) + 1 && !SoundManager.isPlaying()) {
                        served = ticket;
                        break;
                    }
                    // wait releases the lock, so other threads can take tickets; the 50 ms timeout
                    // re-polls without needing a notify.
                    SoundThread.class.wait(50);
                }
            } catch(InterruptedException e) {
                return;
            }
            SoundManager.playTrack(id, loop);
        }
    }
}
