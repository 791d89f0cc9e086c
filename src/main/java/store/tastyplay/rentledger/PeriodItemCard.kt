/*
 * Draws one period entry of a lazy list as a full-width card. RentSummaryContent gets the item
 * with the book and the periodId, tab, edit, dialog and removal states, so actions inside the card
 * change the screen's state through these shared holders.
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

class PeriodItemCard(
    private val items: List<Any?>,
    private val book: DeskBook,
    private val periodId: MutableState<String>,
    private val tab: MutableIntState,
    private val periodEdit: MutableState<JSONObject?>,
    private val periodDialog: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be a JSONObject, or the cast throws.
        val item = items[index] as JSONObject
        Card(modifier = Modifier.fillMaxWidth()) {
            RentSummaryContent(item, book, periodId, tab, periodEdit, periodDialog, removal)
        }
    }
}
