/*
 * Runs a dialer app as one Compose activity with four tabs: keypad, recent calls, contacts and
 * carrier voicemail. MainActivity holds the state the screens share: the selected tab, the typed
 * number (which an incoming tel: link can fill in) and a counter that goes up whenever a
 * permission or default-dialer request returns. PhoneApp reads that counter as a key, so the
 * permission checks run again and the recent-call and contact lists reload. A dial from the keypad
 * or a contact goes through phoneAppDial, which asks for a SIM when there are several.
 * MainActivity.call then places the call through TelecomManager, or opens the system dialer if
 * that fails.
 */
package org.weldador.servephone

import android.Manifest
import android.annotation.SuppressLint
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the observable state and the system helpers that the composables below call back into; it
 * passes itself to PhoneApp, so each screen can reach these methods.
 */
class MainActivity : ComponentActivity() {

    /**
     * Tab index read by PhoneApp: 0 is the keypad, 1 recents, 2 contacts, and any other value
     * shows voicemail.
     */
    val tab = mutableIntStateOf(0)
    /**
     * The same state object is edited in place by the Dialer keys, so a number from a tel: link
     * appears on the keypad at once.
     */
    val number = mutableStateOf("")                // pre-filled by tel: intent
    /**
     * PhoneApp reads this inside composition, so each increment recomposes it and refreshes every
     * value it remembers under this key.
     */
    val permsVersion = mutableIntStateOf(0)        // bumped after permission or role requests return

