/*
 * Lists the main menu entries in declaration order; each pairs a string resource for its title
 * with a drawable resource for its icon.
 */
package com.veldevan.mamba.models

import com.veldevan.mamba.R

enum class MainMenuItem(
    var titleResource: Int,
    var iconResource: Int
) {
    ACCOUNT(R.string.account_item_title, R.drawable.ic_macif_profile),
    FAQ(R.string.faq_item_title, R.drawable.ic_macif_faq),
    FEEDBACK(R.string.feedback_title, R.drawable.ic_macif_feedback),
    INFO(R.string.info_item_title, R.drawable.ic_macif_info),
    LEGAL(R.string.legal_item_title, R.drawable.ic_macif_legal),
    /**
     * Uses the same icon drawable as INFO, so only the title tells these two entries apart.
     */
    DATA_PROTECTION(R.string.data_protection_title, R.drawable.ic_macif_info),
    DIAGNOSTICS(R.string.diagnostics_item_title, R.drawable.ic_diagnostics_menu_icon),
    CONSENTS(R.string.consents_item_title, R.drawable.ic_macif_cookies)
}
