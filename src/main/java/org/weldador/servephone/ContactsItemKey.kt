/*
 * Turns a per-person key lambda into a key lookup by index.
 */
package org.weldador.servephone

private class ContactsItemKey(
    private val key: (Person?) -> Any,
    private val items: List<Person>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
