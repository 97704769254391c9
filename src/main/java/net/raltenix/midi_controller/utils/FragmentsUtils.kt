/*
 * Turns the app's navigation requests into FragmentManager transactions and dialog fragments on
 * the hosting activity. Most screen methods start a transaction on supportFragmentManager, set
 * slide or fade animations, and replace the content of R.id.fragment_container under a string tag.
 * They then push that tag on the back stack and commit. Dialogs are built with newInstance and
 * shown under a tag instead. Some screens are gated first: premium features fall back to a
 * purchase dialog, project screens need isStoragePermissionGranted to return true, and the MIDI
 * screen needs the platform MIDI feature.
 */
package net.raltenix.midi_controller.utils

import android.content.pm.PackageManager
import android.widget.Toast
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_controller.ChannelProgramFragment
import net.raltenix.midi_controller.ChannelSettingsFragment
import net.raltenix.midi_controller.ChannelsFragment
import net.raltenix.midi_controller.FolderCreateDialogFragment
import net.raltenix.midi_controller.HelpAboutFragment
import net.raltenix.midi_controller.IntroFragment
import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.MapBatchDialogFragment
import net.raltenix.midi_controller.MapSettingsDialogFragment
import net.raltenix.midi_controller.MidiConnectionsFragment
import net.raltenix.midi_controller.MixerFragment
import net.raltenix.midi_controller.MixerPercussionFragment
import net.raltenix.midi_controller.NoMidiConnectionFragment
import net.raltenix.midi_controller.PadSettingsFragment
import net.raltenix.midi_controller.PadsFragment
import net.raltenix.midi_controller.PianoFragment
import net.raltenix.midi_controller.PrivacyPolicyFragment
import net.raltenix.midi_controller.ProjectBpmFragment
import net.raltenix.midi_controller.ProjectSettingsFragment
import net.raltenix.midi_controller.ProjectsFragment
import net.raltenix.midi_controller.PurchaseDialogFragment
import net.raltenix.midi_controller.R
import net.raltenix.midi_controller.SaveProjectFragment
import net.raltenix.midi_controller.SequenceDivisionDialogFragment
import net.raltenix.midi_controller.SettingsFragment
import net.raltenix.midi_controller.SliderSettingsFragment
import net.raltenix.midi_controller.TimeSignatureFragment
import net.raltenix.midi_controller.XyPadSettingsFragment
import net.raltenix.midi_controller.fragments.debug.ProjectReportFragment

/**
 * Holds no fields, so each call works only from its arguments, the default SharedPreferences and
 * the activity's fragment manager. Callers must commit these transactions before the activity
 * saves its instance state, or FragmentManager throws IllegalStateException.
 */
object FragmentsUtils {

    /**
     * Show the correct fragment when the activity is launched.
     *
     * @param activity activity is needed for getting SharedPreferences
     */
    fun showActivityStartFragment(activity: MainActivity?) {

        // Get SharedPreferences
        val showIntroScreen = PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(activity?.getString(R.string.prefs_show_intro_screen), true)

        // Show the correct fragment by flag
        showActivityStartFragment(activity, showIntroScreen)
    }

    /**
     * Show the correct fragment when the activity is launched.
     *
     * @param showIntroScreen show the IntroFragment to user
     */
    fun showActivityStartFragment(activity: MainActivity?, showIntroScreen: Boolean) {
        // Picks first-run or normal launch. Through the one-argument overload, a missing
        // preference defaults to true and shows the intro, so only a stored false skips it.
        if (showIntroScreen) {
            // The intro is the only screen here that goes into the separate fullscreen container.
            showIntroFragment(activity)
        } else {
            // Normal launch fills two containers in two separate transactions: first the pads
            // screen in fragment_container, then the no-connection panel in its own container.
            // Neither transaction is added to the back stack, so these are the base screens that
            // later back-stacked screens return to.
            showDrumPadsFragment(activity)
            showNoMidiConnectionFragment(activity)
        }
    }

