/*
 * Suspending entry point that returns recent calls from Contacts.recents.
 */
package org.weldador.servephone

import android.content.Context

suspend fun loadRecents(ctx: Context): List<RecentCall> = Contacts.recents(ctx)
