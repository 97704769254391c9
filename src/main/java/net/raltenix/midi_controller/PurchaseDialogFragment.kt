/*
 * Shows a premium-purchase dialog whose message text comes in through the fragment arguments.
 * newInstance stores the message in a Bundle, and onCreate reads it back and keeps the host
 * MainActivity. onCreateDialog inflates the layout into an AlertDialog and keeps the root view, so
 * onStart can fill in the text and wire the buttons. The purchase button either starts billing for
 * the first loaded product or asks for the products first. Every button listener ends by
 * dismissing the dialog.
 */
package net.raltenix.midi_controller

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import net.raltenix.midi_controller.utils.FragmentsUtils
import net.raltenix.midi_controller.utils.MainActivityInAppUtils

class PurchaseDialogFragment : DialogFragment() {

    private var mMessage: String? = null

    private var mActivity: MainActivity? = null

    private var mPurchaseInfoMainLayout: LinearLayout? = null

    private var mRootView: View? = null

    private var mDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast target is nullable, so a detached fragment gives null, but a host of another
        // activity type throws ClassCastException.
        mActivity = activity as MainActivity?
        arguments?.let {
            mMessage = it.getString(ARG_MESSAGE)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = View.inflate(activity, R.layout.dialog_fragment_purchase, null)
        // Kept so onStart can look up child views after the dialog has been built.
        mRootView = inflater
        builder.setView(inflater)
        mDialog = builder.create()
        mDialog?.setTitle(R.string.premium)

        mPurchaseInfoMainLayout = mRootView?.findViewById(R.id.purchaseInfoMainLayout)

        // The non-null assertion holds because builder.create() assigned mDialog two lines above.
        return mDialog!!
    }

    /**
     * onStart runs after onCreateDialog, so mRootView is set by now; it runs again on every start
     * and replaces the listeners each time.
     */
    override fun onStart() {
        super.onStart()
        //Work on infos TextView
        var infosTextView: TextView? = mRootView?.findViewById(R.id.purchaseInfoTextView)
        infosTextView?.text = mMessage

        val purchaseButton = mRootView?.findViewById<Button>(R.id.purchaseButton)
        purchaseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Billing starts directly only when the activity exists and its product list is
                // non-empty, and then it always uses the product at index 0.
                if (mActivity != null && mActivity?.inAppBillingProducts != null && !mActivity!!.inAppBillingProducts!!.isEmpty()) {
                    MainActivityInAppUtils.showInAppBillingRequest(mActivity, mActivity?.billingClient,
                            mActivity?.inAppBillingProducts?.get(0)?.skuDetails)
                } else {
                    // Otherwise the products are requested, and the callback hands them to the
                    // activity's productsLoaded, showing the error text first when the code is 6.
                    MainActivityInAppUtils.requestInAppProducts(mActivity, mActivity?.billingClient, object : MainActivityInAppUtils.ProductsLoadedListener {
                        override fun productsLoaded(responseCode: Int, errorMessage: String, products: MutableList<MainActivityInAppUtils.InAppBillingProduct>) {
                            // If the activity reference is null the callback does nothing, so the
                            // loaded products are dropped.
                            mActivity?.let {
                                // 6: generic billing error
                                if (responseCode == 6) {
                                    Toast.makeText(it, "Error " + errorMessage, Toast.LENGTH_LONG).show()
                                }
                                MainActivityInAppUtils.productsLoaded(it, products)
                            }
                        }
                    })
                }
                // Runs in both branches as soon as the billing call returns, not from inside the
                // products callback.
                dismiss()
            }

        })
        if(purchaseButton != null) {
            purchaseButton.visibility = View.VISIBLE
        }

        var settingsButton = mRootView?.findViewById<Button>(R.id.settingsButton)
        settingsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FragmentsUtils.showDebugFragment(mActivity)
                dismiss()
            }
        })
        if(settingsButton != null) {
            settingsButton.visibility = View.GONE
        }

        var closeButton = mRootView?.findViewById<Button>(R.id.purchaseInfoCloseButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

    }

    companion object {
        private const val ARG_MESSAGE = "message"
        const val TAG = "purchase_dialog_fragment"

        /**
         * A null message is stored as is and later shows as empty text.
         */
        fun newInstance(message: String?) =
                PurchaseDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_MESSAGE, message)
                    }
                }
    }
}
