/*
 * Draws one tappable contacts row for the person at the given index. It shows a 40 dp avatar built
 * from that person's photo, followed by the name in white. A tap hands the person to
 * OpenPersonClick, which writes it into the shared openState.
 */
package org.weldador.servephone

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ContactItem(
    items: List<Person>,
    ctx: Context,
    openState: MutableState<Person?>,
    index: Int
) {
    // index must lie within items; any other value throws.
    val p = items[index]
    // Keyed on p.photo, so the photo is fetched again only when that value changes.
    val img = remember(p.photo) { Contacts.photo(ctx, p.photo) }
    // The first padding sits outside the clip, leaving 2 dp gaps between rounded click areas.
    Row(
        Modifier.fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = remember(p) { OpenPersonClick(p, openState) })
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(img, p.name, 40.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            p.name, color = Color.White,
            fontSize = 16.sp)
    }
}
