package store.tastyplay.rentledger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun setTab(state: MutableIntState, value: Int) { state.intValue = value }

private fun setTitle(state: MutableState<String>, value: String) { state.value = value }

private fun setNote(state: MutableState<String>, value: String) { state.value = value }
private fun setEditedUnit(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setEditedPeriod(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setEditedPayment(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setRentStatus(state: MutableState<String>, value: String) { state.value = value }
private fun setRentData(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setPaymentTarget(state: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) { state.value = value }
private fun setSelectedItem(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
private fun setRentFilter(state: MutableState<String>, value: String) { state.value = value }
private fun setRentMessage(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitName(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitCode(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitArea(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitFloor(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitRent(state: MutableState<String>, value: String) { state.value = value }
private fun setUnitNote(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodStart(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodEnd(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodRate(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodNote(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodLabel(state: MutableState<String>, value: String) { state.value = value }
private fun setPeriodStatus(state: MutableState<String>, value: String) { state.value = value }
private fun setPaymentAmount(state: MutableState<String>, value: String) { state.value = value }
private fun setPaymentDate(state: MutableState<String>, value: String) { state.value = value }
private fun setPaymentNote(state: MutableState<String>, value: String) { state.value = value }
private fun setPaymentError(state: MutableState<String>, value: String) { state.value = value }

private fun paymentAmount(state: MutableState<String>) = state.value
private fun paymentNote(state: MutableState<String>) = state.value

// Validates the payment fields, calls the save callback and shows an error when it fails or returns false.
private fun submitPayment(
    amountState: MutableState<String>,
    dateState: MutableState<String>,
    errorState: MutableState<String>,
    onSave: (String, Long, String) -> Boolean,
    noteState: MutableState<String>
) {
    // The amount is parsed once, and that same Long is passed to onSave, so the saved value is the
    // one that was checked.
    val amount = rentAmount(paymentAmount(amountState))
    // Only the trimmed date is validated, but onSave receives the untrimmed value. Zero, negative
    // or unparseable amounts all go to the else branch.
    if (rentDate(paymentDate(dateState).trim()) && amount != null && amount > 0) {
        // runCatching turns an exception from onSave into an error message instead of letting it
        // escape. A null exception message falls back to the generic text.
        val result = runCatching { onSave(paymentDate(dateState), amount, paymentNote(noteState)) }
        result.exceptionOrNull()?.let { setPaymentError(errorState, it.message ?: "Проверьте поля") }
        // isSuccess is checked first because getOrThrow would rethrow a failure that was already
        // reported above. A true result leaves the earlier error text in place; nothing here
        // clears it.
        if (result.isSuccess && !result.getOrThrow()) setPaymentError(errorState, "Не сохранено: проверьте сумму и сообщение на основном экране.")
    } else {
        setPaymentError(errorState, "Укажите дату и положительную сумму")
    }
}
