/*
 * Keeps the toolbar navigation icon in step with the fragment back stack. setupBackStack applies
 * the current state once, then registers a listener that reapplies it after every back stack
 * change. With an empty stack the drawer toggle shows its drawer icon; otherwise the indicator is
 * turned off so the up arrow shows.
 */
package net.raltenix.midi_controller.utils

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.FragmentManager
import net.raltenix.midi_controller.MainActivity

object MainActivityBackStackUtils {
    fun setupBackStack(activity: MainActivity?, actionBarDrawerToggle: ActionBarDrawerToggle?) {
        refreshDrawerIcon(activity, actionBarDrawerToggle)
        if (activity != null) {
            activity.supportFragmentManager?.addOnBackStackChangedListener( object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    refreshDrawerIcon(activity, actionBarDrawerToggle)
                }
            })
        }
    }

    internal fun refreshDrawerIcon(activity:MainActivity?, actionBarDrawerToggle:ActionBarDrawerToggle?) {
        val fragmentManager:FragmentManager? = activity?.supportFragmentManager
        // A null activity or fragment manager is treated as an empty stack.
        val backStackHeight:Int = if (activity != null && fragmentManager != null) fragmentManager.backStackEntryCount else 0
        if (backStackHeight == 0) {
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            actionBarDrawerToggle?.setDrawerIndicatorEnabled(true)
        } else {
            actionBarDrawerToggle?.setDrawerIndicatorEnabled(false)
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
