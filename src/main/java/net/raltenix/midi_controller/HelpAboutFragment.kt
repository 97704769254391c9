/*
 * Shows the help and about page, with clickable links in its texts and a logo that opens a web
 * address from a string resource. The links and the logo are wired on each start, and the toolbar
 * title is set on each resume.
 */
package net.raltenix.midi_controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

class HelpAboutFragment: Fragment() {

    /**
     * Set in onCreate; the cast fails if the host is not a MainActivity.
     */
    internal lateinit var mActivity: MainActivity

    companion object {
        const val TAG = "help_about_fragment"
        fun newInstance(): HelpAboutFragment {
            val fragment = HelpAboutFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help_about, container, false)
    }

    override fun onStart() {
        super.onStart()
        initInputViews()
    }

    override fun onResume() {
        super.onResume()
        // Set on resume, so the title is restored whenever this page comes back to the front.
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.help_about), null)
    }

    private fun initInputViews() {
        var textView = requireView().findViewById<TextView>(R.id.soundFontsTextView)
        // Lets links in the text respond to taps instead of showing as plain text.
        textView.movementMethod = LinkMovementMethod.getInstance()

        textView = requireView().findViewById<TextView>(R.id.aboutText)
        textView.movementMethod = LinkMovementMethod.getInstance()

        val logoImageView = requireView().findViewById<ImageView>(R.id.raltenixImageView)
        logoImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the address in whichever app handles ACTION_VIEW for it, usually a
                // browser.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.volcanoWebSite)))
                startActivity(intent)
            }
        })
    }
}
