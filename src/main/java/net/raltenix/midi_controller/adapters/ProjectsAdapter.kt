/*
 * Lists project files and folders, each row showing a folder or file icon and the name, and
 * reports user choices to a MyOnItemClickListener as a path plus an action code. A row tap sends
 * ACTION_DEFAULT, while the row's menu button opens a popup whose entries send delete, move or
 * rename for files and only rename for directories. The path travels through view tags:
 * onBindViewHolder stores File.path on the row and on the button, and the click handlers read it
 * back from the clicked view. Catalog entries hide the button, so they only get the default
 * action.
 */
package net.raltenix.midi_controller.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.midi_controller.R

class ProjectsAdapter(val context : Context?,
                      private val items: ArrayList<ProjectsAdapterFile>?,
                      internal val listener: MyOnItemClickListener)
    : RecyclerView.Adapter<ProjectsAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return if (items != null) {
            items.size
        } else {
            -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectsAdapter.MyViewHolder {
        val view = LayoutInflater.from(context).inflate(
                R.layout.fragment_project_project_adapter_item,
                parent,
                false)

        return MyViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: ProjectsAdapter.MyViewHolder, position: Int) {
        val item = items?.get(position)
        val file: File? = item?.file

        // A File that is neither a directory nor a regular file, such as one that no longer
        // exists, hides both icons.
        holder.folderImage?.visibility = if (file != null && file.isDirectory) View.VISIBLE else View.GONE
        // Fills separator_string_dash_string with the localized kind first and the file name
        // second.
        holder.folderImage?.contentDescription = context?.getString(
                R.string.separator_string_dash_string,
                context?.getString(R.string.file_dialog_directory),
                file?.name)
        holder.fileImage?.visibility = if (file != null && file.isFile) View.VISIBLE else View.GONE
        holder.fileImage?.contentDescription = context?.getString(
                R.string.separator_string_dash_string,
                context?.getString(R.string.file_dialog_file),
                file?.name)
        holder.titleView?.text = file?.name

        // The path stored as the tag is read back in onClick and passed on with ACTION_DEFAULT.
        holder.view?.tag = file?.path
        holder.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
            }
        })

        holder.menuImageButton?.tag = file?.path
        holder.menuImageButton?.visibility = if (item != null && item.fromCatalog) View.GONE else View.VISIBLE
        holder.menuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // No menu appears without a context, or for a File that is neither a regular file
                // nor a directory.
                if (context != null) {
                    if (file != null && file.isFile) {
                        val menu = PopupMenu(context, view)
                        menu.menuInflater.inflate(R.menu.fragment_projects_project, menu.menu)

                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(clickedItem: MenuItem): Boolean {
                                // Each handler dismisses the menu before dispatching and returns
                                // true for any item, including ids it does not match.
                                menu.dismiss()

                                when (clickedItem.itemId) {
                                    R.id.delete -> {
                                        listener.onItemClick(holder, view.tag as String?, ACTION_DELETE)
                                    }
                                    R.id.move -> {
                                        listener.onItemClick(holder, view.tag as String?, ACTION_MOVE)
                                    }
                                    R.id.rename -> {
                                        listener.onItemClick(holder, view.tag as String?, ACTION_RENAME)
                                    }
                                }
                                return true
                            }
                        })
                        menu.show()
                    } else if (file != null && file.isDirectory) {
                        // Directories use a separate menu resource, and only its rename entry is
                        // acted on.
                        val menu = PopupMenu(context, view)
                        menu.menuInflater.inflate(R.menu.fragment_projects_directory, menu.menu)

                        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(clickedItem: MenuItem): Boolean {
                                menu.dismiss()

                                when (clickedItem.itemId) {
                                    R.id.rename -> {
                                        listener.onItemClick(holder, view.tag as String?, ACTION_RENAME)
                                    }
                                }
                                return true
                            }
                        })
                        menu.show()
                    }
                }
            }
        })
    }

    /**
     * Views are looked up once per holder; a missing id gives null, which the binding code
     * tolerates through safe calls.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {
        val folderImage: ImageView? = view.findViewById(R.id.folderImage)
        val fileImage: ImageView? = view.findViewById(R.id.fileImage)
        val titleView: TextView? = view.findViewById(R.id.title)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)
    }

    /**
     * path is the tag of the clicked view, so it is null if no path was stored there; action is
     * one of the ACTION_ codes below.
     */
    interface MyOnItemClickListener {
        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }

    /**
     * Action codes passed to onItemClick: ACTION_DEFAULT comes from a row tap, the others from the
     * popup menus, with ACTION_DELETE and ACTION_MOVE offered only for files.
     */
    companion object {
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    /**
     * When fromCatalog is true the row's menu button is hidden, leaving only the default tap
     * action.
     */
    class ProjectsAdapterFile(val file: File, val fromCatalog: Boolean) {
    }
}
