/*
 * Turns a view into a repeat button. A tap calls the listener once. A long press starts a loop on
 * a Handler that calls the listener every DELAY ms. Lifting or cancelling the touch clears the
 * shared running flag, which stops the loop.
 */
package net.raltenix.midi_controller.utils

import android.os.Handler
import android.view.MotionEvent
import android.view.View

class ViewTouchLoop(button: View?, val callback: Listener) {

    /**
     * Handler() binds to the looper of the constructing thread, so build this object on a thread
     * that has one, such as the main thread.
     */
    private val repeatUpdateHandler = Handler()
    private var running = false

    fun interface Listener {
        fun onLoop()
    }

    init {
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback.onLoop()
            }
        })

        button?.setOnLongClickListener {
            // Returning false leaves the long click unconsumed.
            running = true; repeatUpdateHandler.post(RptUpdater()); false
        }

        button?.setOnTouchListener { _, event ->
            if ((event.action == MotionEvent.ACTION_UP ||
                            event.action == MotionEvent.ACTION_CANCEL) && running
            ) {
                running = false
            }

            // Returning false lets the view's own click and long-click detection still see the
            // event.
            false
        }
    }

    // Keeps calling the listener every DELAY ms while the button is held down
    private inner class RptUpdater : Runnable {
        override fun run() {
            if (running) {
                callback.onLoop()
                // Each tick posts a new runnable, so the loop ends at the first tick that finds
                // running false.
                repeatUpdateHandler.postDelayed(RptUpdater(), DELAY)
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and read again on each tick, so a change affects loops already
         * running.
         */
        var DELAY: Long = 50
    }
}
