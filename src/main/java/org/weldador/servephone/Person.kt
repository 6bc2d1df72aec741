/*
 * Holds a contact's id, display name and optional photo string.
 */
package org.weldador.servephone

data class Person(val id: Long, val name: String, val photo: String?)
