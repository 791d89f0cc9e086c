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
import org.json.JSONObject

// Dialog for creating a rental object or editing an existing one.
@Composable
private fun UnitForm(item: JSONObject?, onDismiss: () -> Unit, onSave: (String, String, Long, Int, String) -> Boolean) {
    var name by remember { mutableStateOf(item?.getString("name").orEmpty()) }
    var tenant by remember { mutableStateOf(item?.getString("tenant").orEmpty()) }
    // Rent is edited as whole rubles, because the check only accepts text that parses as a Long.
    var rent by remember { mutableStateOf(item?.let { plainRub(cents(it, "defaultRentCents")) }.orEmpty()) }
    // New objects start with day 5.
    var due by remember { mutableStateOf(item?.let { dueDay(it).toString() } ?: "5") }
    var note by remember { mutableStateOf(item?.getString("note").orEmpty()) }
    var error by remember { mutableStateOf("") }
    // Checks run in order and stop at the first failure, so onSave is called only with a non-blank
    // name, a whole-number rent and a day in 1..31. The -1L and 1 fallbacks are therefore never
    // passed. A null day also fails the range check. If onSave returns false, the folder message
    // is shown, and an empty error means the save succeeded.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = {
        val day = due.toIntOrNull()
        error = if (name.isBlank()) "Опишите объект аренды" else if (rent.toLongOrNull() == null) "Укажите сумму аренды в рублях" else if (day !in 1..31) "Часть оплаты должна быть от 1 до 31" else if (!onSave(name, tenant, rent.toLongOrNull() ?: -1L, day ?: 1, note)) "Нужно выбрать папку книги" else ""
    }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(if (item == null) "Новый объект" else "Объект") },
        text = { Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) { DeskField("Название объекта", name, { name = it }); DeskField("Обозначение жильца, необязательно", tenant, { tenant = it }); DeskField("Аренда по умолчанию, RUB", rent, { rent = it }, decimal = true); DeskField("Число оплаты 1–31", due, { due = it }, decimal = true); DeskField("Заметка", note, { note = it }); Text("Ставка и срок применяются только к новым начислениям. Для короткого месяца срок — его последний день.", fontSize = 12.sp); if (error.isNotEmpty()) Text(error) } })
}
