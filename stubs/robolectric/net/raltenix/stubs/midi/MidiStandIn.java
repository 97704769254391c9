// Stand-in for Android's MIDI service under Robolectric (the MidiManager system service, which Robolectric lacks),
// with one external MIDI device. Test-only; no part of the app.
package net.raltenix.stubs.midi;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceService;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Android's MIDI system service with one external device (1 input port, 1 output port), for Robolectric,
 * answering the app's own MidiDeviceService its virtual device info from the manifest's meta-data.
 * App code keeps using android.media.midi unchanged. Installed before every test by {@link Plugin}
 * (META-INF/services); its two shadows are listed in robolectric.properties.
 */
public final class MidiStandIn extends IMidiManager.Default {
    private static volatile MidiStandIn current;
    public final Device device = new Device(1, "Stand-in MIDI");
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean attached = true;

    /** Publishes a fresh stand-in as the "midi" system service; must run before getSystemService(MIDI_SERVICE). */
    public static MidiStandIn install() {
        current = new MidiStandIn();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, current);
        return current;
    }

    public static MidiStandIn get() { return current; }

    /** Robolectric plugin (listed in META-INF/services): runs install() before every test. */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override public void onSetupApplicationState() { install(); }
    }

    /** Plugs the device in (it starts plugged in) and tells registered DeviceCallbacks. */
    public void attach() throws RemoteException {
        attached = true;
        for (IMidiDeviceListener l : listeners) l.onDeviceAdded(device.info);
    }

    /** Unplugs the device and tells registered DeviceCallbacks. */
    public void detach() throws RemoteException {
        attached = false;
        for (IMidiDeviceListener l : listeners) l.onDeviceRemoved(device.info);
    }

    @Override public MidiDeviceInfo[] getDevices() {
        return attached ? new MidiDeviceInfo[] {device.info} : new MidiDeviceInfo[0];
    }

    @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override public void registerListener(IBinder token, IMidiDeviceListener l) { listeners.add(l); }

    @Override public void unregisterListener(IBinder token, IMidiDeviceListener l) { listeners.remove(l); }

    @Override public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback cb) throws RemoteException {
        cb.onDeviceOpened(attached && device.info.equals(info) ? device : null, new Binder());
    }

    @Override public void openBluetoothDevice(IBinder token, BluetoothDevice bt, IMidiDeviceOpenCallback cb) throws RemoteException {
        cb.onDeviceOpened(device, new Binder());
    }

    /**
     * Plays Android's MidiService for an app's own MidiDeviceService (asked by MidiDeviceService.onCreate): a virtual
     * device built from the &lt;device&gt; of the XML the service's "android.media.midi.MidiDeviceService" meta-data
     * names, with its attributes as properties plus PROPERTY_SERVICE_INFO, and its input-/output-port names.
     * Null for a service without that meta-data or without BIND_MIDI_DEVICE_SERVICE, as on Android.
     */
    @Override public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        try {
            ServiceInfo service = pm.getServiceInfo(new ComponentName(packageName, className), PackageManager.GET_META_DATA);
            XmlResourceParser xml = service.loadXmlMetaData(pm, MidiDeviceService.SERVICE_INTERFACE);
            if (xml == null || !Manifest.permission.BIND_MIDI_DEVICE_SERVICE.equals(service.permission)) return null;
            Bundle props = new Bundle();
            props.putParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO, service);
            List<String> in = new ArrayList<>();
            List<String> out = new ArrayList<>();
            for (int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("device".equals(xml.getName())) {
                    for (int i = 0; i < xml.getAttributeCount(); i++) props.putString(xml.getAttributeName(i), xml.getAttributeValue(i));
                } else if ("input-port".equals(xml.getName())) {
                    in.add(xml.getAttributeValue(null, "name"));
                } else if ("output-port".equals(xml.getName())) {
                    out.add(xml.getAttributeValue(null, "name"));
                }
            }
            xml.close();
            return new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 2, in.size(), out.size(), in.toArray(new String[0]),
                    out.toArray(new String[0]), props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("MIDI device info of " + className, e);
        }
    }

    /** The external device: bytes the app sends to input port 0 land in received(); send() pushes out of output port 0. */
    public static final class Device extends IMidiDeviceServer.Default {
        public final MidiDeviceInfo info;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

        Device(int id, String name) {
            Bundle props = new Bundle();
            props.putString(MidiDeviceInfo.PROPERTY_NAME, name);
            info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 1, 1, new String[] {"in"}, new String[] {"out"},
                    props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        }

        /** Everything the app has sent to the device's input port so far, in order. */
        public synchronized byte[] received() { return received.toByteArray(); }

        /** The device sends these bytes (0..255): every MidiReceiver connected to its output port gets them, on this thread. */
        public void send(int... bytes) throws IOException {
            byte[] msg = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) msg[i] = (byte) bytes[i];
            for (MidiReceiver r : receivers) r.send(msg, 0, msg.length, System.nanoTime());
        }

        // The real MidiInputPort/MidiOutputPort want a FileDescriptor; the byte traffic goes through the shadows below.
        // /dev/null: MidiOutputPort's reader thread reads EOF and ends quietly.
        @Override public FileDescriptor openInputPort(IBinder token, int port) { return port == 0 ? devNull() : null; }

        @Override public FileDescriptor openOutputPort(IBinder token, int port) { return port == 0 ? devNull() : null; }

        @Override public MidiDeviceInfo getDeviceInfo() { return info; }

        private static FileDescriptor devNull() {
            try {
                return new FileInputStream("/dev/null").getFD();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** MidiInputPort.send(...) (app -> device) appends to the device's received bytes instead of writing to a socket. */
    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        @RealObject private MidiInputPort port;

        @Implementation protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            Device d = ReflectionHelpers.getField(port, "mDeviceServer");
            synchronized (d) { d.received.write(msg, offset, count); }
        }
    }

    /** MidiOutputPort.connect/disconnect(receiver) (device -> app) register the receiver with the device. */
    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        @RealObject private MidiOutputPort port;

        @Implementation protected void onConnect(MidiReceiver r) { device().receivers.add(r); }

        @Implementation protected void onDisconnect(MidiReceiver r) { device().receivers.remove(r); }

        private Device device() { return ReflectionHelpers.getField(port, "mDeviceServer"); }
    }
}
