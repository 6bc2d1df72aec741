package org.weldador.servephone

import androidx.compose.runtime.MutableState

// Tapping a contacts row makes that person the open one.
internal class OpenPersonClick(
    private val person: Person,
    private val openState: MutableState<Person?>
) : () -> Unit {
    /**
     * Writing the state makes every composable that reads openState recompose with this person.
     */
    override fun invoke() { openState.value = person }
}
