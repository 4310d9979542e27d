/*
 * Hosts two custom tabs, trophies and community, and swaps the matching child fragment into the
 * content area when a tab is selected. Each tab carries an int tag that the selection listener
 * matches, and each switch builds a new fragment instance rather than reusing the earlier one.
 */
package com.veldevan.mamba.gamification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R

class DrivingProgressFragment: AbsFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.fragment_driving_progress, container, false)

        var tab: TabLayout.Tab = view!!.findViewById<TabLayout>(R.id.tab_layout).newTab()
        tab.tag = TAB_TROPHIES
        val layoutInflater = LayoutInflater.from(view.context)
        val tabTrophies = layoutInflater.inflate(R.layout.section_tab, null)
        tabTrophies.findViewById<TextView>(R.id.tv_title).text = getString(R.string.driving_progress_trophies_tab)
        tab.customView = tabTrophies
        view!!.findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        tab = view!!.findViewById<TabLayout>(R.id.tab_layout).newTab()
        tab.tag = TAB_COMMUNITY
        val tabInflater = LayoutInflater.from(view!!.context)
        val tabCommunity = tabInflater.inflate(R.layout.section_tab, null)
        tabCommunity.findViewById<TextView>(R.id.tv_title).text = getString(R.string.driving_progress_community_tab)
        // Only the second tab shows the divider from the shared tab layout.
        tabCommunity.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        tab.customView = tabCommunity
        view!!.findViewById<TabLayout>(R.id.tab_layout).addTab(tab)

        // The listener is registered only after both tabs are added, so the first tab's automatic
        // selection never reaches it; this line supplies the trophies content for that starting
        // state.
        childFragmentManager.beginTransaction().replace(R.id.content_layout, TrophiesCabinetFragment()).commit()

        view!!.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.tag) {
                    TAB_TROPHIES -> {
                        childFragmentManager.beginTransaction().replace(R.id.content_layout, TrophiesCabinetFragment()).commit()
                    }

                    TAB_COMMUNITY -> {
                        childFragmentManager.beginTransaction().replace(R.id.content_layout, CommunityFragment()).commit()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })

        return view
    }

    companion object {
        /**
         * Stored in tab.tag and compared in onTabSelected; a tab with any other tag leaves the
         * content unchanged.
         */
        const val TAB_TROPHIES = 1
        const val TAB_COMMUNITY = 2
    }
}
