/*
 * Shows one portal Badge as a dialog: its image, the date it was achieved, name, description,
 * reputation and currency awards, and an overlay when it is not active. newInstance stores the
 * badge in the fragment arguments, onCreate reads it back into mBadge, and onCreateView binds
 * every view from mBadge. Because of this order, the dialog should be built through newInstance;
 * otherwise mBadge stays null and the views show no badge data. The OK button only dismisses the
 * dialog.
 */
package com.veldevan.mamba.gamification

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.veldevan.mamba.R
import com.veldevan.portalapiclient.models.Badge
import java.text.SimpleDateFormat
import java.util.Date

class BadgePopup : DialogFragment() {
    private lateinit var mBadgeDateView : TextView
    private lateinit var mBadgeImageView : ImageView
    private lateinit var mBadgeTitleView : TextView
    private lateinit var mBadgeDescriptionView : TextView
    private lateinit var mBadgeReputationView : TextView
    private lateinit var mBadgeCurrencyView: TextView
    private lateinit var mOkButton: View
    private lateinit var mBadgeOverlay: View
    /**
     * Null until onCreate reads the arguments, and still null if the fragment was created without
     * newInstance.
     */
    private var mBadge: Badge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments bundle is restored when the framework recreates the fragment, so the badge
        // survives recreation without separate saved state.
        arguments?.run {
            mBadge = getParcelable(PARAM_BADGE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.item_badge_dialog, container, false)

        mBadgeDateView = view.findViewById(R.id.date_achieved)
        mBadgeImageView = view.findViewById(R.id.badge_image)
        mBadgeTitleView = view.findViewById(R.id.badge_title)
        mBadgeDescriptionView = view.findViewById(R.id.badge_description)
        mBadgeReputationView = view.findViewById(R.id.reputation_text)
        mBadgeCurrencyView = view.findViewById(R.id.currency_text)
        mOkButton = view.findViewById(R.id.ok_button)
        mBadgeOverlay = view.findViewById(R.id.badge_overlay)

        // The load is skipped when the URL is null or empty, so the image view keeps whatever its
        // layout defines.
        if (!TextUtils.isEmpty(mBadge?.badgeImageUrl)) {
            Glide.with(requireContext()).load(mBadge?.badgeImageUrl)
                .into(mBadgeImageView)
        }

        // When the badge has no creation date, formatDate returns null and the date view's
        // visibility is left as the layout sets it.
        val formattedDate = formatDate(mBadge?.dateCreatedUtc?.toDate())
        formattedDate?.run {
            mBadgeDateView.text = getString(R.string.achieved_at, this)
            mBadgeDateView.visibility = View.VISIBLE
        }
        mBadgeTitleView.text = mBadge?.badgeName
        mBadgeDescriptionView.text = mBadge?.descriptionFull
        mBadgeReputationView.text = mBadge?.experiencePointAmountAwarded.toString()
        mBadgeCurrencyView.text = mBadge?.currencyAmountAwarded.toString()

        // The check is an exact, case-sensitive match, and a null badge counts as not active, so
        // the overlay is shown.
        val isActivated = mBadge?.status == "Active"
        mBadgeOverlay.visibility = if(isActivated) View.GONE else View.VISIBLE

        mOkButton.setOnClickListener {
            dismiss()
        }

        return view
    }

    companion object {
        private const val PARAM_BADGE: String = "badge"

        private fun formatDate(unformattedDate: Date?): String? {
            return if (unformattedDate != null) {
                // The pattern has no year and uses the default locale and time zone; for example,
                // 3 March at 14:05 local time formats as "03 Mar 14:05" in an English locale.
                val formatter = SimpleDateFormat("dd MMM HH:mm")
                formatter.format(unformattedDate)
            } else {
                null
            }
        }

        /**
         * Use this instead of the constructor so the badge reaches onCreate through the arguments
         * bundle.
         */
        fun newInstance(badge: Badge): BadgePopup {
            val fragment = BadgePopup()

            val args = Bundle().apply {
                putParcelable(PARAM_BADGE, badge)
            }

            fragment.arguments = args

            return fragment
        }
    }

}
