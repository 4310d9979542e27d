/*
 * Shows a two-tab screen whose tabs swap a fresh DiagnosticsFragment or BeaconPairFragment into
 * tabContentLayout. onCreate builds both tabs from the shared tab layout and tags each with a TAB_
 * constant. It then registers a listener that maps the tag to a fragment and switches the title
 * font between regular and bold. The listener is added after the tabs, so initContent fills the
 * content and bolds the title for the tab selected at start.
 */
package com.veldevan.mamba.diagnostics

import android.os.Bundle
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.OldActionBarActivity
import com.veldevan.mamba.R
import kotlinx.android.synthetic.main.activity_diagnostics.*
import kotlinx.android.synthetic.main.tab.view.*

class DiagnosticsActivity : OldActionBarActivity() {

    companion object {
        const val DIAGNOSTICS_REQUEST = 401
        const val TAB_PARAMETERS = 1
        const val TAB_BEACON_PAIR = 2
    }

    override val contentLayoutResId = R.layout.activity_diagnostics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tags are read back in onTabSelected; the first tab added becomes the selected one.
        tabLayout.newTab().also {
            it.tag = TAB_PARAMETERS
            it.customView = layoutInflater.inflate(R.layout.tab, tabLayout, false).apply {
                titleView.text = getString(R.string.diagnostics_selection_title)
                iconView.setImageResource(R.drawable.ic_diagnostics_tab)
            }
            tabLayout.addTab(it)
        }
        tabLayout.newTab().also {
            it.tag = TAB_BEACON_PAIR
            it.customView = layoutInflater.inflate(R.layout.tab, tabLayout, false).apply {
                titleView.text = getString(R.string.beacon_pair_selection_title)
                iconView.setImageResource(R.drawable.ic_beacon_pair_tab)
            }
            tabLayout.addTab(it)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Empty, so tapping the current tab keeps the fragment already shown.
            override fun onTabReselected(tab: TabLayout.Tab) {
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.customView?.titleView?.let {
                    it.typeface = ResourcesCompat.getFont(it.context, R.font.achille)
                }
            }
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A new fragment instance is made on each switch, so state held by the previous
                // one is not carried over.
                when (tab.tag) {
                    TAB_PARAMETERS -> {
                        supportFragmentManager.beginTransaction().replace(R.id.tabContentLayout, DiagnosticsFragment()).commit()
                    }
                    TAB_BEACON_PAIR -> {
                        supportFragmentManager.beginTransaction().replace(R.id.tabContentLayout, BeaconPairFragment()).commit()
                    }
                }
                tab.customView?.titleView?.let {
                    it.typeface = ResourcesCompat.getFont(it.context, R.font.achille_bold)
                }
            }
        })
        initContent()
    }

    private fun initContent() {
        // Must match the TAB_PARAMETERS branch, since the first tab added is the one selected at
        // start.
        supportFragmentManager.beginTransaction().replace(R.id.tabContentLayout, DiagnosticsFragment()).commit()
        // Highlight the title of the initially selected tab
        tabLayout.getTabAt(tabLayout.selectedTabPosition)?.customView?.titleView?.let {
            it.typeface = ResourcesCompat.getFont(it.context, R.font.achille_bold)
        }
    }

}
