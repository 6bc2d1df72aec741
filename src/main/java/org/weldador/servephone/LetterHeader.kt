/*
 * Renders a single character as a bold cyan label inside a lazy list item, using 15 sp text.
 */
package org.weldador.servephone

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Letter section header in the contacts list.
@Composable
fun LazyItemScope.LetterHeader(letter: Char) {
    // The top padding is 10 dp and the bottom is 4 dp, so the label sits closer to the rows below
    // it.
    Text(
        letter.toString(),
        Modifier.padding(start = 6.dp, top = 10.dp, bottom = 4.dp),
        color = Palette.cyan,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold)
}
