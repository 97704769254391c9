/*
 * Robolectric tests of the delete, rename and move file dialog fragments, run against real files
 * in a JUnit temporary folder. Each test shows a fragment in a fully set-up AppCompatActivity and
 * presses the positive button. It then checks both the file system and the result and path that
 * the fragment passes to its listener. When an action is refused, the path reported is the
 * original one and the file stays where it was.
 */
package net.raltenix.files_dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import net.raltenix.midi_controller.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FilesDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh activity already
     * brought through create, start and resume.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Written only by the listener lambdas; they keep their defaults if no listener call happens.
     */
    private boolean result;
    private String resultPath;

    private AlertDialog show(DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // Idling the main looper lets the fragment transaction commit and the dialog get built, so
        // getDialog is non-null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again runs anything the click posted to the main looper before the assertions
        // look at files, results or toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        File file = folder.newFile("a.mid");
        DeleteFileDialogFragment fragment = DeleteFileDialogFragment.newInstance(file.getPath());
        fragment.setDeleteListener((deleted, path) -> { result = deleted; resultPath = path; });
        confirm(show(fragment));
        assertTrue(result);
        assertFalse(file.exists());
        assertEquals(file.getPath(), resultPath);
    }

    private AlertDialog showRename(File file, String newName) {
        RenameFileDialogFragment fragment = RenameFileDialogFragment.newInstance(file.getPath());
        fragment.setRenameListener((renamed, path) -> { result = renamed; resultPath = path; });
        AlertDialog dialog = show(fragment);
        ((EditText) dialog.findViewById(R.id.filesDialogRenameEditText)).setText(newName);
        return dialog;
    }

    @Test
    public void renameRenamesInPlace() throws IOException {
        File file = folder.newFile("a.mid");
        confirm(showRename(file, "b.mid"));
        assertTrue(result);
        // The renamed file stays in the same folder, and the listener receives the new path.
        assertEquals(new File(folder.getRoot(), "b.mid").getPath(), resultPath);
        assertTrue(new File(resultPath).exists());
        assertFalse(file.exists());
    }

    @Test
    public void renameRefusesAnExistingName() throws IOException {
        File file = folder.newFile("a.mid");
        folder.newFile("b.mid");
        confirm(showRename(file, "b.mid"));
        assertFalse(result);
        assertEquals(file.getPath(), resultPath);
        assertTrue(file.exists());
        // The refusal names the already-existing file in a toast.
        assertEquals("b.mid already exists", ShadowToast.getTextOfLatestToast());
        // an empty name is refused without that message
        confirm(showRename(file, " "));
        assertFalse(result);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void moveIntoSubfolder(File file) {
        MoveFileDialogFragment fragment = MoveFileDialogFragment.newInstance(file.getPath());
        fragment.setListener((moved, dstPath) -> { result = moved; resultPath = dstPath; });
        AlertDialog dialog = show(fragment);
        // The list offers the folders that can serve as the destination.
        ListView listView = dialog.findViewById(R.id.filesDialogMoveListView);
        // items: "..", "sub"
        assertEquals("sub", listView.getAdapter().getItem(1));
        // Selecting the folder before confirming makes it the target of the move.
        shadowOf(listView).performItemClick(1);
        confirm(dialog);
    }

    @Test
    public void moveMovesIntoTheChosenFolder() throws IOException {
        File file = folder.newFile("a.mid");
        File sub = folder.newFolder("sub");
        moveIntoSubfolder(file);
        assertTrue(result);
        assertEquals(new File(sub, "a.mid").getPath(), resultPath);
        assertTrue(new File(sub, "a.mid").exists());
        assertFalse(file.exists());
    }

    @Test
    public void moveRefusesANameTakenInTheFolder() throws IOException {
        File file = folder.newFile("a.mid");
        File sub = folder.newFolder("sub");
        // Taking the file's name inside the subfolder means the move must be refused and both
        // files left as they were.
        assertTrue(new File(sub, "a.mid").createNewFile());
        moveIntoSubfolder(file);
        assertFalse(result);
        assertEquals(file.getPath(), resultPath);
        assertTrue(file.exists());
    }
}
