/*
 * Drives the app's project file screens under Robolectric the way a user would, reusing the static
 * helpers from ShellJobsTest to launch the activity, open the drawer, tap header buttons and
 * confirm dialogs. Small helpers here find list rows by title, open a row's popup menu and read
 * the action bar subtitle, which these tests treat as the folder being browsed or the open
 * project's name. Folders and files are created under the external storage directory and checked
 * directly on disk after each UI step. Premium is toggled by writing its preference between steps,
 * so a test first meets the purchase dialog and then takes the unlocked path.
 */
package net.raltenix.midi_controller;

import static net.raltenix.midi_controller.ShellJobsTest.click;
import static net.raltenix.midi_controller.ShellJobsTest.header;
import static net.raltenix.midi_controller.ShellJobsTest.home;
import static net.raltenix.midi_controller.ShellJobsTest.idle;
import static net.raltenix.midi_controller.ShellJobsTest.key;
import static net.raltenix.midi_controller.ShellJobsTest.launch;
import static net.raltenix.midi_controller.ShellJobsTest.positive;
import static net.raltenix.midi_controller.ShellJobsTest.prefs;
import static net.raltenix.midi_controller.ShellJobsTest.shown;
import static net.raltenix.midi_controller.ShellJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.raltenix.midi_controller.utils.MainActivityInitUtils;
import net.raltenix.midi_controller.utils.PermissionsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Project file jobs from the start: save, open, auto-save and restore, row menus, catalog, purchase dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProjectFilesJobsTest {

    /**
     * Fragment tag the main container reports once a project has been saved or opened, compared
     * with shown().
     */
    private static final String PADS = "pads_fragment";

    /** The list row showing NAME (folders and project files). */
    private static View row(MainActivity activity, String name) {
        // Searches only the child views the RecyclerView has laid out, so a row that is not
        // attached counts as missing; fail() throws, and the return after it only satisfies Java's
        // definite-return rule.
        RecyclerView list = activity.findViewById(R.id.barsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        fail("no row " + name);
        return null;
    }

    /**
     * Counts the attached child views, not the adapter's items.
     */
    private static int rows(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.barsRecyclerView)).getChildCount();
    }

    /** Opens a row's menu and picks the item at INDEX in its popup list. */
    private static void rowMenu(MainActivity activity, String name, int index) {
        // The popup opens as its own window, so the newest root view registered with
        // WindowManagerGlobal is taken as the popup and searched for its ListView.
        click(row(activity, name).findViewById(R.id.menuImageButton));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] roots = windows.getViewRootNames();
        ListView list = findList(windows.getRootView(roots[roots.length - 1]));
        // performItemClick gets the child view, position and id together so the popup's item
        // listener runs as it would on a tap; idle() then lets the dialog or move that follows
        // settle.
        list.performItemClick(list.getChildAt(index), index, list.getAdapter().getItemId(index));
        idle();
    }

    /**
     * Depth-first search that returns the first ListView, the given view included; a leaf view or
     * a subtree without one gives null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Needs the rename dialog to be the latest one, as opened by rowMenu at index 0; it types the
     * new name and confirms with the positive button.
     */
    private static void rename(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.filesDialogRenameEditText)).setText(name);
        positive();
    }

    /**
     * Null when no subtitle is set; in these tests the text is either the folder path being
     * browsed or the name of the loaded project file.
     */
    private static String subtitle(MainActivity activity) {
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /**
     * Label of the first button in the maps layout; tests set map 0's label on the project and
     * read it here to tell which project is loaded.
     */
    private static String firstMap(MainActivity activity) {
        return ((Button) ((ViewGroup) activity.findViewById(R.id.mapsLayout)).getChildAt(0)).getText().toString();
    }

    /**
     * Checks that the latest dialog is showing and carries the given premium message, then returns
     * it so the caller can press purchase or close.
     */
    private static Dialog purchaseDialog(MainActivity activity, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(R.id.purchaseInfoTextView)).getText().toString());
        return dialog;
    }

    @Test
    public void saveThenOpenThenRestoreOnNextStart() {
        // Keeps the controller so this activity can later be paused, stopped and destroyed before
        // a second launch checks what was restored.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        File root = Environment.getExternalStorageDirectory();

        // unpaid: the purchase dialog; purchase without billing ends in a message
        home(activity);
        header(activity, R.id.projectSaveImageButton);
        Dialog dialog = purchaseDialog(activity, R.string.premium_message_save);
        click(dialog.findViewById(R.id.purchaseButton));
        assertFalse(dialog.isShowing());
        // The toast is the literal "Error " followed by the billing-unavailable string, so the
        // whole text is compared.
        assertEquals("Error " + activity.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        home(activity);
        header(activity, R.id.projectSaveImageButton);
        dialog = purchaseDialog(activity, R.string.premium_message_save);
        click(dialog.findViewById(R.id.purchaseInfoCloseButton));
        assertFalse(dialog.isShowing());

        // paid: name a file, create a folder in place, save
        prefs().edit().putBoolean(key(R.string.prefs_iab_premium_enable), true).commit();
        // Set before saving so the reopened file can later be recognised by this label.
        activity.getMidiProject().setPadsMapLabel(0, "Saved set");
        home(activity);
        header(activity, R.id.projectSaveImageButton);
        assertEquals("save_project_fragment", shown(activity));
        click(view(activity, R.id.createFolderButton));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("draft");
        click(dialog.findViewById(R.id.createButton));
        rowMenu(activity, "draft", 0); // rename, as on the projects screen
        rename("live");
        // The folder made in the dialog and renamed from its row menu exists on disk under the new
        // name.
        assertTrue(new File(root, "live").isDirectory());
        // Entering the folder makes it the save target, so typing set1 yields live/set1.mcproj
        // with the extension added.
        click(row(activity, "live"));
        ((EditText) view(activity, R.id.fileNameEditText)).setText("set1");
        click(view(activity, R.id.saveButton));
        assertTrue(new File(root, "live/set1.mcproj").isFile());
        // A completed save leaves the save screen and returns to pads.
        assertEquals(PADS, shown(activity));

        // a new project, then the saved file opens again to the same project
        home(activity);
        header(activity, R.id.projectNewImageButton);
        positive();
        // After confirming a new project, map 0 no longer carries the saved label, so the match
        // after reopening can only come from the file.
        assertFalse("Saved set".equals(firstMap(activity)));
        home(activity);
        header(activity, R.id.projectOpenImageButton);
        assertEquals("projects_fragment", shown(activity));
        // The projects screen opens at the storage root; going up shows its parent, and tapping
        // the root's own row enters it again, checking navigation both ways.
        assertEquals(root.getPath(), subtitle(activity));
        click(view(activity, R.id.directoryUpLayout));
        assertEquals(root.getParent(), subtitle(activity));
        click(row(activity, root.getName()));
        click(row(activity, "live"));
        click(row(activity, "set1.mcproj"));
        assertEquals(PADS, shown(activity));
        assertEquals("Saved set", firstMap(activity));

        // leaving the app writes the active project; the next start restores it with its file name
        activity.getMidiProject().setPadsMapLabel(0, "Changed");
        // The label changed after the last save must come back on the next launch, and the
        // subtitle then shows the file name without its extension.
        controller.pause().stop().destroy();
        activity = launch().get();
        assertEquals("Changed", firstMap(activity));
        assertEquals("set1", subtitle(activity));
    }

    @Test
    public void rowMenusRenameMoveDelete() throws IOException {
        // Creates projects/ with one folder and one empty project file before launch, so the list
        // holds exactly these two rows.
        File dir = new File(Environment.getExternalStorageDirectory(), "projects");
        assertTrue(new File(dir, "archive").mkdirs());
        assertTrue(new File(dir, "a.mcproj").createNewFile());
        MainActivity activity = launch().get();
        home(activity);
        header(activity, R.id.projectOpenImageButton);
        click(row(activity, "projects"));

        rowMenu(activity, "a.mcproj", 0); // rename
        rename("b.mcproj");
        rowMenu(activity, "archive", 0); // rename (a folder's only item)
        rename("old");
        assertTrue(new File(dir, "old").isDirectory());
        rowMenu(activity, "b.mcproj", 1); // move
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.filesDialogMoveListView);
        // Index 1 in the move dialog is the folder old, since ".." comes first.
        shadowOf(folders).performItemClick(1); // "..", "old"
        positive();
        // b.mcproj has left the projects folder, leaving only the folder old.
        assertEquals(1, rows(activity));
        click(row(activity, "old"));
        // For a file row, index 2 is delete; after confirming, the list is empty and the file is
        // gone from disk.
        rowMenu(activity, "b.mcproj", 2); // delete
        positive();
        assertEquals(0, rows(activity));
        assertFalse(new File(dir, "old/b.mcproj").exists());
    }

    @Test
    public void storagePermissionAskedWithoutACodeGetsAValidOne() {
        MainActivity activity = launch().get();
        // Asks through the utility and checks that the request code Robolectric recorded is not
        // negative.
        PermissionsUtils.INSTANCE.requestPermissionsStorage(activity);
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestCode >= 0);
    }

    @Test
    public void catalogUnzippedOnFirstStartAndPremium() {
        MainActivity activity = launch().get();
        File catalog = new File(activity.getExternalFilesDir(null), "catalog");
        // The catalog is already unpacked into the app's external files dir right after launch.
        assertTrue(new File(catalog, "Drums/Drum pads.mcproj").isFile());
        // Running init again must leave the unzipped flag true; the false default makes the check
        // fail if nothing was stored.
        MainActivityInitUtils.INSTANCE.init(activity);
        assertTrue(prefs().getBoolean(key(R.string.prefs_catalog_well_unzipped), false));
        home(activity);
        header(activity, R.id.projectOpenImageButton);
        // The catalog action toggles: the first press shows the catalog folder, the second returns
        // to the storage root, the third shows the catalog again.
        shadowOf(activity).clickMenuItem(R.id.fragmentProjectsActionCatalog);
        idle();
        assertEquals(catalog.getPath(), subtitle(activity));
        shadowOf(activity).clickMenuItem(R.id.fragmentProjectsActionCatalog);
        idle();
        assertEquals(Environment.getExternalStorageDirectory().getPath(), subtitle(activity));
        shadowOf(activity).clickMenuItem(R.id.fragmentProjectsActionCatalog);
        idle();
        // Catalog folders hide their row menu button, so no rename, move or delete is offered on
        // them.
        assertEquals(View.GONE, row(activity, "Drums").findViewById(R.id.menuImageButton).getVisibility());
        click(row(activity, "Drums"));
        click(row(activity, "Drum pads.mcproj"));
        // Opening a catalog project while unpaid shows the catalog purchase message; closing it
        // leaves the list in place for the retry.
        click(purchaseDialog(activity, R.string.premium_message_catalog).findViewById(R.id.purchaseInfoCloseButton));

        prefs().edit().putBoolean(key(R.string.prefs_iab_premium_enable), true).commit();
        // With premium on, the same row opens straight to pads, and that catalog project's first
        // map reads Drums.
        click(row(activity, "Drum pads.mcproj"));
        assertEquals(PADS, shown(activity));
        assertEquals("Drums", firstMap(activity));
    }
}
