/*
 * A bound service that plays one audio file at a time on a single MediaPlayer, created in onCreate
 * and released in onUnbind. Clients bind, obtain the service through LocalBinder, set a listener
 * and volume control, then call play. The completion and error callbacks reset the player and
 * report to the listener. After each play, a main-thread runnable re-applies the VolumeControl's
 * volume every 50 ms so playback follows volume changes, until onUnbind removes it.
 */
package tv.oblalix.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.AudioServiceState;
import unnamed.DownloadState;
import unnamed.Globals;
import unnamed.Log;
import unnamed.VolumeControl;

public class BackgroundAudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    
    public static final Logger logger = LoggerFactory.getLogger(BackgroundAudioService.class);
    
    public IBinder binder = new LocalBinder();
    public MediaPlayer mediaPlayer;
    public VolumeControl volumeControl;
    public Listener listener;
    public DownloadState downloadState;
    
    /**
     * For completion and error, onAudioServiceState is called first, then onAudioCompleted or
     * onAudioError.
     */
    public interface Listener {
        public void onAudioCompleted();
        public void onAudioError();
        public void onAudioServiceState(AudioServiceState state);
    }
    
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance, so a bound client calls play and the setters directly on
         * it.
         */
        public BackgroundAudioService getService() {
            return BackgroundAudioService.this;
        }
    }
    
    /**
     * Requires onCreate to have run. A call while audio is playing is dropped, not queued.
     * setDataSource needs the idle state, which reset in the completion and error handlers
     * restores. On any failure the player is reset and the exception is rethrown wrapped in a
     * RuntimeException, so callers must handle it.
     */
    public void play(String path) {
        try {
            Log.debug(logger, "BackgroundAudioService.play(). %s", path);
            // Don't interrupt if already playing
            if (mediaPlayer.isPlaying()) {
                Log.info(logger, "Already playing. Playback of %s ignored", path);
                return;
            }
            
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            
            // The volume is applied after prepare and before start, so playback begins at the
            // control's level rather than the 1.0 set in onCreate.
            if (volumeControl != null) {
                float volume = volumeControl.getVolume();
                mediaPlayer.setVolume(volume, volume);
            }
            
            mediaPlayer.start();
            if (listener != null) {
                listener.onAudioServiceState(AudioServiceState.PLAYING);
            }
            
            // Removing before posting keeps a single loop; without it, each play would start
            // another 50 ms loop alongside the old one.
            handler.removeCallbacks(duckingRunnable);
            handler.post(duckingRunnable);
        } catch (Exception e) {
            Log.errorWithArgs(logger, "Error trying to play media: %s", e, path);
            mediaPlayer.reset();
            throw new RuntimeException(e);
        }
    }

    /**
     * Bound to the main looper, so the ducking runnable runs on the main thread whichever thread
     * calls play.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself on every run, even when nothing plays or the volume update throws. The loop
     * therefore lasts until onUnbind removes it; while idle it only checks and reposts.
     */
    public final Runnable duckingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (volumeControl != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    float volume = volumeControl.getVolume();
                    mediaPlayer.setVolume(volume, volume);
                }
            } catch (Exception e) {
                Log.error(logger, "Error following the ducking", e);
            }
            
            // 50 ms gives about 20 volume updates per second.
            handler.postDelayed(this, 50);
        }
    };
    
    
    public void setVolumeControl(VolumeControl volumeControl) {
        this.volumeControl = volumeControl;
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.debug(logger, "Service Bound");
        return binder;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.trace(logger, "bg audio complete");
        // reset returns the player to idle so the next play can set a new data source. The ducking
        // loop keeps running but skips updates because isPlaying is false.
        mp.reset();
        if (listener != null) {
            listener.onAudioServiceState(AudioServiceState.COMPLETED);
            listener.onAudioCompleted();
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(1.0F, 1.0F);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        Log.debug(logger, "Service Created");
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.errorFormat(logger, "bg audio error %d - %d -> %s / %s", what, extra, Globals.whatName(what), Globals.extraName(extra));
        mp.reset();
        if (listener != null) {
            listener.onAudioServiceState(AudioServiceState.ERROR);
            listener.onAudioError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion; the listener gets only the error callbacks.
        return true;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        try {
            Log.debug(logger, "Unbinding Service");
            // The loop is stopped first so it no longer touches the player about to be released. A
            // new MediaPlayer comes only from onCreate.
            handler.removeCallbacks(duckingRunnable);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Exception e) {
            Log.error(logger, "Error stopping playerDescriptor onUnbind", e);
        }
        Log.debug(logger, "Service Unbounded");
        return super.onUnbind(intent);
    }

}