    /**
     * Premium gate for batch mapping: the batch dialog opens when isPremiumEnable returns true.
     * Otherwise the purchase dialog opens with the batch premium message string.
     */
    fun showBatchDialogFragment(activity: MainActivity?) {
        if (MainActivityInAppUtils.isPremiumEnable(activity)) {
            val supportFragmentManager = activity?.supportFragmentManager
            if (supportFragmentManager != null) {
                val dialogFragment = MapBatchDialogFragment.newInstance()
                dialogFragment.show(supportFragmentManager, "map_batch_dialog_fragment")
            }
        } else {
            // Get message string
            val message = activity?.getString(R.string.premium_message_batch)
            // Show purchase dialog
            showPurchaseDialogFragment(activity, message)
        }
    }

    fun showChannelsFragment(activity: FragmentActivity?) {
        // The four setCustomAnimations arguments are enter, exit, popEnter and popExit. The new
        // screen slides in from the right and slides back out to the right when popped with Back.
        // The screen underneath gets 0, meaning no animation, both ways. Most slide screens below
        // repeat this pattern.
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set custom animations
            setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                ChannelsFragment.newInstance(),
                ChannelsFragment.TAG).addToBackStack(ChannelsFragment.TAG)
            // commit schedules the transaction on the main thread rather than running it at once,
            // so the new fragment is not attached when this method returns.
            commit()
        }
    }

    /**
     * channelNumber is handed unchanged to ChannelProgramFragment.newInstance. The same TAG
     * constant names both the fragment and its back stack entry.
     */
    fun showChannelProgramFragment(activity: FragmentActivity?, channelNumber: Int) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set custom animations
            setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                ChannelProgramFragment.newInstance(channelNumber),
                ChannelProgramFragment.TAG).addToBackStack(
                ChannelProgramFragment.TAG)
            commit()
        }
    }

    fun showChannelSettingsFragment(activity: FragmentActivity?, channelNumber: Int) {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.beginTransaction()?.apply {
            // Set custom animations
            setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            // Replace fragment
            val fragmentTag = "channel_settings_fragment"
            // This screen uses a literal tag rather than a TAG constant, so any lookup elsewhere
            // must use the same "channel_settings_fragment" string.
            val fragment = ChannelSettingsFragment.newInstance(channelNumber)
            replace(R.id.fragment_container, fragment, fragmentTag)
            // Naming the back stack entry with the fragment tag lets popBackStack target this
            // screen by the same string.
            addToBackStack(fragmentTag)
            commit()
        }
    }

    /**
     * The file delete fragment dialog
     *
     * @param filePath the path of the file that will be deleted
     */
    fun showDeleteDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        deleteListener: DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener
    ) {
        // The dialog is built and its listener attached before the manager is checked. With a null
        // activity the dialog is created but never shown.
        val supportFragmentManager = activity?.supportFragmentManager
        val dialogFragment: DeleteFileDialogFragment =
            DeleteFileDialogFragment.newInstance(filePath)
        dialogFragment.setDeleteListener(deleteListener)
        if (supportFragmentManager != null) {
            dialogFragment.show(supportFragmentManager, "delete_file_dialog_fragment")
        }
    }

    /**
     * Shows the drum pads fragment.
     *
     * @param activity the fragment container activity
     */
    fun showDrumPadsFragment(activity: FragmentActivity?) {
        // Show the drum fragment
        val fragmentManager = activity?.supportFragmentManager
        // The pads screen is replaced without addToBackStack, so it becomes base content rather
        // than an entry that Back would remove.
        val transaction = fragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, 0,
            0, R.anim.slide_out_right)
        // The safe calls make the whole chain a no-op when activity, and thus the manager and
        // transaction, are null.
        transaction?.replace(R.id.fragment_container,
            PadsFragment.newInstance(),
            PadsFragment.TAG)
            ?.commit()
    }

    /**
     * Opens the settings for one pad, addressed by map index and grid position. For example,
     * mapIndex 0, row 2, column 3 go unchanged to PadSettingsFragment.newInstance.
     */
    fun showPadSettingsFragment(
        activity: MainActivity?,
        mapIndex: Int,
        row: Int,
        column: Int
    ) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, 0,
            0, R.anim.slide_out_right
        )
        val fragmentTag = "pad_settings_fragment"
        val fragment = PadSettingsFragment.newInstance(mapIndex, row, column)
        transaction?.replace(R.id.fragment_container, fragment, fragmentTag)
            ?.addToBackStack(fragmentTag)
            ?.commit()
    }

    /**
     * Shows the map settings dialog fragment.
     */
    fun showMapSettingsDialogFragment(activity: MainActivity?, action: Int) {
        // A null activity shows nothing. The action value is forwarded unchanged to the dialog.
        if (activity != null) {
            val dialogFragment: MapSettingsDialogFragment =
                MapSettingsDialogFragment.newInstance(action)
            dialogFragment.show(
                activity.supportFragmentManager,
                "drum_pads_dialog_fragment"
            )
        }
    }

    /**
     * Show the folder creation dialog.
     *
     * @param activity The main activity
     * @param dirPath  The user file path where the folder will be created
     */
    fun showFolderCreateDialogFragment(activity: MainActivity?, dirPath: String?) {
        // Unlike the other methods, this one requires a non-null activity: the !! throws
        // NullPointerException when it is null, after the dialog has already been created.
        val folderCreateDialogFragment = FolderCreateDialogFragment.newInstance(dirPath)
        folderCreateDialogFragment.show(
            activity!!.supportFragmentManager, "folder_create_dialog_fragment"
        )
    }

    /**
     * Help screen, using the same slide pattern and a literal tag shared by the fragment and its
     * back stack entry.
     */
    fun showHelpAboutFragment(activity: FragmentActivity?) {
        val fragmentManager = activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        // Set custom animations
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, 0,
            0, R.anim.slide_out_right
        )
        val fragment = HelpAboutFragment.newInstance()
        val fragmentTag = "help_about_fragment"
        // Replace fragment
        transaction?.replace(R.id.fragment_container, fragment, fragmentTag)
            ?.addToBackStack(fragmentTag)
            ?.commit()
    }

    /**
     * Shows the application intro fragment.
     *
     * @param activity The fragment container activity
     */
    private fun showIntroFragment(activity: FragmentActivity?) {
        val fragmentManager = activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        // Targets fullscreen_fragment_container with no animations and no back stack entry,
        // leaving fragment_container untouched.
        transaction?.replace(R.id.fullscreen_fragment_container,
            IntroFragment.newInstance(),
            "intro_fragment")
            ?.commit()
    }

    fun showMidiConnectionsFragment(activity: MainActivity?) {
        val packageManager = activity?.packageManager
        // hasSystemFeature(FEATURE_MIDI) reports whether the device supports the
        // android.media.midi API. The elvis operator makes a null package manager count as no MIDI
        // support.
        val hasMidi = packageManager?.hasSystemFeature(PackageManager.FEATURE_MIDI) ?: false

        // Without the feature, the user only sees a long toast and no screen changes.
        if (!hasMidi) {
            Toast.makeText(activity,
                R.string.midi_device_feature_not_found,
                Toast.LENGTH_LONG).show()
        }
        else {
            val fragmentTag = "midi_connections_fragment"
            // The tag lookup avoids stacking a second connections screen. If a fragment is already
            // registered under this tag, for example after a repeated tap, no new transaction or
            // back stack entry is made.
            if (activity
                    ?.supportFragmentManager
                    ?.findFragmentByTag(fragmentTag) == null) {
                // This is the fade variant of the usual pattern: the outgoing screen fades out as
                // this one slides in. On Back, it fades back in while this one slides out.
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    // Set custom animations
                    setCustomAnimations(
                        R.anim.slide_in_right, R.anim.fade_out,
                        R.anim.fade_in, R.anim.slide_out_right)
                    // Replace fragment
                    replace(R.id.fragment_container,
                        MidiConnectionsFragment.newInstance(),
                        fragmentTag).addToBackStack(fragmentTag)
                    commit()
                }
            }
        }
    }

    /**
     * Uses the same fade pattern as the connections screen but has no tag check, so each call
     * pushes another back stack entry.
     */
    fun showMixerFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set the fragment animations
            setCustomAnimations(
                R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                MixerFragment.newInstance(),
                "mixer_fragment").addToBackStack("mixer_fragment")
            commit()
        }
    }

    /**
     * Here the outgoing screen has no exit animation (0), but it still fades back in when this
     * screen is popped.
     */
    fun showMixerPercussionFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set the fragment animations
            setCustomAnimations(
                R.anim.slide_in_right, 0,
                R.anim.fade_in, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                MixerPercussionFragment.newInstance(),
                "mixer_percussion_fragment").addToBackStack("mixer_percussion_fragment")
            commit()
        }
    }

    /**
     * The move fragment dialog
     *
     * @param filePath the path of the file that will be moved
     */
    fun showMoveFileDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        moveListener: MoveFileDialogFragment.MoveFileDialogFragmentListener
    ) {
        // As with the delete dialog, the move dialog is built and given its listener even when
        // there is no manager to show it.
        val supportFragmentManager = activity?.supportFragmentManager
        val dialogFragment: MoveFileDialogFragment =
            MoveFileDialogFragment.newInstance(filePath)
        dialogFragment.setListener(moveListener)
        if (supportFragmentManager != null) {
            dialogFragment.show(supportFragmentManager, "rename_file_dialog_fragment")
        }
    }

    /**
     * The no-connection panel lives in its own container, fragment_no_midi_connection, and slides
     * in from the bottom. The transaction is not back-stacked and replaces whatever is already in
     * that container.
     */
    fun showNoMidiConnectionFragment(activity: FragmentActivity?) {
        val fragmentManager = activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_bottom,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.slide_out_bottom)
        // Using replace rather than add means repeated calls keep one panel in the container
        // instead of stacking copies.
        transaction?.replace(R.id.fragment_no_midi_connection,
            NoMidiConnectionFragment.newInstance(),
            "no_midi_connection_fragment")
            ?.commit()
    }

    fun showPianoFragment(activity: MainActivity?) {
        val fragmentTag = "piano_fragment"
        // This is the same duplicate guard as the connections screen: the piano is pushed only
        // when no fragment is registered under "piano_fragment".
        if (activity?.supportFragmentManager
                ?.findFragmentByTag(fragmentTag) == null) {
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                // Set custom animations
                setCustomAnimations(
                    R.anim.slide_in_right, 0,
                    0, R.anim.slide_out_right)
                // Replace fragment
                replace(R.id.fragment_container,
                    PianoFragment.newInstance(),
                    fragmentTag).addToBackStack(fragmentTag)
                commit()
            }
        }
    }

    /**
     * Privacy policy screen, guarded by its tag. It calls each step on the nullable transaction
     * instead of using apply, with the same effect.
     */
    fun showPrivacyPolicyFragment(activity: MainActivity?) {
        val fragmentTag = "privacy_policy_fragment"

        if (activity?.supportFragmentManager
                ?.findFragmentByTag(fragmentTag) == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            transaction?.replace(R.id.fragment_container,
                PrivacyPolicyFragment.newInstance(),
                fragmentTag)
            // The back stack entry lets Back return to whatever screen was in fragment_container
            // before.
            transaction?.addToBackStack(fragmentTag)
            transaction?.commit()
        }
    }

    fun showProjectBpmFragment(activity: MainActivity?) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set the fragment animations
            setCustomAnimations(
                R.anim.slide_in_right, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                ProjectBpmFragment.newInstance(),
                ProjectBpmFragment.TAG).addToBackStack(ProjectBpmFragment.TAG)
            commit()
        }
    }

    /**
     * Report screen, guarded by its TAG constant and using the slide pattern. It is pushed only
     * when absent.
     */
    fun showProjectReportFragment(activity: MainActivity?) {
        val fragmentTag = ProjectReportFragment.TAG

        if (activity?.supportFragmentManager
                ?.findFragmentByTag(fragmentTag) == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            transaction?.replace(R.id.fragment_container,
                ProjectReportFragment.newInstance(),
                fragmentTag)
            transaction?.addToBackStack(fragmentTag)
            transaction?.commit()
        }
    }
    fun showProjectSettingsFragment(activity: MainActivity?) {
        val fragmentTag = ProjectSettingsFragment.TAG
        // The existing fragment is looked up by TAG, and a new one is created only when that
        // lookup returns null.
        val fragment = activity?.supportFragmentManager?.findFragmentByTag(fragmentTag)
        if (fragment == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            transaction?.replace(R.id.fragment_container,
                ProjectSettingsFragment.newInstance(),
                fragmentTag)
            transaction?.addToBackStack(fragmentTag)
            transaction?.commit()
        }
    }
    /**
     * Storage gate. When isStoragePermissionGranted returns false, this method shows nothing. Its
     * request code is specific to opening projects, so it is distinct from the save-project code
     * used below.
     */
    fun showProjectsFragment(activity: MainActivity?) {
        // Check storage permission
        if (PermissionsUtils.isStoragePermissionGranted(
                activity,
                MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS,
                true
            )
        ) { // Permission granted
            // The last user directory comes from default preferences with a null default, so on
            // first use ProjectsFragment receives null.
            val mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val fileDirUserPath: String? = mSharedPrefs
                .getString(
                    activity?.getString(R.string.prefs_project_user_file_path),
                    null
                )
            Log.d("Volcano", "Volcano FragmentsUtils::showProjectsFragment, currentEditProjectPath $fileDirUserPath")
            val transaction =
                activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right
            )
            // Projects has no duplicate-tag check, so each granted call pushes a new entry under
            // ProjectsFragment.TAG.
            transaction?.replace(
                R.id.fragment_container,
                ProjectsFragment.newInstance(fileDirUserPath),
                ProjectsFragment.TAG
            )
            transaction?.addToBackStack(ProjectsFragment.TAG)
            transaction?.commit()
        }
    }
    /**
     * Shows the purchase dialog fragment.
     *
     * @param message the message to show to the user
     */
    fun showPurchaseDialogFragment(activity: MainActivity?, message: String?) {
        // Callers pass a message from getString. The dialog is shown only when a manager is
        // available.
        val supportFragmentManager = activity?.supportFragmentManager
        if (supportFragmentManager != null) {
            val dialogFragment = PurchaseDialogFragment.newInstance(message)
            dialogFragment.show(supportFragmentManager, "purchase_dialog_fragment")
        }
    }

    /**
     * The rename fragment dialog.
     *
     * @param filePath the path of the file that will be renamed
     */
    fun showRenameDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        renameListener: RenameFileDialogFragment.RenameFileDialogFragmentRenameListener
    ) {
        // Follows the same order as the delete and move dialogs: create, set the listener, then
        // show only when the manager is non-null.
        val supportFragmentManager = activity?.supportFragmentManager
        val dialogFragment: RenameFileDialogFragment =
            RenameFileDialogFragment.newInstance(filePath)
        dialogFragment.setRenameListener(renameListener)
        if (supportFragmentManager != null) {
            dialogFragment.show(supportFragmentManager, "rename_file_dialog_fragment")
        }
    }

    /**
     * Checks premium first, then storage permission. A non-premium user never reaches the
     * permission check and sees the purchase dialog with the save message. A premium user whose
     * permission check returns false sees nothing from this method.
     */
    fun showSaveProjectFragment(activity: MainActivity?) {
        val isPremiumEnable = MainActivityInAppUtils.isPremiumEnable(activity)
        if (isPremiumEnable) { // Check storage permission
            // The save-project request code keeps this permission flow separate from the
            // open-projects one above.
            if (PermissionsUtils.isStoragePermissionGranted(
                    activity,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT,
                    true
                )
            ) { // Permission granted
                val mSharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(activity)
                // Reads the same preference key as showProjectsFragment, so both screens start
                // from the same stored directory, or from null when none is stored.
                val fileDirUserPath: String? =
                    mSharedPrefs
                        .getString(
                            activity?.getString(R.string.prefs_project_user_file_path),
                            null
                        )
                Log.d("Volcano", "Volcano FragmentsUtils::showSaveProjectFragment, currentEditProjectPath $fileDirUserPath")
                val transaction =
                    activity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(
                    R.anim.slide_in_right, 0,
                    0, R.anim.slide_out_right
                )
                // The literal "save_project_fragment" is reused below as the back stack name.
                transaction?.replace(
                    R.id.fragment_container,
                    SaveProjectFragment.newInstance(fileDirUserPath),
                    "save_project_fragment"
                )
                transaction?.addToBackStack("save_project_fragment")
                transaction?.commit()
            }
        } else {
            // Get message string
            val message = activity?.getString(R.string.premium_message_save)
            // Show purchase dialog
            showPurchaseDialogFragment(activity, message)
        }
    }

    fun showSequenceDivisionDialogFragment(activity: MainActivity?, sequenceIndex: Int) {
        // The dialog is created before the null check, forwarded sequenceIndex unchanged, and
        // shown under "quantize_dialog_fragment".
        val dialogFragment = SequenceDivisionDialogFragment.newInstance(sequenceIndex)
        if (activity != null) {
            dialogFragment.show(activity.supportFragmentManager, "quantize_dialog_fragment")
        }
    }
    /**
     * Settings screen, guarded by SettingsFragment.TAG so a repeated call does not push it twice.
     */
    fun showSettingsFragment(activity: MainActivity?) {
        val fragmentTag = SettingsFragment.TAG

        if (activity?.supportFragmentManager
                ?.findFragmentByTag(fragmentTag) == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            transaction?.replace(R.id.fragment_container,
                SettingsFragment.newInstance(),
                fragmentTag)
            transaction?.addToBackStack(fragmentTag)
            transaction?.commit()
        }
    }

    /**
     * Opens the settings for one slider, given by mapIndex and sliderIndex. Both are forwarded
     * unchanged to SliderSettingsFragment.newInstance.
     */
    fun showSliderSettingsFragment(
        activity: MainActivity?,
        mapIndex: Int,
        sliderIndex: Int
    ) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, 0,
            0, R.anim.slide_out_right
        )
        val fragmentTag = "slider_settings_fragment"
        val fragment = SliderSettingsFragment.newInstance(mapIndex, sliderIndex)
        transaction?.replace(R.id.fragment_container, fragment, fragmentTag)
            ?.addToBackStack(fragmentTag)
            ?.commit()
    }

    /**
     * Time signature screen with the slide pattern and no duplicate check. The literal tag names
     * both the fragment and its back stack entry.
     */
    fun showTimeSignatureFragment(activity: FragmentActivity?) {
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Set custom animations
            setCustomAnimations(
                R.anim.slide_in_right, 0,
                0, R.anim.slide_out_right)
            // Replace fragment
            replace(R.id.fragment_container,
                TimeSignatureFragment.newInstance(),
                "time_signature_fragment").addToBackStack(
                "time_signature_fragment")
            commit()
        }
    }

    /**
     * Takes the same map index and row/column addressing as showPadSettingsFragment, but opens the
     * XY pad settings screen under its own tag.
     */
    fun showXyPadSettingsFragment(
        activity: MainActivity?,
        mapIndex: Int,
        row: Int,
        column: Int
    ) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, 0,
            0, R.anim.slide_out_right
        )
        val fragmentTag = "xy_pad_settings_fragment"
        val fragment = XyPadSettingsFragment.newInstance(
            mapIndex,
            row,
            column
        )
        // Each call pushes an entry, so opening settings for two XY pads in a row leaves two
        // entries that Back pops one at a time.
        transaction?.replace(R.id.fragment_container, fragment, fragmentTag)
            ?.addToBackStack(fragmentTag)
            ?.commit()
    }

    fun showDebugFragment(activity: MainActivity?) {
    }

    fun showDebugUiElementsFragment(activity: MainActivity?) {
    }
}
