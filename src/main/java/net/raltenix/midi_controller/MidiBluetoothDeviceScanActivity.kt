/*
 * Lets the user find Bluetooth LE devices that advertise the UUID in MIDI_UUIDS and open one
 * through MidiManager. Each onResume clears the list and starts a scan once coarse location
 * permission is granted. Scan results arrive on mLeScanCallback, move to the main thread and go
 * into mLeDevices, which DeviceAdapter shows as rows. Tapping a row stops any running scan and
 * opens that device, and a successful open finishes the activity. mScanning drives the options
 * menu, so each change to it is followed by invalidateOptionsMenu; onPause, the stop item and a
 * delayed Handler task each end the scan.
 */
package net.raltenix.midi_controller

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.midi.MidiDevice
import android.media.midi.MidiManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.UUID

class MidiBluetoothDeviceScanActivity : AppCompatActivity() {

    private var listView: RecyclerView? = null
    /**
     * Created in onCreate; the scan callback and onResume reach it with ?. so calls made while it
     * is null do nothing.
     */
    internal var mDeviceAdapter: DeviceAdapter? = null
    private var toolbar: Toolbar? = null
    internal var mMidiManager: MidiManager? = null
    /**
     * Null when the device has no Bluetooth adapter; every use goes through ?. so scan calls then
     * do nothing.
     */
    internal var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * True from startScanningLeDevices until the next stop; onCreateOptionsMenu reads it to choose
     * between the scan and stop items.
     */
    internal var mScanning: Boolean = false
    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * the timed stop runs there.
     */
    private val mHandler = Handler()
    /**
     * Holds the rows for the adapter. Only the main thread changes it, through the scan callback's
     * runOnUiThread and through clearBluetooth calls from lifecycle and menu code.
     */
    internal var mLeDevices: MutableList<BluetoothDevice> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.midi_bluetooth_device_scan_activity)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mMidiManager = getSystemService(Context.MIDI_SERVICE) as MidiManager

        listView = findViewById(R.id.listview)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        listView?.layoutManager = linearLayoutManager
        listView?.setHasFixedSize(true)
        listView?.let {
            val dividerItemDecoration = DividerItemDecoration(it.context, linearLayoutManager.orientation)
            it.addItemDecoration(dividerItemDecoration)
        }

        // Row taps come back here with the position that DeviceViewHolder passes on.
        mDeviceAdapter = DeviceAdapter(object : RecyclerViewClickListener {
            override fun onClick(view: View, position: Int) {
                // Checks the index against the current list, which a rescan may have cleared since
                // the row was drawn. A row tapped before the layout that follows a list change has
                // no position (-1).
                if (position >= 0 && position < mLeDevices.size) {
                    val device = mLeDevices[position]
                    // A running scan is stopped before the connection is opened, and the menu is
                    // refreshed so the scan item shows again.
                    if (mScanning) {
                        mBluetoothAdapter?.stopLeScan(mLeScanCallback)
                        mScanning = false
                        invalidateOptionsMenu()
                    }

                    Log.i(TAG, "Bluetooth device name = ${device.name}, address = ${device.address}")
                    // With a null handler the thread the callback runs on is not specified, which
                    // is why onBluetoothDeviceOpen switches to the UI thread.
                    mMidiManager?.openBluetoothDevice(device, { midiDevice -> onBluetoothDeviceOpen(midiDevice) }, null)
                }
            }
        })
        listView?.adapter = mDeviceAdapter

        // Without BLE support the activity finishes; finish only schedules the close, so the lines
        // below still run.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            finish()
        }
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_error_bluetooth_not_supported, Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    /**
     * Called for each advertisement seen, possibly many times per device and off the main thread.
     * The signal strength and scan record are ignored, and addBluetoothDevice drops repeats.
     */
    internal val mLeScanCallback: BluetoothAdapter.LeScanCallback = BluetoothAdapter.LeScanCallback { device, _, _ ->
        runOnUiThread { mDeviceAdapter?.addBluetoothDevice(device) }
    }

    /**
     * A null MidiDevice means the open failed. The activity then stays open so another device can
     * be tried, while a successful open closes it.
     */
    internal fun onBluetoothDeviceOpen(midiDevice: MidiDevice?) {
        runOnUiThread {
            if (midiDevice != null) {
                Toast.makeText(this, "Bluetooth device connected.", Toast.LENGTH_LONG).show()
                finish()
            } else {
                Toast.makeText(this, "MIDI device open failed!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call. While scanning, the stop item shows and the
     * refresh item shows a progress view; otherwise the scan item shows and the progress view is
     * removed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.midi_bluetooth_devices_scan, menu)
        if (!mScanning) {
            menu.findItem(R.id.menu_stop).isVisible = false
            menu.findItem(R.id.menu_scan).isVisible = true
            menu.findItem(R.id.menu_refresh).setActionView(null)
        } else {
            menu.findItem(R.id.menu_stop).isVisible = true
            menu.findItem(R.id.menu_scan).isVisible = false
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.midi_bluetooth_devices_scan_indeterminate_progress)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // A manual scan starts from an empty list, so devices seen in an earlier scan are not
            // kept.
            R.id.menu_scan -> {
                mDeviceAdapter?.clearBluetooth()
                scanLeDevice(true)
            }
            R.id.menu_stop -> scanLeDevice(false)
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    /**
     * Each return to the foreground clears the list and rescans, including the return from the
     * enable-Bluetooth prompt; onActivityResult handles that prompt's answer.
     */
    override fun onResume() {
        super.onResume()

        if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter!!.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            }
        }
        mDeviceAdapter?.clearBluetooth()
        scanLeDevice(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the user declines to turn Bluetooth on, the scanner closes instead of waiting.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stops scanning whenever the activity leaves the foreground; onResume starts a new scan.
     */
    override fun onPause() {
        super.onPause()
        scanLeDevice(false)
    }

    /**
     * Starting goes through the permission check, while stopping is direct; either way the menu is
     * refreshed to match mScanning.
     */
    private fun scanLeDevice(enable: Boolean) {
        if (enable) {
            startScanningIfPermitted()
        } else {
            mScanning = false
            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
        }
        invalidateOptionsMenu()
    }

    /**
     * If coarse location is not granted yet, a request is made and scanning waits for
     * onRequestPermissionsResult.
     */
    private fun startScanningIfPermitted() {
        when {
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION)
            }
            else -> {
                startScanningLeDevices()
                // Permission has already been granted
            }
        }
    }

    /**
     * Only a grant for this request starts the scan. An empty grantResults array, a denial or any
     * other request code falls through to RESULT_CANCELED and finish.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION -> {
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    startScanningLeDevices()
                    invalidateOptionsMenu()
                    return
                }
            }
        }

        // if permission is not granted
        setResult(Activity.RESULT_CANCELED)
        finish()
    }


    private fun startScanningLeDevices() {
        // Stops the scan on its own after SCAN_PERIOD. The stop of an earlier scan is dropped, so
        // it cannot end this one early.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            mScanning = false
            mBluetoothAdapter?.stopLeScan(mLeScanCallback)
            invalidateOptionsMenu()
        }, SCAN_PERIOD)

       mScanning = true
       // Only devices that advertise a service UUID in MIDI_UUIDS are reported to the callback;
       // the caller refreshes the menu afterwards.
       mBluetoothAdapter?.startLeScan(MIDI_UUIDS, mLeScanCallback);
    }

    /**
     * As an inner class it reads and writes the activity's mLeDevices directly and keeps no list
     * of its own.
     */
    internal inner class DeviceAdapter(private val mListener: RecyclerViewClickListener) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {
        private val mInflator: LayoutInflater = LayoutInflater.from(this@MidiBluetoothDeviceScanActivity)

        fun clearBluetooth() {
            mLeDevices.clear()
            notifyDataSetChanged()
        }

        fun addBluetoothDevice(device: BluetoothDevice) {
            // contains uses BluetoothDevice equality, which compares addresses, so repeated
            // advertisements from one device add only one row.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device)
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = mInflator.inflate(R.layout.midi_bluetooth_devices_scan_item, parent,false)
            return DeviceViewHolder(view, mListener)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            // Skips binding if the list is shorter than the position being bound.
            if (position < mLeDevices.size) {
                holder.bindBluetoothDevice(mLeDevices[position])
            }
        }

        override fun getItemCount(): Int {
            return mLeDevices.size
        }

        /**
         * Passes the raw adapterPosition to the listener unchecked, so range checks are left to
         * the listener.
         */
        inner class DeviceViewHolder(itemView: View, private val mListener: RecyclerViewClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var deviceName: TextView
            var deviceAddress: TextView


            init {
                deviceName = itemView.findViewById(R.id.device_name)
                deviceAddress = itemView.findViewById(R.id.device_address)
                itemView.setOnClickListener(this)
            }

            fun bindBluetoothDevice(device: BluetoothDevice) {
                val deviceNameCurrent = device.name
                // A null or empty name shows the unknown-device string; the address line is always
                // set.
                if (deviceNameCurrent != null && deviceNameCurrent.isNotEmpty()) {
                    deviceName.text = deviceNameCurrent
                } else {
                    deviceName.setText(R.string.bluetooth_unknown_device)
                }
                deviceAddress.text = device.address
            }

            override fun onClick(v: View) {
                mListener.onClick(v, adapterPosition)
            }
        }
    }

    /**
     * Lets the adapter report taps without knowing what a tap does.
     */
    interface RecyclerViewClickListener {
        fun onClick(view: View, position: Int)
    }

    companion object {
        private const val TAG = "DeviceScanActivity"
        /**
         * Scan length in milliseconds: 10000 ms is 10 seconds.
         */
        private const val SCAN_PERIOD: Long = 10000
        /**
         * The two request codes only need to differ from each other so their results can be told
         * apart.
         */
        private const val REQUEST_ENABLE_BT = 1
        private const val PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 9500

        /**
         * Holds the single service UUID that the scan filters on.
         */
        private val MIDI_UUIDS: Array<UUID> = arrayOf(UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700"))
    }

}
