/*
 * VideoStreamPlayer chooses the source (the stream url or the media's file path) and makes one
 * VideoTask per play. VideoTask drives an Android MediaPlayer through TaskBase's steps.
 * setUpPlayer creates the player and sets the source, and awaitAttachAndPrepare prepares it
 * asynchronously. onPrepared fills in the duration, mutes and reports ready, then startPlayback
 * adds a SurfaceView to the region and starts. Completion or an error ends the task, and release
 * frees the player and removes the view.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.oblalix.OblaLixActivity;
import tv.oblalix.player.videostream.VideoStreamPlayerDescriptor;

/** Plays a video: the descriptor's stream url, or the media's own file when the url is empty. */
public class VideoStreamPlayer extends PlayerBase {

    public VideoStreamPlayer(VideoStreamPlayerDescriptor descriptor, MediaContent media) {
        super(descriptor, media);
    }

    /** What MediaPlayer opens. */
    public String getSource() {
        String url = ((VideoStreamPlayerDescriptor) getDescriptor()).getUrl();
        // A null or empty url falls back to the media file's path.
        return url != null && !url.isEmpty() ? url : getPath();
    }

    @Override
    public TaskBase createTask(TaskBase.PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int id) {
        return new VideoTask(this, listener, activity, region, id);
    }

    /** One play of the video with MediaPlayer on a SurfaceView. */
    static class VideoTask extends TaskBase implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
        /**
         * Created in setUpPlayer and set to null in release; methods copy it to a local before
         * checking and using it.
         */
        private MediaPlayer mediaPlayer;
        private SurfaceView view;

        VideoTask(VideoStreamPlayer player, PlayerCallback listener, OblaLixActivity activity, ScreenRegion region, int index) {
            super(player, listener, activity, region, index);
        }

        private String source() {
            return ((VideoStreamPlayer) player).getSource();
        }

        @Override
        public void setUpPlayer() throws Exception {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(source());
        }

        @Override
        public void awaitAttachAndPrepare() {
            loadSource();
            MediaPlayer current = mediaPlayer;
            // Preparing is skipped when the task is already finished or the player was already
            // released.
            if (!isFinished() && current != null) {
                current.prepareAsync();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.debug(logger, "Prepared: %s, duration: %d", source(), mp.getDuration());
            // The media's own duration wins; the player's duration is used only when the media has
            // none (<= 0) and the player reports a positive one.
            if (getMedia().getDuration() <= 0L && mp.getDuration() > 0) {
                getState().setDuration(mp.getDuration());
            }
            if (getState().settings().isMuted()) {
                // Muting sets both left and right channels to volume 0.
                mp.setVolume(0f, 0f);
            }
            onReady();
        }

        @Override
        public void startPlayback() {
            view = new SurfaceView(activity);
            view.setId(region.nextSecondViewId());
            view.getHolder().addCallback(this);
            showInRegion(view);
            // The player starts before the view's surface exists; the video output is attached in
            // surfaceCreated once the surface is made.
            mediaPlayer.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            finishPlayback();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(new Exception("error: " + source() + " what: " + Globals.whatName(what) + " extra: "
                    + Globals.extraName(extra)));
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion, and the task ends through fail only.
            return true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MediaPlayer current = mediaPlayer;
            if (current != null) {
                current.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void stop() {
            MediaPlayer current = mediaPlayer;
            try {
                // stop is called only on a playing player; an IllegalStateException from a player
                // in another state is logged at debug and does not stop super.stop from running.
                if (current != null && current.isPlaying()) {
                    current.stop();
                }
            } catch (IllegalStateException e) {
                Log.debug(logger, "Player was not playing: %s", e.getMessage());
            }
            super.stop();
        }

        @Override
        public void release(boolean animate) {
            super.release(animate);
            MediaPlayer current = mediaPlayer;
            // The field is set to null before the player is released, so later callbacks see no
            // player.
            mediaPlayer = null;
            if (current != null) {
                current.release();
            }
            removeFromRegion(view, animate);
            view = null;
        }
    }
}
