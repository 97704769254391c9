/*
 * Supplies the static helpers both test classes share and runs the app's shell flows end to end:
 * the intro pager, the navigation drawer and its screens, Back handling, settings rows, night
 * mode, header buttons and project CC reload. Each action helper acts and then idles the main
 * looper, so posted work, fragment transactions and drawer movement finish before the next
 * assertion. Preferences are read and written through the default SharedPreferences with keys
 * resolved from string resources. MIDI output is checked by taking a mark in the connected
 * device's received byte log before an action and comparing only the bytes that arrive after it.
 */
package net.raltenix.midi_controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.fluidsynth.stub.FluidSynthStandIn;
import net.raltenix.stubs.midi.MidiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The app's shell jobs run from the start as a user would: intro, drawer, back, settings, header buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Default preference file of the test application; tests write flags here before launching and
     * read back what the app stored.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Preference keys are string resources, so they are resolved from the id instead of being
     * written out.
     */
    static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** AppHost.start past the intro, keeping the controller (it holds the activity again after a recreation). */
    static ActivityController<MainActivity> launch() {
        // commit writes synchronously, so the intro flag is off before setup starts the activity
        // and the pads screen comes up first.
        prefs().edit().putBoolean(key(R.string.prefs_show_intro_screen), false).commit();
        AppHost.prepare();
        // setup runs create, start, post-create, resume and visible in one call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs the main looper's tasks due within one second of paused clock time, which covers
        // postDelayed work and short animations; anything scheduled later stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Tag of the screen shown in the main container. */
    static String shown(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Null when the container is empty or its fragment has no view yet, so a screen counts as
        // shown only once it is built.
        return fragment != null && fragment.getView() != null ? fragment.getTag() : null;
    }

    /** Lets the drawer's slide finish (nothing draws under Robolectric, so its scroller is driven here). */
    static void settle(MainActivity activity) {
        // Idles so the drawer starts moving, advances its scroller by calling computeScroll
        // directly, then idles again for the work posted once it settles.
        idle();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
        idle();
    }

    static void home(MainActivity activity) {
        // The toolbar's home button toggles the drawer on the root screen and pops back from a
        // pushed screen, as the drawer test checks.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
    }

    static void back(MainActivity activity) {
        // Calls the activity's Back handling directly, then lets any drawer movement finish.
        activity.onBackPressed();
        settle(activity);
    }

    static void click(View view) {
        // performClick runs the view's click listener synchronously; idle() then handles what that
        // listener posted.
        view.performClick();
        idle();
    }

    static NavigationView nav(MainActivity activity) {
        return activity.findViewById(R.id.navigationView);
    }

    static void header(MainActivity activity, int buttonId) {
        // Header buttons live in the NavigationView's first header view; the tests open the drawer
        // with home() before pressing them.
        click(nav(activity).getHeaderView(0).findViewById(buttonId));
    }

    static void drawerItem(MainActivity activity, int itemId) {
        // performIdentifierAction goes through the menu's selection path as a tap on the item
        // would, with no flags.
        nav(activity).getMenu().performIdentifierAction(itemId, 0);
        settle(activity);
    }

    static View view(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Connects the stand-in device's input port to the app, as the MIDI connections screen does. */
    static MidiStandIn.Device connectDevice(MainActivity activity) {
        // Connects the first listed input port; get(0) throws if the service lists none.
        activity.getMidiConnectorService().connectInputPort(activity.getMidiConnectorService().getInputPorts().get(0));
        idle();
        return MidiStandIn.get().device;
    }

    static byte[] receivedSince(MidiStandIn.Device device, int mark) {
        byte[] all = device.received();
        // Bytes received from position mark onward; with 10 bytes logged and mark 4, the last 6
        // are returned.
        return Arrays.copyOfRange(all, mark, all.length);
    }

    private static int dotColour(MainActivity activity, int index) {
        // Text colour of the dot at index; the current page's dot is expected in the accent
        // colour.
        return ((TextView) ((ViewGroup) view(activity, R.id.dotsLayout)).getChildAt(index)).getCurrentTextColor();
    }

    @Test
    public void introLeadsToPadsOnce() {
        MainActivity activity = AppHost.start();
        ViewPager pager = (ViewPager) view(activity, R.id.viewPager);
        int accent = activity.getColor(R.color.accent);
        // Four dots for four pages; on page 0 the first dot is in the accent colour and Previous
        // is hidden.
        assertEquals(4, ((ViewGroup) view(activity, R.id.dotsLayout)).getChildCount());
        assertEquals(accent, dotColour(activity, 0));
        assertEquals(View.GONE, view(activity, R.id.previousButton).getVisibility());
        click(view(activity, R.id.nextButton));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(accent, dotColour(activity, 1));
        click(view(activity, R.id.previousButton));
        assertEquals(0, pager.getCurrentItem());
        // From page 0, three Next clicks reach the last page, index 3, where Start takes Next's
        // place.
        for (int i = 0; i < 3; i++) {
            click(view(activity, R.id.nextButton));
        }
        assertEquals(accent, dotColour(activity, 3));
        assertEquals(View.VISIBLE, view(activity, R.id.startButton).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.nextButton).getVisibility());

        click(view(activity, R.id.startButton));
        // Start removes the intro, shows pads with the no-MIDI-connection overlay visible and
        // stores the intro flag as false; the true default makes the check fail if nothing was
        // written.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(IntroFragment.TAG));
        assertEquals(PadsFragment.Companion.getTAG(), shown(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("no_midi_connection_fragment").getView().isShown());
        assertFalse(prefs().getBoolean(key(R.string.prefs_show_intro_screen), true));

        // A second start goes straight to pads because the stored flag is now false.
        MainActivity next = AppHost.start();
        assertEquals(PadsFragment.Companion.getTAG(), shown(next));
    }

    @Test
    public void drawerOpensEachScreenAndBackLeads() {
        MainActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        home(activity);
        // The first home opens the drawer and the second closes it again.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        home(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(nav(activity).getMenu().findItem(R.id.nav_debug).isVisible());
        assertFalse(nav(activity).getMenu().findItem(R.id.nav_debugUiElements).isVisible());

        // items and tags are parallel arrays: each drawer item must show the fragment whose tag
        // sits at the same index.
        int[] items = {R.id.nav_mixer, R.id.nav_piano, R.id.nav_channels, R.id.nav_project, R.id.nav_project_report,
                R.id.nav_settings, R.id.nav_privacy_policy, R.id.nav_help_about};
        String[] tags = {"mixer_fragment", "piano_fragment", "channels_fragment", "ProjectSettingsFragment",
                "ProjectReportFragment", "settings_fragment", "privacy_policy_fragment", "help_about_fragment"};
        for (int i = 0; i < items.length; i++) {
            home(activity);
            drawerItem(activity, items[i]);
            assertEquals(tags[i], shown(activity));
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            if (items[i] == R.id.nav_privacy_policy) {
                assertEquals("file:///android_res/raw/privacy_policy.html",
                        shadowOf((WebView) view(activity, R.id.webView)).getLastLoadedUrl());
            }
            // Every screen but the last is popped with home; help/about stays open for the link
            // and logo checks below.
            if (i < items.length - 1) {
                home(activity); // pops the screen
                assertEquals(PadsFragment.Companion.getTAG(), shown(activity));
            }
        }
        // help/about: links respond, the logo opens the web site
        assertTrue(((TextView) view(activity, R.id.aboutText)).getMovementMethod() instanceof LinkMovementMethod);
        click(view(activity, R.id.raltenixImageView));
        // getNextStartedActivity removes the intent it returns, so each recorded start is checked
        // once.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.volcanoWebSite), web.getDataString());

        back(activity);
        assertEquals(PadsFragment.Companion.getTAG(), shown(activity));

        home(activity);
        drawerItem(activity, R.id.nav_app_settings);
        // The app settings item leaves the app for the system details page of this package instead
        // of showing a fragment.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());

        // Back closes the drawer, then at the root quits
        home(activity);
        // This Back only closes the drawer that home opened, so the activity keeps running.
        back(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With quit confirm still off, a second Back at the root finishes the activity at once;
        // the settings test covers the confirm case.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsRowsStoredAndAppliedShowcaseOnce() {
        MainActivity activity = launch().get();
        // first run: the showcase over the pads, item after item
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        String showcase = "showcase_toolbar_map_settings_and_edit_mode";
        // Each of four passes takes the showcase overlay's first child and clicks its third child
        // to advance; after the fourth the overlay is gone.
        for (int i = 0; i < 4; i++) {
            ViewGroup block = (ViewGroup) ((ViewGroup) decor.findViewWithTag(showcase)).getChildAt(0);
            click(block.getChildAt(2));
        }
        assertNull(decor.findViewWithTag(showcase));

        home(activity);
        drawerItem(activity, R.id.nav_settings);
        assertEquals("Version 1.0.14 (14)", ((TextView) view(activity, R.id.appVersionTextView)).getText().toString());
        ((android.widget.SeekBar) view(activity, R.id.synthGainSeekBar)).setProgress(100);
        // Progress 100 is stored as gain 2.0, and the same gain reaches the synth returned by
        // FluidSynthStandIn.last().
        assertEquals(2f, prefs().getFloat(key(R.string.prefs_synth_gain), 0), 0);
        assertEquals(2f, FluidSynthStandIn.last().getGain(), 0);
        click(view(activity, R.id.startTempoLayout));
        // Each layout row toggles its boolean preference; the false default makes each check fail
        // if nothing was written.
        assertTrue(prefs().getBoolean(key(R.string.prefs_start_tempo), false));
        click(view(activity, R.id.introScreenLayout));
        assertTrue(prefs().getBoolean(key(R.string.prefs_show_intro_screen), false));
        ((Spinner) view(activity, R.id.notesLocaleSpinner)).setSelection(1);
        ((Spinner) view(activity, R.id.screenOrientationSpinner)).setSelection(1);
        // Spinner selections are reported through posted callbacks, so the looper is idled before
        // the preferences are read.
        idle();
        assertEquals(1, prefs().getInt(key(R.string.prefs_notes_locale_index), 0));
        assertEquals(1, prefs().getInt(key(R.string.prefs_lock_screen_orientation), 0));
        // Orientation index 1 is applied at once as user portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        // Turns quit confirm on, which the end of this test relies on.
        click(view(activity, R.id.quitConfirmLayout));

        // the showcase stays done until reset
        home(activity);
        // Home pops settings back to pads, and the finished showcase stays hidden.
        assertNull(decor.findViewWithTag(showcase));
        drawerItem(activity, R.id.nav_settings);
        click(view(activity, R.id.resetShowCaseLayout));
        assertEquals(activity.getString(R.string.reset_showcase), ShadowToast.getTextOfLatestToast());
        back(activity);
        // After the reset, returning to pads shows the showcase again.
        assertNotNull(decor.findViewWithTag(showcase));

        // quit confirm is on: Back at the root asks first
        back(activity);
        // With quit confirm on, Back at the root opens a dialog instead of finishing; only its
        // positive button ends the activity.
        assertFalse(activity.isFinishing());
        positive();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nightModeFromPadsMenuAndSettings() {
        ActivityController<MainActivity> controller = launch();
        // This launch comes up in night mode; the pads menu action switches to day and stores that
        // mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        shadowOf(controller.get()).clickMenuItem(R.id.fragmentPadsActionSwitchNightMode);
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs().getInt(key(R.string.prefs_mode_night), -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        MainActivity activity = controller.get();
        home(activity);
        drawerItem(activity, R.id.nav_settings);
        // Spinner position 0 matches the day mode just stored, and choosing 1 switches back to
        // night.
        assertEquals(0, ((Spinner) view(activity, R.id.dayNightSpinner)).getSelectedItemPosition());
        ((Spinner) view(activity, R.id.dayNightSpinner)).setSelection(1);
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().getInt(key(R.string.prefs_mode_night), -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        back(controller.get());
        // Back from settings returns to pads on the current activity from the controller.
        assertEquals(PadsFragment.Companion.getTAG(), shown(controller.get()));
    }

    @Test
    public void headerNewProjectAndPanicReachTheDevice() {
        MainActivity activity = launch().get();
        MidiStandIn.Device device = connectDevice(activity);
        // Mark taken after connecting, so only bytes caused by the new project are compared.
        int mark = device.received().length;
        home(activity);
        header(activity, R.id.projectNewImageButton);
        positive();
        assertEquals(activity.getString(R.string.project_created), ShadowToast.getTextOfLatestToast());
        assertEquals(24, activity.getMidiProject().getChannel(0).getProgram());
        String sent = Arrays.toString(receivedSince(device, mark));
        // Arrays.toString prints signed bytes, so -64 is 0xC0, a program change on channel 0 to
        // program 24, which matches channel 0's program; -63, -62 and -55 are the same message on
        // channels 1, 2 and 9.
        for (String program : new String[] {"-64, 24", "-63, 32", "-62, 0", "-55, 0"}) {
            assertTrue(sent, sent.contains(program));
        }

        mark = device.received().length;
        header(activity, R.id.panicImageButton);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Panic must send exactly control change 123 with value 127 on each of the 16 channels in
        // order, status 0xB0 through 0xBF, and nothing else after the mark.
        for (int channel = 0; channel < 16; channel++) {
            expected.write(new byte[] {(byte) (0xB0 + channel), 123, 127}, 0, 3);
        }
        assertArrayEquals(expected.toByteArray(), receivedSince(device, mark));
        assertEquals(activity.getString(R.string.all_notes_off_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectSettingsCcsReloadedAndReport() {
        MainActivity activity = launch().get();
        MidiStandIn.Device device = connectDevice(activity);
        home(activity);
        drawerItem(activity, R.id.nav_project);
        ViewGroup list = (ViewGroup) view(activity, R.id.ccTypesValuesToReloadLayout);
        // Each pass selects the CC number as the spinner position and adds it, so 10 and then 7
        // give two rows.
        for (int cc : new int[] {10, 7}) {
            ((Spinner) view(activity, R.id.ccTypeSpinner)).setSelection(cc);
            click(view(activity, R.id.addCcTypeButton));
        }
        assertEquals(2, list.getChildCount());
        // Row 1 holds CC 10 though it was added first, so rows are not in insertion order; its
        // title is the number and the name at that index of the controller array.
        assertEquals("10. " + activity.getResources().getStringArray(R.array.gm_controller_array)[10],
                ((TextView) list.getChildAt(1).findViewById(R.id.valueTitleTextView)).getText().toString());
        click(list.getChildAt(1).findViewById(R.id.deleteButton));
        assertEquals(1, list.getChildCount());
        // Deleting row 1 leaves only CC 7 in the project's reload list.
        assertEquals(Arrays.asList(7), activity.getMidiProject().getCcsTypesValuesToReload());

        activity.getMidiProject().getChannel(0).setCc(7, 100);
        int mark = device.received().length;
        // Reloading the project with CC 7 set to 100 on channel 0 must resend it as status 0xB0
        // (printed signed as -80), 7, 100, because 7 is on the reload list.
        activity.getViewModel().loadProject(activity.getMidiProject(), null);
        idle();
        String sent = Arrays.toString(receivedSince(device, mark));
        assertTrue(sent, sent.contains("-80, 7, 100"));

        back(activity);
        drawerItem(activity, R.id.nav_project_report);
        assertTrue(((TextView) view(activity, R.id.sequencesPatternLengthInTickTextView)).getText().toString()
                .contains("ccsTypesValuesToReload: [7]"));
        shadowOf(activity).clickMenuItem(R.id.actionInitCc);
        // Init CC sets channel 0's CC 7 from 100 back to 127 and confirms with a toast.
        assertEquals(127, activity.getMidiProject().getChannel(0).getCc(7));
        assertEquals("CC reset", ShadowToast.getTextOfLatestToast());
    }
}
