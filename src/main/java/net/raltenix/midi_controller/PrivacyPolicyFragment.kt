/*
 * Shows the bundled privacy policy page in a WebView and sets the activity toolbar title while the
 * fragment is resumed. The page is read straight from the app's raw resources, so no network
 * request is made to show it.
 */
package net.raltenix.midi_controller

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import net.raltenix.midi_controller.utils.MainActivityToolbarUtils

class PrivacyPolicyFragment: Fragment() {
    companion object {
        const val TAG = "privacy_policy_fragment"

        fun newInstance(): PrivacyPolicyFragment = PrivacyPolicyFragment()
    }

    private var mActivity: MainActivity? = null
    private var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View {
        val view: android.view.View = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        mWebView = view.findViewById<WebView>(R.id.webView)

        // Uses hardware layer rendering from KitKat on and software rendering below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView?.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        } else {
            mWebView?.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
        }
        // With a WebViewClient set, links tapped in the page load inside this WebView instead of
        // opening an external browser.
        mWebView?.webViewClient = WebViewClient()

        // The android_res scheme serves res/raw/privacy_policy.html from the app package.
        mWebView?.loadUrl("file:///android_res/raw/privacy_policy.html")

        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so the title is right again after returning from another
        // screen.
        MainActivityToolbarUtils.refreshTitle(mActivity, getString(R.string.privacy_policy), null)
    }

    private fun readTextFromResource(resourceID: Int): String {
        val raw: InputStream = resources.openRawResource(resourceID)
        val stream = ByteArrayOutputStream()

        var i: Int

        try {
            i = raw.read()

            while (i != -1) {
                stream.write(i)
                i = raw.read()
            }
            raw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stream.toString()
    }
}
