/*
 * Suspending entry point that returns the contact list from Contacts.people.
 */
package org.weldador.servephone

import android.content.Context

suspend fun loadPeople(ctx: Context): List<Person> = Contacts.people(ctx)
