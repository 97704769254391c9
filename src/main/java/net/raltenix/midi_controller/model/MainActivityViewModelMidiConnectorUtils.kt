/*
 * Reconnects MIDI ports whose ids are kept in the default shared preferences, first the input list
 * and then the output list, each a '|'-separated string of ids. Each id is looked up through the
 * connector service and connected according to its port type unless it is already connected.
 */
package net.raltenix.midi_controller.model

import android.content.Context
import android.media.midi.MidiDeviceInfo

import androidx.preference.PreferenceManager

import java.util.StringTokenizer

import net.raltenix.midi_controller.R
import net.raltenix.midiconnector.MidiConnectorService

/**
 * MainActivityViewModel MidiConnector utils functions
 *
 */
object MainActivityViewModelMidiConnectorUtils {

    fun autoConnectMidiPorts(activity: Context?, midiConnectorService: MidiConnectorService?) {
        val prefsManager = PreferenceManager.getDefaultSharedPreferences(activity)

        val inputPortsIds = prefsManager.getString(
            activity?.getString(R.string.prefs_midi_ports_input_ids), "")
        connectPortsById(inputPortsIds, "|", midiConnectorService)

        val outputPortsIds = prefsManager.getString(
            activity?.getString(R.string.prefs_midi_ports_output_ids), "")
        connectPortsById(outputPortsIds, "|", midiConnectorService)
    }

    private fun connectPortsById(idList: String?, separator: String, midiConnectorService: MidiConnectorService?) {
        // StringTokenizer skips empty tokens, so an empty preference gives no ids and 'a||b' gives
        // two.
        val tokens = StringTokenizer(idList, separator)
        while (tokens.hasMoreTokens()) {
            connectPortById(tokens.nextToken(), midiConnectorService)
        }
    }

    private fun connectPortById(id: String?, midiConnectorService: MidiConnectorService?) {
        if (null != id) {
            val port = midiConnectorService?.findPortById(id)

            // Unknown ids and ports that are already connected are skipped, so running
            // autoConnectMidiPorts again does not connect a port twice.
            if (null != port && !midiConnectorService.isPortConnected(port)) {
                // 1: input port, 2: output port
                when (port.type) {
                    // A port of any other type is left unconnected.
                    MidiDeviceInfo.PortInfo.TYPE_INPUT -> {
                        midiConnectorService.connectInputPort(port)
                    }
                    MidiDeviceInfo.PortInfo.TYPE_OUTPUT -> {
                        midiConnectorService.connectOutputPort(port)
                    }
                }
            }
        }
    }
}
