package org.weldador.servephone

import android.Manifest
import android.annotation.SuppressLint
import android.telecom.TelecomManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** ---------- Voicemail tab: call the carrier's voicemail number ---------- */
@SuppressLint("MissingPermission")
@Composable
private fun Voicemail(activity: MainActivity) {
    val tm = activity.getSystemService(TelecomManager::class.java)
    // Looked up once; any failure (no permission, no SIM, no service) leaves it null.
    val number = remember {
        try {
            // Only the first SIM account is asked, so on multi-SIM devices the other lines'
            // voicemail numbers are never shown. The permission is checked first because
            // getVoiceMailNumber requires READ_PHONE_STATE.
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
        // A null or blank number falls back to a generic label, so formatNumber only ever receives
        // a non-blank number.
        Text(if (number.isNullOrBlank()) "Your carrier's voicemail" else "Voicemail number ${formatNumber(number)}", color = SA.textSec, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(24.dp))
        // Remembered per activity so clickable gets the same lambda on every recomposition.
        val call = remember(activity) { { activity.voicemail() } }
        // Modifier order matters: clip comes before background and clickable, so the gradient and
        // the press ripple both stay inside the rounded shape.
        Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(28.dp)).background(Brush.verticalGradient(listOf(SA.light, SA.electric))).clickable(onClick = call), contentAlignment = Alignment.Center) {
            Text("Call voicemail", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(16.dp))
        Text("ServePhone dials your carrier's voicemail. Visual voicemail (a list of messages you can play) depends on your carrier and isn't available in ServePhone yet.", color = SA.textSec, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
