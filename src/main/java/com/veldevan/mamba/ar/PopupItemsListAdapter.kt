/*
 * Backs a popup list of LocationItem rows. setData replaces the held items, each row shows the
 * item name, and a click on a row is passed to the PopupItemClickListener.
 */
package com.veldevan.mamba.ar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.veldevan.mamba.R
import com.veldevan.mamba.findMyCar.LocationItem

class PopupItemsListAdapter(private val clickListener: ARActivity.PopupItemClickListener) : BaseAdapter() {
    private val itemsList: MutableList<LocationItem> = mutableListOf()

    fun setData(list: List<LocationItem>) {
        // Copies the entries, so later changes to the passed list do not reach the adapter.
        this.itemsList.clear()
        this.itemsList.addAll(list)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.ar_list_item, null)

        val item = getItem(position)

        // Show the item name in the row
        val textView = view.findViewById<TextView>(R.id.text1)
        if (textView != null) {
            textView.text = item.itemName
        }

        // Set on every bind, because a reused convertView would otherwise report the item it
        // showed before.
        view.setOnClickListener {
            clickListener.onItemClicked(item)
        }

        return view
    }

    override fun getItem(position: Int): LocationItem = itemsList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = itemsList.size
}
