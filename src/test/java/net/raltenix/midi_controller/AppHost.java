package net.raltenix.midi_controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midi_clock_service.MidiClockService;
import net.raltenix.midiconnector.MidiConnectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, shared by the start and the tests: the MIDI and Bluetooth LE
 * features, storage permission granted as a user would, and each service the app binds created and handed to
 * Android's binding (Robolectric binds nothing by itself). The MIDI service stand-in is switched on for every run by
 * stubs/robolectric.
 */
public final class AppHost {
    private static ActivityController<MainActivity> controller;

    private AppHost() {
    }

    public static void prepare() {
        Application application = RuntimeEnvironment.getApplication();
        // androidx keeps the first AndroidViewModelFactory (and its Application) in a static: each test has a new one
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bind(application, MidiClockService.class);
        bind(application, FluidSynthService.class);
        bind(application, MidiConnectorService.class);
    }

    private static void bind(Application application, Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(application, serviceClass);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), service.onBind(intent));
    }

    /** Prepares the host, then launches MainActivity through its manifest entry and lets the main looper run. */
    public static MainActivity start() {
        prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The started app sent to the background and brought back: paused, stopped, restarted and resumed. */
    public static void background() {
        controller.pause().stop().restart().resume();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
