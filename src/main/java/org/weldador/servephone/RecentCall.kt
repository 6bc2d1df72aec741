package org.weldador.servephone

/** A call-log entry. */
data class RecentCall(val name: String?, val number: String, val type: Int, val date: Long, val photo: String?)
