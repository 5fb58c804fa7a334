package unnamed;

/** State of the background-audio service, as it reports it to the activity. */
public enum AudioServiceState {
    IDLE,
    PLAYING,
    COMPLETED,
    ERROR
}
