package org.weldador.servephone

import android.Manifest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PhoneApp(act: MainActivity) {
    // The selected tab is held by the activity rather than in this composition.
    var tab by act.tab
    // A non-null number shows the SIM dialog below; setting it back to null hides it.
    val pickerNumber = remember { mutableStateOf<String?>(null) }
    // Reading intValue here makes this composable recompose whenever the version changes.
    val permsVersion = act.permsVersion.intValue
    // Cached until permsVersion changes, so a grant or revoke shows here only after
    // act.permsVersion is bumped; a plain recomposition keeps the old result.
    val hasPerms = remember(permsVersion) {
        act.has(Manifest.permission.CALL_PHONE) && act.has(Manifest.permission.READ_CONTACTS) &&
                act.has(Manifest.permission.READ_CALL_LOG)
    }
    // Same key as hasPerms, so the default-app check refreshes on the same bump.
    val isDefaultApp = remember(permsVersion) { act.isDefault() }

    val dial: (String) -> Unit = { number -> phoneAppDial(act, pickerNumber, number) }

    Box(Modifier.fillMaxSize()) {
        SpaceBg()
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
                Brand("Phone")
            }
            Tabs(tab) { tab = it }
            if (!hasPerms || !isDefaultApp) SetupBar(hasPerms, isDefaultApp, act)
            // Only 0 to 2 have their own tabs; any other index shows Voicemail.
            when (tab) {
                0 -> Dialer(act, dial)
                1 -> Recents(act, permsVersion, dial)
                2 -> ContactsTab(act, permsVersion, dial)
                else -> Voicemail(act)
            }
        }
        // SIM picker for multi-SIM calls
        pickerNumber.value?.let { num ->
            val accounts = act.simAccounts()
            AlertDialog(
                onDismissRequest = { pickerNumber.value = null },
                confirmButton = { TextButton(onClick = { pickerNumber.value = null }) { Text("Cancel") } },
                title = { Text("Choose SIM") },
                text = {
                    Column {
                        for (acc in accounts) {
                            Text(
                                act.simLabel(acc),
                                color = Color.White,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // Cleared before calling, so the dialog closes even if the
                                    // call does not return normally.
                                    pickerNumber.value = null
                                    act.call(num, acc)
                                }.padding(14.dp),
                                fontSize = 17.sp,
                            )
                        }
                    }
                },
            )
        }
    }
}
