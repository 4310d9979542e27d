/*
 * Feeds a RecyclerView of diagnostics rows from the items list, giving Header items view type 2
 * and all others type 1. onCreateViewHolder inflates a layout for each type, and onBindViewHolder
 * recomputes the type to cast the holder, passing the click listener only to check rows. The type
 * codes must match across all three methods.
 */
package com.veldevan.mamba.com.scope.mamba.diagnostics.views

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.mamba.R

class DiagnosticsListAdapter(
    var items: ArrayList<DiagnosticsItem>,
    private val itemClickListener: DiagnosticsItemListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_diagnostics, parent, false)
            DiagnosticsListViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_diagnostics_header, parent, false)
            DiagnosticsHeaderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (getItemViewType(position)) {
            1 -> {
                val diagnosticsListViewHolder = holder as DiagnosticsListViewHolder
                diagnosticsListViewHolder.bind(item, itemClickListener)
            }

            2 -> {
                val diagnosticsHeaderViewHolder = holder as DiagnosticsHeaderViewHolder
                diagnosticsHeaderViewHolder.bind(item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(items[position].type == DiagnosticItemType.Header) {
            2
        } else {
            1
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
