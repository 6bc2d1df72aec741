package org.weldador.servephone

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun ContactsTab(activity: MainActivity, refresh: Int, dial: (String) -> Unit) {
    val ctx = LocalContext.current
    var contacts by remember { mutableStateOf(emptyList<Person>()) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Person?>(null) }
    // Reloads on the IO dispatcher each time refresh changes, so callers bump refresh to pick up
    // edits made outside the app; the query and selection are kept.
    LaunchedEffect(refresh) { contacts = withContext(Dispatchers.IO) { loadContacts(ctx) } }
    // Case-insensitive substring match on the name; a blank or whitespace-only query shows every
    // contact.
    val filtered = contacts.filter { query.isBlank() || it.name.contains(query, true) }
    // Back closes the open contact dialog first; it is only intercepted while one is selected.
    BackHandler(enabled = selected != null) { selected = null }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Contacts", color = Color.White, fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("${contacts.size}", color = SA.textSec, fontSize = 13.sp)
            }
            SearchField(query, "Search contacts", { query = it })
            if (!activity.has(Manifest.permission.READ_CONTACTS)) {
                Empty("Allow contacts access to see your contacts") { activity.askPermissions() }
            }
            LazyColumn(Modifier.weight(1f)) {
                // Group contacts by the upper-cased first letter ('#' for anything else), with a header per group.
                val sections = linkedMapOf<Char, MutableList<Person>>()
                filtered.forEach {
                    // "anna" files under 'A', while "3M" or an empty name files under '#'.
                    val c = it.name.firstOrNull()?.uppercaseChar()?.takeIf { ch -> ch.isLetter() } ?: '#'
                    sections.getOrPut(c) { mutableListOf() }.add(it)
                }
                // Sorting by Char code puts '#' ahead of 'A', and letters outside A–Z after 'Z'.
                sections.toSortedMap().forEach { (letter, people) ->
                    item(key = "h$letter") { ContactsHeader(letter) }
                    // Contact ids must be unique across the list or LazyColumn throws; the string
                    // header keys cannot clash with the numeric ids.
                    items(people, key = { it.id }) { p -> ContactItem(p, ctx) { selected = p } }
                }
            }
        }
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(22.dp).size(58.dp)
                .shadow(16.dp, CircleShape, spotColor = SA.electric)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(SA.light, SA.electric)))
                .clickable {
                    activity.startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))
                },
            contentAlignment = Alignment.Center
        ) { Gl(G.PLUS, 24.dp) }
    }
    // Keyed on id and photo, so the numbers and picture are looked up again only when a different
    // contact opens.
    selected?.let { p ->
        val nums = remember(p.id) { Contacts.numbers(ctx, p.id) }
        val pic = remember(p.photo) { Contacts.photo(ctx, p.photo) }
        // A null lookup key can leave getLookupUri with no result, so Edit falls back to the plain
        // contact URI built from the id.
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton({ selected = null; activity.startActivity(Intent(Intent.ACTION_EDIT,
                ContactsContract.Contacts.getLookupUri(p.id, null) ?: Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_URI, p.id.toString()))) }) { Text("Edit") } },
            dismissButton = { TextButton({ selected = null }) { Text("Close") } },
            title = { Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(pic, p.name, 44.dp); Spacer(Modifier.width(12.dp)); Text(p.name) } },
            text = {
                Column {
                    nums.forEach { (n, type) ->
                        Row(Modifier.fillMaxWidth().clickable {
                            // The dialog is closed before dialing so it is gone when the call
                            // starts.
                            selected = null
                            dial(n)
                        }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(formatNumber(n), color = Color.White, fontSize = 16.sp)
                                Text(type, color = SA.textSec, fontSize = 12.sp)
                            }
                            Gl(G.PHONE, 22.dp, SA.green)
                        }
                    }
                }
            }
        )
    }
}
