/*
 * Draws one payment entry of a lazy list as a full-width card, handing the item and the shared
 * book, edit, dialog and removal states to PaymentRowContent, which it invokes with the card's
 * column scope.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

class PaymentItemCard(
    private val items: List<Any?>,
    private val book: DeskBook,
    private val paymentEdit: MutableState<JSONObject?>,
    private val paymentDialog: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be a JSONObject, or the cast throws.
        val item = items[index] as JSONObject
        Card(modifier = Modifier.fillMaxWidth()) {
            PaymentRowContent(item, book, paymentEdit, paymentDialog, removal)(this)
        }
    }
}
