/*
 * Asks for a new folder name inside a given directory and creates that folder. The directory path
 * arrives through the fragment arguments and is shown as the dialog's subtitle. On each start the
 * name field's watcher and both buttons are wired up. Every text change then rechecks whether the
 * name is taken, which enables or disables Create. Create makes the folder, then tells the
 * save-project screen, if it is present, to reload its file list before the dialog closes.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import java.io.File

class FolderCreateDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity?    = null
    /**
     * Parent directory for the new folder, read from the arguments in onCreate; null when none was
     * given.
     */
    private var mDirPath: String?           = null
    /**
     * The custom layout built in onCreateDialog. All lookups in onStart and in the helpers go
     * through it, and onCreateDialog runs before onStart, so it is set by then.
     */
    private var mRootView: View?            = null
    /**
     * Kept so the next onStart can remove the watcher it added.
     */
    private var mNameTextWatcher: TextWatcher? = null

    companion object {
        const val TAG = "folder_create_dialog_fragment"
        private const val ARG_DIR_PATH = "dir_path"
        fun newInstance(dirPath: String?): FolderCreateDialogFragment {
            val fragment = FolderCreateDialogFragment()
            val args = Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mDirPath = arguments?.getString(ARG_DIR_PATH)
        }
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_folder_create, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.create_folder)
        mRootView?.findViewById<TextView>(R.id.subTitleTextView)?.text = mDirPath
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The watcher of the previous start is removed first, so watchers do not pile up.
        mRootView?.findViewById<EditText>(R.id.folderNameEditText)
            ?.removeTextChangedListener(mNameTextWatcher)
        mRootView?.findViewById<EditText>(R.id.folderNameEditText)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    checkValidFolderName()
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            }.also { mNameTextWatcher = it }
            )
        mRootView?.findViewById<Button>(R.id.cancelButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                }
            })
        mRootView?.findViewById<Button>(R.id.createButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    createDir()
                    dismiss()
                }
            })
        // Runs once right away, so the button state matches the current text before the user
        // types, including any text kept from an earlier start.
        checkValidFolderName()
    }

    /**
     * The name is joined to mDirPath and checked on disk. An empty name resolves to the directory
     * itself, which exists, so Create is disabled and the exists message stays hidden. A name that
     * already exists disables Create and shows the message.
     */
    private fun checkValidFolderName() {
        val newDirName = mRootView?.findViewById<EditText>(R.id.folderNameEditText)?.text.toString()
        val dirFile  = File(mDirPath, newDirName)
        val folderExistsTextView = mRootView?.findViewById<TextView>(R.id.folderExistsTextView)
        val createButton         = mRootView?.findViewById<Button>(R.id.createButton)
        if (dirFile.exists()) {
            createButton?.isEnabled = false
            folderExistsTextView?.visibility = if (newDirName.isEmpty()) View.GONE else View.VISIBLE
        } else {
            createButton?.isEnabled = true
            folderExistsTextView?.visibility = View.GONE
        }
    }

    private fun createDir() {
        val newDirName = mRootView?.findViewById<EditText>(R.id.folderNameEditText)?.text.toString()
        val dirFile  = File(mDirPath, newDirName)
        // An existing folder is left as it is, and a failed mkdirs is silent; only success shows a
        // toast. mkdirs also creates any missing directories in between, for example for a name
        // that contains a slash.
        when {
            dirFile.exists() -> {
            }
            dirFile.mkdirs() -> {
                Toast.makeText(mActivity, "Directory created", Toast.LENGTH_SHORT).show()
            }
        }
        // The lookup is by tag, so the file list refreshes only when that fragment is in the
        // activity's fragment manager; otherwise nothing happens.
        val saveProjectFragment = mActivity?.supportFragmentManager?.findFragmentByTag("save_project_fragment") as SaveProjectFragment?
        saveProjectFragment?.refreshFileList()
    }
}
