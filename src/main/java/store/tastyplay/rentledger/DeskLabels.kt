/*
 * Holds two reusable button labels, "Сохранить" (save) and "Отмена" (cancel), as RowScope
 * composable lambdas that a button can take directly as its content slot.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels for the DeskKit dialogs.
object DeskLabels {
    internal val saveLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Сохранить") }

    internal val cancelLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }
}
