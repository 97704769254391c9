/*
 * Builds step-by-step tutorial overlays with the MaterialShowcaseView library. getSequence creates
 * a sequence keyed by an ID and applies the shared config, and each initShowCaseItem call then
 * adds one highlighted view to it. The initShowCaseItem overloads turn string resources or the
 * view's content description into title and content text, and all of them end in the last
 * overload, which builds the overlay with the app's colours and dismiss label. A null activity or
 * view adds nothing. reset clears the library's stored state for every showcase.
 */
package net.raltenix.midi_controller.utils

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import net.raltenix.midi_controller.R
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

object ShowCaseUtils {

    fun reset(context: Context?) = MaterialShowcaseView.resetAll(context)

    /**
     * A new ShowcaseConfig is built on every read, so changing a returned instance does not affect
     * later sequences.
     */
    val config: ShowcaseConfig
        get() = ShowcaseConfig().apply { setRenderOverNavigationBar(true) }

    fun getSequence(activity: Activity?, sequenceID: String): MaterialShowcaseSequence {
        return MaterialShowcaseSequence(activity, sequenceID).apply {
            setConfig(config)
        }
    }

    fun initShowCaseItem(
            activity: Activity?,
            sequence: MaterialShowcaseSequence,
            view: View?,
            @StringRes contentId: Int
    ) {
        // Looking up the resource needs the activity, so a null activity skips the item.
        if (activity != null) {
            initShowCaseItem(activity, sequence, view, activity.getString(contentId))
        }
    }

    /**
     * The title comes from the view's content description; a null view or description gives a null
     * title, which later becomes an empty string.
     */
    fun initShowCaseItem(
            activity: Activity?,
            sequence: MaterialShowcaseSequence,
            view: View?,
            content: String
    ) = initShowCaseItem(activity, sequence, view, view?.contentDescription?.toString(), content)

    fun initShowCaseItem(
            activity: Activity?,
            sequence: MaterialShowcaseSequence,
            view: View?,
            @StringRes titleId: Int,
            @StringRes contentId: Int
    ) = initShowCaseItem(activity, sequence, view, activity?.getString(titleId), activity?.getString(contentId))

    fun initShowCaseItem(
            activity: Activity?,
            sequence: MaterialShowcaseSequence,
            view: View?,
            title: String?,
            content: String?
    ) {
        // The item is only added when both the activity and the view are non-null; a null title is
        // shown as empty text.
        activity?.let { a ->
            view?.let { v ->
                MaterialShowcaseView.Builder(a)
                        .setTarget(v)
                        ?.setTitleText(title ?: "")
                        ?.setContentText(content)
                        ?.setDismissText(a.getString(R.string.got_it))
                        ?.setMaskColour(ContextCompat.getColor(a, R.color.showcaseMask))
                        ?.setTitleTextColor(ContextCompat.getColor(a, R.color.showcaseTitleText))
                        ?.setDismissTextColor(ContextCompat.getColor(a, R.color.showcaseDismissButtonText))
                        ?.build().let { showcaseView ->
                            sequence.addSequenceItem(showcaseView)
                        }
            }
        }
    }
}
