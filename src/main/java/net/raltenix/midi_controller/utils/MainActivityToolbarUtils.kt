/*
 * Sets the main activity's toolbar title and subtitle. The subtitle is the current project's file
 * name with its extension removed.
 */
package net.raltenix.midi_controller.utils

import androidx.appcompat.widget.Toolbar
import net.raltenix.midi_controller.MainActivity

object MainActivityToolbarUtils {

    fun initToolbar(mainActivity: MainActivity?, toolbar: Toolbar?) {
    }

    /**
     * Does nothing when the activity or its toolbar is null.
     */
    fun refreshTitle(mainActivity: MainActivity?, title: String?, subtitle: String?) {
        mainActivity?.toolbar?.title = title
        mainActivity?.toolbar?.subtitle = subtitle
    }

    fun setTitleWithProjectName(mainActivity: MainActivity?, title: String?) {
        var projectUserFileName = mainActivity?.viewModel?.getProjectUserFileName()
        projectUserFileName = FilesUtils.removeExtension(projectUserFileName)

        refreshTitle(mainActivity, title, projectUserFileName)
    }
}
