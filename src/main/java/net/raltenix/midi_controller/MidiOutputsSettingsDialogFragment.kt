/*
 * Shows a dialog with one switch that reads and writes the sendMidiClock setting in the host
 * MainActivity's midiProject. onCreate casts the host and onCreateDialog inflates the view.
 * onStart runs after both, so it can set the switch from the current setting and attach a listener
 * that writes each change straight back. The OK button only dismisses the dialog.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch

import androidx.appcompat.app.AppCompatDialogFragment

class MidiOutputsSettingsDialogFragment : AppCompatDialogFragment() {

    var rootView: View? = null

    /**
     * Set in onCreate by casting the host; if the host is not a MainActivity, the cast throws.
     */
    private var mainActivity: MainActivity? = null

    companion object {
        const val TAG = "midi_outputs_settings_dialog_fragment"

        fun newInstance(): MidiOutputsSettingsDialogFragment {
            return MidiOutputsSettingsDialogFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_midi_outputs_settings, null)
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.setTitle(this.getString(R.string.midi_outputs))

        val buttonOnOk = rootView?.findViewById<Button>(R.id.buttonOnOk)
        // OK only closes the dialog, because the switch listener has already stored each change.
        buttonOnOk?.setOnClickListener({ view ->
            dismiss()
        })

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the switch is reloaded from the settings each time the dialog
        // becomes visible.
        initInputs()
    }

    private fun initInputs() {
        initSendMidiClockSwitch()
    }

    private fun initSendMidiClockSwitch() {
        val sendMidiClockSwitch = rootView?.findViewById<Switch>(R.id.sendMidiClockSwitch)
        sendMidiClockSwitch?.let {
            // Shows the switch as off when the project or its settings are null.
            val sendMidiClock = mainActivity?.midiProject?.midiSettings?.sendMidiClock ?: false
            it.isChecked = sendMidiClock
        }
        // The listener is attached after the first state is set, so loading the value does not
        // write it back. When there are no settings, toggles are dropped.
        sendMidiClockSwitch?.apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    mainActivity?.midiProject?.midiSettings?.sendMidiClock = isChecked
                }
            })
        }
    }
}
