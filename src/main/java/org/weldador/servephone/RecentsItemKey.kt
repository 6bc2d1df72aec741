/*
 * Turns a per-call key lambda into a key lookup by index.
 */
package org.weldador.servephone

private class RecentsItemKey(
    private val key: (RecentCall?) -> Any,
    private val items: List<RecentCall>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
