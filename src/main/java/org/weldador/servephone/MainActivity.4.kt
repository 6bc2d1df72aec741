package org.weldador.servephone

import android.Manifest
import android.content.Intent
import android.telecom.TelecomManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recent call list with a search field, header icons and an options dialog.
// The list is reloaded whenever key changes.
@Composable
private fun Recents(act: MainActivity, key: Int, onCallClick: (String) -> Unit) {
    val ctx = LocalContext.current
    var list by remember { mutableStateOf<List<RecentCall>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // Runs again whenever key changes and loads off the main thread; list stays empty until the
    // first load returns.
    LaunchedEffect(key) { list = withContext(Dispatchers.IO) { loadRecentCalls(ctx) } }

    // A blank query keeps every call. A null name counts as empty. Name matching ignores case, but
    // number matching is a plain substring match.
    val shown = list.filter {
        query.isBlank() || (it.name ?: "").contains(query, true) || it.number.contains(query)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Recent Calls",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Closing search also clears the query, so a hidden query can't keep filtering the
            // list.
            Box(
                Modifier.clickable { searching = !searching; if (!searching) query = "" }.padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) { Gl(G.SEARCH, 20.dp) }
            Box(Modifier.clickable { menu = true }.padding(8.dp), contentAlignment = Alignment.TopStart) {
                Gl(G.MORE, 20.dp)
            }
        }

        if (searching) SearchField(query, "Search calls") { query = it }

        // The permission check comes first, so a missing permission shows the access prompt rather
        // than "No calls yet".
        if (!act.has(Manifest.permission.READ_CALL_LOG)) {
            Empty("Allow call history access to see your recent calls", { act.askPermissions() })
        } else if (shown.isEmpty()) {
            Empty("No calls yet", null)
        }

        LazyColumn(Modifier.weight(1f)) {
            items(shown) { c ->
                val label = c.name ?: c.number.ifBlank { "Unknown" }
                // The raw number is passed on tap, even when it is blank.
                Row(
                    Modifier.fillMaxWidth().clickable { onCallClick(c.number) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            label,
                            color = if (c.missed) MissedRed else Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A blank number is not shown as its own line; the label above then shows
                        // the name or "Unknown".
                        if (c.number.isNotBlank()) Text(c.number, color = Dim, fontSize = 14.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(fmtTime(ctx, c.date), color = Dim, fontSize = 13.sp)
                        Text(c.type, color = Dim, fontSize = 13.sp)
                    }
                }
            }
        }
    }

    if (menu) {
        AlertDialog(
            onDismissRequest = { menu = false },
            confirmButton = { TextButton(onClick = { menu = false }) {} },
            title = { Text("Options") },
            text = {
                Column {
                    Text(
                        "Make ServePhone the default phone app",
                        color = Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { menu = false; act.makeDefault() }
                            .padding(12.dp)
                    )
                    Text(
                        "Phone settings",
                        color = Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The dialog closes before the settings screen launches, so it is
                                // already gone even if the launch fails.
                                menu = false
                                // Any launch failure, such as no activity handling the intent, is
                                // ignored, so the tap does nothing.
                                try { act.startActivity(Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS)) } catch (_: Exception) {}
                            }
                            .padding(12.dp)
                    )
                }
            }
        )
    }
}
