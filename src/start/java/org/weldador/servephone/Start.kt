package org.weldador.servephone

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.CallLog.Calls
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.weldador.servephone.stubs.PhoneProvidersStub

/**
 * The README's start command, not a test: starts ServePhone under Robolectric as the launcher
 * does, with the stand-in contacts and call-log provider (stubs/) holding a few made-up people and
 * calls, and prints what the screen shows. -Dtap="Calls,Contacts" taps those texts in turn and
 * prints the screen after each; -Dtel=NUMBER starts it from a tel: link instead. It shares app,
 * telecom and the permissions with the tests (Support.kt).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        PhoneProvidersStub.register()
        PhoneProvidersStub.addContact(app, "Ada Lovelace", "5551234567" to Phone.TYPE_MOBILE, "5559876543" to Phone.TYPE_WORK)
        PhoneProvidersStub.addContact(app, "Grace Hopper", "5552223333" to Phone.TYPE_HOME)
        PhoneProvidersStub.addContact(app, "3M Service Desk", "8005551000" to Phone.TYPE_WORK)
        // Robolectric keeps its own clock for the app: set it to now, so that the calls read as they would.
        val now = System.currentTimeMillis()
        SystemClock.setCurrentTimeMillis(now)
        PhoneProvidersStub.addCall(app, "Ada Lovelace", "5551234567", Calls.INCOMING_TYPE, now - 3_600_000)
        PhoneProvidersStub.addCall(app, null, "5550001111", Calls.MISSED_TYPE, now - 90_000_000)
        PhoneProvidersStub.addCall(app, "Grace Hopper", "5552223333", Calls.OUTGOING_TYPE, now - 900_000_000)
        // As if the user had allowed the access that the set-up bar asks for.
        grant(*allPermissions)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        System.getProperty("tel")?.let { launch.setAction(Intent.ACTION_VIEW).setData(Uri.fromParts("tel", it, null)) }
        ActivityScenario.launch<MainActivity>(launch).use {
            show("ServePhone")
            for (text in System.getProperty("tap", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                rule.onAllNodesWithText(text).onFirst().click()
                show("after tapping $text")
            }
        }
    }

    private var calls = 0

    private fun show(title: String) {
        // The tabs load their lists off the main thread.
        repeat(3) { rule.waitForIdle(); Thread.sleep(100) }
        println("===== $title")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { show(it, "") }
        // What the app asked of the system (Robolectric's) meanwhile.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("> starts ${it.action} ${it.data ?: ""}") }
        while (calls < telecom.allOutgoingCalls.size) println("> places a call to ${telecom.allOutgoingCalls[calls++].address}")
    }

    private fun show(node: SemanticsNode, indent: String) {
        val text = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" | "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        ).joinToString(" ")
        val tap = node.config.getOrNull(SemanticsActions.OnClick) != null
        if (text.isNotEmpty() || tap) println(indent + text.ifEmpty { "(button)" } + if (tap && text.isNotEmpty()) "  (tap)" else "")
        node.children.forEach { show(it, if (text.isNotEmpty() || tap) "$indent  " else indent) }
    }
}
