/*
 * Opens the pads screen's map options menu when its menu button is clicked. It builds a popup
 * anchored to that button and sends each choice to the matching action. Adding and duplicating a
 * map check premium access first. If the user lacks it, the purchase dialog opens instead.
 * Changing map settings needs no such check. Deleting asks for confirmation first, and only then
 * removes the map being edited from the activity's MIDI project.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat

import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityInAppUtils

internal class PadsMapOptionMenuClickListener(private val padsFragment: PadsFragment) : View.OnClickListener {

    override fun onClick(v: View) {

        // Skips the menu entirely when the fragment is not attached, since the popup needs a
        // context and the fragment's view.
        if (padsFragment.context != null) {

            val context: Context = padsFragment.mActivity as Context
            // The non-null assertion throws if the fragment has no view, for example when it is
            // attached but its view has been destroyed.
            val button: ImageButton = padsFragment.view!!.findViewById(R.id.padsMapMenuImageButton)

            val popup = PopupMenu(context, button)

            val inflater = popup.menuInflater
            inflater.inflate(R.menu.fragment_pads_map, popup.menu)
            // Draws dividers between the menu groups declared in the menu resource.
            MenuCompat.setGroupDividerEnabled(popup.menu, true)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                popup.dismiss()
                when (item.itemId) {
                    R.id.fragmentPadsAddMap -> {
                        // Creating a new map is a premium feature; non-premium users are sent to
                        // the purchase dialog with the maps message.
                        if(MainActivityInAppUtils.isPremiumEnable(padsFragment.mActivity)) {
                            FragmentsUtils.showMapSettingsDialogFragment(padsFragment.mActivity, MapSettingsDialogFragment.ACTION_CREATE)
                        } else {
                            FragmentsUtils.showPurchaseDialogFragment(padsFragment.mActivity, padsFragment.activity?.getString(R.string.premium_message_maps))
                        }
                    }
                    R.id.fragmentPadsMapSettings -> {
                        // Editing the current map's settings is available without premium.
                        FragmentsUtils.showMapSettingsDialogFragment(padsFragment.mActivity, MapSettingsDialogFragment.ACTION_UPDATE)
                    }
                    R.id.fragmentPadsDuplicateMap -> {
                        if(MainActivityInAppUtils.isPremiumEnable(padsFragment.mActivity)) {
                            FragmentsUtils.showMapSettingsDialogFragment(padsFragment.mActivity, MapSettingsDialogFragment.ACTION_DUPLICATE)
                        } else {
                            FragmentsUtils.showPurchaseDialogFragment(padsFragment.mActivity, padsFragment.activity?.getString(R.string.premium_message_maps))
                        }
                    }
                    R.id.fragmentPadsDeleteMap -> {
                        // With no activity, choosing delete does nothing, because the dialog
                        // builder needs it.
                        if (padsFragment.mActivity != null) {
                            val mapDeleteDialogBuilder = AlertDialog.Builder(padsFragment.mActivity!!)
                            mapDeleteDialogBuilder.setTitle(R.string.delete_controllers_set)
                            mapDeleteDialogBuilder.setMessage(R.string.delete_controllers_set_confirmation_message)
                            // Deletes the map at the project's editMapIndex; if the activity or
                            // project is null, -1 is passed instead.
                            mapDeleteDialogBuilder.setPositiveButton(R.string.delete) { _: DialogInterface?, _: Int ->
                                padsFragment.mActivity?.midiProject?.deleteControllersMap(padsFragment.mActivity?.midiProject?.editMapIndex ?: -1)
                            }
                            mapDeleteDialogBuilder.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int ->
                            }
                            val mapDeleteDialog = mapDeleteDialogBuilder.create()
                            // A tap outside the dialog does not close it, so the user must choose
                            // delete or cancel.
                            mapDeleteDialog.setCanceledOnTouchOutside(false)
                            mapDeleteDialog.show()
                        }
                    }
                }
                // Returning true marks every click as handled, including ids that match no branch.
                true
            }

            popup.show()
        }
    }
}
