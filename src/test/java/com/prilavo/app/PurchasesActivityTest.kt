/*
 * Robolectric tests for PurchasesActivity's billing. They cover the connection toast on open, the
 * product list or the toast explaining why it is empty, the billing flow launched by tapping an
 * item, and how purchase updates set "subscribed" in the "snaps" preferences and acknowledge new
 * purchases. A RecordingClient is installed on activity.billingClient after opening, so tests can
 * count flows and acknowledgements and force a failed product query.
 */
package com.prilavo.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchasesActivityTest {

    /** Records what the app asks of the billing stand-in; the purchases it hands in are made here, in the tests. */
    class RecordingClient(listener: PurchasesActivity, private val queryAnswer: Int = BillingClient.BillingResponseCode.OK) : BillingClient(listener) {
        /**
         * Each BillingFlowParams passed to launchBillingFlow, added after super returns.
         */
        val flows = mutableListOf<BillingFlowParams>()
        /**
         * Counts acknowledgePurchase calls, and is raised before delegating to super.
         */
        var acknowledged = 0

        /**
         * Any queryAnswer other than OK skips super and answers the listener at once with that
         * code and a null list, which is how a failed product query is produced.
         */
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            if (queryAnswer == BillingClient.BillingResponseCode.OK) super.querySkuDetailsAsync(params, listener)
            else listener.onSkuDetailsResponse(BillingResult(queryAnswer), null)

        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = super.launchBillingFlow(activity, params).also { flows += params }

        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
            acknowledged++
            super.acknowledgePurchase(params, listener)
        }
    }

    private fun open() = Robolectric.buildActivity(PurchasesActivity::class.java).setup().get()

    /**
     * Starts the connection with a listener that ignores both callbacks, then installs the client
     * so later product loads go through it.
     */
    private fun connected(activity: PurchasesActivity, client: RecordingClient) = client.also {
        it.startConnection(object : com.android.billingclient.api.BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })
        activity.billingClient = it
    }

    private fun loadProducts(activity: PurchasesActivity): RecyclerView {
        activity.findViewById<View>(R.id.load_products_btn).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.products_recyclerview)
        // Measured and laid out by hand at 480×800, so that getChildAt(0) finds a bound child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list
    }

    /**
     * A null result means the activity has not stored a subscribed value at all.
     */
    private fun subscribed(activity: Activity) = activity.getSharedPreferences("snaps", Context.MODE_PRIVATE).getString("subscribed", null)

    @Test
    fun connectsToBilling() {
        open()
        assertEquals("Connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listsTheSubscriptionOrToastsWhyNot() {
        val activity = open()
        val list = loadProducts(activity)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Product more snaps", list.getChildAt(0).findViewById<TextView>(R.id.product_item_txt).text)

        // A freshly built client that was never connected, so loading products must report that it
        // is not ready.
        activity.billingClient = BillingClient.newBuilder(activity).setListener(activity).enablePendingPurchases().build()
        loadProducts(activity)
        assertEquals("Billing client not ready", ShadowToast.getTextOfLatestToast())

        connected(activity, RecordingClient(activity, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE))
        loadProducts(activity)
        assertEquals("Cannot query product", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAProductLaunchesItsBillingFlowWhichStaysUnpaid() {
        val activity = open()
        val client = connected(activity, RecordingClient(activity))
        loadProducts(activity).getChildAt(0).performClick()
        val sku = client.flows.single().skuDetails!!
        assertEquals("product_more_snaps" to BillingClient.SkuType.SUBS, sku.sku to sku.type)
        // Drains pending main-looper work so that anything posted after the flow has run before
        // subscribed is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, subscribed(activity))
    }

    @Test
    fun purchasedUpdateSubscribesAndAcknowledges() {
        val activity = open()
        val client = connected(activity, RecordingClient(activity))
        // A PURCHASED purchase that is not yet acknowledged; waitUntil idles the main looper until
        // the count reaches one.
        activity.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(Purchase(Purchase.PurchaseState.PURCHASED, "token", false)))
        waitUntil { client.acknowledged == 1 }
        assertEquals("Yes", subscribed(activity))
    }

    @Test
    fun handlePurchaseAcknowledgesOnlyNewPurchasesAndUnsubscribesOthers() = runBlocking {
        val activity = open()
        val client = connected(activity, RecordingClient(activity))
        activity.handlePurchase(Purchase(Purchase.PurchaseState.PURCHASED, "new", false))
        // An already acknowledged purchase leaves the count at one but still keeps subscribed at
        // "Yes".
        activity.handlePurchase(Purchase(Purchase.PurchaseState.PURCHASED, "known", true))
        assertEquals("Yes" to 1, subscribed(activity) to client.acknowledged)
        // A PENDING purchase turns subscribed to "No" and acknowledges nothing.
        activity.handlePurchase(Purchase(Purchase.PurchaseState.PENDING, "pending", false))
        assertEquals("No" to 1, subscribed(activity) to client.acknowledged)
    }
}
