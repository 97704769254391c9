/*
 * Turns the app into a virtual MIDI device through Android's MidiDeviceService. Bytes arriving on
 * its input port go to a listener kept in the companion object, and send() pushes bytes out
 * through the first output port receiver taken at creation. The listener is static, so it can be
 * set before the system creates the service, and onCreate reports the new instance to it. Port
 * status updates refresh inputConnected and outputConnected before the listener hears of them, and
 * onClose clears both.
 */
package net.raltenix.midi_controller.synth

import android.content.Intent
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiReceiver
import android.os.Build
import android.os.IBinder

class MidiVirtualDeviceService : MidiDeviceService() {

    companion object {

        /**
         * Kept statically next to the instance; while it is null, incoming messages and status
         * changes are dropped.
         */
        private var listener: OnSomethingListener? = null

        private var instance: MidiVirtualDeviceService? = null

        fun getInstance(): MidiVirtualDeviceService? {
            return instance
        }

        fun setOnSomethingListener(listener: OnSomethingListener?) {
            this.listener = listener
        }
    }

    var inputConnected: Boolean = false
        private set

    var outputConnected: Boolean = false
        private set

    private var inputReceiver: MidiReceiver = MidiVirtualDeviceServiceInputReceiver()

    private var outputReceiver: MidiReceiver? = null

    interface OnSomethingListener {
        fun onInstanceCreated(instance: MidiVirtualDeviceService?)

        fun onSend(service: MidiVirtualDeviceService, data: ByteArray, offset: Int, count: Int, timestamp: Long)

        fun onDeviceStatusChanged(status: MidiDeviceStatus)

        fun onClose()
    }

    override fun onCreate() {
        super.onCreate()
        // getInstance() returns null until the system has created the service, and again once it
        // is destroyed.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only output port 0 is used; with no output ports, outputReceiver stays null and
            // send() does nothing.
            if (outputPortReceivers.isNotEmpty()) {
                outputReceiver = outputPortReceivers[0]
            }
        }
        listener?.onInstanceCreated(this)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }


    override fun onGetInputPortReceivers(): Array<MidiReceiver> {
        // The one-slot array routes input port 0 to the shared receiver, which forwards to the
        // listener.
        return Array<MidiReceiver>(1) { i -> inputReceiver }
    }

    override fun onDeviceStatusChanged(status: MidiDeviceStatus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deviceInfo:MidiDeviceInfo = status.getDeviceInfo()
            if (deviceInfo.getOutputPortCount() > 0) {
                // An output port can be opened by several clients at once, so any open count above
                // zero counts as connected.
                outputConnected = status.getOutputPortOpenCount(0) > 0
            }
            if (deviceInfo.getInputPortCount() > 0) {
                if (status.isInputPortOpen(0)) {
                    inputConnected = true;
                } else if (!status.isInputPortOpen(0)) {
                    inputConnected = false;
                }
            }
        }
        listener?.onDeviceStatusChanged(status)
    }

    override fun onClose() {
        super.onClose()
        outputConnected = false;
        inputConnected = false;
        listener?.onClose()
    }

    private inner class MidiVirtualDeviceServiceInputReceiver: MidiReceiver() {
        override fun onSend(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
            listener?.onSend(this@MidiVirtualDeviceService, data, offset, count, timestamp)
        }
    }

    fun send(data: ByteArray, offset: Int, count: Int, timestamp: Long) {
        outputReceiver?.send(data, offset, count, timestamp)
    }
}
