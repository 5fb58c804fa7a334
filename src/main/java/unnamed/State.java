package unnamed;

/** What one play of a media keeps: its duration and its sound settings. */
public class State {
    private long duration;
    private final Settings settings = new Settings();

    public long getDuration() {
        return duration;
    }

    public void setDuration(int durationMs) {
        this.duration = durationMs;
    }

    public Settings settings() {
        return settings;
    }

    /** Playback settings of a play. */
    public static class Settings {
        private boolean muted;

        public boolean isMuted() {
            return muted;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }
    }
}
