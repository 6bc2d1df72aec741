/*
 * Drives the dialer, the SIM chooser, the set-up bar, the Calls menu and the voicemail tab through
 * Compose semantics, and checks what the app asks of Robolectric's telecom, role and activity
 * shadows. Tests grant permissions and register SIMs before launch, since the app reads them as it
 * starts, and tests that grant nothing expect a permission request instead of a call. Outgoing
 * calls are read back from the telecom shadow, and started activities from the activity or
 * application shadow.
 */
package org.weldador.servephone

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallingTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Each character must be a key label, so "+" can't be typed this way.
     */
    private fun type(number: String) = number.forEach { rule.tap("$it").click() }
    /**
     * On the dial pad the call glyph is the first text-less tappable node.
     */
    private fun callButton() = rule.glyphs()[0]
    private fun asksPermissions(activity: Activity) =
        Manifest.permission.CALL_PHONE in shadowOf(activity).lastRequestedPermission.requestedPermissions
    /**
     * Makes ROLE_DIALER available in the RoleManager shadow before the app is launched.
     */
    private fun dialerRole() = shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
    private fun startedForRole(activity: Activity) =
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

    @Test fun dialPadTypesDeletesAndFormats() {
        launch()
        type("5551234567")
        rule.onNodeWithText("(555) 123-4567").assertExists()
        // A long press on 0 appends "+"; once the number holds a +, it is shown unformatted.
        rule.tap("0").longClick()
        rule.onNodeWithText("5551234567+").assertExists()
        rule.glyphs()[1].click()                        // backspace
        rule.onNodeWithText("(555) 123-4567").assertExists()
        // A long press on backspace clears the whole number.
        rule.glyphs()[1].longClick()
        rule.onAllNodesWithText("5551234567", substring = true).assertCountEquals(0)
        // A leading 1 is dropped from the display: "15551234567" is still shown as (555) 123-4567.
        type("15551234567")
        rule.onNodeWithText("(555) 123-4567").assertExists()
    }

    @Test fun callButtonPlacesTheCallOnTheOnlySim() {
        grant(*allPermissions)
        sim("SIM 1")
        launch()
        // An empty number places nothing.
        callButton().click()                            // no number: no call
        assertEquals(0, telecom.allOutgoingCalls.size)
        type("5551234567")
        callButton().click()
        assertEquals(Uri.parse("tel:5551234567"), telecom.onlyOutgoingCall.address)
    }

    @Test fun callButtonWithTwoSimsAsksWhichOne() {
        grant(*allPermissions)
        sim("SIM A")
        // Kept to check that the call carries this account as EXTRA_PHONE_ACCOUNT_HANDLE.
        val b = sim("SIM B")
        launch()
        type("5551234567")
        callButton().click()
        rule.onNodeWithText("Choose SIM").assertExists()
        rule.tap("SIM A").assertExists()
        // Cancelling the chooser places no call.
        rule.tap("Cancel").click()
        assertEquals(0, telecom.allOutgoingCalls.size)
        callButton().click()
        rule.tap("SIM B").click()
        val call = telecom.onlyOutgoingCall
        assertEquals(Uri.parse("tel:5551234567"), call.address)
        assertEquals(b, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
        rule.onAllNodesWithText("Choose SIM").assertCountEquals(0)
    }

    @Test fun callButtonWithoutCallPermissionAsksForIt() {
        val activity = launch()
        type("5551234567")
        callButton().click()
        assertTrue(asksPermissions(activity))
        assertEquals(0, telecom.allOutgoingCalls.size)
    }

    @Test fun telLinksFillTheDialer() {
        // %2B decodes to "+", so the dialer shows +15551234567 without formatting.
        val tel = Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B15551234567")).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tel).setup()
        rule.onNodeWithText("+15551234567").assertExists()
        rule.tap("Calls").click()
        // A later DIAL intent to the running activity replaces the number and switches back to the
        // dial pad.
        controller.newIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5552223333")))
        rule.onNodeWithText("(555) 222-3333").assertExists()
        rule.tap("5").assertExists()                           // back on the dial pad
    }

    @Test fun setupBarAsksForPermissionsThenTheRoleThenGoes() {
        dialerRole()
        val activity = launch()
        rule.tap("Allow phone, contacts and call history access").click()
        assertTrue(asksPermissions(activity))
        grant(*allPermissions)
        val request = shadowOf(activity).lastRequestedPermission
        // An all-zero IntArray means PERMISSION_GRANTED for every permission requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        rule.tap("Make ServePhone your default phone app").click()
        val role = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.action)
        // Set before the result arrives, so that the app finds itself the default dialer when it
        // checks.
        telecom.setDefaultDialerPackage(app.packageName)
        shadowOf(activity).receiveResult(role, Activity.RESULT_OK, null)
        rule.onAllNodesWithText("Set up", substring = true).assertCountEquals(0)
    }

    @Test fun callsMenuAsksForTheRoleAndOpensCallSettings() {
        grant(*allPermissions)
        dialerRole()
        val activity = launch()
        rule.tap("Calls").click()
        // With search first, the second glyph on the Calls tab is the options menu.
        rule.glyphs()[1].click()
        rule.tap("Make ServePhone the default phone app").click()
        startedForRole(activity)
        rule.glyphs()[1].click()
        rule.tap("Phone settings").click()
        assertEquals(TelecomManager.ACTION_SHOW_CALL_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Choosing an item closes the menu.
        rule.onAllNodesWithText("Options").assertCountEquals(0)
    }

    @Test fun voicemailShowsTheNumberAndCallsIt() {
        grant(*allPermissions)
        telecom.setVoicemailNumber(sim("SIM 1"), "5550009999")
        launch()
        rule.tap("Voicemail").click()
        rule.onNodeWithText("Voicemail number (555) 000-9999").assertExists()
        rule.tap("Call voicemail").click()
        // Voicemail is dialled by the voicemail: URI, not by its digits.
        assertEquals(Uri.parse("voicemail:"), telecom.onlyOutgoingCall.address)
    }

    @Test fun voicemailWithoutPermissionsUsesTheCarriersAndAsks() {
        val activity = launch()
        rule.tap("Voicemail").click()
        // Without permissions the voicemail number can't be read, so a generic label shows.
        rule.onNodeWithText("Your carrier's voicemail").assertExists()
        rule.tap("Call voicemail").click()
        assertTrue(asksPermissions(activity))
    }
}
