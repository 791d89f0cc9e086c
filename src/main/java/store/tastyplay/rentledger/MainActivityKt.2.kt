package store.tastyplay.rentledger

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Emits the list content for the active tab: 0 units, 1 monthly charges of the selected unit, 2
 * payments of the selected month, 3 export and import. Values outside 0..3 emit nothing.
 */
private fun LazyListScope.rentAppLazyColumn62(
    units: List<JSONObject>,
    months: List<JSONObject>,
    selectedUnit: JSONObject?,
    selectedMonth: JSONObject?,
    tab: MutableIntState,
    book: DeskBook,
    editingUnit: MutableState<JSONObject?>,
    unitDialog: MutableState<Boolean>,
    deskMessage: MutableState<String>,
    unitName: MutableState<String>,
    unitRent: MutableState<String>,
    firstMonth: MutableState<String>,
    cardMessage: MutableState<String>,
    editingMonth: MutableState<JSONObject?>,
    monthDialog: MutableState<Boolean>,
    share: (String, String) -> Unit,
    editingPayment: MutableState<JSONObject?>,
    paymentDialog: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    exportStatus: MutableState<String>,
    importStatus: MutableState<String>,
) {

    if (tab.intValue == 0) {
        item {
            DeskNotice("Ручной журнал долгосрочной аренды в рублях. Начисление за месяц создаётся явно; ставка нового месяца не меняет прошлые. Банк не подключён.")
            // The 100-unit cap matches the demo check below, so neither path can pass it.
            DeskAction("Добавить объект", !book.locked && units.size < 100) {
                editingUnit.value = null; unitDialog.value = true
            }
            // Demo records can be added only once, while the book is open and below the unit limit.
            val demoAllowed = !book.locked && units.size < 100 && units.none { it.getString("name").startsWith("DEMO ·") }
            OutlinedButton(onClick = {
                if (rentAppSaveUnit(book, units, deskMessage, unitName, builtinRentDemo())) {
                    deskMessage.value = "Добавлены вымышленные DEMO-записи."
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = demoAllowed) { Text("Добавить выдуманные DEMO-записи") }
        }
        // The rent field gets monthlyRubles / 100, so the stored value is in hundredths: 4500000
        // edits as 45000. Ids must be unique, since Compose rejects duplicate keys in a lazy list.
        items(units, key = { it.getString("id") }) { unit -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(unit.getString("name"), style = MaterialTheme.typography.titleMedium); Text("Объект · ${addressFor(unit)} · ${rub(longNumber(unit, "monthlyRubles"))} в месяц", style = MaterialTheme.typography.bodySmall); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton ({ tab.intValue = 1 }) { Text("Месяцы") }; TextButton({ tab.intValue = 2 }) { Text("Оплаты") }; TextButton({ editingUnit.value = unit; unitName.value = unit.getString("name"); unitRent.value = (longNumber(unit,"monthlyRubles")/100).toString(); firstMonth.value = unit.getString("firstMonth"); unitDialog.value = true }, enabled=!book.locked){Text("Изменить")}; TextButton({ if (rentAppDeactivateUnit(book, units, unit)) cardMessage.value = "Карточка деактивирована." else cardMessage.value = "Не удалось сохранить; запись не изменена" }, enabled=!book.locked){Text("Деактивировать")}; TextButton({ cardMessage.value = deactivateUnit(book.events, unit.getString("id")) }, enabled=!book.locked){Text("Удалить")} } } } }
        if (units.isEmpty()) item { EmptyState("Объектов пока нет", "Добавь первый объект вручную: данные останутся закрытыми на этом устройстве.") }
    }
    if (tab.intValue == 1) {
        item { Text(selectedUnit?.getString("name")?:"Сначала добавьте объект", fontSize=20.sp); if(selectedUnit!=null){ Text("Начисления по месяцам; отсутствующие месяцы не считаются автоматически."); DeskAction("Начислить месяц", !book.locked){editingMonth.value=null; monthDialog.value=true} } }
        // A negative balance shows as a zero remainder; the excess appears only under overpayment.
        items(months, key = { it.getString("id") }) { item -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement=Arrangement.spacedBy(7.dp)) { Text("Месяц ${item.getString("month")}", style=MaterialTheme.typography.titleMedium); Text("Начислено: ${rub(expected(item))}"); Text("Основной долг: ${rub(principalExpected(item))}"); Text("Проценты: ${rub(interestAccrued(item))}"); Text("Пеня: ${rub(penaltyAccrued(item))}"); Text("Списано: ${rub(writeOff(item))}"); Text("Оплачено: ${rub(paid(item))}"); Text("Остаток: ${rub(maxOf(0L, balanceCents(item)))}"); Text("Переплата: ${rub(overpayment(item))}"); Text("Следующий месяц не погашается автоматически.", style=MaterialTheme.typography.bodySmall); TextButton({editingMonth.value=item; monthDialog.value=true}, enabled=!book.locked){Text("Изменить месяц")} } } }
        // This is gated on a selected unit so it does not repeat the header's "add a unit first"
        // prompt.
        if (selectedUnit != null && months.isEmpty()) item { EmptyState("Месяцев пока нет", "Создай первое явное начисление.") }
    }
    if (tab.intValue == 2) {
        item { rentAppPaymentsHeader(selectedUnit, selectedMonth, book, share, editingPayment, paymentDialog, deskMessage) }
        // Dates sort as plain strings, newest first only if they share a fixed-width format. rub()
        // takes hundredths, so whole-ruble fields are multiplied by 100; 1500 becomes 150000.
        // optLong shows a missing field as 0, while a missing principalRubles throws.
        items((selectedMonth?.let { payments(it).sortedByDescending { p -> p.getString("date") } }?:emptyList()), key = { it.getString("id") }) { payment -> Card(Modifier.fillMaxWidth()){ Column(Modifier.padding(14.dp), verticalArrangement=Arrangement.spacedBy(7.dp)){ Text(payment.getString("date"), style=MaterialTheme.typography.titleMedium); Text("Сумма: ${rub(payment.getLong("amountRubles")*100)}"); Text("Сначала списано: проценты"); Text("Проценты: ${rub(payment.optLong("interestRubles")*100)}"); Text("Основной долг: ${rub(payment.getLong("principalRubles")*100)}"); Text("Пеня: ${rub(payment.optLong("penaltyRubles")*100)}"); Text("Переплата: ${rub(payment.optLong("overpaymentRubles")*100)}"); Text("Комментарий: ${payment.optString("note")}"); TextButton({cardMessage.value = deactivatePayment(book.events, payment.getString("id"))}, enabled=!book.locked){Text("Удалить")} } } }
    }
    if (tab.intValue == 3) item {
        // The item scope is passed on so the export and import block can lay itself out inside
        // this list item.
        rentAppItem10(share, book, launcher, deskMessage, exportStatus, importStatus, this)
    }
}

