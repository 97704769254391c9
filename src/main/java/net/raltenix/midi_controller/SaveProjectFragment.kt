/*
 * Lets the user pick a folder and a file name, then saves the project there. onCreate picks the
 * starting folder, and onStart wires the buttons and fills the name field. refreshFileList redraws
 * the list from currentDirectory after every folder change or file operation. currentDirectory is
 * the shared state: the up button, folder taps and the save action all read or change it. Saving
 * goes through the activity's view model, and the screen closes only when the save reports
 * success.
 */
package net.raltenix.midi_controller

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FilenameFilter

import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.MoveFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midi_controller.adapters.ProjectsAdapter
import net.raltenix.midi_controller.utils.FragmentsUtils

/**
 * Saves the project as a file: browses folders as the projects screen does, takes a file name and can create a
 * folder in place.
 */
class SaveProjectFragment : Fragment() {

    companion object {

        var TAG = "save_project_fragment"

        const val ARGS_CURRENT_FILE_PATH = "currentFilePath"

        /**
         * The path may name a project file or a folder; onCreate works out which.
         */
        fun newInstance(currentFilePath: String?): SaveProjectFragment = SaveProjectFragment().apply {
            arguments = Bundle().apply {
                putString(ARGS_CURRENT_FILE_PATH, currentFilePath)
            }
        }
    }

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    /**
     * Set in onCreate; afterwards changed here only by the up button and by folder taps.
     */
    var currentDirectory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        val filePath = arguments?.getString(ARGS_CURRENT_FILE_PATH)
        // An existing file gives its folder, and an existing folder is used as it is. A path that
        // is neither leaves currentDirectory unset for the fallback below.
        if (filePath != null) {
            val selectedFile = File(filePath)
            if (selectedFile.isFile) {
                currentDirectory = selectedFile.parentFile
            } else if (selectedFile.isDirectory) {
                currentDirectory = selectedFile
            }
        }
        if (currentDirectory == null) {
            // Fallback when the argument is null or names nothing on disk.
            currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_save_project, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        // onStart runs on every return to this screen, so the title, listeners, name field and
        // list are set again each time; the name field goes back to the argument's name.
        mActivity?.supportActionBar?.setTitle(R.string.save_project)

        val view = requireView()
        view.findViewById<RecyclerView>(R.id.barsRecyclerView).layoutManager = LinearLayoutManager(mActivity)

        // Only the base name is shown, e.g. /music/song.ext becomes song; saveProject adds the
        // extension back.
        val fileName = File(arguments?.getString(ARGS_CURRENT_FILE_PATH) ?: "").nameWithoutExtension
        view.findViewById<EditText>(R.id.fileNameEditText).setText(fileName)

        view.findViewById<RelativeLayout>(R.id.directoryUpLayout).setOnClickListener {
            // Climbs only when the parent exists and is readable, so the list is not moved to a
            // folder it cannot list.
            if (currentDirectory?.parentFile?.canRead() == true) {
                currentDirectory = currentDirectory?.parentFile
                refreshFileList()
            }
        }
        view.findViewById<Button>(R.id.createFolderButton).setOnClickListener {
            FragmentsUtils.showFolderCreateDialogFragment(mActivity, currentDirectory?.path)
        }
        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            saveProject()
        }

        refreshFileList()
    }

    private fun saveProject() {
        val name = requireView().findViewById<EditText>(R.id.fileNameEditText).text.toString().trim()
        // Nothing is saved, and no message is shown, for a blank name or a missing folder.
        if (name.isEmpty() || currentDirectory == null) {
            return
        }
        // The extension resource is joined with a dot here and compared with File.extension in
        // refreshFileList, so it must be stored without its leading dot.
        val file = File(currentDirectory, name + "." + getString(R.string.project_file_extension))
        // A null activity or view model counts as not saved.
        val saved = mActivity?.viewModel?.saveProject(file, true) == true
        Toast.makeText(mActivity, if (saved) R.string.project_saved else R.string.project_not_saved, Toast.LENGTH_SHORT).show()
        if (saved) {
            // On success the screen is popped off the back stack; on failure it stays open for
            // another try.
            mActivity?.supportFragmentManager?.popBackStack()
        }
    }

    fun refreshFileList() {
        // Does nothing while the fragment has no view to draw into.
        val view = view ?: return

        mActivity?.supportActionBar?.subtitle = currentDirectory?.path

        val extension = getString(R.string.project_file_extension)
        // Keeps folders, and files whose extension equals the project extension. listFiles gives
        // null for an unreadable folder, which leaves the list empty.
        val files = currentDirectory?.listFiles(FilenameFilter { dir, filename ->
            val file = File(dir, filename)
            file.isDirectory || file.extension == extension
        })
        // Directories first, then project files
        files?.sortWith(compareBy({ !it.isDirectory }, { it.path }))

        val list = ArrayList<ProjectsAdapter.ProjectsAdapterFile>()
        files?.forEach { list.add(ProjectsAdapter.ProjectsAdapterFile(it, false)) }

        // A new adapter replaces the old one on every refresh, and its click listener calls back
        // into this method.
        view.findViewById<RecyclerView>(R.id.barsRecyclerView).adapter = ProjectsAdapter(mActivity, list, object : ProjectsAdapter.MyOnItemClickListener {
            override fun onItemClick(item: ProjectsAdapter.MyViewHolder, path: String?, action: Int) {
                // A tap enters a folder, or takes a project file's name; the row menu's delete (1), rename (2) and
                // move (3) open the projects screen's dialogs, then the list is refreshed.
                if (path == null) return
                when (action) {
                    // Only a readable folder is entered. Tapping a file copies its base name into
                    // the name field, so the next save targets that same file name.
                    ProjectsAdapter.ACTION_DEFAULT -> {
                        val selectedFile = File(path)
                        if (selectedFile.isDirectory && selectedFile.canRead()) {
                            currentDirectory = selectedFile
                            refreshFileList()
                        } else if (selectedFile.isFile) {
                            requireView().findViewById<EditText>(R.id.fileNameEditText).setText(selectedFile.nameWithoutExtension)
                        }
                    }
                    ProjectsAdapter.ACTION_DELETE -> FragmentsUtils.showDeleteDialogFragment(activity, path, object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                        // Each dialog callback refreshes whatever the result, so the list shows
                        // the disk as it is now.
                        override fun onFileDeleted(fileDeleted: Boolean, path: String?) = refreshFileList()
                    })
                    ProjectsAdapter.ACTION_RENAME -> FragmentsUtils.showRenameDialogFragment(activity, path, object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                        override fun onFileRenamed(fileRenamed: Boolean, path: String?) = refreshFileList()
                    })
                    ProjectsAdapter.ACTION_MOVE -> FragmentsUtils.showMoveFileDialogFragment(activity, path, object : MoveFileDialogFragment.MoveFileDialogFragmentListener {
                        override fun onFileMoved(fileMoved: Boolean, dstPath: String?) = refreshFileList()
                    })
                }
            }
        })
    }
}
