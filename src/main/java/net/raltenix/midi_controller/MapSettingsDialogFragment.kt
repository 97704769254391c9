/*
 * Runs a dialog that creates, edits or duplicates a controller map: its label, the width and
 * height of its pad grid and XY pad grid, and its slider count. The action chosen in newInstance
 * travels through the fragment arguments, is read in onCreate, picks the title in onCreateDialog
 * and, in onResume, picks which map object the `map` field points at before every input is wired
 * to it. All click handlers mutate that one shared field. In update mode the project's own map
 * changes at once and the open PadsFragment is told to rebuild; otherwise the map reaches the
 * project only through addControllersMap when the add or duplicate button is pressed.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.TooltipCompat

import com.google.android.material.textfield.TextInputEditText

import net.raltenix.midi_project.MidiProjectMap

class MapSettingsDialogFragment : AppCompatDialogFragment() {

    /**
     * Set in onCreate by casting the host activity, and used for midiProject and
     * supportFragmentManager. Every use goes through a safe call, so a null host makes the
     * handlers do nothing rather than fail.
     */
    private var mActivity: MainActivity? = null

    companion object {
        const val ACTION_CREATE = 0
        const val ACTION_UPDATE = 1
        const val ACTION_DUPLICATE = 2

        const val TAG = "drum_pads_dialog_fragment"
        private const val ARG_ACTION = "action"

        /**
         * The action is stored in the arguments Bundle rather than a field, so it is still there
         * when the framework recreates the fragment and onCreate reads it again.
         */
        fun newInstance(action: Int): MapSettingsDialogFragment {
            val fragment = MapSettingsDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ACTION, action)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * For create, this fresh object is the one edited and later added. For duplicate, its id of -1
     * is the signal that no clone has been taken yet. For update, onResume replaces it with the
     * project's editMap.
     */
    private var map: MidiProjectMap? = MidiProjectMap(-1, 100)
    private var action = ACTION_CREATE

    /**
     * Inflated in onCreateDialog. Every init and refresh method looks views up through it with
     * safe calls, so they have no effect until the dialog exists.
     */
    private var rootView: ViewGroup? = null
    /**
     * Keeps the watcher attached last, so the next onResume can detach it. Without this, each
     * resume would add another watcher and every keystroke would set the label once per watcher.
     */
    private var labelTextWatcher: TextWatcher? = null
    /**
     * Only the pad grid refreshers use these cached views. The XY pad and slider refreshers look
     * their views up on each call.
     */
    private var widthTextView: TextView? = null
    private var heightTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing Bundle falls back to ACTION_CREATE, and a missing key does too, because getInt
        // then returns 0, which equals ACTION_CREATE.
        action = arguments?.getInt(ARG_ACTION) ?: ACTION_CREATE
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog gets no positive or negative buttons. Changes are kept either live (update
        // mode) or through the layout's own add and duplicate buttons.
        val builder = AlertDialog.Builder(this.context)
        rootView = View.inflate(this.activity, R.layout.dialog_fragment_map_settings, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()

        // Any action other than update or duplicate gets the add-map title.
        val titleText = when (action) {
            ACTION_UPDATE -> getString(R.string.map_settings)
            ACTION_DUPLICATE -> getString(R.string.duplicate_map)
            else -> getString(R.string.add_map)
        }

        dialog.setTitle(titleText)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The views are looked up once the dialog's view exists. onResume runs after onStart, so
        // the refreshers called from the init methods already see them.
        widthTextView = rootView?.findViewById(R.id.widthTextView)
        heightTextView = rootView?.findViewById(R.id.heightTextView)
    }

    override fun onResume() {
        super.onResume()
        when (action) {
            ACTION_UPDATE -> {
                // In update mode the dialog edits whatever object editMap returns, so each button
                // press changes the project's map as it happens. In duplicate mode a deep clone is
                // edited instead, leaving the source map untouched until the clone is added. The
                // clone is taken on the first resume only (the fresh map still has id -1), so a
                // later resume keeps its edits.
                map = mActivity?.midiProject?.editMap
            }
            ACTION_DUPLICATE -> {
                if (map?.id == -1) {
                    map = mActivity?.midiProject?.editMap?.deepClone()
                }
            }
        }
        // The map must be chosen before these calls, because each init reads `map` to fill in its
        // view's starting value.
        initMapLabelEditText()
        initPadsLayout()
        initXyPadsLayout()
        initNumberOfSlidersInputs()
        initButtons()
    }

    //Pads map label
    private fun initMapLabelEditText() {
        val editText = rootView?.findViewById<TextInputEditText?>(R.id.mapLabelEditText)
        // The listener of the previous resume is removed and the text is set before this listener
        // is attached, so filling in the current label does not call any.
        editText?.removeTextChangedListener(labelTextWatcher)
        editText?.setText(map?.label)
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // In update mode the label goes through the project by editMapIndex (-1 when there
                // is no project) instead of being written to `map` directly. Create and duplicate
                // write only to the local map.
                if (action == ACTION_UPDATE) {
                    mActivity?.midiProject?.setPadsMapLabel(
                        mActivity?.midiProject?.editMapIndex ?: -1, s.toString()
                    )
                } else if (action == ACTION_CREATE || action == ACTION_DUPLICATE) {
                    map?.label = s.toString()
                }
            }
        }.also { labelTextWatcher = it })
    }

    //Pads map layout
    private fun initPadsLayout() {
        initPadsXLayout()
        initPadsYLayout()
    }

    private fun initPadsXLayout() {
        // Each button's long-press tooltip reuses its content description. The same pattern
        // repeats for every plus and minus button below.
        rootView?.findViewById<ImageButton?>(R.id.decreaseButtonsXImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.decreaseButtonsXImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Clamped to 0..10. For example, at 0 a decrease keeps 0, and at 10 an
                    // increase keeps 10, yet the value is still written back and listeners are
                    // still notified. If map or mapPads is null, the value reads as 0 and the
                    // safe-call assignment is skipped.
                    var width = map?.mapPads?.padsWidth ?: 0
                    if (width > 0) {
                        width--
                    }
                    map?.mapPads?.padsWidth = width
                    refreshPadsXValues()
                    // Has an effect only in update mode, where `map` is the project's map being
                    // shown.
                    mapNumberOfControllersChanged()
                }
            })
        rootView?.findViewById<ImageButton?>(R.id.increaseButtonsXImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.increaseButtonsXImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var width = map?.mapPads?.padsWidth ?: 0
                    if (width < 10) {
                        width++
                    }
                    map?.mapPads?.padsWidth = width
                    refreshPadsXValues()
                    // Also redraws the height text, although this click does not change the
                    // height.
                    refreshPadsYValues()
                    mapNumberOfControllersChanged()
                }

            })
        refreshPadsXValues()
    }

    private fun refreshPadsXValues() {
        // Calls toString on a nullable value, so the text shows null when map or mapPads is null.
        // The XY pad refreshers use 0 instead.
        widthTextView?.text = (map?.mapPads?.padsWidth).toString()
    }

    private fun initPadsYLayout() {
        rootView?.findViewById<ImageButton?>(R.id.decreaseButtonsYImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.decreaseButtonsYImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var height = map?.mapPads?.padsHeight ?: 0
                    if (height > 0) {
                        height--
                    }
                    map?.mapPads?.padsHeight = height
                    refreshPadsYValues()
                    mapNumberOfControllersChanged()
                }
            })
        rootView?.findViewById<ImageButton?>(R.id.increaseButtonsYImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.increaseButtonsYImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var height = map?.mapPads?.padsHeight ?: 0
                    if (height < 10) {
                        height++
                    }
                    map?.mapPads?.padsHeight = height
                    refreshPadsYValues()
                    mapNumberOfControllersChanged()
                }
            })
        refreshPadsYValues()
    }

    private fun refreshPadsYValues() {
        heightTextView?.text = (map?.mapPads?.padsHeight).toString()
    }

    private fun initXyPadsLayout() {
        initXyPadsXLayout()
        initXyPadsYLayout()
    }

    private fun initXyPadsXLayout() {
        rootView?.findViewById<ImageButton?>(R.id.xyPadsXDecreaseImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.xyPadsXDecreaseImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // XY pad width follows the same 0..10 clamp and update-mode notification as
                    // the pad grid.
                    var width = map?.xyPads?.padsWidth ?: 0
                    if (width > 0) {
                        width--
                    }
                    map?.xyPads?.padsWidth = width
                    refreshXyPadsXValues()
                    mapNumberOfControllersChanged()
                }
            })
        rootView?.findViewById<ImageButton?>(R.id.xyPadsXIncreaseImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.xyPadsXIncreaseImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var width = map?.xyPads?.padsWidth ?: 0
                    if (width < 10) {
                        width++
                    }
                    map?.xyPads?.padsWidth = width
                    refreshXyPadsXValues()
                    mapNumberOfControllersChanged()
                }
            })
        refreshXyPadsXValues()
    }

    private fun refreshXyPadsXValues() {
        // A null map or xyPads shows as 0.
        val width = map?.xyPads?.padsWidth ?: 0
        rootView?.findViewById<TextView?>(R.id.xyPadsXValueTextView)?.text = width.toString()
    }

    private fun initXyPadsYLayout() {
        rootView?.findViewById<ImageButton?>(R.id.xyPadsYDecreaseImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.xyPadsYDecreaseImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var height = map?.xyPads?.padsHeight ?: 0
                    if (height > 0) {
                        height--
                    }
                    map?.xyPads?.padsHeight = height
                    refreshXyPadsYValues()
                    mapNumberOfControllersChanged()
                }
            })
        rootView?.findViewById<ImageButton?>(R.id.xyPadsYIncreaseImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton?>(R.id.xyPadsYIncreaseImageButton)?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // XY pad height is clamped to 0..10 like the other counters.
                    var height = map?.xyPads?.padsHeight ?: 0
                    if (height < 10) {
                        height++
                    }
                    map?.xyPads?.padsHeight = height
                    refreshXyPadsYValues()
                    mapNumberOfControllersChanged()
                }
            }
        )
        refreshXyPadsYValues()
    }

    private fun refreshXyPadsYValues() {
        val height = map?.xyPads?.padsHeight ?: 0
        rootView?.findViewById<TextView?>(R.id.xyPadsYValueTextView)?.text = height.toString()
    }

    //Number of sliders layout
    private fun initNumberOfSlidersInputs() {
        rootView?.findViewById<ImageButton>(R.id.decreaseNumberOfSlidersImageButton)?.let {
            TooltipCompat.setTooltipText(
                it, it.contentDescription
            )
        }
        rootView?.findViewById<ImageButton>(R.id.decreaseNumberOfSlidersImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Slider count is clamped to 0..10. This path notifies through
                    // numberOfSlidersChanged rather than mapNumberOfControllersChanged.
                    var numberOfSliders = map?.mapSliders?.numberOfSlider ?: 0
                    if (numberOfSliders > 0) {
                        numberOfSliders--
                    }
                    map?.mapSliders?.numberOfSlider = numberOfSliders
                    refreshNumberOfSlidersValues()
                    numberOfSlidersChanged()
                }
            })
        rootView?.findViewById<ImageButton>(R.id.increaseNumberOfSlidersImageButton)
            ?.let { TooltipCompat.setTooltipText(it, it.contentDescription) }
        rootView?.findViewById<ImageButton>(R.id.increaseNumberOfSlidersImageButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var numberOfSliders = map?.mapSliders?.numberOfSlider ?: 0
                    if (numberOfSliders < 10) {
                        numberOfSliders++
                    }
                    map?.mapSliders?.numberOfSlider = numberOfSliders
                    refreshNumberOfSlidersValues()
                    numberOfSlidersChanged()
                }
            })
        refreshNumberOfSlidersValues()
    }

    private fun refreshNumberOfSlidersValues() {
        // Shows null when map or mapSliders is null, as the pad grid refreshers do.
        rootView?.findViewById<TextView>(R.id.numberOfSlidersTextView)?.text =
            map?.mapSliders?.numberOfSlider.toString()
    }


    //Set buttons
    private fun initButtons() {
        // The count controls are hidden in update mode. The add button shows only in create mode
        // and the duplicate button only in duplicate mode, so any other action value shows neither
        // button.
        rootView?.findViewById<View?>(R.id.changeNumberOfControllers)
            ?.let { it.visibility = if (action == ACTION_UPDATE) View.GONE else View.VISIBLE }
        rootView?.findViewById<View?>(R.id.addButton)
            ?.let { it.visibility = if (action == ACTION_CREATE) View.VISIBLE else View.GONE }
        rootView?.findViewById<View?>(R.id.duplicateButton)
            ?.let { it.visibility = if (action == ACTION_DUPLICATE) View.VISIBLE else View.GONE }
        if (action == ACTION_CREATE) {
            rootView?.findViewById<View?>(R.id.addButton)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // After the map is handed to the project, `map` is replaced with a fresh
                        // id -1 map, so this dialog no longer holds the object just added.
                        mActivity?.midiProject?.addControllersMap(map)
                        map = MidiProjectMap(-1, 100)
                        dismiss()
                    }
                })
        } else if (action == ACTION_DUPLICATE) {
            rootView?.findViewById<View?>(R.id.duplicateButton)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        mActivity?.midiProject?.addControllersMap(map)
                        // A new clone of editMap replaces `map`, so the object just added is no
                        // longer the one this dialog edits.
                        map = mActivity?.midiProject?.editMap?.deepClone()
                        dismiss()
                    }
                })
        }
    }

    /**
     * Looks up PadsFragment by its tag and asks it to rebuild. In create and duplicate mode no one
     * is notified, because the edited map is not in the project yet.
     */
    private fun mapNumberOfControllersChanged() {
        if (action == ACTION_UPDATE) {
            val sFragmentManager = mActivity?.supportFragmentManager
            val fragment = sFragmentManager?.findFragmentByTag(PadsFragment.TAG)
            (fragment as PadsFragment?)?.onChangeMapNumberOfControllers()
        }
    }

    /**
     * Like mapNumberOfControllersChanged, but it passes the index of the map being edited, or -1
     * when there is no project.
     */
    private fun numberOfSlidersChanged() {
        if (action == ACTION_UPDATE) {
            val sFragmentManager = mActivity?.supportFragmentManager
            val fragment = sFragmentManager?.findFragmentByTag(PadsFragment.TAG)
            (fragment as PadsFragment?)?.onChangeMapNumberOfSliders(
                mActivity?.midiProject?.editMapIndex ?: -1
            )
        }
    }
}
