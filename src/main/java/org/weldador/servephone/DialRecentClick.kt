/*
 * Click handler that passes the recent call's number to dial.
 */
package org.weldador.servephone

private class DialRecentClick(
    private val dial: (String) -> Unit,
    private val call: RecentCall
) : () -> Unit {
    override fun invoke() = dial(call.number)
}
