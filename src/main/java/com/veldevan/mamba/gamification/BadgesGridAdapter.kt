/*
 * Drives a RecyclerView grid of reward badges from the rewards list, which updateData and
 * clearList replace before refreshing the whole grid. getItemCount pads the count up to a multiple
 * of columnCount. onBindViewHolder renders positions beyond the list as empty cells that cannot be
 * clicked. Real cells load their image through the portal client and send taps to
 * badgeClickListener.
 */
package com.veldevan.mamba.gamification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.mamba.R
import com.veldevan.portalapiclient.PortalApiClient

/**
 * columnCount must not be zero, because getItemCount divides by it and would throw
 * ArithmeticException.
 */
class BadgesGridAdapter(private val badgeClickListener: BadgeClickListener, private val columnCount: Int) :
    RecyclerView.Adapter<BadgesGridAdapter.BadgeViewHolder>() {
    /**
     * Public and mutable, so edits made directly are not shown until the adapter is notified.
     */
    val rewards = ArrayList<RewardBadgeView>()

    class BadgeViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val badgeImage: ImageView = itemView.findViewById(R.id.badge_image)
        val badgeFlag: View = itemView.findViewById(R.id.badge_flag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BadgeViewHolder {
        return BadgeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_grid_badge, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BadgeViewHolder, position: Int) {
        if(position < rewards.size) {
            val reward = rewards[position]
            // Badges in any state other than EARNED are drawn at 35% opacity.
            if (reward.state == STATE.EARNED) {
                holder.badgeImage.alpha = 1f
            } else {
                holder.badgeImage.alpha = 0.35f
            }

            // Visibility is restored because a recycled holder may last have been a padding cell,
            // which hides the image.
            holder.badgeImage.visibility = View.VISIBLE

            Glide.with(holder.itemView.context)
                .load(PortalApiClient.getInstance().getGZoneImageUrl(reward.imageId, null))
                .apply(RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder))
                .error(R.drawable.placeholder)
                .into(holder.badgeImage)


            holder.itemView.setOnClickListener { badgeClickListener.onBadgeClicked(reward) }
        }
        else {
            // Clearing cancels any pending Glide load, so a late image cannot appear in a recycled
            // padding cell.
            Glide.with(holder.itemView.context).clear(holder.badgeImage)
            holder.badgeImage.visibility = View.GONE
            holder.badgeFlag.visibility = View.GONE
            holder.itemView.setOnClickListener(null)
        }

    }

    // Pads the count so the last grid row is always full
    override fun getItemCount(): Int {
        // For example, with 7 rewards and 3 columns, 7 rem 3 is 1, so diff is 2 and the count is
        // 9; with 6 rewards, the remainder is 0 and the count stays 6.
        val invalidCount = rewards.size.rem(columnCount)

        val diff = if(invalidCount > 0) {
            columnCount - invalidCount
        }

        else {
            0
        }

        return rewards.size + diff
    }

    fun updateData(rewardsContent: List<RewardBadgeView>) {
        rewards.clear()
        rewards.addAll(rewardsContent)
        notifyDataSetChanged()
    }

    fun clearList() {
        rewards.clear()
        notifyDataSetChanged()
    }

}
