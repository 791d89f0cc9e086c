package store.tastyplay.rentledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Deposit records of a unit, newest first, with buttons to add, edit and delete them.
@Composable
private fun DepositsContent(
    unit: JSONObject,
    book: DeskBook,
    editingDeposit: MutableState<JSONObject?>,
    depositDirection: MutableState<String?>,
    deleting: MutableState<Pair<String, JSONObject>?>
) {
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        Text("\u041e\u0441\u0442\u0430\u0442\u043e\u043a \u043f\u043e \u0437\u0430\u043f\u0438\u0441\u044f\u043c " + rub(depositBalance(unit)) + ". \u0417\u0430\u043b\u043e\u0433 \u043d\u0435 \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u043e\u043f\u043b\u0430\u0442\u043e\u0439 \u0430\u0440\u0435\u043d\u0434\u044b.")
        Row {
            // Clearing editingDeposit first makes the form add a new record instead of overwriting
            // the last one edited; the direction is fixed by the button pressed.
            TextButton({ editingDeposit.value = null; depositDirection.value = "IN" }, enabled = !book.locked) { Text("Received") }
            TextButton({ editingDeposit.value = null; depositDirection.value = "OUT" }, enabled = !book.locked) { Text("Returned") }
        }
        // Dates are compared as strings, so newest-first holds only for a zero-padded year-first
        // format; getString throws if a record lacks "date".
        deposits(unit).sortedByDescending { it.getString("date") }.forEach { deposit ->
            Text(deposit.getString("date") + " \u00b7 " + (if (deposit.getString("direction") == "IN") "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e" else "\u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u043e") + " " + rub(cents(deposit, "amountCents")))
            Text(deposit.getString("note"), fontSize = 12.sp)
            Row {
                // The record's own direction is carried over so editing does not flip it.
                TextButton({ editingDeposit.value = deposit; depositDirection.value = deposit.getString("direction") }, enabled = !book.locked) { Text("Edit") }
                TextButton({ deleting.value = "deposit" to deposit }, enabled = !book.locked) { Text("Delete") }
            }
        }
    }
}

// Updates the edited deposit or adds a new one, then saves the unit; closes the editor on success.
private fun saveDeposit(
    unit: JSONObject,
    editingDeposit: MutableState<JSONObject?>,
    depositDirection: MutableState<String?>,
    book: DeskBook,
    units: List<JSONObject>,
    message: MutableState<String>,
    status: MutableState<String>,
    date: String,
    amountCents: Long,
    note: String
): Boolean {
    // Whichever row is used, the next line overwrites date, amount, note and direction.
    val deposit = editingDeposit.value?.let { fresh(it) } ?: rentPayment(date, amountCents, note)
    deposit.put("date", date.trim()).put("amountCents", amountCents).put("note", note.trim()).put("direction", depositDirection.value)
    val saved = fresh(unit).put("deposits", replaceRow(deposits(unit), deposit))
    // On failure depositDirection stays set, so the editor remains open with its input for a
    // retry.
    if (saveUnit(book, units, message, status, saved)) {
        depositDirection.value = null
        return true
    }
    return false
}
