package org.weldador.servephone

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * The typed number above a phone-like keypad, with the green call pill in the bottom row.
 * Tap a key to type it; long-press 0 to append `+`. Backspace deletes one character; long-press it clears all.
 * A number of at least 7 characters is looked up in the contacts to show a name below it — or a space if
 * nothing matches.
 */
@Composable
private fun Dialer(activity: MainActivity, onCall: (String) -> Unit) {
    val number = activity.number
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
        // The lookup reruns only when the typed text changes. Below 7 characters no lookup is made
        // and the name line shows a space.
        if (number.value.length >= 7) Contacts.nameFor(context, number.value) else null
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(0.6f))
        // The typed number, formatted (e.g. (123) 456-7890) in white; shrinks for a long number,
        // with the contact's name (or a space) below it.
        Text(formatNumber(number.value).ifEmpty { " " }, color = Color.White,
            fontSize = (if (number.value.length > 12) 30 else 36).sp, fontWeight = FontWeight.Medium, maxLines = 1)
        Text(contactName ?: " ", color = SA.cyan, fontSize = 14.sp)
        Spacer(Modifier.height(18.dp))

        // The keys are laid out in rows of three in list order, so reordering `keys` moves them on
        // the pad.
        keys.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top) {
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
                                    Text(letters, color = SA.textSec, fontSize = 10.sp, letterSpacing = 1.5.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Gl(G.DIALPAD, 26.dp, SA.light)
            }
            Box(modifier = Modifier.weight(1.3f).height(62.dp)
                .shadow(18.dp, RoundedCornerShape(31.dp), ambientColor = SA.green, spotColor = SA.green)
                .clip(RoundedCornerShape(31.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF4ADE80), SA.green, Color(0xFF15803D))))
                .clickable { onCall(number.value) }, contentAlignment = Alignment.Center) {
                Gl(G.PHONE, 30.dp)
            }
            Box(modifier = Modifier.weight(1f).combinedClickable(
                onClick = { number.value = number.value.dropLast(1) },
                onLongClick = { number.value = "" }), contentAlignment = Alignment.Center) {
                Gl(G.BACKSPACE, 28.dp, SA.light)
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

/** Format a dialled number as (123) 456-7890. Shorter, longer or non-numeric input is left as typed. */
fun formatNumber(n: String): String {
    val d = n.filter { it.isDigit() }
    // An 11-digit number with a leading 1 has that 1 dropped, so it still formats as ten digits.
    val ten = if ((d.length == 11 && d.startsWith("1"))) d.drop(1) else d
    // Formatting needs exactly ten digits and input that is all digits, so any `+`, `*` or `#`
    // leaves it as typed. For example, "11234567890" becomes "(123) 456-7890", but "+11234567890"
    // stays unchanged.
    return if (ten.length == 10 && n.all { it.isDigit() })
        "(${ten.substring(0, 3)}) ${ten.substring(3, 6)}-${ten.substring(6)}" else n
}
