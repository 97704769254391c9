/*
 * Shows a full-screen prompt while no MIDI link is detected and hides itself once one exists. It
 * inflates its layout once and keeps the root view. On every resume it wires a tap on that root
 * view to open the MIDI connections screen, then re-checks the connection state. refreshView() and
 * hide() are public, so other code can update the prompt outside the resume cycle, but both do
 * nothing until the view has been created.
 */
package net.raltenix.midi_controller

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import net.raltenix.midi_controller.utils.FragmentsUtils

class NoMidiConnectionFragment : Fragment() {
    companion object {
        const val TAG = "no_midi_connection_fragment"

        fun newInstance(): NoMidiConnectionFragment = NoMidiConnectionFragment()
    }

    private var rootView: View? = null
    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_no_midi_connection, container, false)

        return rootView
    }

    override fun onResume() {
        super.onResume()
        initInputs()
    }

    private fun initInputs() {
        rootView?.setOnClickListener { FragmentsUtils.showMidiConnectionsFragment(mainActivity) }

        refreshView()
    }

    /**
     * Counts the app as connected if any input port reported by the connector service is
     * connected, or if the virtual device service has an output connected; a null activity or
     * service counts as not connected.
     */
    fun refreshView() {
        // The connection checks run only on API 23 (M) and above; on older versions the prompt is
        // always hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check for connection
            var midiConnected = false
            mainActivity?.midiConnectorService?.inputPorts?.forEach {
                if(mainActivity?.midiConnectorService?.isPortConnected(it) == true)
                    midiConnected = true
            }
            if(mainActivity?.midiVirtualDeviceService?.outputConnected == true)
                midiConnected = true

            // GONE rather than INVISIBLE, so a hidden prompt takes no layout space.
            rootView?.visibility = if(midiConnected) View.GONE else View.VISIBLE
        } else {
            hide()
        }
    }

    fun hide() {
        rootView?.visibility = View.GONE
    }
}
