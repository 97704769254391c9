/*
 * Lets the user browse folders on external storage, or a "catalog" folder inside the app's
 * external files directory, and open a project file from them. onCreate picks the starting folder
 * in this order: the argument path, then the last user folder saved in preferences, then the
 * external storage root. onStart sets up the list and the "up" row. refreshProjectsList rebuilds
 * the list each time currentDirectory changes, showing subfolders first and then files with the
 * allowed extension. Tapping an item opens a folder or loads a project into the activity's view
 * model, and the delete, rename and move actions re-list the folder when their dialogs report
 * back; currentDirectoryType decides whether catalog rules apply.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FilenameFilter

import net.raltenix.midi_controller.adapters.ProjectsAdapter
import net.raltenix.midi_controller.model.MainActivityViewModelProjectUtils
import net.raltenix.midi_controller.utils.FragmentsUtils

class ProjectsFragment : Fragment() {

    companion object {

        var TAG = "projects_fragment"

        const val ARGS_CURRENT_FILE_PATH = "currentFilePath"

        /**
         * The path travels in the fragment arguments and onCreate reads it back; a null path
         * stores a null value, so onCreate falls through to the saved preference and then the
         * storage root.
         */
        fun newInstance(currentFilePath: String?): ProjectsFragment = ProjectsFragment().apply {
            arguments = Bundle().apply {
                putString(ARGS_CURRENT_FILE_PATH, currentFilePath)
            }
        }

        /**
         * These are compared against currentDirectoryType; only USER folders are remembered in
         * preferences and give loaded projects a save path.
         */
        var DIRECTORY_TYPE_USER = 0
        var DIRECTORY_TYPE_CATALOG = 1
    }

    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in any activity other
     * than MainActivity throws at that cast.
     */
    private var mActivity: MainActivity? = null

    private var mRootView: View? = null
    private var menu: Menu? = null
    /**
     * Every navigation step assigns this first and then calls refreshProjectsList, which lists
     * whatever it points to.
     */
    var currentDirectory: File? = null
    /**
     * Holds extensions without the dot, because they are compared with File.extension, which
     * returns the text after the last dot ("name.ext" gives "ext").
     */
    private var allowedExtensions: ArrayList<String?> = ArrayList()
    // The menu's catalog item switches between the user's folders and the catalog folder.
    private var currentDirectoryType: Int? = DIRECTORY_TYPE_USER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Filled here rather than at declaration because getString needs the fragment to be
        // attached.
        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.project_file_extension))

        mActivity = activity as MainActivity?

        val arguments = arguments
        if (arguments != null) {
            val filePath = arguments.getString(ARGS_CURRENT_FILE_PATH)
            if (filePath != null) {
                val selectedFile = File(filePath)
                // A file path opens its containing folder and a directory opens itself; a path
                // that no longer exists matches neither branch and leaves currentDirectory null
                // for the fallbacks below.
                if (selectedFile.isFile) {
                    this.currentDirectory = selectedFile.parentFile
                } else if (selectedFile.isDirectory) {
                    this.currentDirectory = selectedFile
                }
            }
        }

        if (this.currentDirectory == null) {
            // Opening the last opened user project folder path
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val lastOpenedFileName =
                preferences.getString(activity?.getString(R.string.prefs_last_opened_user_project_folder_path), null)
            if (lastOpenedFileName != null) {
                val lastOpenedFile = File(lastOpenedFileName)
                // The saved folder is used only if it still exists; a deleted folder falls through
                // to the storage root.
                if (lastOpenedFile.exists()) {
                    this.currentDirectory = lastOpenedFile
                }
            }
        }

        if (this.currentDirectory == null) {
            this.currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_projects, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        val actionBar = if (mActivity != null) mActivity!!.supportActionBar else null
        actionBar?.setTitle(R.string.open_project)

        // initProjectsList calls view!!, so it must run after onCreateView has returned a view,
        // which holds by the time onStart runs.
        initProjectsList()

        // Moves to the parent only when it exists and is readable; at the filesystem root
        // parentFile is null, so the click does nothing.
        view!!.findViewById<RelativeLayout>(R.id.directoryUpLayout).setOnClickListener {
            if (currentDirectory?.parentFile?.exists() == true) {
                if (currentDirectory?.parentFile?.canRead() == true) {
                    this.currentDirectory = currentDirectory?.parentFile

                    // load list of projects
                    refreshProjectsList()
                } else {
                    AlertDialog.Builder(mActivity as Context)
                        .setTitle(R.string.file_dialog_directory_cannot_be_read)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.fragment_projects, menu)

        super.onCreateOptionsMenu(menu, inflater)

        // Kept so later code can reach the inflated menu items.
        this.menu = menu

        refreshMenu()
    }

    private fun refreshMenu() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.fragmentProjectsActionCatalog) {
            // Flips between the two types on each tap and resets the folder: catalog goes to
            // "catalog" under the app's external files directory, user goes to the storage root
            // rather than the last opened folder. Example: USER, tap, CATALOG, tap, USER at the
            // storage root.
            currentDirectoryType = if (currentDirectoryType == DIRECTORY_TYPE_CATALOG) DIRECTORY_TYPE_USER else DIRECTORY_TYPE_CATALOG
            currentDirectory = if (currentDirectoryType == DIRECTORY_TYPE_CATALOG) File(activity?.getExternalFilesDir(null), "catalog") else Environment.getExternalStorageDirectory()
            refreshProjectsList()
            return true
        }
        return false
    }

    private fun initProjectsList() {

        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(mActivity)
        val barsRecyclerView = this.view!!.findViewById<RecyclerView>(R.id.barsRecyclerView)
        // Only the layout manager is set here; the adapter is replaced on every refresh.
        barsRecyclerView.layoutManager = layoutManager

        refreshProjectsList()
    }

    fun refreshProjectsList() {

        refreshMenu()

        if (mActivity != null) {
            val actionBar = mActivity!!.supportActionBar
            // The subtitle shows the full path of the folder being listed.
            actionBar?.subtitle = if (this.currentDirectory != null) this.currentDirectory!!.path else null
        }

        // listFiles returns null when the folder can't be listed, for example if it is not a
        // directory or can't be read.
        val directoryList = this.currentDirectory?.listFiles(
            FilenameFilter { dir, filename ->
                val file = File(dir.path + "/" + filename)
                file.isDirectory
            })
        directoryList?.sort()

        val projectsList = this.currentDirectory?.listFiles(
            FilenameFilter { dir, filename ->
                val file = File(dir.path + "/" + filename)
                // Files without an extension are excluded, and the match is exact and
                // case-sensitive, so only the forms stored in allowedExtensions match.
                file.extension.isNotEmpty() && allowedExtensions.contains(file.extension)
            })
        projectsList?.sort()

        // Directories first, then project files
        val files = if (directoryList != null) directoryList + (projectsList ?: emptyArray()) else null

        val list = ArrayList<ProjectsAdapter.ProjectsAdapterFile>()
        if (files != null) {
            for (file in files) {
                // The flag tells the adapter whether this row comes from the catalog.
                list.add(ProjectsAdapter.ProjectsAdapterFile(file, this.currentDirectoryType == DIRECTORY_TYPE_CATALOG))
            }
        }

        val barsRecyclerView = this.view!!.findViewById<RecyclerView>(R.id.barsRecyclerView)
        // A new adapter replaces the old one, and its listener reads currentDirectory and
        // currentDirectoryType when the click happens, not when the list was built.
        barsRecyclerView.adapter = ProjectsAdapter(mActivity, list, object : ProjectsAdapter.MyOnItemClickListener {

            override fun onItemClick(item: ProjectsAdapter.MyViewHolder, path: String?, action: Int) {

                if (path != null) {

                    if (action == ProjectsAdapter.ACTION_DEFAULT) {
                        val selectedFile = File(path)
                        // An unreadable folder shows a dialog and leaves the current folder
                        // unchanged.
                        if (selectedFile.isDirectory) {
                            if (selectedFile.canRead()) {

                                currentDirectory = selectedFile

                                // load list of projects
                                refreshProjectsList()
                            } else {
                                AlertDialog.Builder(mActivity as Context)
                                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                                    .show()
                            }
                        } else if (selectedFile.isFile) {
                            // Files in user folders are always allowed; catalog files need the
                            // premium preference set to true, which defaults to false when it is
                            // missing.
                            val authorized =
                                if (currentDirectoryType == null || currentDirectoryType != DIRECTORY_TYPE_CATALOG) {
                                    true
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(activity as Context?).getBoolean(
                                        activity?.getString(R.string.prefs_iab_premium_enable),
                                        false
                                    )
                                }

                            if (authorized) {
                                val projectFromFile =
                                    MainActivityViewModelProjectUtils.getProject(mActivity, selectedFile)
                                // A null project shows a toast and the screen stays as it is.
                                if (projectFromFile != null) {

                                    val filePathToSave =
                                        if (currentDirectoryType == null || currentDirectoryType != DIRECTORY_TYPE_CATALOG) {
                                            // The loaded project keeps its own path only when it
                                            // comes from a user folder; catalog projects get null.
                                            selectedFile.path
                                        } else {
                                            // Projects opened from a catalog get no file path
                                            null
                                        }

                                    // A missing activity or view model counts as a failed load.
                                    val projectLoadingSucceeded = mActivity?.viewModel?.loadProject(projectFromFile, filePathToSave) ?: false

                                    if (projectLoadingSucceeded) {
                                        // We save the path of the last opened file
                                        if (currentDirectoryType != null && currentDirectoryType == DIRECTORY_TYPE_USER) {
                                            val preferencesEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                            preferencesEditor.putString(
                                                activity?.getString(R.string.prefs_last_opened_user_project_folder_path),
                                                currentDirectory?.path)
                                            preferencesEditor.apply()
                                        }

                                        // We do the needed actions for project to be shown
                                        if (mActivity?.supportFragmentManager != null) {
                                            // Popping the back stack returns to the screen that
                                            // opened this one once the project is loaded.
                                            mActivity?.supportFragmentManager?.popBackStack()
                                        }
                                    } else {
                                        Toast.makeText(mActivity, "Project not loaded", Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    Toast.makeText(mActivity, "Project is null", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                FragmentsUtils.showPurchaseDialogFragment(
                                    mActivity,
                                    activity?.getString(R.string.premium_message_catalog)
                                )
                            }
                        } else {
                            Toast.makeText(mActivity, "Item is not a directory, neither a file...", Toast.LENGTH_LONG).show()
                        }
                    } else if (action == ProjectsAdapter.ACTION_DELETE) {
                        // Each of these dialog callbacks re-lists the folder whatever its success
                        // flag says.
                        FragmentsUtils.showDeleteDialogFragment(activity, path, object: net.raltenix.files_dialogs.DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                            override fun onFileDeleted(fileDeleted: Boolean, path: String?) {
                                refreshProjectsList()
                            }
                        })
                    } else if (action == ProjectsAdapter.ACTION_RENAME) {
                        FragmentsUtils.showRenameDialogFragment(activity, path, object: net.raltenix.files_dialogs.RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                            override fun onFileRenamed(fileRenamed: Boolean, path: String?) {
                                refreshProjectsList()
                            }
                        })
                    } else if (action == ProjectsAdapter.ACTION_MOVE) {
                        FragmentsUtils.showMoveFileDialogFragment(activity, path, object: net.raltenix.files_dialogs.MoveFileDialogFragment.MoveFileDialogFragmentListener {
                            override fun onFileMoved(fileMoved: Boolean, dstPath: String?) {
                                refreshProjectsList()
                            }
                        })
                    }
                }
            }
        })
    }
}