    /**
     * Callbacks are registered as property initializers because the Activity Result API needs them
     * to exist before the activity starts. The grant results are ignored; the UI checks each
     * permission again after the counter changes.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permsVersion.intValue++ }

    /**
     * The role or default-dialer screen's result code is not inspected either; isDefault() is
     * asked again through the same counter.
     */
    private val role = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { permsVersion.intValue++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles the intent the activity was launched with; later intents to the running instance
        // arrive through onNewIntent.
        handle(intent)
        setContent { ServeTheme { PhoneApp(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * A null intent or one with no data URI is ignored. Only tel: URIs change state. For
     * "tel:5551234" the scheme-specific part "5551234" replaces the typed number and the keypad
     * tab is selected.
     */
    private fun handle(i: Intent?) {
        val d = i?.data ?: return
        if (d.scheme == "tel") {
            number.value = d.schemeSpecificPart ?: ""
            tab.intValue = 0
        }
    }

    // ── permissions & role ─────────────────────────────────────────────────

    fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks for every permission the app uses in one system prompt. Permissions already granted are
     * not shown again, so calling this repeatedly is harmless.
     */
    fun askPermissions() {
        val p = mutableListOf(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // POST_NOTIFICATIONS only exists as a runtime permission from Android 13 (TIRAMISU), so it
        // is added to the request only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p += Manifest.permission.POST_NOTIFICATIONS
        }
        perms.launch(p.toTypedArray())
    }

    /**
     * Compares the system's current default dialer package with this app's package; a missing
     * TelecomManager counts as not default.
     */
    fun isDefault(): Boolean {
        val tm = getSystemService(TelecomManager::class.java)
        return tm?.defaultDialerPackage == packageName
    }

    fun makeDefault() {
        try {
            // From Android 10 (Q) the dialer is a role granted through RoleManager. On older
            // versions the Telecom change-default-dialer intent is used instead, naming this
            // package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = getSystemService(RoleManager::class.java)
                // The request is skipped when the device has no dialer role or the app already
                // holds it, so tapping Set up then does nothing.
                if (rm.isRoleAvailable(RoleManager.ROLE_DIALER) &&
                    !rm.isRoleHeld(RoleManager.ROLE_DIALER)
                ) {
                    role.launch(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER))
                }
            } else {
                role.launch(
                    Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                        .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
                )
            }
        } catch (_: Exception) { }
    }

    /**
     * Lists the phone accounts that can place calls, usually one per active SIM. Without
     * READ_PHONE_STATE, or if Telecom refuses, the list is empty, and phoneAppDial then calls
     * without choosing a SIM.
     */
    fun simAccounts(): List<PhoneAccountHandle> = try {
        if (has(Manifest.permission.READ_PHONE_STATE))
            getSystemService(TelecomManager::class.java).callCapablePhoneAccounts
        else emptyList()
    } catch (_: SecurityException) {
        emptyList()
    }

    /**
     * Uses the label the phone account reports for the SIM picker, and "SIM" when the account or
     * its label cannot be read.
     */
    fun simLabel(h: PhoneAccountHandle): String = try {
        getSystemService(TelecomManager::class.java).getPhoneAccount(h)?.label?.toString() ?: "SIM"
    } catch (_: Exception) {
        "SIM"
    }

    /**
     * Surrounding spaces are trimmed, and an empty number does nothing. Without CALL_PHONE the
     * permission prompt is shown and the call is dropped, so the user has to press call again
     * after granting. A null account lets Telecom pick the default SIM.
     */
    fun call(num: String, account: PhoneAccountHandle? = null) {
        val n = num.trim()
        if (n.isEmpty()) return
        if (!has(Manifest.permission.CALL_PHONE)) { askPermissions(); return }
        try {
            val b = Bundle()
            if (account != null) b.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", n, null), b)
        } catch (_: Exception) {   // fall back to the system dialer if we can't place it
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", n, null)))
        }
    }

    /** The info glyph of a recent call: shows its number in the contacts app. */
    fun openDetails(number: String, label: String, photo: String?) =
        OpenRecentInContacts(this, RecentCall(label, number, 0, 0, photo))()

    /**
     * Dials the voicemail: URI with an empty number, which Telecom routes to the carrier's
     * voicemail. Without CALL_PHONE it only shows the permission prompt; failures are swallowed
     * with no message.
     */
    fun voicemail() {
        if (!has(Manifest.permission.CALL_PHONE)) { askPermissions(); return }
        try {
            getSystemService(TelecomManager::class.java).placeCall(
                Uri.fromParts("voicemail", "", null), Bundle()
            )
        } catch (_: Exception) { }
    }
}

@Composable
fun PhoneApp(act: MainActivity) {
    // Delegates to the activity's state, so tab changes from Tabs and from handle() land in the
    // same value.
    var tab by act.tab
    // Holds the number waiting for a SIM choice; while it is non-null the picker dialog below is
    // shown.
    val pickerNumber = remember { mutableStateOf<String?>(null) }
    val permsVersion = act.permsVersion.intValue
    // Checked again only when permsVersion changes, not on every recomposition. Permissions
    // granted from system settings outside the app are not noticed until another request returns.
    val hasPerms = remember(permsVersion) {
        act.has(Manifest.permission.CALL_PHONE) && act.has(Manifest.permission.READ_CONTACTS) &&
                act.has(Manifest.permission.READ_CALL_LOG)
    }
    val isDefaultApp = remember(permsVersion) { act.isDefault() }

    // One dial action is handed to the keypad, recents and contacts, so each of them goes through
    // the SIM choice.
    val dial: (String) -> Unit = { number -> phoneAppDial(act, pickerNumber, number) }

    Box(Modifier.fillMaxSize()) {
        SpaceBg()
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
                Brand("Phone")
            }
            Tabs(tab) { tab = it }
            // Permissions take priority over the default-app offer; SetupBar chooses which one to
            // show. The bar disappears once both are satisfied.
            if (!hasPerms || !isDefaultApp) SetupBar(hasPerms, isDefaultApp, act)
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
                                    // The dialog is closed before the call, so it does not stay up
                                    // if placing the call starts another activity.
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

/** Calls the number, first asking which SIM to use when there are several. */
fun phoneAppDial(act: MainActivity, pickerNumber: MutableState<String?>, number: String) {
    // Two or more accounts open the picker. With zero or one the call goes straight out with no
    // account, leaving the choice to Telecom.
    if (act.simAccounts().size > 1) pickerNumber.value = number else act.call(number)
}

// Draws the bar that asks for permissions or offers to become the default phone app.
@Composable
private fun SetupBar(permsGranted: Boolean, isDefault: Boolean, activity: MainActivity) {
    // With permissions missing, tapping asks for them. Once they are granted, the same bar offers
    // the default-app request instead.
    val needsPerms = !permsGranted
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(Palette.deep.copy(alpha = 0.92f))
        .border(1.dp, Palette.cyan.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
        .clickable { if (needsPerms) activity.askPermissions() else activity.makeDefault() }
        .padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(if (needsPerms) "Allow phone, contacts and call history access" else "Make ServePhone your default phone app",
            modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
        Text("Set up", color = Palette.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The typed number above a phone-like keypad, with the green call pill in the bottom row.
 * Tap a key to type it; long-press 0 to append `+`. Backspace deletes one character; long-press it clears all.
 * A number of at least 7 characters is looked up in the contacts to show a name below it — or a space if
 * nothing matches.
 */
@Composable
private fun Dialer(activity: MainActivity, onCall: (String) -> Unit) {
    // Reads the activity's own state rather than a local one, so the keys, backspace and tel:
    // links all edit the same number.
    val number = activity.number
    // Twelve digit-and-letter pairs, split below into four rows of three. The "+" under 0 is the
    // character a long press adds.
    val keys = listOf(
        "1" to "",     "2" to "ABC", "3" to "DEF",
        "4" to "GHI",  "5" to "JKL", "6" to "MNO",
        "7" to "PQRS", "8" to "TUV", "9" to "WXYZ",
        "*" to "",     "0" to "+",   "#" to "",
    )
    val context = LocalContext.current
    // A dialled number of >= 7 characters is matched to a contact and shown below the number; with
    // no match it shows a blank space.
    val contactName = remember(number.value) {
        // Looked up again on each change to the typed number. Below 7 characters nothing is
        // searched, so short partial numbers show no name.
        if (number.value.length >= 7) Contacts.nameFor(context, number.value) else null
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // Spacer weights 0.6 above and 1 below place the keypad a little above the vertical
        // centre.
        Spacer(Modifier.weight(0.6f))
        // The typed number, formatted (e.g. (123) 456-7890) in white; shrinks for a long number,
        // with the contact's name (or a space) below it.
        Text(formatNumber(number.value).ifEmpty { " " }, color = Color.White,
            fontSize = (if (number.value.length > 12) 30 else 36).sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // A single space, like the blank number above, keeps the line's height so the keypad does
        // not shift when a name appears or goes away.
        Text(contactName ?: " ", color = Palette.cyan, fontSize = 14.sp)
        Spacer(Modifier.height(18.dp))

        keys.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top) {
                // A long press on 0 adds "+" instead of "0"; on any other key it adds the same
                // digit as a tap.
                row.forEach { (d, letters) ->
                    Box(modifier = Modifier.weight(1f).aspectRatio(1.45f)
                        .combinedClickable(
                            onClick = { number.value += d },
                            onLongClick = { if (d == "0") number.value += "+" else number.value += d },
                        ), contentAlignment = Alignment.TopStart) {
                        Plate(Modifier.fillMaxSize(), 18.dp) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(d, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Medium)
                                if (letters.isNotEmpty())
                                    Text(letters, color = Palette.textSec, fontSize = 10.sp, letterSpacing = 1.5.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Bottom row: an icon with no click action, the call pill and backspace. Weights 1, 1.3
        // and 1 make the pill slightly wider than the side slots.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.DIALPAD, 26.dp, Palette.light)
            }
            // The untrimmed text is passed on; MainActivity.call trims it and ignores an empty
            // number.
            Box(modifier = Modifier.weight(1.3f).height(62.dp)
                .shadow(18.dp, RoundedCornerShape(31.dp), ambientColor = Palette.green, spotColor = Palette.green)
                .clip(RoundedCornerShape(31.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF4ADE80), Palette.green, Color(0xFF15803D))))
                .clickable { onCall(number.value) }, contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.PHONE, 30.dp)
            }
            // dropLast on an empty number leaves it empty, so repeated backspace is harmless.
            Box(modifier = Modifier.weight(1f).combinedClickable(
                onClick = { number.value = number.value.dropLast(1) },
                onLongClick = { number.value = "" }), contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.BACKSPACE, 28.dp, Palette.light)
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/** Format a dialled number as (123) 456-7890. Shorter, longer or non-numeric input is left as typed. */
fun formatNumber(n: String): String {
    // Only digits count toward the length check, but formatting also needs the whole input to be
    // digits. So "415-555-0123" stays as typed. "14155550123" loses its leading 1 and becomes
    // "(415) 555-0123".
    val d = n.filter { it.isDigit() }
    val ten = if (d.length == 11 && d.startsWith("1")) d.drop(1) else d
    return if (ten.length == 10 && n.all { it.isDigit() })
        "(${ten.substring(0, 3)}) ${ten.substring(3, 6)}-${ten.substring(6)}" else n
}

// Recent call list with a search field, header icons and an options dialog.
// The list is reloaded whenever key changes.
@Composable
private fun Recents(act: MainActivity, key: Int, onCallClick: (String) -> Unit) {
    // The context is captured so the IO-thread load below does not read composition locals.
    val ctx = LocalContext.current
    var list by remember { mutableStateOf<List<RecentCall>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever the key changes. Loading happens on the IO
    // dispatcher, and the result is written back to state on the main thread.
    LaunchedEffect(key) { list = withContext(Dispatchers.IO) { loadRecents(ctx) } }

    // Blank queries show everything. Names match without regard to case; numbers match as a plain
    // substring of the stored number, so a typed query like "555" finds any number containing
    // those digits.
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
            // Closing the search also clears the query, so the full list comes back.
            Box(
                Modifier.clickable { searching = !searching; if (!searching) query = "" }.padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) { GlyphIcon(Glyph.SEARCH, 20.dp) }
            Box(Modifier.clickable { menu = true }.padding(8.dp), contentAlignment = Alignment.TopStart) {
                GlyphIcon(Glyph.MORE, 20.dp)
            }
        }

        if (searching) SearchField(query, "Search calls") { query = it }

        // Checked on every recomposition. The permission message can be tapped to ask again; the
        // empty-list message cannot.
        if (!act.has(Manifest.permission.READ_CALL_LOG)) {
            Empty("Allow call history access to see your recent calls", { act.askPermissions() })
        } else if (shown.isEmpty()) {
            Empty("No calls yet", null)
        }

        LazyColumn(Modifier.weight(1f)) {
            // The row renderer is built from the current filtered list and invoked once per index
            // inside the lazy item scope.
            val row = RecentsItem(shown, { c -> onCallClick(c.number) }, ctx, act)
            items(shown.size) { i -> row(this, i) }
        }
    }

    // Each option closes the menu before acting, so the dialog is gone when the user returns from
    // another screen.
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
                                menu = false
                                // Devices without a call-settings screen throw here; the tap is
                                // then ignored.
                                try { act.startActivity(Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS)) } catch (_: Exception) {}
                            }
                            .padding(12.dp)
                    )
                }
            }
        )
    }
}

private fun readRecentCalls(state: MutableState<List<RecentCall>>): List<RecentCall> {
    return state.value
}

private fun readSearchText(state: MutableState<String>): String {
    return state.value
}

private fun readFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Time of day for today, "Yesterday" for the day before, otherwise month and day.
fun whenText(t: Long): String {
    // Times use US formats, e.g. a call today at 21:05 shows "9:05 PM". Adding a day and testing
    // for today recognises calls from yesterday. Anything older shows as "Jan 5".
    return if (DateUtils.isToday(t))
        SimpleDateFormat("h:mm a", Locale.US).format(Date(t))
    else if (DateUtils.isToday(t + DateUtils.DAY_IN_MILLIS))
        "Yesterday"
    else
        SimpleDateFormat("MMM d", Locale.US).format(Date(t))
}

@Composable
private fun SearchField(value: String, hint: String, onValueChange: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.deep.copy(alpha = 0.9f))
            .border(1.dp, Palette.electric.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlyphIcon(Glyph.SEARCH, 16.dp, Palette.textSec)
        Spacer(Modifier.width(10.dp))
        // BasicTextField has no placeholder of its own, so the hint is drawn in the same Box
        // underneath it and only while the value is empty.
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(hint, color = Palette.textSec, fontSize = 14.sp)
            BasicTextField(
                value = value, onValueChange = onValueChange,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp, fontFamily = Exo2),
                cursorBrush = SolidColor(Palette.cyan), singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun Empty(text: String, onClick: (() -> Unit)?) {
    // The click handler is attached only when one is given, so plain messages get no ripple or
    // touch target.
    Text(text, color = Palette.textSec, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier))
}

@Composable
private fun ContactsTab(activity: MainActivity, refresh: Int, dial: (String) -> Unit) {
    val ctx = LocalContext.current
    var contacts by remember { mutableStateOf(emptyList<Person>()) }
    var query by remember { mutableStateOf("") }
    // Kept as a MutableState and passed to ContactItem, while the delegate below reads and clears
    // it here; the detail dialog shows whenever it holds a person.
    val open = remember { mutableStateOf<Person?>(null) }
    var selected by open
    // Reloads on the IO dispatcher when the refresh key changes. A contact added through the +
    // button appears only after the next key change.
    LaunchedEffect(refresh) { contacts = withContext(Dispatchers.IO) { loadPeople(ctx) } }
    // Search matches names only, without regard to case; unlike recents, numbers are not searched.
    val filtered = contacts.filter { query.isBlank() || it.name.contains(query, true) }
    // While a contact's dialog is open, Back closes it instead of leaving the activity.
    BackHandler(enabled = selected != null) { selected = null }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Contacts", color = Color.White, fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text("${contacts.size}", color = Palette.textSec, fontSize = 13.sp)
            }
            SearchField(query, "Search contacts", { query = it })
            if (!activity.has(Manifest.permission.READ_CONTACTS)) {
                Empty("Allow contacts access to see your contacts") { activity.askPermissions() }
            }
            LazyColumn(Modifier.weight(1f)) {
                // Group contacts by the upper-cased first letter ('#' for anything else), with a header per group.
                val sections = linkedMapOf<Char, MutableList<Person>>()
                filtered.forEach {
                    // A missing or non-letter first character falls under '#'. For example "anna"
                    // goes to 'A' and "3M Support" to '#'.
                    val c = it.name.firstOrNull()?.uppercaseChar()?.takeIf { ch -> ch.isLetter() } ?: '#'
                    sections.getOrPut(c) { mutableListOf() }.add(it)
                }
                // Sorting by character puts '#' before 'A'–'Z', and accented capitals such as 'É'
                // after 'Z'. Header keys are strings starting with "h", so they never equal the
                // contact ids used as item keys.
                sections.toSortedMap().forEach { (letter, people) ->
                    item(key = "h$letter") { LetterHeader(letter) }
                    items(people.size, key = { people[it].id }) { i -> ContactItem(people, ctx, open, i) }
                }
            }
        }
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(22.dp).size(58.dp)
                .shadow(16.dp, CircleShape, spotColor = Palette.electric)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(Palette.light, Palette.electric)))
                .clickable {
                    // Opens the system's new-contact screen; nothing here waits for its result.
                    activity.startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))
                },
            contentAlignment = Alignment.Center
        ) { GlyphIcon(Glyph.PLUS, 24.dp) }
    }
    selected?.let { p ->
        val nums = remember(p.id) { Contacts.numbers(ctx, p.id) }
        val pic = remember(p.photo) { Contacts.photo(ctx, p.photo) }
        // The Edit target prefers the contact's lookup URI, built with no lookup key. If none can
        // be built, it falls back to the plain contact URI with the id appended.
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
                    // Each entry is a number with its type label. Tapping closes the dialog and
                    // goes through the shared dial path, so multi-SIM phones still get the SIM
                    // picker.
                    nums.forEach { (n, type) ->
                        Row(Modifier.fillMaxWidth().clickable {
                            selected = null
                            dial(n)
                        }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(formatNumber(n), color = Color.White, fontSize = 16.sp)
                                Text(type, color = Palette.textSec, fontSize = 12.sp)
                            }
                            GlyphIcon(Glyph.PHONE, 22.dp, Palette.green)
                        }
                    }
                }
            }
        )
    }
}

