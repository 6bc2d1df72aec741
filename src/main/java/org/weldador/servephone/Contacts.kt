/*
 * Reads the system's contacts and call log through the content resolver and maps their rows to app
 * values. Each list reader hands a projection and a row mapper to the private query, and the
 * mapper reads columns by position in projection order, so the two must change together. query
 * turns a null cursor or a SecurityException into an empty list, and photo turns any failure into
 * null. Nothing is cached, so each call reads the providers afresh.
 */
package org.weldador.servephone

import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** The system's contacts and call log. Without their read permission every list is empty. */
object Contacts {

    /**
     * Sorted by display name; a null name becomes "" while the photo URI stays nullable for photo.
     */
    fun people(ctx: Context): List<Person> = query(
        ctx, ContactsContract.Contacts.CONTENT_URI,
        arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI),
        order = ContactsContract.Contacts.DISPLAY_NAME,
    ) { Person(it.getLong(0), it.getString(1) ?: "", it.getString(2)) }

    /**
     * CACHED_NAME may be null, as for an unknown number; DATE DESC puts the newest call first.
     */
    fun recents(ctx: Context): List<RecentCall> = query(
        ctx, CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
            CallLog.Calls.CACHED_PHOTO_URI),
        order = CallLog.Calls.DATE + " DESC",
    ) { RecentCall(it.getString(0), it.getString(1) ?: "", it.getInt(2), it.getLong(3), it.getString(4)) }

    /** The contact's numbers, each with its type label ("Mobile", "Work", or its own label). */
    fun numbers(ctx: Context, id: Long): List<Pair<String, String>> = query(
        ctx, Phone.CONTENT_URI, arrayOf(Phone.NUMBER, Phone.TYPE, Phone.LABEL),
        Phone.CONTACT_ID + " = ?", arrayOf(id.toString()),
    ) { (it.getString(0) ?: "") to Phone.getTypeLabel(ctx.resources, it.getInt(1), it.getString(2)).toString() }

    /**
     * Returns the first matching contact's name, or null when none matches or access is refused.
     */
    fun nameFor(ctx: Context, number: String): String? = query(
        ctx, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
        arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
    ) { it.getString(0) }.firstOrNull()

    fun photo(ctx: Context, uri: String?): ImageBitmap? = try {
        uri?.let { ctx.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream)?.asImageBitmap() }
    } catch (_: Exception) {
        null
    }

    private fun <T> query(
        ctx: Context, uri: Uri, columns: Array<String>, where: String? = null, args: Array<String>? = null,
        order: String? = null, row: (Cursor) -> T,
    ): List<T> = try {
        // use closes the cursor even when a row mapper throws.
        ctx.contentResolver.query(uri, columns, where, args, order)?.use { c ->
            buildList { while (c.moveToNext()) add(row(c)) }
        } ?: emptyList()
    } catch (_: SecurityException) {
        emptyList()
    }
}
