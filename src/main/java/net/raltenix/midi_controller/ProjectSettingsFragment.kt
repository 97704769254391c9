/*
 * Edits the project's list of controller type values to reload. A spinner lists every entry of the
 * gm_controller_array resource, the add button appends the selected entry's position to the
 * project, and each listed value gets an inflated row with a delete button. Every change to the
 * list goes through the project and then rebuilds all rows from it. Resuming rebuilds the spinner
 * and the rows.
 */
package net.raltenix.midi_controller

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

class ProjectSettingsFragment : Fragment() {

    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    /**
     * Labels indexed by controller type value, loaded in onCreate before any view uses them.
     */
    private var ccsTypeStrings = arrayOf<String>()

    //region init

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = activity as MainActivity?

        ccsTypeStrings = resources.getStringArray(R.array.gm_controller_array)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_project_settings, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.refreshTitle(mainActivity, null, getString(R.string.project_settings))
        // Runs on each resume after the view exists, since every step calls requireView.
        initViews()
    }


    private fun initViews() {
        initCcTypesToReloadAddButton()
        initCcTypesToReloadTypeSpinner()
        initCcTypesToReloadLayout()
    }

    private fun initCcTypesToReloadAddButton() {
        requireView().findViewById<ImageButton>(R.id.addCcTypeButton).setOnClickListener {
            Log.d("Volcano", "Volcano ${javaClass.simpleName}.initCcTypesToReloadAddButton() ${requireView().findViewById<Spinner>(R.id.ccTypeSpinner).selectedItemPosition}")
            mainActivity?.let { activity ->
                activity.midiProject?.let { midiProject ->
                    midiProject.addCcTypeValueToReload(requireView().findViewById<Spinner>(R.id.ccTypeSpinner).selectedItemPosition)
                }
            }
            // Rebuilds the rows from the project, so the new value appears, or a rejected one does
            // not.
            initCcTypesToReloadLayout()
        }
    }

    private fun initCcTypesToReloadTypeSpinner() {

        val spinnerArray: MutableList<String> = java.util.ArrayList()


        for (ccTypeValue in 0 until ccsTypeStrings.size) {
            // Each entry combines the index and its label, so position n shows value n.
            spinnerArray.add(getString(R.string.separator_decimal_dot_space_string, ccTypeValue, ccsTypeStrings[ccTypeValue]))
        }

        val spinnerAdapter: ArrayAdapter<String> =
            ArrayAdapter<String>(mainActivity!!, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.ccTypeSpinner)?.let { spinnerView ->
            spinnerView.adapter = spinnerAdapter
        }
    }

    private fun initCcTypesToReloadLayout() {
        // Clears the existing rows first, so rebuilding after an add or delete does not duplicate
        // them.
        requireView().findViewById<LinearLayout>(R.id.ccTypesValuesToReloadLayout)?.let { layout ->
            layout.removeAllViews()
        }

        mainActivity?.let { activity ->
            activity.midiProject?.let { midiProject ->
                midiProject.ccsTypesValuesToReload?.let { ccsTypesValueToReload ->
                    for (ccType in ccsTypesValueToReload) {
                        // One row per stored value, in the project's order. Duplicates in the list
                        // produce duplicate rows.
                        initCcTypesToReloadCcLayout(ccType)
                    }
                }

            }
        }
    }

    private fun initCcTypesToReloadCcLayout(ccType: Int) {
        val inflater: LayoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        (inflater.inflate(R.layout.fragment_project_settings_cc, requireView().findViewById<LinearLayout>(R.id.ccTypesValuesToReloadLayout), false) as ViewGroup).let { ccTypeView ->
            requireView().findViewById<LinearLayout>(R.id.ccTypesValuesToReloadLayout)?.let { layoutView ->
                layoutView.addView(ccTypeView)
            }

            ccTypeView.findViewById<TextView>(R.id.valueTitleTextView)?.let { valueTitleTextView ->
                if (ccType in 0 until ccsTypeStrings.size) {
                    valueTitleTextView.text = getString(R.string.separator_decimal_dot_space_string, ccType, ccsTypeStrings[ccType])
                } else {
                    valueTitleTextView.text = ccType.toString()
                }
            }
            ccTypeView.findViewById<ImageButton>(R.id.deleteButton)?.let { deleteButton ->
                deleteButton.setOnClickListener {
                    mainActivity?.let { activity ->
                        activity.midiProject?.let { midiProject ->
                            midiProject.removeCcTypeValueToReload(ccType)
                        }
                    }
                    initCcTypesToReloadLayout()
                }
            }
        }
    }

    companion object {
        var TAG = "ProjectSettingsFragment"

        fun newInstance(): ProjectSettingsFragment {
            return ProjectSettingsFragment()
        }
    }
}
