/*
 * Shows a diagnostics header row, filling its title view from the item's payload.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.macif.drivers.R

class DiagnosticsHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleTextView: TextView = itemView.findViewById(R.id.title_textView)

    fun bind(item: DiagnosticsItem) {
        // A null payload leaves the earlier text, which may be a recycled row's title.
        val header = item.diagnosticObject as String?
        if (header != null) {
            titleTextView.text = header
        }
    }
}
