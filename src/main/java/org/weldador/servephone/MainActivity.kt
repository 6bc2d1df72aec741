package org.weldador.servephone

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    val tab = mutableIntStateOf(0)
    val number = mutableStateOf("")                // pre-filled by tel: intent
    /**
     * Bumped whenever either launcher returns, whatever the outcome, so the UI re-reads has() and
     * isDefault().
     */
    val permsVersion = mutableIntStateOf(0)        // bumped after permission or role requests return

    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permsVersion.intValue++ }

    private val role = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { permsVersion.intValue++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already sees a number from a tel:
        // launch.
        handle(intent)
        setContent { ServeTheme { PhoneApp(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent?) {
        val d = i?.data ?: return
        if (d.scheme == "tel") {
            // schemeSpecificPart is the decoded number, so "tel:%2B1" yields "+1".
            number.value = d.schemeSpecificPart ?: ""
            tab.intValue = 0
        }
    }

    // ── permissions & role ─────────────────────────────────────────────────

    fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    fun askPermissions() {
        val p = mutableListOf(
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p += Manifest.permission.POST_NOTIFICATIONS
        }
        perms.launch(p.toTypedArray())
    }

    fun isDefault(): Boolean {
        val tm = getSystemService(TelecomManager::class.java)
        return tm?.defaultDialerPackage == packageName
    }

    fun makeDefault() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = getSystemService(RoleManager::class.java)
                // When the role is unavailable or already held nothing launches, so permsVersion
                // is not bumped.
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
     * READ_PHONE_STATE is checked first; without it the result is empty rather than an exception.
     */
    fun simAccounts(): List<PhoneAccountHandle> = try {
        if (has(Manifest.permission.READ_PHONE_STATE))
            getSystemService(TelecomManager::class.java).callCapablePhoneAccounts
        else emptyList()
    } catch (_: SecurityException) {
        emptyList()
    }

    fun simLabel(h: PhoneAccountHandle): String = try {
        getSystemService(TelecomManager::class.java).getPhoneAccount(h)?.label?.toString() ?: "SIM"
    } catch (_: Exception) {
        "SIM"
    }

    fun call(num: String, account: PhoneAccountHandle? = null) {
        val n = num.trim()
        if (n.isEmpty()) return
        // Without CALL_PHONE the call is dropped after requesting permissions, so the user must
        // dial again once granted.
        if (!has(Manifest.permission.CALL_PHONE)) { askPermissions(); return }
        try {
            val b = Bundle()
            // With no handle the system picks the account or asks.
            if (account != null) b.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            getSystemService(TelecomManager::class.java)
                .placeCall(Uri.fromParts("tel", n, null), b)
        } catch (_: Exception) {   // fall back to the system dialer if we can't place it
            // Only opens the system dialer with the number filled in; the user still has to place
            // the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", n, null)))
        }
    }

    fun voicemail() {
        if (!has(Manifest.permission.CALL_PHONE)) { askPermissions(); return }
        try {
            getSystemService(TelecomManager::class.java).placeCall(
                Uri.fromParts("voicemail", "", null), Bundle()
            )
        } catch (_: Exception) { }
    }
}
