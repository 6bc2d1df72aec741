/*
 * Adapts a per-person content-type lambda into a lookup by list index.
 */
package org.weldador.servephone

private class ContactsItemContentType(
    private val contentType: (Person?) -> Any?,
    private val items: List<Person>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