@Composable
private fun LazyItemScope.rentAppPaymentsHeader(
    selectedUnit: JSONObject?,
    selectedMonth: JSONObject?,
    book: DeskBook,
    share: (String, String) -> Unit,
    editingPayment: MutableState<JSONObject?>,
    paymentDialog: MutableState<Boolean>,
    deskMessage: MutableState<String>,
) {
    Text(selectedUnit?.getString("name") ?: "Нет объекта", fontSize=20.sp)
    // Without a month there is nothing to pay against, so the payment and share actions are not
    // offered.
    if (selectedMonth == null) {
        DeskNotice("Сначала создайте начисление на вкладке «Месяцы».")
    } else {
        Text("Месяц начисления: " + selectedMonth.getString("month"), fontSize=18.sp)
        DeskNotice("Начислено ${rub(expected(selectedMonth))}; записано оплат ${rub(paid(selectedMonth))}. ${balanceLabel(selectedMonth)}. Переплата не переносится на другой месяц автоматически.")
        DeskAction("Записать оплату", !book.locked) {
            editingPayment.value = null; paymentDialog.value = true
        }
        // Sharing only reads the month, so unlike recording a payment it stays enabled when the
        // book is locked.
        OutlinedButton(onClick = {
            rentAppItem6Inner(selectedUnit, this, share, selectedMonth, deskMessage)
        }, modifier = Modifier.fillMaxWidth()) { Text("Поделиться сводкой за месяц") }
    }
}
