package org.weldador.servephone

// Fallback lambda that yields no value for any item.
private object ContactsDefaultKey : (Any) -> Nothing? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any): Nothing? = null
}
