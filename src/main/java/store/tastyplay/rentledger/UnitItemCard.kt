/*
 * Draws one unit entry of a lazy list as a full-width card. UnitCardContent is built from the
 * item, the book and the unitId, periodId, tab, depositOpen, edit, dialog and removal states, then
 * invoked with the card's column scope.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

class UnitItemCard(
    private val items: List<Any?>,
    private val unitId: MutableState<String>,
    private val periodId: MutableState<String>,
    private val tab: MutableIntState,
    private val depositOpen: MutableState<Boolean>,
    private val book: DeskBook,
    private val unitEdit: MutableState<JSONObject?>,
    private val unitDialog: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be a JSONObject, or the cast throws.
        val item = items[index] as JSONObject
        Card(modifier = Modifier.fillMaxWidth()) {
            // The shared states are passed on unchanged, so the card changes the screen's state
            // through them.
            UnitCardContent(item, unitId, periodId, tab, depositOpen, book, unitEdit, unitDialog, removal).invoke(this)
        }
    }
}
