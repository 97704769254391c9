/*
 * Connects Play Billing to the main activity and copies the premium state into a shared
 * preference, which isPremiumEnable reads back. setupInApp connects and, once the client is ready,
 * syncs the preference with the owned purchases. New purchases from launchBillingFlow arrive in
 * the builder's listener. Both routes go through handlePurchase, which acknowledges premium
 * purchases and only then turns premium on. requestInAppProducts fetches the premium product
 * details, and productsLoaded stores them and updates the purchase button.
 */
package net.raltenix.midi_controller.utils

import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import net.raltenix.midi_controller.MainActivity
import net.raltenix.midi_controller.R

/**
 * In-app purchase of the premium features (Play Billing 4). Premium is stored in the preferences only from an
 * acknowledged purchase of the premium product.
 */
object MainActivityInAppUtils {

    const val PREMIUM_SKU = "premium"

    class InAppBillingProduct(val skuDetails: SkuDetails?)

    interface ProductsLoadedListener {
        fun productsLoaded(responseCode: Int, errorMessage: String, products: MutableList<InAppBillingProduct>)
    }

    fun setupInApp(activity: MainActivity): BillingClient? {
        val appContext = activity.applicationContext
        // Purchase updates, such as the result of showInAppBillingRequest, land here; results
        // other than OK, such as a user cancel, are ignored.
        val billingClient = BillingClient.newBuilder(activity)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases?.forEach { handlePurchase(activity, it) }
                }
            }
            .enablePendingPurchases()
            .build()
        // The client is returned before this connection completes, so callers must check isReady,
        // as requestInAppProducts does.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases ->
                        val premium = purchases.any {
                            it.skus.contains(PREMIUM_SKU) && it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged
                        }
                        setPremiumEnable(appContext, premium)
                        // Unacknowledged purchases go through handlePurchase, which turns premium
                        // on only after the acknowledgement succeeds.
                        purchases.filter { !it.isAcknowledged }.forEach { handlePurchase(activity, it) }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
        return billingClient
    }

    private fun handlePurchase(activity: MainActivity, purchase: Purchase) {
        // Pending purchases and other products are ignored.
        if (!purchase.skus.contains(PREMIUM_SKU) || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val appContext = activity.applicationContext
        if (purchase.isAcknowledged) {
            setPremiumEnable(appContext, true)
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // Uses the client stored on the activity. When that client is null, the acknowledgement is
        // skipped and premium is not set here.
        activity.billingClient?.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                setPremiumEnable(appContext, true)
            }
        }
    }

    private fun setPremiumEnable(context: android.content.Context, enable: Boolean) {
        // apply writes in the background, but the preferences in memory return the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.prefs_iab_premium_enable), enable).apply()
    }

    fun isPremiumEnable(activity: MainActivity?): Boolean {
        if (activity == null) return false
        // Defaults to false until a purchase has been confirmed.
        return PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(activity.getString(R.string.prefs_iab_premium_enable), false)
    }

    fun requestInAppProducts(activity: MainActivity?, billingClient: BillingClient?, listener: ProductsLoadedListener) {
        if (activity == null || billingClient == null || !billingClient.isReady) {
            // Reports failure through the listener instead of returning it, with an empty list,
            // and with an empty message when there is no activity.
            listener.productsLoaded(BillingClient.BillingResponseCode.ERROR,
                activity?.getString(R.string.billing_unavailable) ?: "", ArrayList())
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(PREMIUM_SKU)).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            val products: MutableList<InAppBillingProduct> = ArrayList()
            // A null details list gives an empty product list, and the billing result is still
            // passed on.
            skuDetailsList?.forEach { products.add(InAppBillingProduct(it)) }
            listener.productsLoaded(billingResult.responseCode, billingResult.debugMessage, products)
        }
    }

    fun productsLoaded(activity: MainActivity, products: MutableList<InAppBillingProduct>) {
        activity.inAppBillingProducts = products
        MainActivityDrawerHelper.showHidePurchaseButton(activity)
    }

    fun showInAppBillingRequest(activity: MainActivity?, billingClient: BillingClient?, skuDetails: SkuDetails?) {
        if (activity == null || billingClient == null || skuDetails == null) return
        // The outcome is not returned here; it arrives in the purchases listener set in
        // setupInApp.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
    }
}
