/*
 * Renders one call-log entry, picked from items by index, as a tappable row inside a lazy list.
 * The call type chooses a glyph and tint, and that tint also sets the label colour. The label is
 * the contact name, or the formatted number when there is no name. Tapping the row passes the call
 * to the dial callback. Tapping the info icon asks the activity to open details for the number.
 */
package org.weldador.servephone

import android.content.Context
import android.provider.CallLog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One call-log row. */
internal class RecentsItem(
    private val items: List<RecentCall>,
    private val dial: (RecentCall) -> Unit,
    private val ctx: Context,
    private val act: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val call = items[index]
            // The photo load is remembered with call.photo as its key, so it reruns only when that
            // string changes between recompositions.
            val bmp = remember(call.photo) { Contacts.photo(ctx, call.photo) }
            // A null or blank name falls back to the formatted number; for example, a name of "  "
            // shows the number instead.
            val label = call.name?.takeUnless { it.isBlank() } ?: formatNumber(call.number)
            // Any other type code falls back to the incoming glyph and green tint.
            val (glyph, tint) = when (call.type) {
                CallLog.Calls.INCOMING_TYPE -> Glyph.IN to Palette.green
                CallLog.Calls.OUTGOING_TYPE -> Glyph.OUT to Palette.cyan
                // Rejected calls share the missed style; the label colour below tests for Palette.red,
                // so changing this tint changes that colour too.
                CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE -> Glyph.MISSED to Palette.red
                else -> Glyph.IN to Palette.green
            }
            // clip comes before background and border so that both follow the 14dp rounded
            // corners. The trailing padding sits inside the clickable area, so the whole padded
            // row dials on tap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Palette.deep.copy(alpha = 0.8f))
                    .border(0.6.dp, Palette.electric.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                    .clickable { dial(call) }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphIcon(glyph, 16.dp, tint)
                Spacer(Modifier.width(8.dp))
                Avatar(bmp, label, 40.dp)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column the leftover width, which keeps the date and
                // info icon at the right edge.
                Column(Modifier.weight(1f)) {
                    // Missed and rejected rows get a light red label because their tint is
                    // Palette.red; every other row is white.
                    Text(label, color = if (tint == Palette.red) Color(0xFFFF8A8A) else Color.White, fontSize = 15.sp, maxLines = 1)
                    Text(formatNumber(call.number), color = Palette.textSec, fontSize = 12.sp)
                }
                Text(whenText(call.date), color = Palette.textSec, fontSize = 12.sp)
                // The info box has its own clickable, so a tap there opens details instead of
                // dialling. It passes the displayed label, which may be the formatted number
                // rather than a name.
                Box(Modifier.clickable { act.openDetails(call.number, label, call.photo) }.padding(start = 10.dp, end = 4.dp)) {
                    GlyphIcon(Glyph.INFO, 20.dp, Palette.light)
                }
            }
    }
}
