/*
 * Keeps two live lists of MIDI ports, filled from MidiManager's current devices at creation and
 * updated by a device callback delivered through a main-looper handler. Each device is opened once
 * and its MidiDevice is shared by all connections to its ports. A connect request goes through
 * withDevice, which either uses the cached device or queues the request until a single
 * asynchronous openDevice call returns. Connected input ports get whatever sendToConnectedInputs
 * is given, and connected output ports feed one shared receiver that relays to the single
 * listener. Outcomes are reported through the listener rather than through return values, and
 * onDestroy closes connected ports before open devices.
 */
package net.raltenix.midiconnector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.raltenix.midiconnector.miditools.MidiPortWrapper;

/**
 * Bound service that watches the MIDI devices of MidiManager, lists their ports, connects them on request,
 * sends the app's bytes to every connected input port and forwards what connected output ports receive.
 * Without a MidiManager (no MIDI service) it lists nothing and sends nowhere.
 */
public class MidiConnectorService extends Service {

    /** A Java interface so that callers may override with nullable or non-null parameter types. */
    public interface MidiConnectorListener {
        /**
         * Reported when openDevice yields null; every connect request queued for that device then
         * also gets a null device and fires its port-failed callback.
         */
        void onDeviceOpenFailed(MidiDeviceInfo deviceInfo);
        /**
         * Fired once the opened port is stored; if the same port was already connected, the
         * earlier MidiInputPort has been closed first.
         */
        void onInputPortConnected(MidiPortWrapper midiPortWrapper);
        void onInputPortConnectionFailed(MidiPortWrapper midiPortWrapper);
        void onOutputPortConnected(MidiPortWrapper midiPortWrapper);
        void onOutputPortConnectionFailed(MidiPortWrapper midiPortWrapper);
        /**
         * Fired after the device's ports were added, so getInputPorts and getOutputPorts already
         * include them.
         */
        void onDeviceAdded(MidiDeviceInfo deviceInfo);
        /**
         * Fired after the device's ports were removed and disconnected and its cached MidiDevice
         * closed.
         */
        void onDeviceRemoved(MidiDeviceInfo deviceInfo);
        /** Bytes received from a connected output port. */
        void onSend(byte[] data, int offset, int count, long timestamp);
    }

    /**
     * Returned by onBind so that in-process clients reach the service object directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public MidiConnectorService getService() {
            return MidiConnectorService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler on which both device callbacks and openDevice results are delivered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so callers can iterate the lists from getInputPorts and getOutputPorts while
     * devices come and go, and removeDevice can remove entries while it loops over them.
     */
    private final CopyOnWriteArrayList<MidiPortWrapper> inputPorts = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<MidiPortWrapper> outputPorts = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the device's per-boot id. Entries are added only by a successful open in withDevice
     * and are removed by removeDevice and onDestroy.
     */
    private final Map<Integer, MidiDevice> openDevices = new ConcurrentHashMap<>();
    // device id -> actions waiting for that device to open
    private final Map<Integer, List<MidiManager.OnDeviceOpenedListener>> pendingOpens = new HashMap<>();
    /**
     * Keyed by MidiPortWrapper value equality, so a wrapper rebuilt for the same device, type and
     * index finds the same connection.
     */
    private final Map<MidiPortWrapper, MidiInputPort> connectedInputs = new ConcurrentHashMap<>();
    private final Map<MidiPortWrapper, MidiOutputPort> connectedOutputs = new ConcurrentHashMap<>();
    private MidiManager midiManager;
    /**
     * Read once into a local before each call, so a setListener(null) between the null check and
     * the call cannot cause a NullPointerException.
     */
    private volatile MidiConnectorListener listener;

