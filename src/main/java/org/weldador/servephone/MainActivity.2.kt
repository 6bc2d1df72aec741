package org.weldador.servephone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the bar that asks for permissions or offers to become the default phone app.
@Composable
private fun SetupBar(permsGranted: Boolean, isDefault: Boolean, activity: MainActivity) {
    // Until permissions are granted, the label and the tap both ask for them; only then does the
    // bar offer the default-app request.
    val needsPerms = !permsGranted
    // The first padding is a margin outside the tap area; clip comes before background so the fill
    // is rounded; the last padding insets the content inside it.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(SA.deep.copy(alpha = 0.92f))
        .border(1.dp, SA.cyan.copy(alpha = 0.6f), RoundedCornerShape(14.dp))
        .clickable { if (needsPerms) activity.askPermissions() else activity.makeDefault() }
        .padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes "Set up" to the right edge.
        Text(if (needsPerms) "Allow phone, contacts and call history access" else "Make ServePhone your default phone app",
            modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
        Text("Set up", color = SA.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
