/*
 * Shows a list of FaqItem entries as rows with the question as title and the answer as content.
 * The adapter fills both texts when a row is bound. Each view holder keeps its own expanded flag
 * and toggles the content and arrow when its row is tapped.
 */
package com.talvatix.streaming

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class FaqAdapter(private val faqItems: ArrayList<FaqItem>) : RecyclerView.Adapter<FaqAdapter.FaqItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.faq_item, parent, false
        )
        return FaqItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: FaqItemViewHolder, position: Int) {
        val faqItem = faqItems[position]
        // Both views are looked up by id on every bind, not cached in the holder.
        val title: TextView = holder.itemView.findViewById(R.id.faq_item_title)
        val content: TextView = holder.itemView.findViewById(R.id.faq_item_content)

        title.text = faqItem.question
        content.text = faqItem.answer
    }

    override fun getItemCount(): Int {
        return faqItems.size
    }

    class FaqItemViewHolder(view: View) : RecyclerView.ViewHolder(view){
        /**
         * This flag belongs to the holder rather than to a FaqItem. onBindViewHolder changes
         * neither the flag nor the content visibility.
         */
        private var expanded = false
        /**
         * Nullable because the layout may lack these ids. The listener uses safe calls, so a
         * missing view is skipped.
         */
        private val content: TextView? = itemView.findViewById(R.id.faq_item_content)
        private val arrow: ImageView? = itemView.findViewById(R.id.faq_item_arrow)

        init {
            // Each tap flips between two states. Collapsed hides the content and leaves the arrow
            // at 0 degrees; expanded shows the content and turns the arrow to 90 degrees.
            itemView.setOnClickListener {
                if (expanded) {
                    content?.visibility = View.GONE
                    arrow?.rotation = 0f
                    expanded = false
                } else {
                    content?.visibility = View.VISIBLE
                    arrow?.rotation = 90f
                    expanded = true
                }
            }
        }
    }

}
