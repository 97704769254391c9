/*
 * Lets the user walk the directory tree, starting at the file's parent, and then moves the file
 * into the chosen directory. The browsed directory is kept in the currentDirectory field. The list
 * click handler changes it and showDirectory reads it. The positive button reads it at the moment
 * it is pressed. showDirectory must run after each change of currentDirectory to keep the path
 * label and the list in step. Cancel sends no callback.
 */
package net.raltenix.files_dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.raltenix.midi_controller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses the directories from the file's own one and moves the file into the chosen directory,
 * refusing a name already taken there. Calls back with the result and the new path (the old path
 * when not moved).
 */
public class MoveFileDialogFragment extends DialogFragment {
    private static final String ARG_FILE_PATH = "file_path";

    public interface MoveFileDialogFragmentListener {
        void onFileMoved(boolean fileMoved, String dstPath);
    }

    private MoveFileDialogFragmentListener listener;
    /**
     * Directory on screen: it starts at the file's parent and changes with each list tap.
     */
    private File currentDirectory;

    public static MoveFileDialogFragment newInstance(String filePath) {
        MoveFileDialogFragment fragment = new MoveFileDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MoveFileDialogFragmentListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = requireArguments().getString(ARG_FILE_PATH);
        // Made absolute so that getParentFile gives a real directory even for a relative name, and
        // so that the equals check in showDirectory compares absolute paths.
        final File file = new File(path == null ? "" : path).getAbsoluteFile();
        currentDirectory = file.getParentFile();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.files_dialog_move, null);
        final TextView pathTextView = view.findViewById(R.id.filesDialogMovePathTextView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = view.findViewById(R.id.filesDialogMoveListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            String name = adapter.getItem(position);
            // The parent entry is told apart from directory names by its label text and steps up
            // one level; any other entry goes down into that child.
            currentDirectory = name.equals(getString(R.string.files_dialog_parent_directory))
                    ? currentDirectory.getParentFile() : new File(currentDirectory, name);
            showDirectory(pathTextView, adapter, file);
        });
        showDirectory(pathTextView, adapter, file);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.files_dialog_move_title)
                .setView(view)
                .setPositiveButton(R.string.files_dialog_move, (dialog, which) -> {
                    // The target keeps the file's name inside the browsed directory, e.g. moving
                    // /a/x.mid while browsing /b gives /b/x.mid.
                    File target = new File(currentDirectory, file.getName());
                    boolean moved = false;
                    if (target.exists()) {
                        Toast.makeText(requireContext(), getString(R.string.files_dialog_name_exists, target.getPath()), Toast.LENGTH_LONG).show();
                    } else {
                        // renameTo reports a failed move as false, and the callback then gets the
                        // old path.
                        moved = file.renameTo(target);
                    }
                    if (listener != null) listener.onFileMoved(moved, moved ? target.getPath() : path);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Lists the parent entry and the subdirectories of currentDirectory, except the moved file. */
    private void showDirectory(TextView pathTextView, ArrayAdapter<String> adapter, File movedFile) {
        pathTextView.setText(currentDirectory.getPath());
        ArrayList<String> names = new ArrayList<>();
        // listFiles returns null for an unreadable or missing directory, which leaves only the
        // parent entry, if there is one.
        File[] children = currentDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                // The moved file is left out, so a directory being moved is not offered as its own
                // destination.
                if (child.isDirectory() && !child.equals(movedFile)) names.add(child.getName());
            }
        }
        Collections.sort(names);
        // Added after sorting so the parent entry stays at the top; it is left out at the file
        // system root, which has no parent.
        if (currentDirectory.getParentFile() != null) names.add(0, getString(R.string.files_dialog_parent_directory));
        adapter.clear();
        adapter.addAll(names);
    }
}
