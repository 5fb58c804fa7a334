/*
 * Plays an audio file through a MediaPlayer and shows a waveform view fed by an audio-effect
 * Visualizer on the player's audio session. setUpPlayer builds the player and, when RECORD_AUDIO
 * is granted, posts attachVisualizerView to the UI thread. awaitAttachAndPrepare polls the
 * volatile attachPending flag until that UI work ends, then starts async preparation. onPrepared
 * stores the duration and calls onReady, and startPlayback then starts the audio and animates the
 * view in. Completion goes to finishPlayback and errors go to fail. release frees the visualizer
 * and the player, then hides the view.
 */
package unnamed

import android.Manifest
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import tv.oblalix.OblaLixActivity
import tv.oblalix.player.audio.AudioPlayerDescriptor
import tv.oblalix.player.audio.VisualizerView
import java.io.IOException

class AudioPlayer(
  worker: PlayerBase,
  listener: TaskBase.PlayerCallback,
  activity: OblaLixActivity,
  region: ScreenRegion,
  index: Int
): TaskBase(worker, listener, activity, region, index),
                                                       MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

  /**
   * Set on the UI thread by attachVisualizerView, either reused from the region's view group or
   * newly created; startPlayback and release read it.
   */
  private var visualizerView: VisualizerView? = null
  /**
   * Built by setupVisualizer for the player's audio session and enabled by attachVisualizerView.
   */
  private var visualizer: Visualizer? = null
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Set by setUpPlayer; awaitAttachAndPrepare calls loadSource only while this is still false.
   */
  private var prepareRequested = false
  @Volatile
  private var attachPending = false

  override fun createState(): AudioPlayerState = AudioPlayerState()

  /**
   * Stops the player only while it is playing, then runs the base class stop.
   */
  override fun stop() {
    val player = mediaPlayer

    if (player != null && player.isPlaying)
      player.stop()

    super.stop()
  }

  @Throws(IOException::class)
  override fun setUpPlayer() {
    // Set before the attach is posted so the wait loop cannot pass it. attachVisualizerView clears
    // it in its finally block, or setUpPlayer when no attach is posted.
    attachPending = true
    // Lets awaitAttachAndPrepare skip loadSource, since setup has already run.
    prepareRequested = true

    mediaPlayer = MediaPlayer()

    mediaPlayer!!.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
    // All three callbacks go to this instance, so onPrepared, onCompletion and onError handle this
    // player's events.
    mediaPlayer!!.setOnPreparedListener(this)
    mediaPlayer!!.setOnCompletionListener(this)
    mediaPlayer!!.setOnErrorListener(this)
    mediaPlayer!!.setDataSource(task().path)

    // Without RECORD_AUDIO no Visualizer is set up, and the flag is cleared here so the wait loop
    // exits at once.
    if (Permissions.isGranted(Manifest.permission.RECORD_AUDIO, activity()))
      activity().runOnUiThread { attachVisualizerView(this@AudioPlayer) }
    else
      attachPending = false
  }

  @Throws(InterruptedException::class)
  override fun awaitAttachAndPrepare() {
    if (!prepareRequested)
      loadSource()

    // Wait until the visualizer view has been attached on the UI thread
    while (attachPending) {
      Thread.sleep(100)
    }

    // prepareAsync returns at once, and onPrepared runs when preparation finishes; if no player
    // exists, this line does nothing.
    mediaPlayer?.prepareAsync()
  }

  override fun startPlayback() {
    // Both fields must be set, and the view is set only by attachVisualizerView, which runs only
    // when RECORD_AUDIO is granted.
    val player = mediaPlayer ?: throw IllegalMonitorStateException("mediaPlayer must be valid at this point")
    val view = visualizerView ?: throw IllegalMonitorStateException("mVisualizerView must be valid at this point")

    Log.debug(logTag(), "playing video: %s with %s", task().path, player)

    player.start()

    val duration = activity().resources.getInteger(android.R.integer.config_longAnimTime).toLong()

    // Starting transparent, and turned 90 degrees about Y for flip transitions, lets animateIn
    // bring the view from hidden to shown.
    view.alpha = 0f

    if (region().isFlipTransition())
      view.rotationY = 90f

    view.visibility = View.VISIBLE

    SlideAnimations.animateIn(view, region().transition(), duration, null)
  }

  override fun hasAudio(): Boolean = true

  override fun release(animate: Boolean) {
    val view = visualizerView
    val player = mediaPlayer
    val currentVisualizer = visualizer

    if (currentVisualizer != null) {
      // Disabling a Visualizer that is already released throws IllegalStateException; it is logged
      // so the release steps below still run.
      try {
        currentVisualizer.enabled = false
      } catch (e: IllegalStateException) {
        Log.debug(logTag(), "Visualizer was already released: %s", e.message)
      }

      try {
        currentVisualizer.release()
      } catch (e: Exception) {
        Log.debug(logTag(), "Visualizer release failed: %s", e.message)
      }
    }

    // The player is released even when no visualizer was created.
    player?.release()

    if (view != null) {
      val duration = activity().resources.getInteger(android.R.integer.config_longAnimTime).toLong()

      // When animated, the view stays visible until the animation ends and
      // HideOnAnimationEndListener sets it to GONE; otherwise it is hidden at once.
      if (animate)
        SlideAnimations.animateOut(view, region().transition(), duration, HideOnAnimationEndListener(view))
      else
        view.visibility = View.GONE
    }
  }

  override fun onCompletion(mp: MediaPlayer) {
    Log.debug(logTag(), "onCompletion: %s, %s %d/%d", task().path, mp, mp.currentPosition, mp.duration)

    finishPlayback()
  }

  override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    val message = "error: " + task().path + " what: " + Globals.whatName(what) + " extra: " + Globals.extraName(extra)

    Log.errorFormat(logTag(), "AudioPlayer.onError() - this: %s, mediaPlayer: %s, message: %s", this, mp, message)

    // An exception from fail is caught and logged so the callback returns normally.
    try {
      fail(Exception(message))
    } catch (e: Exception) {
      Log.error(logTag(), "VideoPlayer.onError()", e)
    }

    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true
  }

  override fun onPrepared(mp: MediaPlayer) {
    Log.debug(logTag(), "Prepared: %s, duration: %d", task().path, mp.duration)

    // The duration is stored before onReady so that state already holds it.
    state.setDuration(mp.duration)

    onReady()

    // Volume is applied on the UI thread only when the settings are not muted.
    if (!state.settings().isMuted()) {
      activity().runOnUi { applyVolume(mp, this) }
    }
  }

  fun createVisualizerView(id: Int): VisualizerView {
    // The view fills its region and starts as GONE, so nothing shows until startPlayback.
    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
    val visualizerView = VisualizerView(activity())

    visualizerView.id = id
    visualizerView.layoutParams = params
    visualizerView.setBackgroundColor(0xff)
    visualizerView.visibility = View.GONE

    return visualizerView
  }

  fun setupVisualizer() {
    val player = mediaPlayer ?: throw IllegalStateException("mediaPlayer must be valid at this point")
    val view = visualizerView ?: throw IllegalMonitorStateException("mVisualizerView must be valid at this point")
    // The Visualizer is tied to the player's session, so the player must exist first.
    val newVisualizer = Visualizer(player.audioSessionId)

    // Index 1 of getCaptureSizeRange is the largest capture size. Captures are requested at half
    // the maximum rate, waveform only with no FFT.
    newVisualizer.captureSize = Visualizer.getCaptureSizeRange()[1]
    newVisualizer.setDataCaptureListener(
      WaveformCaptureListener(view),
      Visualizer.getMaxCaptureRate() / 2, true, false
    )

    visualizer = newVisualizer
  }

  class AudioPlayerState: State()

  companion object {

    @JvmStatic
    private fun attachVisualizerView(audioPlayer: AudioPlayer) {
      try {
        val group = audioPlayer.region().view as ViewGroup
        val viewId = audioPlayer.region().nextFourthViewId()

        audioPlayer.visualizerView = group.findViewById(viewId)

        if (audioPlayer.visualizerView == null) {
          audioPlayer.visualizerView = audioPlayer.createVisualizerView(viewId)
          group.addView(audioPlayer.visualizerView)
        }

        audioPlayer.setupVisualizer()
        audioPlayer.visualizer?.enabled = true
      } catch (t: Throwable) {
        Log.error(audioPlayer.logTag(), "Error pre-loading audio", t)
        audioPlayer.fail(t)
      } finally {
        audioPlayer.attachPending = false
      }
    }

    @JvmStatic
    private fun applyVolume(player: MediaPlayer, audioPlayer: AudioPlayer) {
      // The volume is applied only if playback has already started. The descriptor's volume is
      // used for both the left and right channels.
      if (player.isPlaying) {
        val value = (audioPlayer.task().descriptor as AudioPlayerDescriptor).volume().toFloat()

        player.setVolume(value, value)
      }
    }
  }
}
