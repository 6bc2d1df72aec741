// Stand-in, for Robolectric, for the system's contacts and call-log providers, which it lacks.
// On an in-memory SQLite database it answers just what the app's Contacts object asks (the
// contacts, a contact's phone numbers, a phone lookup of a number, the call log) and takes
// inserts, so that the start command and the tests can put rows in.
package org.weldador.servephone.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class PhoneProvidersStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)")
        // data1, data2 and data3 are Phone.NUMBER, Phone.TYPE and Phone.LABEL.
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)")
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER, date INTEGER, photo_uri TEXT)")
        return true
    }

    // content://com.android.contacts/contacts, .../data/phones and content://call_log/calls
    private fun table(uri: Uri) = when (uri.path) {
        "/contacts" -> "contacts"
        "/data/phones" -> "phones"
        "/calls" -> "calls"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        if (uri.pathSegments.firstOrNull() != "phone_lookup")
            return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        // PhoneLookup: the names of contacts with a number that PhoneNumberUtils takes for this one.
        val found = MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME))
        db.rawQuery("SELECT c.display_name, p.data1 FROM phones p JOIN contacts c ON c._id = p.contact_id", null).use {
            while (it.moveToNext()) if (PhoneNumberUtils.compare(it.getString(1), uri.lastPathSegment))
                found.addRow(arrayOf(it.getString(0)))
        }
        return found
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** Registers one stand-in under both authorities, so that the content resolver reaches it. */
        fun register(): PhoneProvidersStub = Robolectric.buildContentProvider(PhoneProvidersStub::class.java)
            .create("${ContactsContract.AUTHORITY};${CallLog.AUTHORITY}").get()

        /** Puts in a contact with its numbers (number to Phone.TYPE_...), through the resolver. */
        fun addContact(ctx: Context, name: String, vararg numbers: Pair<String, Int>): Long {
            val id = ContentUris.parseId(ctx.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI,
                ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, name) })!!)
            for ((number, type) in numbers) ctx.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.CONTACT_ID, id); put(Phone.NUMBER, number); put(Phone.TYPE, type)
            })
            return id
        }

        /** Puts a call in the call log (type is CallLog.Calls.*_TYPE), through the resolver. */
        fun addCall(ctx: Context, name: String?, number: String, type: Int, date: Long) {
            ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.TYPE, type); put(CallLog.Calls.DATE, date)
            })
        }
    }
}
