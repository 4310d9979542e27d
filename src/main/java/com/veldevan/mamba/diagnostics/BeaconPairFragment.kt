/*
 * Lists scanned beacons and lets the user pair an unpaired one after confirming in a dialog.
 * Scanning starts in onStart, but only once the view model's linked-beacon invalidation calls
 * back, and stops in onStop. The beacon list and progress flag arrive as LiveData from the view
 * model and drive the list adapter and the progress overlay. A pair click opens a confirm dialog
 * whose tag carries the beacon's MAC address, and the yes callback splits that tag back apart to
 * ask the view model to pair.
 */
package com.veldevan.mamba.diagnostics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.dialog.ConfirmDialog

class BeaconPairFragment : AbsFragment(), ConfirmDialog.Listener {

    private val viewModel: BeaconPairViewModel by viewModels()

    companion object {
        private const val DLG_PAIR_BEACON = "DLG_PAIR_BEACON"
        // Joins dialog id and MAC in the tag and is split on in onConfirmYesClicked, so the dialog
        // id must not contain it.
        private const val DLG_PAIR_BEACON_TAG_SEPARATOR = "+"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_beacon_pair, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        connectViewModel()
    }

    override fun onStart() {
        super.onStart()
        // startScan is passed as the callback, so scanning begins only when invalidateLinkedBeacon
        // invokes it, not directly on start.
        viewModel.invalidateLinkedBeacon {
            viewModel.startScan()
        }
    }

    override fun onStop() {
        super.onStop()
        viewModel.stopScan()
    }

    private fun connectViewModel() {
        // Every emission builds a new adapter over the whole list rather than updating rows in
        // place.
        viewModel.beacons.observe(viewLifecycleOwner, Observer { beacons ->
            val v = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            v.adapter = BeaconsAdapter(beacons)
        })

        viewModel.inProgress.observe(viewLifecycleOwner, Observer { inProgress ->
            val v = requireView().findViewById<FrameLayout>(R.id.progressView)
            v.isVisible = inProgress
        })
    }

    // Dialog tags have the form "<dialog id>+<beacon MAC address>"
    override fun onConfirmYesClicked(dlgTag: String?) {
        if (dlgTag == null) return
        // For example, "DLG_PAIR_BEACON+AA" splits into ["DLG_PAIR_BEACON", "AA"], and tokens[1]
        // is passed as the MAC; a tag with any other first token matches no branch and nothing
        // happens.
        val tokens = dlgTag.split(DLG_PAIR_BEACON_TAG_SEPARATOR)
        when(tokens[0]) {
            DLG_PAIR_BEACON -> {
                viewModel.pairBeacon(tokens[1])
            }
        }
    }


    private inner class BeaconsAdapter(private val items: List<ScpBeacon>) :
        RecyclerView.Adapter<BeaconViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeaconViewHolder {
            val view = layoutInflater.inflate(R.layout.item_beacon_pair, parent, false)
            return BeaconViewHolder(view)
        }

        override fun onBindViewHolder(holder: BeaconViewHolder, position: Int) {
            return holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    inner class BeaconViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation throw if item_beacon_pair lacks any of these four views.
         */
        private val macView = itemView.findViewById<TextView>(R.id.macView)!!
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionView)!!
        private val iconView = itemView.findViewById<ImageView>(R.id.iconView)!!
        private val pairButton = itemView.findViewById<TextView>(R.id.pairButton)!!

        fun bind(beacon: ScpBeacon) {
            macView.text = beacon.macAddress
            pairButton.setOnClickListener {
                // Paired beacons keep a click listener that shows nothing, so only unpaired ones
                // open the confirm dialog.
                if (beacon.paired.not()) {
                    ConfirmDialog.show(
                        this@BeaconPairFragment,
                        DLG_PAIR_BEACON + DLG_PAIR_BEACON_TAG_SEPARATOR + beacon.macAddress,
                        msg = getString(R.string.dialog_pair_beacon_msg, beacon.macAddress)
                    )
                }
            }

            // Connected is checked before paired, so a connected beacon gets connected styling
            // whatever its paired flag says. Each branch sets the tints, description visibility
            // and button text, so a recycled holder keeps nothing from the beacon it showed
            // before.
            if (viewModel.isBeaconConnected(beacon)) {
                val color = ContextCompat.getColorStateList(requireContext(), R.color.beacon_pair_connected)
                iconView.imageTintList = color
                pairButton.backgroundTintList = color
                descriptionView.isGone = true
                pairButton.setText(R.string.beacon_pair_connected)
            }
            else if (beacon.paired) {
                val color = ContextCompat.getColorStateList(requireContext(), R.color.beacon_pair_not_connected)
                iconView.imageTintList = color
                pairButton.backgroundTintList = color
                descriptionView.isVisible = true
                descriptionView.setText(R.string.beacon_pair_not_connected_description)
                pairButton.setText(R.string.beacon_pair_not_connected)
            }
            else {
                val color = ContextCompat.getColorStateList(requireContext(), R.color.beacon_pair_unknown)
                iconView.imageTintList = color
                pairButton.backgroundTintList = color
                descriptionView.isVisible = true
                descriptionView.setText(R.string.beacon_pair_connect_description)
                pairButton.setText(R.string.beacon_pair_connect)
            }
        }
    }
}
