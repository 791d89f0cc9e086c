package store.tastyplay.rentledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels for the DeskKit dialogs.
object `ComposableSingletons$DeskKitKt` {
    /**
     * Each label is built once when the object loads, and dialogs reuse that instance.
     */
    internal val `lambda$1521275166`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Сохранить") }

    internal val `lambda$-2098532004`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }
}
