/*
 * Plays the metronome signal. Both views are made visible, then fade out while shrinking toward
 * their horizontal center, and fillAfter keeps them in that faded end state instead of snapping
 * back.
 */
package net.raltenix.midi_controller.utils

import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

object MainActivityLayoutUtils {

    fun animMetronomeSignalView(
        mainActivity: MainActivity?,
        metronomeSignalStartView: View?,
        metronomeSignalEndView: View?
    ) {
        // Passing false lets each child animation keep its own interpolator.
        val animation = AnimationSet(false)
        animation.fillAfter = true

        animation.addAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.fade_out))
        animation.addAnimation(AnimationUtils.loadAnimation(mainActivity, R.anim.scale_out_center_x))

        metronomeSignalStartView?.visibility = View.VISIBLE
        metronomeSignalStartView?.startAnimation(animation)
        metronomeSignalEndView?.visibility = View.VISIBLE
        metronomeSignalEndView?.startAnimation(animation)
    }
}
