/*
 * Animator listener that sets the given visualizer view to GONE when its animation ends, so
 * release hides it after animating out.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import tv.oblalix.player.audio.VisualizerView

class HideOnAnimationEndListener(private val view: VisualizerView): AnimatorListenerAdapter() {

  override fun onAnimationEnd(animation: Animator) {
    view.visibility = View.GONE
  }
}
