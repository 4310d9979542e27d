/*
 * Checks under Robolectric that the side menu's adapter inflates the feedback row, found at its
 * index in MainMenuAdapter.menuItems, with the feedback title and an icon drawable that is not
 * null.
 */
package com.veldevan.mamba

import android.widget.FrameLayout
import android.widget.TextView
import com.veldevan.mamba.models.MainMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build's resources and R classes: the side menu's rows inflate with their texts and icons. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun menuRowsShowTheirTitlesAndIcons() {
        val adapter = MainMenuAdapter(AppHost.app)
        val feedback = MainMenuAdapter.menuItems.indexOf(MainMenuItem.FEEDBACK)
        // A null convertView makes the adapter inflate a new row.
        val row = adapter.getView(feedback, null, FrameLayout(AppHost.app))
        assertEquals(AppHost.app.getString(R.string.feedback_title),
            row.findViewById<TextView>(R.id.title_TextView).text.toString())
        assertNotNull(row.findViewById<android.widget.ImageView>(R.id.icon_ImageView).drawable)
        // This passes only when the app's R and the ibeacons package's R give feedback_title the
        // same id.
        assertEquals(R.string.feedback_title, com.veldevan.ibeacons.R.string.feedback_title)
    }
}