/** ---------- Voicemail tab: call the carrier's voicemail number ---------- */
@SuppressLint("MissingPermission")
@Composable
private fun Voicemail(activity: MainActivity) {
    val tm = activity.getSystemService(TelecomManager::class.java)
    // Looked up once; any failure (no permission, no SIM, no service) leaves it null.
    val number = remember {
        try {
            // Only the first call-capable account is asked for its voicemail number. No accounts,
            // or no number, leaves the text generic.
            if (activity.has(Manifest.permission.READ_PHONE_STATE)) activity.simAccounts().firstOrNull()?.let { tm.getVoiceMailNumber(it) } else null
        } catch (e: Exception) {
            null
        }
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(30.dp))
        Plate(Modifier.size(110.dp), 28.dp) { OldPhonePlateIcon() }
        Spacer(Modifier.height(20.dp))
        Text("Voicemail", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // A null or blank number shows the generic label; otherwise it is formatted like the
        // keypad number.
        Text(if (number.isNullOrBlank()) "Your carrier's voicemail" else "Voicemail number ${formatNumber(number)}", color = Palette.textSec, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(24.dp))
        // The click lambda is remembered per activity, so recomposition does not hand the Box a
        // new lambda each time.
        val call = remember(activity) { { activity.voicemail() } }
        Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(28.dp)).background(Brush.verticalGradient(listOf(Palette.light, Palette.electric))).clickable(onClick = call), contentAlignment = Alignment.Center) {
            Text("Call voicemail", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(16.dp))
        Text("ServePhone dials your carrier's voicemail. Visual voicemail (a list of messages you can play) depends on your carrier and isn't available in ServePhone yet.", color = Palette.textSec, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** The classic handset on the voicemail plate. */
@Composable
fun OldPhonePlateIcon() = GlyphIcon(Glyph.PHONE, 52.dp, Palette.light)
