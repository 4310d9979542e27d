package com.veldevan.mamba.account

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.post_body.UserContactInformation
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12: the account's e-mail and phone are changed on the portal. */
@RunWith(RobolectricTestRunner::class)
class ChangeContactTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
        AppHost.registerServices()
        var done = false
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!") { done = it.isSuccessful }
        assertTrue(AppHost.idleUntil { done })
    }

    private fun open(screen: Class<out Activity>, info: UserContactInformation) =
        AppHost.launch(Intent(AppHost.app, screen).putExtra("KEY_USER_INFO", info))

    private fun save(screen: Activity, field: Int, value: String) {
        screen.findViewById<EditText>(field).setText(value)
        shadowOf(screen).clickMenuItem(R.id.save)
        AppHost.idleUntil(3_000) { screen.isFinishing }
    }

    private fun contacts() = server.store().user("driver@example.com").person.getAsJsonObject("Contacts")

    @Test
    fun changedEmailAndPhoneAreStored() {
        val info = UserContactInformation().apply { Email = "driver@example.com"; Phone = "0611111111" }
        val email = open(ChangeEmailActivity::class.java, info)
        save(email, R.id.newEmailView, "conducteur@example.com")
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        assertEquals("conducteur@example.com", contacts().get("Email").asString)

        val phone = open(ChangePhoneActivity::class.java, info)
        save(phone, R.id.newPhoneView, "0512345678")
        assertEquals(AlertView::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component!!.className)
        assertTrue(!phone.isFinishing)
        save(phone, R.id.newPhoneView, "0798765432")
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        assertEquals("0798765432", contacts().get("Phone").asString)
    }
}
