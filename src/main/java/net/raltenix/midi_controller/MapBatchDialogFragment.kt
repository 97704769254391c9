package net.raltenix.midi_controller

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.DialogFragment

/**
 * Dialog fragment class for the map batch update selector
 */
class MapBatchDialogFragment : DialogFragment() {
    // dialog object
    private var dialogObject: Dialog? = null
    // current main activity
    private var mainActivity: MainActivity? = null
    // root view
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set main activity
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // get dialog view
        @SuppressLint("InflateParams")
        rootView = View.inflate(activity, R.layout.dialog_fragment_map_batch, null)

        // build dialog
        val builder = AlertDialog.Builder(activity)
        // rootView is kept so onResume can find the buttons after the dialog exists.
        builder.setView(rootView)

        // create dialog object
        dialogObject = builder.create()
        dialogObject?.setTitle(R.string.batch_update)

        // dialogObject was just assigned from create(), so it is non-null here.
        return dialogObject!!
    }

    /**
     * Listeners are set again on each resume. setOnClickListener replaces the previous one, so
     * clicks never fire twice.
     */
    override fun onResume() {
        super.onResume()

        // close button listener
        initCloseButton()

        // open notes batch mapping
        initPadsNotesButton()
        // open CC batch mapping
        initPadsCcButton()
        // open expanded CC batch mapping
        initPadsExpandedButton()
        // open slider CC batch mapping
        initSeekBarsCcButton()
    }

    /**
     * Init close button of the dialog
     */
    private fun initCloseButton() {
        rootView?.findViewById<Button>(R.id.close_dialog_button)?.setOnClickListener {
            // close
            dismiss()
        }
    }

    private fun initPadsNotesButton() {
        rootView?.findViewById<Button>(R.id.padsNotesButton)?.setOnClickListener {
            // open the new dialog
            mainActivity?.supportFragmentManager?.let {
                // The new dialog goes on the activity's fragment manager, not this dialog's, so it
                // outlives the dismiss below. The tag identifies it in that manager.
                MapBatchPadsNotesDialogFragment.newInstance().show(it, "map_batch_pads_notes_dialog_fragment")
                // obligatory close dialog
                dismiss()
            }
        }
    }

    private fun initPadsCcButton() {
        // Tooltip texts are shared: both CC buttons use the same string, while the notes button
        // has none.
        rootView?.findViewById<Button>(R.id.padsCcButton)?.let {
            // set tooltip text
            TooltipCompat.setTooltipText(it, getString(R.string.control_change))

            it.setOnClickListener {
                // open the new dialog
                mainActivity?.supportFragmentManager?.let {
                    MapBatchPadsCcsDialogFragment.newInstance().show(it, "map_batch_pads_ccs_dialog_fragment")
                    // obligatory close dialog
                    dismiss()
                }
            }
        }
    }

    private fun initPadsExpandedButton() {
        rootView?.findViewById<Button>(R.id.padsExpandedButton)?.let {
            // set tooltip text
            TooltipCompat.setTooltipText(it, getString(R.string.real_time))

            it.setOnClickListener {
                // open the new dialog
                mainActivity?.supportFragmentManager?.let {
                    MapBatchPadsExpandedDialogFragment.newInstance().show(it, "map_batch_pads_expanded_dialog_fragment")
                    // obligatory close dialog
                    dismiss()
                }
            }
        }
    }

    private fun initSeekBarsCcButton() {
        rootView?.findViewById<Button>(R.id.seekBarsCcButton)?.let {
            // set tooltip text
            TooltipCompat.setTooltipText(it, getString(R.string.control_change))

            it.setOnClickListener {
                // open the new dialog
                mainActivity?.supportFragmentManager?.let {
                    MapBatchSlidersCcsDialogFragment.newInstance().show(it, "map_batch_sliders_ccs_dialog_fragment")
                    // obligatory close dialog
                    dismiss()
                }
            }
        }
    }

    companion object {
        // Dialog fragment tag
        const val TAG = "map_batch_dialog_fragment"

        fun newInstance(): MapBatchDialogFragment {
            return MapBatchDialogFragment()
        }
    }
}
