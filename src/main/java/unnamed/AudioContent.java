package unnamed;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.audio.AudioPlayerDescriptor;

/** An audio media: plays through AudioPlayer in a region, or by its path in the background audio service. */
public class AudioContent extends PlayerBase {

    public AudioContent(AudioPlayerDescriptor descriptor, MediaContent content) {
        super(descriptor, content);
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        return new AudioPlayer(this, listener, activity, region, id);
    }
}
