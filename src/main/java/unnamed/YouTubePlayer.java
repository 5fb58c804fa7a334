/*
 * getVideoId extracts the id from the descriptor's url. Each task uses the region's shared
 * YouTubePlayerView: it makes the view visible, listens for the end and for errors, and loads the
 * video once the player is ready, muting first when the settings ask. release detaches the
 * listener, pauses the player and hides the view.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.youtube.YouTubePlayerDescriptor;

/** Plays a YouTube video in the region's YouTube view; the video's end or the media's duration ends it. */
public class YouTubePlayer extends PlayerBase {

    public YouTubePlayer(YouTubePlayerDescriptor descriptor, MediaContent media) {
        super(descriptor, media);
    }

    /** The video id of the descriptor's url (watch?v=ID, youtu.be/ID, embed/ID), or the url itself. */
    public String getVideoId() {
        String url = ((YouTubePlayerDescriptor) getDescriptor()).getUrl();
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("v");
        if (id == null && uri.getLastPathSegment() != null && uri.getHost() != null) {
            id = uri.getLastPathSegment();
        }
        return id != null ? id : url;
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        return new TaskBase(this, listener, activity, region, id) {
            private YouTubePlayerView view;
            private final AbstractYouTubePlayerListener events = new AbstractYouTubePlayerListener() {
                @Override
                public void onStateChange(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer player,
                        PlayerConstants.PlayerState state) {
                    // Only ENDED finishes the task; pauses and buffering are ignored.
                    if (state == PlayerConstants.PlayerState.ENDED) {
                        finishPlayback();
                    }
                }

                @Override
                public void onError(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer player,
                        PlayerConstants.PlayerError error) {
                    fail(new Exception("YouTube error: " + error));
                }
            };

            @Override
            public void startPlayback() {
                view = region.youTubeView();
                view.setVisibility(View.VISIBLE);
                view.addYouTubePlayerListener(events);
                // The mute setting is read once, when playback starts, and captured by the ready
                // callback.
                boolean muted = getState().settings().isMuted();
                view.getYouTubePlayerWhenReady(player -> {
                    if (muted) {
                        player.mute();
                    }
                    // Playback starts at 0 seconds.
                    player.loadVideo(getVideoId(), 0f);
                });
            }

            @Override
            public void release(boolean animate) {
                super.release(animate);
                YouTubePlayerView current = view;
                view = null;
                if (current != null) {
                    current.removeYouTubePlayerListener(events);
                    // The pause waits until the player is ready. The view comes from the region,
                    // so it is hidden with GONE rather than removed.
                    current.getYouTubePlayerWhenReady(player -> player.pause());
                    current.setVisibility(View.GONE);
                }
            }
        };
    }
}
