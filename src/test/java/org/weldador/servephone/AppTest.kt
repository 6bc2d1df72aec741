/*
 * Launches MainActivity with no permissions granted and checks that the brand, the four tabs and
 * all twelve dial-pad keys are on screen.
 */
package org.weldador.servephone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launchShowsBrandTabsAndDialPad() {
        launch()
        rule.onNodeWithText("Serve").assertIsDisplayed()
        rule.onNodeWithText("Phone").assertIsDisplayed()
        // tap requires a click action as well as the text, so each tab and key must be tappable,
        // not just shown.
        for (tab in listOf("Dialer", "Calls", "Contacts", "Voicemail")) rule.tap(tab).assertIsDisplayed()
        for (key in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")) rule.tap(key).assertIsDisplayed()
    }
}
