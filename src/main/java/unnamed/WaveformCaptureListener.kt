/*
 * Visualizer capture listener that passes each waveform capture to the view's updateVisualizer and
 * ignores FFT captures; setupVisualizer registers it for waveform data only.
 */
package unnamed

import android.media.audiofx.Visualizer
import tv.oblalix.player.audio.VisualizerView

class WaveformCaptureListener(private val view: VisualizerView): Visualizer.OnDataCaptureListener {

  override fun onFftDataCapture(visualizer: Visualizer, bytes: ByteArray, samplingRate: Int) { }

  override fun onWaveFormDataCapture(visualizer: Visualizer, bytes: ByteArray, samplingRate: Int) {
    view.updateVisualizer(bytes)
  }
}
