package com.TelmeZo.app

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails

class PurchaseAdapter(
    private val list: List<SkuDetails>,
    val context: Context,
    private val onProductClicked: (SkuDetails) -> Unit
) : RecyclerView.Adapter<PurchaseAdapter.ViewHolder>() {
    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        //Creates a UI view for each product, acting as a button
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.purchase_item, parent, false) as TextView).apply {
            // Added once per created holder. adapterPosition is read at click time, so it follows
            // the holder's current row after recycling.
            textView.setOnClickListener {
                // The callback runs before productID and iapValue are updated, so inside it they
                // still hold the previous product's values.
                onProductClicked(list[adapterPosition]);
                productID = list[adapterPosition].title // When the button of a product is clicked, take it's title / ID and save it to a variable so we can reference it again later
                iapValue = list[adapterPosition].price
        } }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //Get the UI view that was previously created and set it's text to the price of the product it represents
        holder.textView.text = list[position].price
    }

    //Handle current UI item
    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
