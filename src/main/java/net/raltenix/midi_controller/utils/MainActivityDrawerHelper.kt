/*
 * Wires up the main activity's navigation drawer. It locks the drawer closed, attaches an action
 * bar toggle, and routes each menu item or header button to a FragmentsUtils screen, the system
 * settings screen or a view model call. Every listener keeps the activity and drawer passed to
 * setupDrawer, so that method must run once those views and the support action bar exist. A null
 * drawer, navigation view or header button skips the steps that need it.
 */
package net.raltenix.midi_controller.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

object MainActivityDrawerHelper {
    /**
     * Returns at once when activity is null. The drawer and navigation view may be null, and each
     * step that uses them checks for it.
     */
    fun setupDrawer(
        activity: MainActivity?,
        drawerLayout: DrawerLayout?,
        navigationView: NavigationView?,
        openDrawerContentDescRes: Int,
        closeDrawerContentDescRes: Int
    ) {
        if (activity == null) return

        // LOCK_MODE_LOCKED_CLOSED keeps the user from swiping the drawer open with an edge
        // gesture.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val toggle = object : ActionBarDrawerToggle(
            activity,
            drawerLayout,
            openDrawerContentDescRes,
            closeDrawerContentDescRes
        ) {}
        activity.actionBarDrawerToggle = toggle
        // As a drawer listener, the toggle updates its indicator while the drawer slides open or
        // shut.
        drawerLayout?.addDrawerListener(toggle)
        if (activity.supportActionBar != null) {
            activity.supportActionBar?.setHomeButtonEnabled(true)
        }
        if (activity.supportActionBar != null) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // syncState matches the indicator to the drawer's current open or closed state, so it
        // comes after the indicator is enabled.
        toggle.isDrawerIndicatorEnabled = true
        toggle.syncState()
        navigationView?.setNavigationItemSelectedListener(object :
            NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // An item id not listed here does nothing, but the drawers still close below.
                when (item.itemId) {
                    R.id.nav_mixer -> FragmentsUtils.showMixerFragment(activity)
                    R.id.nav_piano -> FragmentsUtils.showPianoFragment(activity)
                    R.id.nav_channels -> FragmentsUtils.showChannelsFragment(activity)
                    R.id.nav_project -> FragmentsUtils.showProjectSettingsFragment(activity)
                    R.id.nav_project_report -> FragmentsUtils.showProjectReportFragment(activity)
                    R.id.nav_settings -> FragmentsUtils.showSettingsFragment(activity)
                    R.id.nav_app_settings -> {
                        // Opens the system app details page for this app, built from a "package:"
                        // URI with activity.packageName.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:" + activity.packageName)
                        activity.startActivity(intent)
                    }
                    R.id.nav_debug -> FragmentsUtils.showDebugFragment(activity)
                    R.id.nav_privacy_policy -> FragmentsUtils.showPrivacyPolicyFragment(activity)
                    R.id.nav_help_about -> FragmentsUtils.showHelpAboutFragment(activity)
                    R.id.nav_debugUiElements -> FragmentsUtils.showDebugUiElementsFragment(activity)
                }
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers()
                }
                // Returning false leaves the tapped item unhighlighted, because NavigationView
                // marks an item as selected only when the listener returns true.
                return false
            }
        })
        // Index 0 is the first header view. If there is none, each button lookup below yields
        // null, and that button gets no tooltip and no listener.
        val header = navigationView?.getHeaderView(0)
        val projectNewButton = header?.findViewById<ImageButton>(R.id.projectNewImageButton)
        if (projectNewButton != null) {
            // The tooltip reuses the button's content description, so both show the same text from
            // the layout.
            TooltipCompat.setTooltipText(
                projectNewButton,
                projectNewButton.contentDescription
            )
        }
        projectNewButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Ask for confirmation before replacing the current project
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.new_project)
                builder.setMessage(R.string.new_project_confirm_message)
                builder.setPositiveButton(R.string.create_new_project) { dialog, _ ->
                    dialog.dismiss()
                    // The drawer closes only when createProject returns true. On false, or when
                    // the view model is null, it stays open with the dialog already dismissed.
                    if (activity.viewModel?.createProject() == true) {
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.START)
                        }
                    }
                }
                builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = builder.create()
                dialog.show()
            }
        })
        val projectOpenButton = header?.findViewById<ImageButton>(R.id.projectOpenImageButton)
        if (projectOpenButton != null) {
            TooltipCompat.setTooltipText(
                projectOpenButton,
                projectOpenButton.contentDescription
            )
        }
        // Opening a project closes only the start drawer, unlike menu items, which close all
        // drawers.
        projectOpenButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FragmentsUtils.showProjectsFragment(activity)
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.START)
                }
            }
        })
        val projectSaveButton = header?.findViewById<ImageButton>(R.id.projectSaveImageButton)
        if (projectSaveButton != null) {
            TooltipCompat.setTooltipText(
                projectSaveButton,
                projectSaveButton.contentDescription
            )
        }
        projectSaveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                FragmentsUtils.showSaveProjectFragment(activity)
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(Gravity.START)
                }
            }
        })
        val panicButton = header?.findViewById<ImageButton>(R.id.panicImageButton)
        if (panicButton != null) {
            TooltipCompat.setTooltipText(panicButton, panicButton.contentDescription)
        }
        panicButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With a null view model no all-notes-off call is made, yet the toast below still
                // reports it as sent.
                activity.viewModel?.allNotesOff()

                Toast.makeText(activity, R.string.all_notes_off_sent, Toast.LENGTH_SHORT)
                    .show()
            }
        })
    }

    fun showHidePurchaseButton(activity: MainActivity?) {
    }
}
