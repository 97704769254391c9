/*
 * Shows a yes/no dialog for one path taken from the arguments. Only the positive button deletes,
 * and only it calls the listener; cancel closes the dialog with no callback. The listener is a
 * plain field and is not kept in the arguments, so a recreated fragment has none until it is set
 * again.
 */
package net.raltenix.files_dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.raltenix.midi_controller.R;

import java.io.File;

/**
 * Asks to confirm, then deletes the file and calls back with the result and the path.
 */
public class DeleteFileDialogFragment extends DialogFragment {
    private static final String ARG_FILE_PATH = "file_path";

    public interface DeleteFileDialogFragmentDeleteListener {
        void onFileDeleted(boolean fileDeleted, String path);
    }

    private DeleteFileDialogFragmentDeleteListener deleteListener;

    /**
     * The path goes into the arguments bundle so it survives fragment recreation, unlike the
     * listener.
     */
    public static DeleteFileDialogFragment newInstance(String filePath) {
        DeleteFileDialogFragment fragment = new DeleteFileDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDeleteListener(DeleteFileDialogFragmentDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null path is replaced only to build the File; the callback still receives the original
        // value.
        final String path = requireArguments().getString(ARG_FILE_PATH);
        final File file = new File(path == null ? "" : path);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.files_dialog_delete_title)
                .setMessage(getString(R.string.files_dialog_delete_message, file.getName()))
                .setPositiveButton(R.string.files_dialog_delete, (dialog, which) -> {
                    // The delete result is passed on as it is; for a directory, File.delete
                    // succeeds only when the directory is empty.
                    boolean deleted = file.delete();
                    if (deleteListener != null) deleteListener.onFileDeleted(deleted, path);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
