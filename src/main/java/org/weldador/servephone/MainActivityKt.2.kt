package org.weldador.servephone

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    // Locale.US keeps English month names and AM/PM whatever the device locale is. A time from
    // today shows as e.g. "3:05 PM".
    return if (DateUtils.isToday(t))
        SimpleDateFormat("h:mm a", Locale.US).format(Date(t))
    else if (DateUtils.isToday(t + 86_400_000))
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
            .background(SA.deep.copy(alpha = 0.9f))
            .border(1.dp, SA.electric.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Gl(G.SEARCH, 16.dp, SA.textSec)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f)) {
            // The hint is drawn first in the Box, so the text field lies on top of it. The hint
            // shows only while the value is empty.
            if (value.isEmpty()) Text(hint, color = SA.textSec, fontSize = 14.sp)
            BasicTextField(
                value = value, onValueChange = onValueChange,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp, fontFamily = exo2),
                cursorBrush = SolidColor(SA.cyan), singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun Empty(text: String, onClick: (() -> Unit)?) {
    Text(text, color = SA.textSec, fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier))
}
