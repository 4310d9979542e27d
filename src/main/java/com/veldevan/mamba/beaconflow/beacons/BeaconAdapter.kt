/*
 * Adapts a fixed list of BeaconView items to a spinner: the count and items come straight from the
 * list, ids are positions, and the closed spinner and its dropdown share the row built by getView.
 */
package com.veldevan.mamba.beaconflow.beacons

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.veldevan.mamba.R

/**
 * Spinner adapter of the scanned beacons: each row shows the MAC address, the minor id and the
 * licence plate.
 */
class BeaconAdapter(private val context: Context, private val beacons: List<BeaconView>) : BaseAdapter() {

    override fun getCount(): Int = beacons.size

    override fun getItem(position: Int): BeaconView = beacons[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused; a new one is inflated without being attached, as adapters
        // require.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_beacon_dropdown, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.beaconMacText).text = item.beacon.macAddress
        // The minor id text is always shown; a null plate is left out with its separator, giving
        // "12" instead of "12 - plate".
        view.findViewById<TextView>(R.id.beaconDetailsText).text =
                listOfNotNull(item.beacon.minorId.toString(), item.licensePlate).joinToString(" - ")
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            getView(position, convertView, parent)
}
