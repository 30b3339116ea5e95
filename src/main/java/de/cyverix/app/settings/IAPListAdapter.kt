/*
 * Lists the meeting's in-app contents as text rows, each with its title and price or a purchased
 * label, checking BillingStore on each bind. A tap passes the content's sku to
 * BillingStore.purchase, uses the boolean it returns for a toast, and rebinds the row so its
 * purchased state shows.
 */
package de.cyverix.app.settings

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import de.cyverix.app.R
import de.cyverix.app.common.dom.IAPContent
import de.cyverix.app.favorites.AdapterPositionClickListener
import de.cyverix.stubs.BillingStore

/** The meeting's in-app content with its price; a tap asks the store to sell it */
class IAPListAdapter(private val contents: List<IAPContent>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /** Buys the content at [position] from the store, or says that the store refused */
        @JvmStatic
        fun onItemClick(adapter: IAPListAdapter, position: Int, view: View) {
            val content = adapter.contents[position]
            // A false result from purchase gives the refused message.
            val text = if (BillingStore.purchase(content.sku)) R.string.iap_purchased else R.string.map_purchase_refused
            Toast.makeText(view.context, text, Toast.LENGTH_SHORT).show()
            // Rebinding runs onBindViewHolder again, which asks isPurchased afresh.
            adapter.notifyItemChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val content = contents[position]
        val view = holder.itemView as TextView
        // The purchased and unpurchased strings both take the title and the price as their
        // arguments.
        view.text = view.context.getString(
            if (BillingStore.isPurchased(content.sku)) R.string.iap_item_purchased else R.string.map_iap_item, content.title, content.price
        )
        // The position is captured at bind time and renewed on every bind.
        view.setOnClickListener(AdapterPositionClickListener(this, position, 1))
    }

    override fun getItemCount(): Int = contents.size
}
