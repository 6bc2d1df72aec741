/*
 * Fills PhoneProvidersStub with three contacts before each test and, where a test asks, four
 * calls, then checks the Calls and Contacts tabs: row order, avatars, colours, times, search, taps
 * that dial or open contacts, and the requests made when access is missing. Times are read against
 * Robolectric's clock in UTC, so the expected labels are fixed. Screen text is read through
 * semantics, using merged rows for order and the unmerged tree for colour. Started activities and
 * placed calls are checked through Robolectric's shadows.
 */
package org.weldador.servephone

import android.Manifest
import android.content.Intent
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.weldador.servephone.stubs.PhoneProvidersStub

@RunWith(RobolectricTestRunner::class)
class CallsAndContactsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val now = ShadowSystem.currentTimeMillis()   // the app's clock: Robolectric's, near 1970

    private val day = 86_400_000L

    @Before fun data() {
        PhoneProvidersStub.register()
        // Fixes the zone so that the time labels don't depend on the host's.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        PhoneProvidersStub.addContact(app, "Ada Lovelace", "5551234567" to Phone.TYPE_MOBILE, "5559876543" to Phone.TYPE_WORK)
        // Lower-case on purpose: the list is expected to sort and group it under G, with capital
        // initials GH.
        PhoneProvidersStub.addContact(app, "grace Hopper", "5552223333" to Phone.TYPE_HOME)
        // Begins with a digit, so it is expected under the # group, which sorts first, with D as
        // its initials.
        PhoneProvidersStub.addContact(app, "3M Desk", "8005551000" to Phone.TYPE_WORK)
    }

    private fun calls() {
        // Inserted out of date order, so the shown order can only come from the DATE DESC sort.
        PhoneProvidersStub.addCall(app, "Grace Hopper", "5552223333", Calls.OUTGOING_TYPE, now - 10 * day)
        PhoneProvidersStub.addCall(app, "Ada Lovelace", "5551234567", Calls.INCOMING_TYPE, now)
        PhoneProvidersStub.addCall(app, null, "5550001111", Calls.MISSED_TYPE, now - day)
        PhoneProvidersStub.addCall(app, "Bob Rejected", "5550002222", Calls.REJECTED_TYPE, now - 2 * day)
    }

    /** These texts as they stand on screen, top to bottom (a row's texts joined by " | "). */
    private fun inOrder(vararg texts: String) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" | ") }.filter { it in texts }

    /**
     * Reads the style colour through GetTextLayoutResult; the unmerged tree is needed because
     * merged row nodes join their texts.
     */
    private fun colorOf(text: String): Color {
        val layout = mutableListOf<TextLayoutResult>()
        rule.onAllNodesWithText(text, useUnmergedTree = true)[0]
            .fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout[0].layoutInput.style.color
    }

    @Test fun callsTabListsEveryCallNewestFirstWithNameColourAndTime() {
        calls()
        grant(*allPermissions)
        launch()
        rule.tap("Calls").click()
        rule.waitForText("Ada Lovelace")
        // With the clock near the epoch in UTC, now shows as 12:00 AM, now - day as Yesterday, now
        // - 2 days as Dec 30 and now - 10 days as Dec 22. A call with no name shows # and its
        // number in the name's place.
        val rows = listOf(
            "AL | Ada Lovelace | (555) 123-4567 | 12:00 AM",
            "# | (555) 000-1111 | (555) 000-1111 | Yesterday",
            "BR | Bob Rejected | (555) 000-2222 | Dec 30",
            "GH | Grace Hopper | (555) 222-3333 | Dec 22",
        )
        assertEquals(rows, inOrder(*rows.toTypedArray()))
        assertEquals(Color.White, colorOf("Ada Lovelace"))
        // Missed and rejected calls are red; answered ones are white.
        assertEquals(Color(0xFFFF8A8A), colorOf("(555) 000-1111"))
        assertEquals(Color(0xFFFF8A8A), colorOf("Bob Rejected"))
    }

    @Test fun callsSearchNarrowsByNameOrNumberAndTapDialsOrOpensContact() {
        calls()
        grant(*allPermissions)
        launch()
        rule.tap("Calls").click()
        rule.waitForText("Ada Lovelace")
        rule.glyphs()[0].click()                       // search
        // Matching is case-insensitive: "ada" finds Ada Lovelace.
        rule.onNode(hasSetTextAction()).performTextInput("ada")
        rule.onAllNodesWithText("Grace Hopper").assertCountEquals(0)
        rule.onNodeWithText("Ada Lovelace").click()
        // Tapping a row dials its number.
        assertEquals("tel:5551234567", telecom.lastOutgoingCall.address.toString())

        // The search glyph toggles the field; closing it clears the query, so the next search
        // starts empty.
        rule.glyphs()[0].click()                       // closing the search clears it
        rule.glyphs()[0].click()
        // "0002" matches by number only, leaving Bob's row.
        rule.onNode(hasSetTextAction()).performTextInput("0002")
        rule.onAllNodesWithText("Ada Lovelace").assertCountEquals(0)
        // With only Bob's row left, the glyphs are search, menu and his info button.
        rule.glyphs()[2].click()                       // Bob's info glyph
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.android.contacts/phone_lookup/5550002222", view.data.toString())
    }

    @Test fun callsInfoOpensANewContactWhenNoContactsAppCanShowIt() {
        calls()
        grant(*allPermissions)
        val insert = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
        shadowOf(app.packageManager).addResolveInfoForIntent(insert, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "contacts"; name = "Editor" }
        })
        // Makes unresolvable starts fail, so the VIEW of the lookup URI finds nothing and the app
        // falls back to the INSERT registered above.
        shadowOf(app).checkActivities(true)
        launch()
        rule.tap("Calls").click()
        rule.waitForText("Ada Lovelace")
        // Ada's row is first, so her info glyph is third, after search and menu.
        rule.glyphs()[2].click()                       // Ada's info glyph
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, started.action)
        // The new contact is prefilled with the call's number.
        assertEquals("5551234567", started.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    @Test fun callsTabAsksForAccessOrSaysThereAreNone() {
        launch()
        rule.tap("Calls").click()
        rule.tap("Allow call history access to see your recent calls").click()
        grant(*allPermissions)
        // Leaving the tab and coming back reloads it with the permission now granted; the empty
        // log shows "No calls yet".
        rule.tap("Contacts").click()
        rule.tap("Calls").click()
        rule.onNodeWithText("No calls yet").assertExists()
    }

    @Test fun contactsTabGroupsSearchesAndOpensAContact() {
        grant(*allPermissions)
        launch()
        rule.tap("Contacts").click()
        rule.waitForText("Ada Lovelace")
        rule.onNodeWithText("3").assertExists()
        // Headers and rows interleave: each group header comes just above its contacts.
        val list = listOf("#", "D | 3M Desk", "A", "AL | Ada Lovelace", "G", "GH | grace Hopper")
        assertEquals(list, inOrder(*list.toTypedArray()))

        // Matches the surname case-insensitively.
        rule.onNode(hasSetTextAction()).performTextInput("HOP")
        rule.onAllNodesWithText("Ada Lovelace").assertCountEquals(0)
        rule.onNode(hasSetTextAction()).performTextInput("")

        rule.tap("grace Hopper").click()
        rule.tap("(555) 222-3333").assertExists()
        // The number's type label shows beside it.
        rule.onNodeWithText("Home").assertExists()
        rule.tap("(555) 222-3333").click()
        assertEquals("tel:5552223333", telecom.lastOutgoingCall.address.toString())
        // Placing a call closes the contact dialog.
        rule.onAllNodesWithText("Close").assertCountEquals(0)
    }

    @Test fun contactDialogEditsClosesAndPlusAddsAContact() {
        grant(*allPermissions)
        val activity = launch()
        rule.tap("Contacts").click()
        rule.waitForText("Ada Lovelace")
        rule.tap("Ada Lovelace").click()
        rule.onNodeWithText("(555) 987-6543").assertExists()
        rule.onNodeWithText("Work").assertExists()
        rule.tap("Edit").click()
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, edit.action)
        // Ada was inserted first, so her id is 1.
        assertEquals("content://com.android.contacts/contacts/1", edit.data.toString())

        rule.tap("Ada Lovelace").click()
        rule.tap("Close").click()
        rule.onAllNodesWithText("Edit").assertCountEquals(0)
        rule.tap("Ada Lovelace").click()
        rule.waitForIdle()
        // Back closes the dialog too.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.onAllNodesWithText("Edit").assertCountEquals(0)

        // On the Contacts tab the first glyph is the + that inserts a new contact.
        rule.glyphs()[0].click()                       // +
        val insert = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.data)
    }

    @Test fun contactsTabAsksForAccess() {
        val activity = launch()
        rule.tap("Contacts").click()
        rule.tap("Allow contacts access to see your contacts").click()
        assert(Manifest.permission.READ_CONTACTS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun dialerShowsTheNameOfAStoredNumber() {
        launch()
        // The lookup is expected to find Ada only once seven digits, 1234567, match the end of her
        // number.
        for (d in "123456") rule.tap("$d").click()
        rule.onAllNodesWithText("Ada Lovelace").assertCountEquals(0)
        rule.tap("7").click()
        rule.onNodeWithText("Ada Lovelace").assertExists()
    }
}
