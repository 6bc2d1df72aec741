package org.weldador.servephone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// What the tests share: the app, the phone system (Robolectric's), and finding things on screen.

val app: Application get() = ApplicationProvider.getApplicationContext()
val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

/** Every permission that the set-up bar asks for. */
val allPermissions = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE)

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Starts MainActivity as the system does, with the intent given. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

/** Registers a call-capable SIM account with this label. */
fun sim(label: String): PhoneAccountHandle {
    val handle = PhoneAccountHandle(android.content.ComponentName(app, MainActivity::class.java), label)
    app.getSystemService(TelecomManager::class.java).registerPhoneAccount(
        PhoneAccount.builder(handle, label).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
    telecom.enablePhoneAccount(handle, true)
    return handle
}

/** A tappable node showing this text, such as a dial-pad key. */
fun ComposeTestRule.tap(text: String) = onNode(hasText(text) and hasClickAction())

/** The tappable glyphs, with no text, in screen order (search, menu, call, backspace, info, +). */
fun ComposeTestRule.glyphs() = onAllNodes(hasClickAction() and !hasSetTextAction() and
    SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))

/** Taps and long-presses through the semantics actions, which the gesture detectors would run. */
fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)
fun SemanticsNodeInteraction.longClick() = performSemanticsAction(SemanticsActions.OnLongClick)

/** Waits for lists that load off the main thread. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
