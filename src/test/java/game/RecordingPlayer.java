/*
 * Implements Player with empty lifecycle and listener methods and keeps only the media time, so a
 * test can pass it to a PlayerListener and see what time was set. It reports the PREFETCHED state,
 * zero duration and no controls.
 */
package game;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Records the media time GameCanvas sets as the player's listener. */
class RecordingPlayer implements Player {
    /**
     * Starts at -1 so that a call setting it to 0 can be seen.
     */
    long mediaTime = -1;

    public long setMediaTime(long now) {
        return mediaTime = now;
    }

    public long getMediaTime() {
        return mediaTime;
    }

    public void realize() {
    }

    public void prefetch() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void deallocate() {
    }

    public void close() {
    }

    public int getState() {
        return PREFETCHED;
    }

    public long getDuration() {
        return 0;
    }

    public String getContentType() {
        return "audio/midi";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
