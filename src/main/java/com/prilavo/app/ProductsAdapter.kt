/*
 * Lists billing SKU details in a RecyclerView, inflating one row per entry and showing its title.
 * Tapping a row builds billing flow parameters from that row's SkuDetails. It then launches the
 * purchase flow through the supplied BillingClient, on the supplied PurchasesActivity.
 */
package com.prilavo.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

class ProductsAdapter(val productsList: List<SkuDetails>, var purchasesActivity: PurchasesActivity,
var billingClient: BillingClient): RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleName: TextView = itemView.findViewById(R.id.product_item_txt)
        val itemV: View = itemView
        init {
            // Placeholder listener; the real one is set in onBindViewHolder
            itemView.setOnClickListener {

            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.product_item_layout, parent, false)
        )

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val currentItem = productsList[position]
        val productNameTxt = holder.itemView.findViewById<TextView>(R.id.product_item_txt)
        productNameTxt.text = currentItem.title
        // Setting the listener on every bind means a recycled row launches billing for the item it
        // currently shows, not one it showed before.
        holder.itemView.setOnClickListener {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(currentItem).build()
            billingClient.launchBillingFlow(purchasesActivity, billingFlowParams)
        }
    }

    /**
     * The row count follows the list size, so an empty list shows no rows.
     */
    override fun getItemCount() = productsList.size
}
