/*
 * Immutable holder pairing a track object with its integer id and a TrackPayload, all set once in
 * the constructor.
 */
package unnamed;

public final class TrackEntry {
    public final androidx.media3.exoplayer.rtsp.e track;
    public final int trackId;
    public final TrackPayload payload;

    public TrackEntry(androidx.media3.exoplayer.rtsp.e track, int trackId, TrackPayload payload) {
        this.track = track;
        this.trackId = trackId;
        this.payload = payload;
    }
}
