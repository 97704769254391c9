/*
 * Shows one checkbox row for each MIDI input and output port that the activity's
 * midiConnectorService reports, and lets the user connect or disconnect each port. It stores the
 * ids of ports the user connects as "|"-separated lists in the default shared preferences, under
 * one key for inputs and one for outputs. onStart wires the output settings button and rebuilds
 * both lists. onResume updates the virtual device status text and hides the fragment tagged
 * "no_midi_connection_fragment", and onStop asks that fragment to refresh. Rebuilding a list needs
 * API 23 or newer and a non-null service; otherwise the list is left as it was.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.util.ArrayList
import java.util.StringTokenizer

import net.raltenix.midi_controller.synth.MidiVirtualDeviceServiceUtils
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityInAppUtils
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils
import net.raltenix.midiconnector.miditools.MidiPortWrapper

class MidiConnectionsFragment : Fragment() {
    /**
     * Set in onCreate by casting the host activity, so a host of any other type throws
     * ClassCastException there; a null host leaves this null, and most methods then return early
     * or skip their work.
     */
    private var mActivity: MainActivity? = null
    /**
     * Assigned in onCreateView; until then every findViewById on it yields null through the safe
     * calls, so refreshes before that point change nothing on screen.
     */
    private var rootView: View? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the Bluetooth and clear auto connect actions would not appear.
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_midi_connections, container, false)
        MainActivityToolbarUtils.setTitleWithProjectName(mActivity, getString(R.string.midi))


        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The listener is set again on every start, replacing the previous one; the dialog is only
        // shown while mActivity is non-null.
        val outputSettingsImageButton = rootView?.findViewById<ImageButton>(R.id.outputSettingsImageButton)
        outputSettingsImageButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (mActivity != null) {
                    val midiOutputsSettingsDialogFragment = MidiOutputsSettingsDialogFragment.newInstance()
                    midiOutputsSettingsDialogFragment.show(mActivity!!.supportFragmentManager, "midi_outputs_settings_dialog_fragment")
                }
            }
        })

        // Both refresh methods clear their layout before adding rows, so calling them on each
        // start does not duplicate entries.
        refreshInputsDevices()
        refreshOutputDevices()

    }

    override fun onResume() {
        super.onResume()
        // refreshVirtualDevices dereferences view with !!, which holds here because onCreateView
        // has already returned the inflated layout.
        refreshVirtualDevices()
    
        // Called from the main thread, runOnUiThread runs the block at once; a missing
        // "no_midi_connection_fragment" simply yields null and nothing is hidden.
        mActivity?.runOnUiThread {
            val fragment = mActivity?.supportFragmentManager?.findFragmentByTag("no_midi_connection_fragment") as NoMidiConnectionFragment?
            fragment?.hide()
        }
    }
    
    override fun onStop() {
        super.onStop()
        // The mirror of onResume: once this fragment stops, the "no_midi_connection_fragment"
        // fragment is asked to redraw itself.
        mActivity?.runOnUiThread {
            val fragment = mActivity?.supportFragmentManager?.findFragmentByTag("no_midi_connection_fragment") as NoMidiConnectionFragment?
            fragment?.refreshView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.midi_connections, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(mActivity != null) {
            // Handle action bar actions click
            val id = item.itemId
            if(id == R.id.action_bluetooth) {
                val btScanActivityIntent = Intent(mActivity, MidiBluetoothDeviceScanActivity::class.java)
                mActivity?.startActivity(btScanActivityIntent)
            } else if(id == R.id.action_clear_auto_connect) {
                // The port ids live in the default shared preferences, as add and remove tags use.
                val editor = PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit()
                // Writing null through the editor removes the key, so the next
                // addMidiAutoConnectTag reads the default "" and starts a new list.
                editor.putString(getString(R.string.prefs_midi_ports_input_ids), null)
                editor.putString(getString(R.string.prefs_midi_ports_output_ids), null)
                editor.apply()
                Toast.makeText(mActivity, "Auto connect cleared", Toast.LENGTH_SHORT).show()
            }
        }
        // The super result is returned even for handled items, so handling here does not report
        // the item as consumed.
        return super.onOptionsItemSelected(item)
    }

    fun refreshOutputDevices() {
        mActivity ?: return // return if mActivity is null

        // MidiDeviceInfo and the port types it exposes exist only from API 23, so older devices
        // get no rows.
        val isAndroid23OrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M


        if (!isAndroid23OrNewer) {
            return  // return if tools are not support (Not Android 6 or newer)
        }

        if(mActivity?.midiConnectorService == null) {
            return
        }

        /**
         * For each output port add a Checkbox that indicate if currently connected to the service and lets connect/disconnect
         */

        val appMidiServiceDevicesNames: ArrayList<String> = MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity, R.xml.synth_device_info) //array of names of our app midi services
        
        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val midiOutputsLayout = rootView?.findViewById<LinearLayout>(R.id.midiOutputsLayout)
        
        midiOutputsLayout?.removeAllViews() //clear previous entries

        // This return comes after the layout was cleared, so a null port list leaves the outputs
        // section empty.
        val midiOutputPorts = mActivity?.midiConnectorService?.outputPorts ?: return

        val midiOutputNumber = midiOutputPorts.size

        for (i in 0 until midiOutputNumber) {
            // Null entries in the port list are skipped without a row.
            val portWrapper = midiOutputPorts[i] ?: continue

            val deviceInfo = portWrapper.deviceInfo
            val deviceName = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
            val portCheckBoxView = inflater.inflate(R.layout.fragment_midi_connections_port, midiOutputsLayout, false)
            val portCheckBox = portCheckBoxView.findViewById<CheckBox>(R.id.connectCheckBox) //checkbox connect view

            // ports of the app's own virtual devices can't be toggled
            if(appMidiServiceDevicesNames.contains(deviceName)) {
                portCheckBox.isEnabled = false
            }

            portCheckBox.text = getPortLabel(portWrapper)

            // The checked state is set before the listener is attached, so showing an already
            // connected port does not call connectOutputPort again.
            if (mActivity?.midiConnectorService?.isPortConnected(portWrapper) == true) {
                portCheckBox.isChecked = true
            }

            // Connecting an output requires isPremiumEnable; otherwise the purchase dialog is
            // shown and the box is reset. Resetting it re-enters this listener with isChecked
            // false, so the disconnect branch also runs for that port.
            portCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (MainActivityInAppUtils.isPremiumEnable(mActivity)) {
                        mActivity?.midiConnectorService?.connectOutputPort(portWrapper)
                        // getPortId returns null when the service is gone, and
                        // addMidiAutoConnectTag then writes nothing.
                        addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                    } else {
                        FragmentsUtils.showPurchaseDialogFragment(mActivity, mActivity?.getString(R.string.premium_message_midi_inputs))
                        portCheckBox.isChecked = false
                    }
                } else {
                    mActivity?.midiConnectorService?.disconnectOutputPort(portWrapper)
                    removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                }
            }

            val infoButton = portCheckBoxView.findViewById<View>(R.id.infoButton)

            infoButton.setOnClickListener { showPortDescriptionDialog(portWrapper) }

            midiOutputsLayout?.addView(portCheckBoxView)

        }


    }

    fun refreshInputsDevices() {
        mActivity ?: return // return if mActivity is null

        val isAndroid23OrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        if (!isAndroid23OrNewer) {
            return  // return if tools are not support (Not Android 6 or newer)
        }

        if (mActivity!!.midiConnectorService == null) {
            return
        }

        /**
         * For each input port add a Checkbox that indicate if currently connected to the service and lets connect/disconnect
         */
        val appMidiServiceDevicesNames: ArrayList<String> = MidiVirtualDeviceServiceUtils.getAppMidiServiceDevicesNames(mActivity, R.xml.synth_device_info) //array of names of our app midi services

        val inflater = mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val midiInputsLayout = rootView?.findViewById<LinearLayout>(R.id.midiInputsLayout)

        midiInputsLayout?.removeAllViews() //clear previous entries

        val midiInputPorts = mActivity?.midiConnectorService?.inputPorts
        // A null input list counts as zero ports, so the loop is skipped and the section stays
        // empty after being cleared.
        val midiInputNumber = midiInputPorts?.size ?: 0


        for (i in 0 until midiInputNumber) {
            val portWrapper = midiInputPorts?.get(i) ?: continue

            val deviceInfo = portWrapper.deviceInfo
            val deviceName: String = deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""

            val portCheckBoxView = inflater.inflate(R.layout.fragment_midi_connections_port, midiInputsLayout, false)
            val portCheckBox = portCheckBoxView.findViewById<CheckBox>(R.id.connectCheckBox) //checkbox connect view

            // ports of the app's own virtual devices can't be toggled
            if(appMidiServiceDevicesNames.contains(deviceName)) {
                portCheckBox.isEnabled = false
            }

            portCheckBox.text = getPortLabel(portWrapper)

            if (mActivity?.midiConnectorService?.isPortConnected(portWrapper) == true) {
                portCheckBox.isChecked = true
            }

            // Unlike outputs, input connections are not gated by the premium check.
            portCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    mActivity?.midiConnectorService?.connectInputPort(portWrapper)
                    addMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                } else {
                    mActivity?.midiConnectorService?.disconnectInputPort(portWrapper)
                    removeMidiAutoConnectTag(portWrapper.type, getPortId(portWrapper))
                }
            }

            val infoButton = portCheckBoxView.findViewById<View>(R.id.infoButton)

            infoButton.setOnClickListener { showPortDescriptionDialog(portWrapper) }

            midiInputsLayout?.addView(portCheckBoxView)

        }
    }

    /**
     * Title and message come from getPortLabel and getPortDescription; mActivity!! throws if the
     * fragment has no MainActivity.
     */
    private fun showPortDescriptionDialog(portWrapper: MidiPortWrapper) {
        val dialog: AlertDialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(mActivity!!)

        builder.setTitle(getPortLabel(portWrapper))
        builder.setMessage(getPortDescription(portWrapper))

        dialog = builder.create()
        dialog.show()
    }

    /**
     * Label is the device name, else the product, else the manufacturer, else "". When the device
     * has more than one port of this port's type the index is added, e.g. a device named Synth
     * with 2 output ports gives "Synth [1]" for output port 1. Below API 23 the result is null.
     */
    private fun getPortLabel(portWrapper: MidiPortWrapper?): String? {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var portLabel = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_NAME)
            if (portLabel == null) {
                portLabel = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            }
            if (portLabel == null) {
                portLabel = portWrapper?.deviceInfo?.properties?.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
            }

            var showPortIndex = false
            if (portWrapper != null && portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                if (portWrapper.deviceInfo.outputPortCount > 1) {
                    showPortIndex = true
                }
            } else if (portWrapper != null && portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                if (portWrapper.deviceInfo.inputPortCount > 1) {
                    showPortIndex = true
                }
            }
            if (showPortIndex) {
                // portLabel cannot be null here because the manufacturer fallback ends in "".
                portLabel += " [" + portWrapper?.portIndex + "]"
            }

            return portLabel
        }
        return null
    }

    /**
     * Ids come from midiConnectorService.getId, so they are only available while the service is
     * bound; null otherwise.
     */
    private fun getPortId(portWrapper: MidiPortWrapper?): String? {
        if (mActivity != null && mActivity!!.midiConnectorService != null) {
            return mActivity!!.midiConnectorService?.getId(portWrapper)
        }
        return null
    }

    /**
     * Builds the plain-text dialog body: port index, type, connection state, then the device name,
     * product and manufacturer. A property missing from the device Bundle is concatenated as the
     * text null. Below API 23 the result is null.
     */
    private fun getPortDescription(portWrapper: MidiPortWrapper): String? {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var description = ""
            description += "Port " + portWrapper.portIndex
            // Type 1 (MidiDeviceInfo.PortInfo.TYPE_INPUT) is shown as INPUT and every other value
            // as OUTPUT.
            description += "\n\n    Type: " + portWrapper.type + " (" + (if (portWrapper.type == MidiDeviceInfo.PortInfo.TYPE_INPUT) "INPUT" else "OUTPUT") + ")"
            // Reads the live connection state from the service, so the dialog shows the state at
            // the moment it is opened.
            description += "\n    Connected: " + if (mActivity?.midiConnectorService?.isPortConnected(portWrapper) == true) "True" else "False"

            description += "\n\nDevice"
            description += "\n\n    Name: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_NAME)
            description += "\n    Product: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
            description += "\n    Manufacturer: " + portWrapper.deviceInfo.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)

            return description
        }
        return null
    }

    /**
     * Appends id to the "|"-separated list for the port's type unless it is already present. E.g.
     * stored "a|b" with id "c" becomes "a|b|c", and id "b" leaves it unchanged. A null id or a
     * type other than input or output writes nothing.
     */
    private fun addMidiAutoConnectTag(portType: Int, id: String?) {
        if (id != null) {
            //add port id to auto connect prefs
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()

            if (portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                var id_prefs_content = prefs.getString(getString(R.string.prefs_midi_ports_input_ids), "") ?: ""
                // StringTokenizer drops empty tokens, so an empty stored value gives zero tags and
                // no leading separator is added.
                val st = StringTokenizer(id_prefs_content, "|")
                val tags = ArrayList<String>()

                while (st.hasMoreTokens()) {
                    tags.add(st.nextToken())
                }

                // The check is against whole tokens, so an id that is a prefix of a stored id is
                // still added.
                if (!tags.contains(id)) {
                    if (tags.size > 0) {
                        id_prefs_content += "|" //append separator
                    }
                    id_prefs_content += id
                    editor.putString(getString(R.string.prefs_midi_ports_input_ids), id_prefs_content)
                }
            } else if (portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                var id_prefs_content = prefs.getString(getString(R.string.prefs_midi_ports_output_ids), "") ?: ""
                val st = StringTokenizer(id_prefs_content, "|")
                val tags = ArrayList<String>()

                while (st.hasMoreTokens()) {
                    tags.add(st.nextToken())
                }

                if (!tags.contains(id)) {
                    if (tags.size > 0) {
                        id_prefs_content += "|" //append separator
                    }
                    id_prefs_content += id
                    editor.putString(getString(R.string.prefs_midi_ports_output_ids), id_prefs_content)
                }
            }

            // apply writes asynchronously; when no putString was made it commits nothing new.
            editor.apply()
        }
    }

    /**
     * Rewrites the list for the port's type with every token equal to id left out. E.g. "a|b|c"
     * without "b" becomes "a|c", and "b|b" becomes "". Nothing happens for a null id or another
     * port type.
     */
    private fun removeMidiAutoConnectTag(portType: Int, id: String?) {
        if ((portType == MidiDeviceInfo.PortInfo.TYPE_INPUT || portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) && id != null) {
            //remove port id from auto connect prefs
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()

            //prepare destination
            val prefIds = prefs.getString(getString(R.string.prefs_midi_ports_input_ids), "")
            val dstPrefId =
                if (portType == MidiDeviceInfo.PortInfo.TYPE_OUTPUT)
                    prefs.getString(getString(R.string.prefs_midi_ports_output_ids), "")
                else prefIds

            //parse source
            var newTags = ""
            val st = StringTokenizer(dstPrefId, "|")
            // Counts kept tags, not all tokens, so a separator goes only between kept ids even
            // when the first token was removed.
            var tagIndex = 0

            while (st.hasMoreTokens()) {
                val sourceTag = st.nextToken()
                if (sourceTag != id) {
                    if (tagIndex > 0) {
                        newTags += "|" //append separator if not first tag
                    }
                    newTags += sourceTag
                    tagIndex++
                }
            }
            // The rebuilt string is written back even when id was not in the list, which leaves
            // the stored value the same.
            if (portType == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                editor.putString(
                    getString(R.string.prefs_midi_ports_input_ids),
                    newTags
                )
            } else {
                editor.putString(
                    getString(R.string.prefs_midi_ports_output_ids),
                    newTags
                )
            }

            editor.apply()
        }
    }

    /**
     * Sets the status text from midiVirtualDeviceService.outputConnected; a null activity or
     * service shows "Output not connected". view!! throws if this runs while the fragment has no
     * view.
     */
    fun refreshVirtualDevices() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val midiOutputsTextView: TextView? = view!!.findViewById(R.id.midiVirtualDeviceOutputsTextView)

            // A layout without this TextView leaves the status unset instead of failing.
            if (midiOutputsTextView == null) {
                return
            }

            val message =
                if (mActivity?.midiVirtualDeviceService?.outputConnected == true) "Output connected" else "Output not connected"

            midiOutputsTextView.text = message
        }
    }


    companion object {
        /**
         * A tag string kept on the companion object for callers that add or look up this fragment.
         */
        const val TAG = "midi_connections_fragment"

        /**
         * Creates the fragment with no arguments; mActivity and rootView are filled in by the
         * lifecycle callbacks.
         */
        fun newInstance(): MidiConnectionsFragment {
            return MidiConnectionsFragment()
        }
    }
}
