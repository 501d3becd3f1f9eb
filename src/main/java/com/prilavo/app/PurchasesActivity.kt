/*
 * Connects to Google Play Billing, lists one subscription product on request, and records whether
 * the user is subscribed. onCreate wires the list and the load button, then calls
 * setupBillingClient, which builds the client with this activity as its purchase listener and
 * starts an asynchronous connection. A tap queries product details only while the client is ready,
 * and the results go to a ProductsAdapter that shares the same client. Purchase updates arrive in
 * onPurchasesUpdated, which hands each purchase to handlePurchase. handlePurchase writes the
 * "subscribed" flag to the "snaps" preferences and acknowledges purchases not yet acknowledged.
 */
package com.prilavo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.android.billingclient.api.acknowledgePurchase
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementing PurchasesUpdatedListener lets setupBillingClient pass this activity to setListener,
 * so purchase results come back to onPurchasesUpdated.
 */
class PurchasesActivity : AppCompatActivity(),PurchasesUpdatedListener {

    lateinit var load_products_btn:TextView
    lateinit var products_recyclerview:RecyclerView
    lateinit var productsList: List<SkuDetails>
    /**
     * Assigned in setupBillingClient at the end of onCreate, and read later by the click handler,
     * displayProduct and handlePurchase.
     */
    lateinit var billingClient: BillingClient
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchases)

        products_recyclerview = findViewById(R.id.products_recyclerview)
        products_recyclerview.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)

        load_products_btn = findViewById(R.id.load_products_btn)

        load_products_btn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {

                // isReady is false until the connection started in setupBillingClient succeeds,
                // and again after a disconnect, so early taps only show a toast.
                if (billingClient.isReady)
                {
                    // Asks for the single id "product_more_snaps" as a subscription, so an in-app
                    // product with that id would not be returned.
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList("product_more_snaps"))
                        .setType(BillingClient.SkuType.SUBS)
                        .build()


                    billingClient.querySkuDetailsAsync(params, object :SkuDetailsResponseListener{
                        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            {
                                // Each successful query builds a new adapter, replacing whatever
                                // list was shown before.
                                displayProduct(skuDetailsList!!)
                            }
                            else{
                                Toast.makeText(this@PurchasesActivity,"Cannot query product", Toast.LENGTH_SHORT).show()
                            }
                        }

                    })

                }else{
                    Toast.makeText(this@PurchasesActivity,"Billing client not ready", Toast.LENGTH_SHORT).show()
                }
            }
        })

        //Establish connnection to Billing client
        setupBillingClient()

    }

    internal fun displayProduct(skuDetailsList: List<SkuDetails> ){

        // The adapter gets the shared billing client so that its rows can use the same connection.
        val productsAdapter = ProductsAdapter(skuDetailsList, this, billingClient)

        products_recyclerview.adapter = productsAdapter
    }

    private fun setupBillingClient() {
        // The billing library requires pending purchases to be enabled before the client is built.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The connection is asynchronous, and its outcome is reported only through the callbacks
        // below.
        billingClient.startConnection(object :BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                {
                    Toast.makeText(this@PurchasesActivity,"Connected", Toast.LENGTH_SHORT).show()
                }else{
                    // On failure the toast shows just the numeric response code.
                    Toast.makeText(this@PurchasesActivity,"" + billingResult.responseCode, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onBillingServiceDisconnected() {
                Toast.makeText(this@PurchasesActivity,"Disconnected", Toast.LENGTH_SHORT).show()
            }

        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any other result, such as a user cancellation, or a null list, is ignored and leaves the
        // stored flag unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null){
            for (purchase in purchases){
                // handlePurchase suspends, so each purchase gets its own coroutine and is handled
                // independently.
                GlobalScope.launch {
                    handlePurchase(purchase)
                }
            }
        }
    }

    suspend fun handlePurchase(purchase: Purchase) {
        // Pending or unspecified purchases store "No", so only a completed purchase marks the user
        // as subscribed.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED){

            val prefsubscribe:SharedPreferences = getSharedPreferences("snaps",Context.MODE_PRIVATE)
            val subscribeEditor: SharedPreferences.Editor = prefsubscribe.edit()
            subscribeEditor.putString("subscribed", "No")
            // apply() saves the change to disk asynchronously and does not report whether the
            // write succeeded.
            subscribeEditor.apply()
        }else{
            val prefsubscribe:SharedPreferences = getSharedPreferences("snaps",Context.MODE_PRIVATE)
            val subscribeEditor: SharedPreferences.Editor = prefsubscribe.edit()
            subscribeEditor.putString("subscribed", "Yes")
            subscribeEditor.apply()

            //Acknowlede purchase
            if (!purchase.isAcknowledged){
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)

                // The suspending acknowledgePurchase extension runs on the IO dispatcher, and this
                // coroutine waits until Play returns the result.
                val ackPurchaseResult = withContext(Dispatchers.IO){

                    //Notify Billing library that you have granted the user access to the purchased item and acknowledge purchase
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                }
            }
        }
    }



}
