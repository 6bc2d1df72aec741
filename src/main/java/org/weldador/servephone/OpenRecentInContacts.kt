package org.weldador.servephone

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

internal class OpenRecentInContacts(
    private val activity: MainActivity,
    private val call: RecentCall
) : () -> Unit {
    // Shows the contact matching the number; if that fails, opens the
    // new-contact screen pre-filled with the number.
    override fun invoke() {
        try {
            // The number is URI-encoded so characters like + or # stay within one lookup path
            // segment.
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(call.number))))
        } catch (e: Exception) {
            // Any exception from viewing falls back to insert. An exception thrown here is not
            // caught.
            activity.startActivity(Intent(Intent.ACTION_INSERT,
                    ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, call.number))
        }
    }
}
