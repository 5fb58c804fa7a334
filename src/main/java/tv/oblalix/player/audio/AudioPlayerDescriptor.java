/*
 * Holds the playback volume for audio media and creates the AudioContent that plays one media with
 * these settings.
 */
package tv.oblalix.player.audio;

import unnamed.AudioContent;
import unnamed.EmptyPlayer;
import unnamed.MediaContent;

/** Settings of the audio player: the volume (0 to 1) it plays at. */
public final class AudioPlayerDescriptor extends EmptyPlayer {
    public float volume;

    public AudioPlayerDescriptor(float volume) {
        this.volume = volume;
    }

    /**
     * With no volume given, it plays at full volume, 1.0.
     */
    public AudioPlayerDescriptor() {
        this(1.0f);
    }

    @Override
    public AudioContent createPlayer(MediaContent media) {
        return new AudioContent(this, media);
    }

    public float volume() {
        return volume;
    }
}
