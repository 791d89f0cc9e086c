/*
 * Draws one payment as a column of text and buttons inside a card. Both buttons only write to
 * shared state passed in by the caller: Edit fills the payment edit slot and raises the dialog
 * flag, and Delete records a pending removal. Neither button changes the payment or the book
 * directly.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card body for one payment: date and amount, note, and edit/remove actions that are disabled while the book is locked.
internal class PaymentRowContent(
    private val payment: JSONObject,
    private val book: DeskBook,
    private val paymentEdit: MutableState<JSONObject?>,
    private val paymentDialog: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    /**
     * Must be called from a composable context; the given card scope is not used when drawing the
     * column.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.padding(12.dp),
                    ) {
                        // Joins the date and the formatted amount with a middle dot. org.json
                        // getString throws if the date or note key is missing.
                        Text(
                            text = payment.getString("date") + " · " + rub(payment.cents("amountCents")),
                            fontSize = 18.sp,
                        )
                        Text(text = payment.getString("note"))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Sets the payment before raising the dialog flag so the dialog
                            // already has its data when it opens.
                            TextButton(
                                onClick = {
                                    paymentEdit.value = payment
                                    paymentDialog.value = true
                                },
                                enabled = !book.locked,
                                content = { Text("Edit") },
                            )
                            // Deletion is only requested: the payment is stored tagged "payment"
                            // as the pending removal, and nothing is removed here.
                            TextButton(
                                onClick = {
                                    removal.value = "payment" to payment
                                },
                                enabled = !book.locked,
                                content = { Text("Delete") },
                            )
                        }
                    }
    }

}
