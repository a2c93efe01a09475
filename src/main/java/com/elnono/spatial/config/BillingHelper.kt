/*
 * Wraps the Play Billing client in a single shared instance that connects to the store, looks up
 * the subscription's product details, starts purchases, and turns verified purchases into a stored
 * licence flag. startBilling builds the client and connects, and onBillingSetupFinished then
 * queries product details and existing purchases. Both queryPurchases and onPurchasesUpdated feed
 * processPurchases, which keeps purchased items whose signature checks out and then consumes or
 * acknowledges them. A successful acknowledgement of the subscription writes an encrypted marker
 * to preferences and sets Config.enabled, and refreshLicenceStatus reads that marker back when the
 * store cannot be reached.
 */
package com.elnono.spatial.config

import android.app.Activity
import android.app.Application
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.utilities.AesCrypto
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.elnono.spatial.utilities.Licensing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BillingHelper private constructor(private val application: Application) :
    PurchasesUpdatedListener,
    BillingClientStateListener {

    companion object factory {
        /**
         * The first null check skips locking once an instance exists, and the second, inside
         * synchronized, stops two threads from both constructing one. The application passed on
         * later calls is ignored.
         */
        fun getOrCreate(application: Application): BillingHelper {
            return instance ?: synchronized(this) {
                instance ?: BillingHelper(application).also { instance = it }
            }
        }

        private var instance: BillingHelper? = null
    }

    /**
     * Set only in initBillingClient, so most calls made before startBilling fall through the safe
     * calls and do nothing.
     */
    private var billingClient: BillingClient? = null
    /**
     * inAppSkus and consumableSkus are empty, so the in-app details query asks for no SKUs and
     * processPurchases sends every verified purchase down the acknowledge path.
     */
    object SkuLists {
        val inAppSkus = listOf<String>()
        val consumableSkus = listOf<String>()
        val subscriptionSkus = listOf("mapit_spatial_pro_subscription")

    }

    /**
     * Cached by querySkuDetails when the subscription's details arrive, so purchaseSubscription
     * can start the flow without a second query.
     */
    var selectedSkuDetails: SkuDetails? = null

    /**
     * Consuming lets the same SKU be bought again; response code 0 (OK) passes the purchase to
     * launchEmptyJob, and any other code is only logged.
     */
    private fun handleConsumablePurchasesAsync(purchases: List<Purchase>) {
        Log.d("BillingHelper", "handleConsumablePurchasesAsync called")
        for (purchase in purchases) {
            Log.d("BillingHelper", "handleConsumablePurchasesAsync foreach it is $purchase")
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient?.consumeAsync(params.build()) { billingResult, _ ->
                when (billingResult.responseCode) {
                    0 -> {
                        launchEmptyJob(purchase)
                    }
                    else -> {
                        Log.w("BillingHelper", billingResult.debugMessage)
                    }
                }
            }
        }
    }

    /**
     * Code 0 (OK) hands the purchase to launchLicenseUnlock, which is where the licence marker
     * gets written; failures are only logged, so the licence stays unset until purchases are
     * queried again.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: List<Purchase>) {
        nonConsumables.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            billingClient?.acknowledgePurchase(params.build()) { billingResult ->
                when (billingResult.responseCode) {
                    0 -> {
                        launchLicenseUnlock(purchase)
                    }
                    else -> {
                        Log.d("BillingHelper", "acknowledgeNonConsumablePurchasesAsync response is "+billingResult.debugMessage)
                    }
                }
            }
        }
    }

    private fun initBillingClient() {
        // enablePendingPurchases must be called before build, and registering this as the listener
        // routes results of launchBillingFlow to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectToPlayBilling()
    }

    /**
     * Runs on a new IO scope that nothing cancels and returns its Job. For example, given a
     * purchased item with a good signature, a pending one and a purchased one with a bad
     * signature, only the first is kept and, as its SKU is not consumable, it is acknowledged.
     */
    private fun processPurchases(allPurchases: Set<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            Log.d("BillingHelper", "processPurchases called")
            val validPurchases = HashSet<Purchase>(allPurchases.size)

            Log.d("BillingHelper", "processPurchases newBatch content $allPurchases")
            allPurchases.forEach { purchase ->
                if (purchase.purchaseState == 1) {
                    if (verifyPurchase(purchase = purchase)) {
                        validPurchases.add(purchase)
                    }
                } else if (purchase.purchaseState == 2) {
                    Log.d("BillingHelper", "Received a pending purchase of SKU: ${purchase.sku}")
                }
            }

            val consumables = mutableListOf<Purchase>()
            val nonConsumables = mutableListOf<Purchase>()
            validPurchases.forEach { purchase ->
                if (SkuLists.consumableSkus.contains(purchase.sku)) {
                    consumables.add(purchase)
                } else {
                    nonConsumables.add(purchase)
                }
            }

            Log.d("BillingHelper", "processPurchases consumables content $consumables")
            Log.d("BillingHelper", "processPurchases non-consumables content $nonConsumables")
            handleConsumablePurchasesAsync(consumables)
            acknowledgeNonConsumablePurchasesAsync(nonConsumables)

        }

    /**
     * Checks the raw purchase JSON against its signature with the key from the appkey string
     * resource; false drops the purchase in processPurchases.
     */
    private fun verifyPurchase(purchase: Purchase): Boolean {
        val signatureBase64 = application.getString(R.string.appkey)
        val signedData = purchase.originalJson
        val signature = purchase.signature
        return Security.verifyPurchase(signatureBase64, signedData, signature)
    }

    fun endBilling() {
        billingClient?.endConnection()
        Log.d("BillingHelper", "endBilling")
    }

    fun startBilling() {
        Log.d("BillingHelper", "startBilling")
        initBillingClient()
    }

    /**
     * When purchase is true and the subscription's details come back, the billing flow starts at
     * once from MapitApp.accessors.selectedRow, which must be an Activity for the cast to succeed.
     */
    private fun querySkuDetails(skuType: String, skuList: List<String>, purchase: Boolean) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType)
        Log.d("BillingHelper", "querySkuDetailsAsync for $skuType")
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            billingResult.let {
                when (it.responseCode) {
                    0 -> {
                        skuDetailsList.orEmpty().forEach { item ->
                            CoroutineScope(Job() + Dispatchers.IO).launch {
                                // Only the subscription SKU is matched; details for any other SKU
                                // are ignored.
                                when(item.sku){
                                    "mapit_spatial_pro_subscription" -> {
                                        selectedSkuDetails = item
                                        if (purchase){
                                            val a = MapitApp.accessors.selectedRow as Activity
                                            launchBillingFlow(activity = a, skuDetails = item)
                                        }

                                    }
                                }

                            }
                        }
                    }
                    else -> Log.e("BillingHelper", it.debugMessage)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Code 0 is OK, 7 is ITEM_ALREADY_OWNED and -1 is SERVICE_DISCONNECTED. An already-owned
        // item triggers a fresh query so existing purchases go through processPurchases again,
        // while a disconnect only reconnects without retrying the purchase.
        when (billingResult.responseCode) {
            0 -> {
                purchases?.let {
                    processPurchases(allPurchases = purchases.toSet())
                }
            }
            7 -> {
                Log.d("BillingHelper", billingResult.debugMessage)
                queryPurchases()
            }
            -1 -> {
                connectToPlayBilling()
            }
            else -> Log.i("BillingHelper", billingResult.debugMessage)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Code 3 is BILLING_UNAVAILABLE; it and every other failure fall back to the licence
        // marker already stored, while success loads details and purchases.
        when (billingResult.responseCode) {
            0 -> {
                Log.d("BillingHelper", "onBillingSetupFinished successfully")
                // The BillingClient is ready. You can query purchases here.
                querySkuDetails(
                    skuType = "inapp",
                    skuList = SkuLists.inAppSkus,
                    purchase = false
                )
                querySkuDetails(
                    skuType = "subs",
                    skuList = SkuLists.subscriptionSkus,
                    purchase = false
                )
                queryPurchases()
            }
            3 -> {
                Log.d("BillingHelper", billingResult.debugMessage)
                refreshLicenceStatus()
            }
            else -> {
                Log.d("BillingHelper", billingResult.debugMessage)
                refreshLicenceStatus()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d("BillingHelper", "onBillingServiceDisconnected")
        // Reconnects immediately each time, with no delay or retry limit.
        connectToPlayBilling()
    }

    /**
     * Returns true only when it started a connection; the outcome arrives later in
     * onBillingSetupFinished.
     */
    private fun connectToPlayBilling(): Boolean {
        Log.d("BillingHelper", "connectToPlayBillingService")
        if (billingClient?.isReady!! == false) {
            billingClient?.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Offline, the stored marker is left as it is and only read back; online, purchases are read
     * with the synchronous query and processed in the background.
     */
    fun queryPurchases() {

        if (AppUtils.hasInternetConnection(application)) {
            Log.d("BillingHelper", "queryPurchasesAsync called")

            // Clearing the marker first means it is set again only if launchLicenseUnlock succeeds
            // for the subscription during this round.
            PreferenceStore.putStringPref(R.string.l_info, "")
            val purchases = HashSet<Purchase>()

            val result = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            Log.d("BillingHelper", "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}")
            result?.purchasesList?.let { purchases.addAll(it) }

            // Subscriptions are queried only when the feature check passes, so a false result
            // leaves just the in-app purchases to process.
            if (isSubscriptionSupported2()) {
                val skusResult = billingClient?.queryPurchases(BillingClient.SkuType.SUBS)
                skusResult?.purchasesList?.let { purchases.addAll(it) }
                Log.d("BillingHelper", "queryPurchasesAsync SUBS results: ${skusResult?.purchasesList?.size}")
            }
            processPurchases(purchases)
        } else {
            refreshLicenceStatus()
        }
    }

    private fun launchEmptyJob(purchase: Purchase) = CoroutineScope(Job() + Dispatchers.IO).launch {
    }

    /**
     * Only the first subscription SKU unlocks. The fixed marker is encrypted with pemKey and
     * stored, and refreshLicenceStatus later decrypts it and compares it with the same text.
     */
    private fun launchLicenseUnlock(purchase: Purchase) = CoroutineScope(Job() + Dispatchers.IO).launch {

    when (purchase.sku) {
        SkuLists.subscriptionSkus[0] -> {
            Log.e("Purchase", purchase.originalJson)
            val toy = AesCrypto.encryptString(
                "licence_ok",
                Licensing.LicenceManager.pemKey
            )
            PreferenceStore.putStringPref(R.string.l_info, toy)
            Config.enabled = true
        }

        else -> {}
    }

}

    fun purchaseSubscription(activity: Activity, code: Int){
        // Any other code makes the call do nothing. With cached details the flow starts directly;
        // otherwise querySkuDetails is run with purchase set to true so the flow starts once the
        // details arrive.
        if (code == 15051981){
            if (selectedSkuDetails != null){
                launchBillingFlow(activity =  activity, skuDetails = selectedSkuDetails!!)
            }
            else{
                querySkuDetails(
                    skuType = "subs",
                    skuList = SkuLists.subscriptionSkus,
                    purchase = true
                )
            }

        }
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The returned result is ignored; the purchase outcome arrives in onPurchasesUpdated.
        billingClient?.launchBillingFlow(activity, flowParams)
    }

    private fun isSubscriptionSupported2(): Boolean {
        // "subscriptions" is the subscriptions feature type. Code -1 triggers a reconnect but
        // still returns false, so subscriptions are skipped this round, and a null client also
        // gives false.
        val billingResult = billingClient?.isFeatureSupported("subscriptions")
        val result = billingResult?.responseCode
        when (result) {
            0 -> {
                return true
            }
            -1 -> {
                connectToPlayBilling()
            }
            else -> {
                Log.w("BillingHelper", "isSubscriptionSupported() error: ${billingResult?.debugMessage}")
            }
        }
        return false
    }

    private fun refreshLicenceStatus() {
        // An empty marker disables the licence, and a marker that decrypts to the expected text
        // enables it; a non-empty marker that decrypts to anything else leaves Config.enabled
        // unchanged.
        val t = PreferenceStore.getStringPref(R.string.l_info, "")
        if (t.isNotEmpty()) {
            val y = AesCrypto.decryptString(t, Licensing.LicenceManager.pemKey)
            if (y == "licence_ok") {
                Config.enabled = true
            }
        } else {
            Config.enabled = false
        }
    }
}
