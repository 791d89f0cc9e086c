package store.tastyplay.rentledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth
import org.json.JSONObject

private data class WelcomeState(val checking: Boolean = true, val url: String = "")

/**
 * Edits the given lease when lease is non-null; otherwise it starts a new period from defaults.
 */
@Composable
private fun PeriodForm(lease: JSONObject?, defaults: JSONObject?, onDismiss: () -> Unit, onSave: (String, Long, Long, Int, String) -> Boolean) {
    /**
     * YearMonth.toString gives the same YYYY-MM form the month field expects. remember has no key,
     * so a new lease passed while the dialog is open keeps the old field values.
     */
    var month by remember { mutableStateOf(lease?.getString("month") ?: YearMonth.now().toString()) }
    var rent by remember { mutableStateOf(plainRub(if (lease != null) cents(lease, "rentCents") else cents(defaults, "defaultRentCents"))) }
    /**
     * A new period starts with zero utilities, not a default.
     */
    var utility by remember { mutableStateOf(lease?.let { plainRub(cents(it, "utilityCents")) } ?: "0") }
    var dueDay by remember { mutableStateOf((if (lease != null) dueDay(lease) else dueDay(defaults)).toString()) }
    var note by remember { mutableStateOf(lease?.getString("note") ?: "") }
    var error by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = {
            error = when {
                rent.toRubCentsOrNull() == null -> "Сумма аренды должна быть >= 0"
                utility.toRubCentsOrNull() == null -> "Сумма комуналки должна быть >= 0"
                // A non-numeric day gives null, and != true rejects it along with values outside
                // 1..31.
                dueDay.toIntOrNull()?.let { it in 1..31 } != true -> "День оплаты должен быть 1..31"
                else -> {
                    // The non-null assertions rely on the checks above, which run in order, so
                    // only the first failing field is reported.
                    if (onSave(month, rent.toRubCentsOrNull()!!, utility.toRubCentsOrNull()!!, dueDay.toInt(), note)) onDismiss()
                    else error = "Проверьте месяц YYYY-MM и суммы"
                    ""
                }
            }
        }) { Text("Сохранить") }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }, title = { Text("Период") }, text = {
        Column(modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
            DeskField("Месяц ГГГГ-ММ", month, { month = it }); DeskField("Аренда, RUB", rent, { rent = it }, digits = true)
            DeskField("Коммунальные, RUB", utility, { utility = it }, digits = true); DeskField("Число оплаты 1–31", dueDay, { dueDay = it }, digits = true)
            DeskField("Заметка", note, { note = it })
            Text("Одно начисление на объект за месяц. Коммунальные введите суммой; счётчики и тарифы не рассчитываются.", fontSize = 12.sp)
            if (error.isNotEmpty()) Text(error)
        }
    })
}

@Composable private fun PaymentForm(rent: JSONObject, onDismiss: () -> Unit, onSave: (Long) -> Boolean) {
    var amount by remember { mutableStateOf(plainRub(cents(rent, "balanceCents"))) }; var error by remember { mutableStateOf("") }
    // Both an unparsable amount and a rejected save show the same message.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = { if (amount.toMoneyCents() != null && !onSave(amount.toMoneyCents()!!)) error = "Введите сумму > 0" else if (amount.toMoneyCents() != null) onDismiss() else error = "Введите сумму > 0" }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }, title = { Text("Оплата") }, text = {
        Column { DeskField("Сумма, RUB", amount, { amount = it }); Text("Списание не позже доступного остатка. Номер документа создаётся автоматически.", fontSize = 12.sp); if (error.isNotEmpty()) Text(error) }
    })
}
