/*
 * Shows a text field filled with the current name; the positive button checks the trimmed text and
 * renames the file inside the same parent directory. Each press of the positive button makes one
 * callback, if a listener is set. The callback carries the new path on success and the unchanged
 * argument path otherwise. Cancel sends none.
 */
package net.raltenix.files_dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.raltenix.midi_controller.R;

import java.io.File;

/**
 * Renames a file or directory in its own directory, refusing a name already taken there. Calls
 * back with the result and the new path (the old path when not renamed).
 */
public class RenameFileDialogFragment extends DialogFragment {
    private static final String ARG_FILE_PATH = "file_path";

    public interface RenameFileDialogFragmentRenameListener {
        void onFileRenamed(boolean fileRenamed, String path);
    }

    private RenameFileDialogFragmentRenameListener renameListener;

    public static RenameFileDialogFragment newInstance(String filePath) {
        RenameFileDialogFragment fragment = new RenameFileDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public void setRenameListener(RenameFileDialogFragmentRenameListener renameListener) {
        this.renameListener = renameListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = requireArguments().getString(ARG_FILE_PATH);
        // A null argument is replaced only to build the File; the fallback path in the callback
        // still uses the original value.
        final File file = new File(path == null ? "" : path);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.files_dialog_rename, null);
        final EditText nameEditText = view.findViewById(R.id.filesDialogRenameEditText);
        nameEditText.setText(file.getName());
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.files_dialog_rename_title)
                .setView(view)
                .setPositiveButton(R.string.files_dialog_rename, (dialog, which) -> {
                    // Spaces around the name are dropped, so " take2 " becomes "take2".
                    String name = nameEditText.getText().toString().trim();
                    // Built before the checks because the existence check below needs it.
                    File target = new File(file.getParentFile(), name);
                    boolean renamed = false;
                    if (name.isEmpty()) {
                        // no name: refused, without the "already exists" message
                    } else if (name.contains(File.separator) || target.exists()) {
                        // A name with a path separator gets the same message as a taken name, so
                        // "a/b" never reaches renameTo.
                        Toast.makeText(requireContext(), getString(R.string.files_dialog_name_exists, name), Toast.LENGTH_LONG).show();
                    } else {
                        // renameTo reports failure as false, and the callback then gets the old
                        // path.
                        renamed = file.renameTo(target);
                    }
                    if (renameListener != null) renameListener.onFileRenamed(renamed, renamed ? target.getPath() : path);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
