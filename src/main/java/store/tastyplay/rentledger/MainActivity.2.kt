package store.tastyplay.rentledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialog for creating or editing a period. The save callback returns false when it rejects the
 * data, and any exception it throws is shown as an error, so the dialog stays open in both cases.
 */
@Composable
private fun PeriodForm(
    title: String,
    base: JSONObject?,
    fixedMonth: String?,
    landlords: JSONArray,
    close: () -> Unit,
    save: (String, Long, Long, Int, String) -> Boolean
) {
    // Prefill order is fixedMonth, then the edited period's month, then the current month. While
    // fixedMonth is set, typing in the month field is ignored.
    val month = remember { mutableStateOf(fixedMonth ?: base?.getString("monthKey") ?: YearMonth.now().toString()) }
    // Cents are shown as rubles with two decimals under Locale.US so the separator is always a
    // dot, e.g. 3000050 becomes "30000.50".
    val rent = remember { mutableStateOf(base?.let { "%.2f".format(Locale.US, it.getLong("rentCents") / 100.0) } ?: "30000") }
    val fees = remember { mutableStateOf(base?.let { "%.2f".format(Locale.US, it.getLong("otherIncomeCents") / 100.0) } ?: "0") }
    val day = remember { mutableStateOf(base?.getInt("dueDay")?.toString() ?: "5") }
    // With no period being edited, the first landlord in the list is preselected.
    val landlord = remember { mutableStateOf(base?.getString("landlordTransferId") ?: landlords.optJSONObject(0)?.optString("id").orEmpty()) }
    val err = remember { mutableStateOf("") }
    // The day is only checked against 1..31, not against the length of the chosen month.
    AlertDialog(onDismissRequest = close, confirmButton = {
        TextButton(onClick = { val r = rentAmount(rent.value); val f = rentAmount(fees.value); val d = day.value.toIntOrNull(); if (!rentMonth(month.value.trim()) || r == null || f == null || d == null || d !in 1..31) err.value = "Проверьте месяц, суммы и число" else runCatching { save(month.value, r, f, d, landlord.value) }.onFailure { err.value = it.message ?: "Проверьте поля" }.onSuccess { if (!it) err.value = "Не сохранено: проверьте дубль месяца и сообщение на основном экране." } }) { Text("Сохранить") }
    }, dismissButton = { TextButton(onClick = close) { Text("Отмена") } }, title = { Text(title) }, text = { Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) { DeskField("Месяц ГГГГ-ММ", month.value, { if (fixedMonth == null) month.value = it }); DeskField("Аренда RUB", rent.value, { rent.value = it }, true); DeskField("Прочие выплаты RUB", fees.value, { fees.value = it }, true); DeskField("Число оплаты 1..31", day.value, { day.value = it }, true); Text("Получатель выплаты", fontWeight = FontWeight.Bold); for (i in 0 until landlords.length()) { val item = landlords.getJSONObject(i); TextButton(onClick = { landlord.value = item.getString("id") }) { if (landlord.value == item.getString("id")) Text("Выбран: ${item.getString("fullName")}") else Text(item.getString("fullName")) } }; if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error) } })
}
/**
 * Dialog for a manual payment entry within one month's history.
 */
@Composable
private fun PaymentForm(historyMonth: String, existing: JSONObject?, close: () -> Unit, save: (String, Long, String) -> Boolean) {
    val date = remember { mutableStateOf(existing?.getString("date") ?: LocalDate.now().toString()) }
    val amount = remember { mutableStateOf(existing?.let { plainRub(cents(it, "amountCents")) } ?: "") }
    val note = remember { mutableStateOf(existing?.getString("note") ?: "") }
    val err = remember { mutableStateOf("") }
    // The dialog stays open on invalid input and shows the error.
    AlertDialog(onDismissRequest = close, confirmButton = { TextButton(onClick = { val c = rentAmount(amount.value); if (!isoDate(date.value) || c == null) err.value = "Дата формата ГГГГ-ММ-ДД и сумма > 0" else save(date.value, c, note.value) }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = close) { Text("Отмена") } }, title = { Text(historyMonth) }, text = { Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) { DeskField("Дата ГГГГ-ММ-ДД", date.value, { date.value = it }); DeskField("Сумма RUB", amount.value, { amount.value = it }, true); DeskField("Заметка", note.value, { note.value = it }); Text("Это ручная запись, а не подтверждение банка.", fontSize = 12.sp); if (err.value.isNotEmpty()) Text(err.value) } })
}
