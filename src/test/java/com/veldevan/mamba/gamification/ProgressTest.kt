/*
 * Checks the progress tab after the usual setUp. It selects PROGRESS and reads the page placed in
 * content_layout: first the trophies cabinet, then the community page after the second inner tab
 * is chosen. The cabinet's grid adapter supplies the rewards; the level label and bar are checked,
 * and a tapped badge must start AlertView titled with the badge's name.
 */
package com.veldevan.mamba.gamification

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.mamba.dashboard.MainTabs
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.view.LevelProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The progress tab: the trophies cabinet (badges, level bar, badge popup) and the community tab. */
@RunWith(RobolectricTestRunner::class)
class ProgressTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    @Before
    fun setUp() {
        MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
    }

    /**
     * The progress screen holds its pages in its own childFragmentManager, so the activity's
     * manager would not find them; the !! fails if no page is attached.
     */
    private fun child(progress: Fragment) = progress.childFragmentManager.findFragmentById(R.id.content_layout)!!

    @Test
    fun trophiesCabinetShowsBadgesLevelAndPopupThenCommunity() {
        val main = MainTabs.openMain()
        MainTabs.show(main, ScreenType.PROGRESS)
        val progress = MainTabs.fragment(main)
        val cabinet = child(progress) as TrophiesCabinetFragment
        val grid = cabinet.requireView().findViewById<RecyclerView>(R.id.badges_grid)
        // A lambda, so every call re-reads the adapter's current rewards after loading.
        val badges = { (grid.adapter as BadgesGridAdapter).rewards }
        // one round per seeded game (earned or in progress) and the games themselves, available
        assertTrue(AppHost.idleUntil { badges().size == 4 })
        assertEquals(2, badges().count { it.state == STATE.AVAILABLE })
        // Comparing with a sorted copy requires the adapter's list to be ordered by state already.
        assertEquals(badges().sortedBy { it.state }, badges())
        val level = cabinet.requireView().findViewById<TextView>(R.id.levelLabel)
        assertTrue(AppHost.idleUntil { level.text.startsWith("Bronze") })
        assertTrue(cabinet.requireView().findViewById<LevelProgressBar>(R.id.levelProgressBar).progress > 0)

        // Laying out the grid creates view holders so that position 0 can be clicked.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 3000)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val popup = MainTabs.startedIntent()!!
        assertEquals(AlertView::class.java.name, popup.component!!.className)
        // The popup's TITLE_KEY extra must equal the first badge's name.
        assertEquals(badges()[0].name, popup.getStringExtra("TITLE_KEY"))

        val tabs = progress.requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(1)!!.select()
        AppHost.idleUntil(300)
        val community = child(progress) as CommunityFragment
        // The community page counts as loaded once its scroll view turns VISIBLE.
        assertTrue(AppHost.idleUntil { community.requireView().findViewById<View>(R.id.scrollView).visibility == View.VISIBLE })
    }
}