    /**
     * One receiver is shared by every connected output port, so disconnect must be passed this
     * same instance. It relays bytes unchanged to whichever listener is set at that moment and
     * drops them when none is set.
     */
    private final MidiReceiver outputReceiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            MidiConnectorListener l = listener;
            if (l != null) l.onSend(data, offset, count, timestamp);
        }
    };

    private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
            // The ports are listed before the listener hears of the device.
            addDevice(deviceInfo);
            MidiConnectorListener l = listener;
            if (l != null) l.onDeviceAdded(deviceInfo);
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
            removeDevice(deviceInfo);
            MidiConnectorListener l = listener;
            if (l != null) l.onDeviceRemoved(deviceInfo);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // getSystemService can return null where the platform has no MIDI service; withDevice and
        // onDestroy both check for that.
        midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (midiManager != null) {
            // Devices already attached are picked up here and later arrivals come through the
            // callback. addIfAbsent keeps a device that is reported again from being listed twice.
            for (MidiDeviceInfo deviceInfo : midiManager.getDevices()) {
                addDevice(deviceInfo);
            }
            midiManager.registerDeviceCallback(deviceCallback, handler);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (midiManager != null) {
            midiManager.unregisterDeviceCallback(deviceCallback);
        }
        // Ports are closed before their devices. Iterating a ConcurrentHashMap's keySet while
        // disconnect removes entries does not throw.
        for (MidiPortWrapper port : connectedInputs.keySet()) disconnectInputPort(port);
        for (MidiPortWrapper port : connectedOutputs.keySet()) disconnectOutputPort(port);
        for (MidiDevice device : openDevices.values()) closeQuietly(device);
        openDevices.clear();
        super.onDestroy();
    }

    public void setListener(MidiConnectorListener listener) {
        this.listener = listener;
    }

    /** The devices' input ports (type 1), where the app sends. */
    public List<MidiPortWrapper> getInputPorts() {
        return inputPorts;
    }

    /** The devices' output ports (type 2), where the app receives from. */
    public List<MidiPortWrapper> getOutputPorts() {
        return outputPorts;
    }

    /**
     * Input and output wrappers differ in type, and equals compares type, so one port cannot match
     * an entry in the other map.
     */
    public boolean isPortConnected(MidiPortWrapper port) {
        return connectedInputs.containsKey(port) || connectedOutputs.containsKey(port);
    }

    /**
     * The result arrives through onInputPortConnected or onInputPortConnectionFailed. That happens
     * at once when the device is cached, otherwise after the open completes. A null device (the
     * open failed or there is no MidiManager) and a null openInputPort both count as failure.
     */
    public void connectInputPort(final MidiPortWrapper port) {
        withDevice(port.getDeviceInfo(), device -> {
            MidiInputPort inputPort = device == null ? null : device.openInputPort(port.getPortIndex());
            MidiConnectorListener l = listener;
            if (inputPort == null) {
                if (l != null) l.onInputPortConnectionFailed(port);
                return;
            }
            // put returns any port stored earlier for this wrapper; closing it keeps a second
            // connect from leaving the first one open.
            closeQuietly(connectedInputs.put(port, inputPort));
            if (l != null) l.onInputPortConnected(port);
        });
    }

    public void connectOutputPort(final MidiPortWrapper port) {
        withDevice(port.getDeviceInfo(), device -> {
            MidiOutputPort outputPort = device == null ? null : device.openOutputPort(port.getPortIndex());
            MidiConnectorListener l = listener;
            if (outputPort == null) {
                if (l != null) l.onOutputPortConnectionFailed(port);
                return;
            }
            // The new port is wired to the shared receiver first. Only then is an earlier port for
            // the same wrapper unhooked and closed.
            outputPort.connect(outputReceiver);
            MidiOutputPort previous = connectedOutputs.put(port, outputPort);
            if (previous != null) {
                previous.disconnect(outputReceiver);
                closeQuietly(previous);
            }
            if (l != null) l.onOutputPortConnected(port);
        });
    }

    public void disconnectInputPort(MidiPortWrapper port) {
        // Does nothing for an unconnected port, because remove returns null and closeQuietly
        // ignores null.
        closeQuietly(connectedInputs.remove(port));
    }

    public void disconnectOutputPort(MidiPortWrapper port) {
        MidiOutputPort outputPort = connectedOutputs.remove(port);
        if (outputPort != null) {
            // Unhooking the receiver before closing stops this port from relaying any more onSend
            // calls.
            outputPort.disconnect(outputReceiver);
            closeQuietly(outputPort);
        }
    }

    /** Sends the bytes to every connected input port. */
    public void sendToConnectedInputs(byte[] data, int offset, int count) {
        // Walks the live values of the concurrent map. A failure on one port is logged and the
        // remaining ports still get the bytes; with nothing connected, the bytes go nowhere.
        for (MidiInputPort inputPort : connectedInputs.values()) {
            try {
                inputPort.send(data, offset, count);
            } catch (IOException e) {
                Log.e("Volcano", "MidiConnectorService send failed", e);
            }
        }
    }

    /**
     * An id that stays the same across runs (built from the device's properties, not its per-boot id), without '|'.
     */
    public String getId(MidiPortWrapper port) {
        // Example: input port 0 (type 1) of a device of type 1 gives "1:0:1:" followed by
        // manufacturer, product, name and serial joined with ':'. A missing property shows up as
        // "null". Two identical devices without a serial number therefore get the same id.
        if (port == null) {
            return null;
        }
        MidiDeviceInfo deviceInfo = port.getDeviceInfo();
        Bundle properties = deviceInfo.getProperties();
        String id = port.getType() + ":" + port.getPortIndex() + ":" + deviceInfo.getType()
                + ":" + properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER)
                + ":" + properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT)
                + ":" + properties.getString(MidiDeviceInfo.PROPERTY_NAME)
                + ":" + properties.getString(MidiDeviceInfo.PROPERTY_SERIAL_NUMBER);
        return id.replace('|', '/');
    }

    /**
     * Inputs are searched before outputs; because the port type leads the id, the two lists never
     * match the same id. Returns null when no attached device has a matching port.
     */
    public MidiPortWrapper findPortById(String id) {
        for (MidiPortWrapper port : inputPorts) {
            if (getId(port).equals(id)) return port;
        }
        for (MidiPortWrapper port : outputPorts) {
            if (getId(port).equals(id)) return port;
        }
        return null;
    }

    private void addDevice(MidiDeviceInfo deviceInfo) {
        for (int i = 0; i < deviceInfo.getInputPortCount(); i++) {
            // Because MidiPortWrapper compares by value, addIfAbsent skips ports that are already
            // listed.
            inputPorts.addIfAbsent(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT, i));
        }
        for (int i = 0; i < deviceInfo.getOutputPortCount(); i++) {
            outputPorts.addIfAbsent(new MidiPortWrapper(deviceInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT, i));
        }
        // The empty action opens the device right away and caches it, so later connects to its
        // ports need not wait.
        withDevice(deviceInfo, device -> { });
    }

    private void removeDevice(MidiDeviceInfo deviceInfo) {
        // Removing from a CopyOnWriteArrayList inside this loop is allowed, because the loop walks
        // the snapshot taken when it started.
        for (MidiPortWrapper port : inputPorts) {
            if (port.getDeviceInfo().equals(deviceInfo)) {
                inputPorts.remove(port);
                disconnectInputPort(port);
            }
        }
        for (MidiPortWrapper port : outputPorts) {
            if (port.getDeviceInfo().equals(deviceInfo)) {
                outputPorts.remove(port);
                disconnectOutputPort(port);
            }
        }
        // The device is closed only after all of its ports.
        closeQuietly(openDevices.remove(deviceInfo.getId()));
    }

    /** Runs the action with the opened device (null when it cannot be opened), opening the device once if needed. */
    private void withDevice(final MidiDeviceInfo deviceInfo, MidiManager.OnDeviceOpenedListener action) {
        // If the device is cached, or there is no MidiManager to open it with, the action runs at
        // once on the caller's thread, possibly with null.
        MidiDevice device = openDevices.get(deviceInfo.getId());
        if (device != null || midiManager == null) {
            action.onDeviceOpened(device);
            return;
        }
        // The first request for a device id creates the waiting list and goes on to call
        // openDevice; later requests only join that list. Example: two connects made before the
        // open completes lead to one openDevice call, and both actions run when it returns.
        synchronized (pendingOpens) {
            List<MidiManager.OnDeviceOpenedListener> waiting = pendingOpens.get(deviceInfo.getId());
            if (waiting != null) {
                waiting.add(action);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(action);
            pendingOpens.put(deviceInfo.getId(), waiting);
        }
        // The waiting list is taken out under the lock and the device is cached on success. Every
        // queued action, including the one that started the open, then gets the same device, or
        // null on failure.
        midiManager.openDevice(deviceInfo, opened -> {
            List<MidiManager.OnDeviceOpenedListener> waiting;
            synchronized (pendingOpens) {
                waiting = pendingOpens.remove(deviceInfo.getId());
            }
            if (opened != null) {
                openDevices.put(deviceInfo.getId(), opened);
            } else {
                MidiConnectorListener l = listener;
                if (l != null) l.onDeviceOpenFailed(deviceInfo);
            }
            for (MidiManager.OnDeviceOpenedListener waitingAction : waiting) {
                waitingAction.onDeviceOpened(opened);
            }
        }, handler);
    }

    /**
     * Accepting null lets callers pass the result of Map.remove or put straight in. IO failures
     * are logged rather than thrown, so cleanup loops carry on.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e("Volcano", "MidiConnectorService close failed", e);
        }
    }
}
