/*
 * Adapts a per-call content-type lambda into a lookup by list index.
 */
package org.weldador.servephone

private class RecentsItemContentType(
    private val contentType: (RecentCall?) -> Any?,
    private val items: List<RecentCall>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
