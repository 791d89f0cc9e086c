/*
 * Renders the rent ledger screen in Compose and sends each form save through one path: a form
 * builds a unit, month, payment or deposit row, the row is merged into its parent with replaceRow
 * or withPeriod, and saveUnit runs validateRentBook on the whole book before DeskBook.save writes
 * it. Screen state lives in RentApp as remembered MutableState values, such as the tab, the
 * selected unit and month ids, open dialogs, a pending removal and a pending restore. These are
 * passed down to the tab content and helper functions, which write back into them. Selections are
 * held as ids and looked up again in the current units on every recomposition. Export, share and
 * import failures land in the shared message state, which DeskHome shows above the list.
 */
package store.tastyplay.rentledger

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a candidate book from book.copy() with the units from replaceRow, validates it, then
 * saves it. A validation exception or a refused save both end in the catch, and a refused save is
 * turned into an exception carrying book.error, so either way the reason reaches the on-screen
 * message. Validation runs first, so a book that fails it never reaches save. On success the
 * selection moves to the saved unit's id and the message is cleared. The Boolean result lets
 * callers close their dialogs only after a real save.
 */
private fun saveUnit(book: DeskBook, units: List<JSONObject>, message: MutableState<String>, unitId: MutableState<String>, next: JSONObject): Boolean {
    // Throwing here, instead of returning false, routes save failures through the same message
    // path as validation failures.
    val response = runCatching { val nextBook = book.copy().put("units", replaceRow(units, next)); validateRentBook(nextBook); if (!book.save(nextBook)) throw IllegalStateException(book.error) }
    response.exceptionOrNull()?.let { message.value = it.message ?: "Проверьте запись" }
    if (response.isSuccess) { unitId.value = next.getString("id"); message.value = "" }
    return response.isSuccess
}

/**
 * Puts a month row into its unit with withPeriod and then saves that unit through saveUnit. A null
 * unit returns false without touching the message. A withPeriod exception, for example a rejected
 * month, becomes the message and stops the save. The month id is selected only after saveUnit
 * reports success, so a failed save leaves the previous month selected.
 */
private fun savePeriod(unit: JSONObject?, book: DeskBook, units: List<JSONObject>, message: MutableState<String>, unitId: MutableState<String>, periodId: MutableState<String>, period: JSONObject): Boolean {
    if (unit == null) return false
    val attempt = runCatching { withPeriod(unit, period) }
    attempt.exceptionOrNull()?.let { message.value = it.message ?: "Проверьте месяц"; return false }
    val copy = attempt.getOrThrow()
    val saved = saveUnit(book, units, message, unitId, copy)
    if (saved) periodId.value = period.getString("id")
    return saved
}

// Starts importing the picked file unless an import is already running.
private fun onBackupPicked(
    scope: CoroutineScope, importBusy: MutableState<Boolean>, context: Context,
    message: MutableState<String>, imported: MutableState<JSONObject?>, uri: Uri?
) {
    // The flag is set before the coroutine starts, so a second pick that arrives while restoreCopy
    // is still running is ignored. The flag is also what disables the import button in
    // exportSection and shows the progress bar in DeskHome.
    if (uri != null && !importBusy.value) {
        importBusy.value = true
        scope.launch { restoreCopy(context, uri, importBusy, imported, message) }
    }
}

/**
 * Lays out the tab row, the notices and the list that fills the remaining height. The tab index it
 * writes is the one that rentAppTabContent compares against 0..3.
 */
@Composable private fun ColumnScope.DeskHome(
    book: DeskBook, section: MutableIntState, message: MutableState<String>,
    importBusy: MutableState<Boolean>, content: LazyListScope.() -> Unit
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        // Each button stores its position in the list as the tab index, so reordering these labels
        // changes which content each tab opens. Switching tabs also clears any leftover message.
        listOf("Объекты", "Месяцы", "Оплаты", "Копия").forEachIndexed { index, item -> TextButton(
                onClick = { section.intValue = index; message.value = "" },
                modifier = Modifier.weight(1f)
            ) { Text(item, fontSize = 12.sp) } }
    }
    // A book error and a screen message can both be visible. The book's own error comes first.
    if (book.error.isNotEmpty()) DeskNotice(book.error)
    if (message.value.isNotEmpty()) DeskNotice(message.value)
    if (importBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // weight(1f) lets the list take the height left over after the tabs, the notices and the
    // optional progress bar, so it scrolls instead of pushing them off screen.
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

/**
 * The screen: the book with its tab and selection state, the list content of the tab, and every
 * dialog. Labels that capture nothing come from RentContent.
 */
@Composable
internal fun RentApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val book = rememberDeskBook(::rentSeed, ::validateRentBook)
    // Units are read from the document again on every recomposition, so a save or restore that
    // replaces the document is seen without any extra refresh step.
    val units = book.document.rentUnits()
    val tab = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf("") }
    val unitId = remember { mutableStateOf("") }
    val periodId = remember { mutableStateOf("") }
    // Selection is kept as an id rather than an object. After a unit is deleted or the book is
    // restored, no unit matches and selectedUnit becomes null, which hides the dialogs that need
    // it.
    val selectedUnit = units.firstOrNull { it.getString("id") == unitId.value }
    // Without a selected unit there are no months, so the month and payment tabs show their empty
    // prompts.
    val months = selectedUnit?.periods() ?: emptyList()
    val selectedMonth = months.firstOrNull { it.getString("id") == periodId.value }
    val editingUnit = remember { mutableStateOf<JSONObject?>(null) }
    val unitDialog = remember { mutableStateOf(false) }
    val editingMonth = remember { mutableStateOf<JSONObject?>(null) }
    val monthDialog = remember { mutableStateOf(false) }
    val editingPayment = remember { mutableStateOf<JSONObject?>(null) }
    val paymentDialog = remember { mutableStateOf(false) }
    val depositOpen = remember { mutableStateOf(false) }
    val editingDeposit = remember { mutableStateOf<JSONObject?>(null) }
    val depositDirection = remember { mutableStateOf<String?>(null) }
    // The first element names the record kind ("unit", "period", "payment" or "deposit") that
    // removeRecord switches on, and the second is the row to delete.
    val removal = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // Shared between the import launcher, which sets it while restoring, and exportSection, which
    // disables the import button while it is set.
    val busy = remember { mutableStateOf(false) }
    // Holds a parsed backup that is waiting for the user to confirm the replace dialog further
    // down. It stays null until an import produces one.
    val restoring = remember { mutableStateOf<JSONObject?>(null) }
    // The report year is kept as text so the field can hold partial input. exportSection parses it
    // only when it needs a number.
    val year = remember { mutableStateOf(YearMonth.now().year.toString()) }
    val export = rememberDeskExporter()
    // The picked document goes to onBackupPicked with the shared busy flag and the restoring slot,
    // which the confirm dialog below reads.
    val openCopy = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onBackupPicked(scope, busy, context, message, restoring, uri) }
    // The same title is used as the mail subject and as the chooser heading, and the text is sent
    // as plain text.
    val share = { title: String, text: String ->
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text), title))
    }
    DeskLayout(context.getString(R.string.app_name), "Личный журнал аренды: записи остаются на устройстве") {
        DeskHome(book, tab, message, busy) {
            rentAppTabContent(units, months, selectedUnit, selectedMonth, tab, book, editingUnit, unitDialog, message, unitId, periodId, depositOpen, removal, editingMonth, monthDialog, share, editingPayment, paymentDialog, openCopy, export, busy, year)
        }
        // The save lambda returns a Boolean that UnitForm uses to choose its own error line. The
        // labelled return hands false back without saving when newRentUnit rejects the fields.
        if (unitDialog.value) UnitForm(editingUnit.value, { unitDialog.value = false }) { name, tenant, rent, day, note ->
            // An edited unit keeps its id, months and deposit; the fields come from newRentUnit's checks.
            val next = runCatching { newRentUnit(name, tenant, rent, day, note) }.getOrElse { message.value = it.message ?: "Проверьте запись"; return@UnitForm false }
            editingUnit.value?.let { old -> next.put("id", old.getString("id")).put("periods", old.getJSONArray("periods")).put("deposits", old.getJSONArray("deposits")) }
            // The dialog closes only when saveUnit succeeds. On failure saveUnit has already
            // written the message, and UnitForm shows its own error as well.
            saveUnit(book, units, message, unitId, next).also { if (it) unitDialog.value = false }
        }
        // Opens only while a unit is selected, because PeriodForm reads the unit's default rent
        // and due day when no month is being edited.
        if (monthDialog.value && selectedUnit != null) PeriodForm(editingMonth.value, selectedUnit, { monthDialog.value = false }) { month, rent, utility, day, note ->
            // An edited month keeps its id and payments.
            val period = (editingMonth.value?.fresh() ?: newRentPeriod(month, rent, utility, day, note)).put("month", month.trim()).put("rentCents", rent).put("utilityCents", utility).put("dueDay", day).put("note", note.trim())
            // PeriodForm closes itself when this returns true. On false it shows its own month
            // hint next to the message that savePeriod set.
            savePeriod(selectedUnit, book, units, message, unitId, periodId, period)
        }
        // Needs both a unit and a month, since savePayment writes into the month and then saves
        // the unit that holds it.
        if (paymentDialog.value && selectedUnit != null && selectedMonth != null) PaymentForm(selectedMonth.getString("month"), editingPayment.value, { paymentDialog.value = false }) { date, amount, note ->
            savePayment(selectedMonth, editingPayment, selectedUnit, book, units, message, unitId, periodId, paymentDialog, date, amount, note)
        }
        if (depositOpen.value && selectedUnit != null) {
            // The deposit form takes the list's place while it is open, and gives it back when saved or closed.
            if (depositDirection.value == null) AlertDialog(onDismissRequest = { depositOpen.value = false }, confirmButton = { TextButton({ depositOpen.value = false }, content = RentContent.closeLabel) }, title = { Text("Залог · " + selectedUnit.getString("name")) }, text = { DepositsContent(selectedUnit, book, editingDeposit, depositDirection, removal) })
            else PaymentForm("Залог", editingDeposit.value, { depositDirection.value = null }) { date, amount, note -> saveDeposit(selectedUnit, editingDeposit, depositDirection, book, units, message, unitId, date, amount, note) }
        }
        // The dialog stays open until removeRecord succeeds, and removeRecord is what clears the
        // pending removal. Cancel or dismiss only clears the pair.
        removal.value?.let { (kind, target) ->
            AlertDialog(onDismissRequest = { removal.value = null }, title = RentContent.removeTitle,
                confirmButton = { TextButton({ removeRecord(kind, book, units, selectedUnit, selectedMonth, target, message, unitId, periodId, removal) }, content = RentContent.removeLabel) },
                dismissButton = { TextButton({ removal.value = null }, content = RentContent.removeCancelLabel) })
        }
        restoring.value?.let { copy ->
            AlertDialog(onDismissRequest = { restoring.value = null }, title = RentContent.replaceTitle,
                confirmButton = { TextButton({ restoring.value = null; if (!book.save(copy)) message.value = book.error }, content = RentContent.replaceLabel) },
                dismissButton = { TextButton({ restoring.value = null }, content = RentContent.replaceCancelLabel) })
        }
    }
}

// Shares the month's summary as plain text; a summary that can't be built only sets the message.
private fun shareMonthSummary(unit: JSONObject?, scope: LazyItemScope, share: (String, String) -> Unit, month: JSONObject, message: MutableState<String>) {
    // The unit is force-unwrapped inside runCatching, so a missing unit is reported the same way
    // as a summary that fails to build or a share intent that fails to start.
    runCatching { share("Выписка за ${month.getString("month")}", monthlyLines(unit!!, month).joinToString("\n")) }
        .onFailure { setRentMessage(message, "Не удалось подготовить сводку; книга сохранена.") }
}

private fun LazyListScope.rentAppTabContent(
    units: List<JSONObject>,
    months: List<JSONObject>,
    selectedUnit: JSONObject?,
    selectedMonth: JSONObject?,
    tab: MutableIntState,
    book: DeskBook,
    editingUnit: MutableState<JSONObject?>,
    unitDialog: MutableState<Boolean>,
    deskMessage: MutableState<String>,
    unitId: MutableState<String>,
    periodId: MutableState<String>,
    depositOpen: MutableState<Boolean>,
    removal: MutableState<Pair<String, JSONObject>?>,
    editingMonth: MutableState<JSONObject?>,
    monthDialog: MutableState<Boolean>,
    share: (String, String) -> Unit,
    editingPayment: MutableState<JSONObject?>,
    paymentDialog: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    export: (DeskOutput, Boolean) -> Unit,
    busy: MutableState<Boolean>,
    year: MutableState<String>,
) {

    // Each branch tests the same tab index that DeskHome writes, and only one of them matches at a
    // time.
    if (tab.intValue == 0) {
        item {
            DeskNotice("Ручной журнал долгосрочной аренды в рублях. Начисление за месяц создаётся явно; ставка нового месяца не меняет прошлые. Банк не подключён.")
            // Disabled while the book is locked or once it holds 100 units, which is the limit
            // stated on the export tab.
            DeskAction("Добавить объект", !book.locked && units.size < 100) {
                editingUnit.value = null; unitDialog.value = true
            }
            // Demo records can be added only once, while the book is open and below the unit limit.
            val demoAllowed = !book.locked && units.size < 100 && units.none { it.getString("name").startsWith("DEMO ·") }
            OutlinedButton(onClick = {
                if (saveUnit(book, units, deskMessage, unitId, builtinRentDemo())) {
                    deskMessage.value = "Добавлены вымышленные DEMO-записи."
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = demoAllowed) { Text("Добавить выдуманные DEMO-записи") }
        }
        // Ids must be unique, since Compose rejects duplicate keys in a lazy list.
        items(units.size, UnitItemKey({ (it as JSONObject).getString("id") }, units), UnitItemContentType(UnitContentType, units)) { UnitItemCard(units, unitId, periodId, tab, depositOpen, book, editingUnit, unitDialog, removal)(this, it) }
        // Shown only when the unit list is empty, after the header item, in place of the cards.
        if (units.isEmpty()) item(content = RentContent.noUnitsNotice)
    }
    if (tab.intValue == 1) {
        // Without a selected unit the header shows only a prompt to add one, and the add-month
        // action is not offered.
        item { Text(selectedUnit?.getString("name")?:"Сначала добавьте объект", fontSize=20.sp); if(selectedUnit!=null){ Text("Начисления по месяцам; отсутствующие месяцы не считаются автоматически."); DeskAction("Начислить месяц", !book.locked){editingMonth.value=null; monthDialog.value=true} } }
        // Each month's card shows its remainder or overpayment through balanceLabel.
        items(months.size, PeriodItemKey({ (it as JSONObject).getString("id") }, months), PeriodItemContentType(PeriodContentType, months)) { PeriodItemCard(months, book, periodId, tab, editingMonth, monthDialog, removal)(this, it) }
        // This notice needs a selected unit, since with no unit the header already says what to
        // do.
        if (selectedUnit != null && months.isEmpty()) item(content = RentContent.noPeriodsNotice)
    }
    if (tab.intValue == 2) {
        item {
            rentAppPaymentsHeader(selectedUnit, selectedMonth, book, share, editingPayment, paymentDialog, deskMessage)
            // The free month PDF, like sharing, only reads the month.
            if (selectedMonth != null) OutlinedButton(onClick = { monthPdf(selectedUnit, export, selectedMonth, deskMessage) }, modifier = Modifier.fillMaxWidth(), content = RentContent.monthPdfLabel)
        }
        // Dates sort as plain strings, newest first only if they share a fixed-width format, which
        // rentDate ensures for every stored payment.
        val payments = selectedMonth?.payments()?.sortedWith(DateDescending<JSONObject>()) ?: emptyList()
        // Keys come from payment ids, like the unit and month lists above, so duplicate payment
        // ids would break the list in the same way.
        items(payments.size, PaymentItemKey({ (it as JSONObject).getString("id") }, payments), PaymentItemContentType(PaymentContentType, payments)) { PaymentItemCard(payments, book, editingPayment, paymentDialog, removal)(this, it) }
    }
    if (tab.intValue == 3) item {
        // The export tab is a single item that does not depend on the selected unit or month.
        exportSection(export, book, launcher, deskMessage, busy, year)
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
    // Falls back to a no-unit label so the header still renders when nothing is selected.
    Text(selectedUnit?.getString("name") ?: "Нет объекта", fontSize=20.sp)
    if (selectedMonth == null) {
        DeskNotice("Сначала создайте начисление на вкладке «Месяцы».")
    } else {
        Text("Месяц начисления: " + selectedMonth.getString("month"), fontSize=18.sp)
        // Shows the charged total, the recorded payments and the balance text for the selected
        // month, with amounts formatted by rub.
        DeskNotice("Начислено ${rub(expected(selectedMonth))}; записано оплат ${rub(paid(selectedMonth))}. ${balanceLabel(selectedMonth)}. Переплата не переносится на другой месяц автоматически.")
        DeskAction("Записать оплату", !book.locked) {
            editingPayment.value = null; paymentDialog.value = true
        }
        // Sharing only reads the month, so it stays available even when the book is locked.
        OutlinedButton(onClick = {
            shareMonthSummary(selectedUnit, this, share, selectedMonth, deskMessage)
        }, modifier = Modifier.fillMaxWidth()) { Text("Поделиться сводкой за месяц") }
    }
}

internal fun monthPdf(
    unit: JSONObject?,
    export: (DeskOutput, Boolean) -> Unit,
    month: JSONObject,
    message: MutableState<String>,
) {
    // Without a unit there is nothing to report, so this returns silently with no message.
    if (unit == null) return
    // The false flag matches the other free exports. The PRO-labelled exports below pass true.
    runCatching {
        export(
            DeskOutput(
                "rent-${month.getString("month")}.pdf",
                "application/pdf",
                deskPdf("Выписка за месяц", monthlyLines(unit, month)),
            ),
            false,
        )
    }.onFailure { setRentMessage(message, "Не удалось сформировать PDF; книга сохранена.") }
}

@Composable
internal fun LazyItemScope.exportSection(
    export: (DeskOutput, Boolean) -> Unit,
    book: DeskBook,
    openCopy: ManagedActivityResultLauncher<Array<String>, Uri?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    year: MutableState<String>,
) {
    // The stated limits are text only. Of them, only the 100-unit limit is checked in this code,
    // when adding units.
    DeskNotice("Бесплатно: объекты, месяцы, частичные оплаты, залог, PDF месяца и полная JSON-копия. До 100 объектов, 1200 начислений и 10 000 оплат/записей залога; копия до 2 МБ.")
    // No lock or busy check here, so a backup can be saved even while the book is locked.
    DeskAction("Сохранить JSON-копию") {
        backupCopy(export, book, message)
    }
    // Opening a copy needs an unlocked book and no import in progress. The two MIME types let the
    // picker offer both JSON and plain-text files.
    OutlinedButton(
        onClick = { openCopy.launch(arrayOf("application/json", "text/plain")) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !book.locked && !isBusy(busy),
    ) { Text("Проверить JSON-копию") }
    // Input is cut to four characters before it is stored, so the field never holds more than a
    // year's digits.
    DeskField("Год начислений для отчёта", yearInput(year), { next -> setYearInput(year, next.take(4)) }, true)
    val yearValue = yearInput(year).toIntOrNull()
    // The PRO actions are enabled only for a year in 2000..2100. As a result, yearPdf and
    // paymentsCsv never receive a null year from these buttons, even though they force-unwrap it.
    val validYear = yearValue != null && yearValue in 2000..2100
    DeskAction("Годовая сводка PDF · PRO", validYear) {
        yearPdf(export, yearValue, book, message)
    }
    DeskAction("Оплаты по году начислений CSV · PRO", validYear) {
        paymentsCsv(export, yearValue, book, message)
    }
    Text(
        "Годовой отчёт группирует оплаты по месяцу начисления, а не по дате поступления. Залог, расходы и налоги не входят. Это не расчёт чистой прибыли.",
        fontSize = 13.sp,
    )
    // Builds a sample from a fresh seed holding only the built-in DEMO unit and writes it with an
    // indent of 2. It never reads the user's book.
    OutlinedButton(
        onClick = {
            export(
                DeskOutput(
                    "rent-year-DEMO.json",
                    "application/json",
                    rentSeed()
                        .put("units", JSONArray(listOf(builtinRentDemo())))
                        .toString(2)
                        .toByteArray(),
                ),
                false,
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Скачать публичный пример · Зимняя") }
    Text(
        "Полная копия может содержать личные заметки. Храните её в своём месте. Копия записей и копия покупки PRO — разные файлы.",
        fontSize = 13.sp,
    )
}

internal fun backupCopy(
    export: (DeskOutput, Boolean) -> Unit,
    book: DeskBook,
    message: MutableState<String>,
) {
    runCatching {
        // The file is always named the same, and the bytes come from book.backup() rather than
        // from serialising the document here.
        export(DeskOutput("rent-ledger-copy.json", "application/json", book.backup()), false)
    }.onFailure { setRentMessage(message, "Копия недоступна; исходная книга сохранена.") }
}

internal fun yearPdf(export: (DeskOutput, Boolean) -> Unit, year: Int?, book: DeskBook, message: MutableState<String>) {
    // The year is force-unwrapped inside runCatching, so a null year, like any report failure,
    // only sets the message.
    runCatching {
        export(
            DeskOutput(
                "rent-year-$year.pdf",
                "application/pdf",
                deskPdf("Год начислений $year", yearlyLines(book.document, year!!)),
            ),
            true,
        )
    }.onFailure { setRentMessage(message, "Не удалось сформировать отчёт; книга сохранена.") }
}

internal fun paymentsCsv(export: (DeskOutput, Boolean) -> Unit, year: Int?, book: DeskBook, message: MutableState<String>) {
    // Uses the same error handling as yearPdf. The CSV bytes come from rentPaymentsCsv for the
    // chosen year.
    runCatching {
        export(
            DeskOutput("rent-payments-$year.csv", "text/csv", rentPaymentsCsv(book.document, year!!)),
            true,
        )
    }.onFailure { setRentMessage(message, "Не удалось сформировать CSV; книга сохранена.") }
}

/** @return true if the updated payments were saved. */
internal fun savePayment(
    period: JSONObject,
    selected: MutableState<JSONObject?>,
    unit: JSONObject,
    book: DeskBook,
    units: List<JSONObject>,
    message: MutableState<String>,
    unitId: MutableState<String>,
    periodId: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
    date: String,
    amountCents: Long,
    note: String,
): Boolean {
    // A non-null selection means an existing payment is being edited. Otherwise rentPayment
    // creates a new row, and the puts below overwrite its fields either way.
    val editing = selectedPayment(selected)
    val row = editing?.fresh() ?: rentPayment(date, amountCents, note)
    row.put("date", date.trim()).put("amountCents", amountCents).put("note", note.trim())
    // The updated payments list is put on the month row, which then passes through savePeriod,
    // then withPeriod, then saveUnit. A bad date or amount can therefore fail at any of those
    // stages and still reach the message.
    val changed = period.fresh().put("payments", replaceRow(period.payments(), row))
    // Only this path closes the payment dialog. PaymentForm itself never closes after a save.
    if (savePeriod(unit, book, units, message, unitId, periodId, changed)) {
        setDialogOpen(dialogOpen, false); return true
    }
    return false
}

// Deposit records of a unit, newest first, with buttons to add, edit and delete them.
@Composable
private fun DepositsContent(
    unit: JSONObject,
    book: DeskBook,
    editingDeposit: MutableState<JSONObject?>,
    depositDirection: MutableState<String?>,
    deleting: MutableState<Pair<String, JSONObject>?>
) {
    // The list is capped at 420 dp and scrolls, so a long deposit history still fits inside the
    // dialog.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        // The balance comes from depositBalance for this unit and is formatted by rub.
        Text("\u041e\u0441\u0442\u0430\u0442\u043e\u043a \u043f\u043e \u0437\u0430\u043f\u0438\u0441\u044f\u043c " + rub(depositBalance(unit)) + ". \u0417\u0430\u043b\u043e\u0433 \u043d\u0435 \u0441\u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f \u043e\u043f\u043b\u0430\u0442\u043e\u0439 \u0430\u0440\u0435\u043d\u0434\u044b.")
        Row {
            // Clearing editingDeposit makes saveDeposit create a new row. Setting a direction
            // swaps this list for the deposit form in RentApp.
            TextButton({ editingDeposit.value = null; depositDirection.value = "IN" }, enabled = !book.locked) { Text("Received") }
            TextButton({ editingDeposit.value = null; depositDirection.value = "OUT" }, enabled = !book.locked) { Text("Returned") }
        }
        // Dates are compared as strings, so newest-first only holds while every stored date uses
        // the same fixed-width format.
        unit.deposits().sortedByDescending { it.getString("date") }.forEach { deposit ->
            Text(deposit.getString("date") + " \u00b7 " + (if (deposit.getString("direction") == "IN") "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e" else "\u0412\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u043e") + " " + rub(deposit.cents("amountCents")))
            Text(deposit.getString("note"), fontSize = 12.sp)
            Row {
                // Editing keeps the record's own direction, so the save writes back the same
                // direction unless the record is deleted and added again.
                TextButton({ editingDeposit.value = deposit; depositDirection.value = deposit.getString("direction") }, enabled = !book.locked) { Text("Edit") }
                // The "deposit" kind reaches the else branch of removeRecord, which removes the
                // row from the unit's deposits.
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
    unitId: MutableState<String>,
    date: String,
    amountCents: Long,
    note: String
): Boolean {
    // A deposit is built with rentPayment, like a payment. The only extra field is the direction
    // put below.
    val deposit = editingDeposit.value?.fresh() ?: rentPayment(date, amountCents, note)
    // Direction comes from the form state and is non-null while the form is open, because RentApp
    // shows the form only for a non-null direction.
    deposit.put("date", date.trim()).put("amountCents", amountCents).put("note", note.trim()).put("direction", depositDirection.value)
    val saved = unit.fresh().put("deposits", replaceRow(unit.deposits(), deposit))
    // Clearing the direction on success switches RentApp back from the form to the deposit list.
    // On failure the form stays open and saveUnit's message is shown.
    if (saveUnit(book, units, message, unitId, saved)) {
        depositDirection.value = null
        return true
    }
    return false
}

// Deletes one record (unit, period, payment or deposit) by id and then saves the result or
// reports the error through saveUnit and savePeriod, declared elsewhere in this file.
private fun removeRecord(
    kind: String,
    book: DeskBook,
    units: List<JSONObject>,
    unit: JSONObject?,
    period: JSONObject?,
    target: JSONObject,
    message: MutableState<String>,
    unitId: MutableState<String>,
    periodId: MutableState<String>,
    removal: MutableState<Pair<String, JSONObject>?>,
) {
    // Each branch yields whether its save succeeded. The null checks for the unit and the month
    // turn a missing selection into false instead of a crash.
    val ok = when (kind) {
        "unit" -> {
            // Removing a unit saves the filtered book directly with book.save, unlike the other
            // kinds, which go through saveUnit or savePeriod. Every row with the target's id is
            // dropped.
            val snap = book.copy().put("units", JSONArray(units.filterNot { it.getString("id") == target.getString("id") }))
            book.save(snap)
        }
        "period" -> {
            // Removing a month means saving the unit without it. saveUnit then re-selects that
            // unit and clears the message.
            if (unit != null) saveUnit(
                book,
                units,
                message,
                unitId,
                unit.fresh().put("periods", JSONArray(unit.periods().filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
        "payment" -> {
            // The unit given to savePeriod can be null, and savePeriod then returns false, which
            // keeps the removal dialog open.
            if (period != null) savePeriod(
                unit,
                book,
                units,
                message,
                unitId,
                periodId,
                period.fresh().put("payments", JSONArray(period.payments().filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
        else -> {
            if (unit != null) saveUnit(
                book,
                units,
                message,
                unitId,
                unit.fresh().put("deposits", JSONArray(unit.deposits().filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
    }
    if (ok) {
        removal.value = null
    } else {
        // A message already set by saveUnit or savePeriod is kept. Only when none was set, as in
        // the direct unit save, does book.error fill the message.
        message.value = message.value.ifEmpty { book.error }
    }
}

// Dialog for creating a rental object or editing an existing one.
@Composable
private fun UnitForm(item: JSONObject?, onDismiss: () -> Unit, onSave: (String, String, Long, Int, String) -> Boolean) {
    // Fields start from the edited unit or are blank. The remembered state is created once per
    // dialog opening.
    var name by remember { mutableStateOf(item?.getString("name").orEmpty()) }
    var tenant by remember { mutableStateOf(item?.getString("tenant").orEmpty()) }
    // Rent is edited as rubles with kopecks and parsed to cents by rentAmount, like the other forms.
    var rent by remember { mutableStateOf(item?.let { plainRub(it.cents("defaultRentCents")) }.orEmpty()) }
    // A new unit starts with a due day of 5. An edited one takes its stored day from dueDay().
    var due by remember { mutableStateOf(item?.dueDay()?.toString() ?: "5") }
    var note by remember { mutableStateOf(item?.getString("note").orEmpty()) }
    var error by remember { mutableStateOf("") }
    // Checks run in order and stop at the first failure, so onSave is called only with a non-blank
    // name, a rent that rentAmount parses and a day in 1..31. The -1L and 1 fallbacks are therefore never
    // passed. A null day also fails the range check. If onSave returns false, the folder message
    // is shown, and an empty error means the save succeeded.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = {
        val day = due.toIntOrNull()
        error = if (name.isBlank()) "Опишите объект аренды" else if (rentAmount(rent) == null) "Укажите сумму аренды в рублях" else if (day !in 1..31) "Часть оплаты должна быть от 1 до 31" else if (!onSave(name, tenant, rentAmount(rent) ?: -1L, day ?: 1, note)) "Нужно выбрать папку книги" else ""
    }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(if (item == null) "Новый объект" else "Объект") },
        text = { Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) { DeskField("Название объекта", name, { name = it }); DeskField("Обозначение жильца, необязательно", tenant, { tenant = it }); DeskField("Аренда по умолчанию, RUB", rent, { rent = it }, decimal = true); DeskField("Число оплаты 1–31", due, { due = it }, decimal = true); DeskField("Заметка", note, { note = it }); Text("Ставка и срок применяются только к новым начислениям. Для короткого месяца срок — его последний день.", fontSize = 12.sp); if (error.isNotEmpty()) Text(error) } })
}

private fun readName(s:MutableState<String>)=s.value
private fun readKind(s:MutableState<String>)=s.value
private fun readAmount(s:MutableState<String>)=s.value
private fun readDueDay(s:MutableState<String>)=s.value
private fun readNotes(s:MutableState<String>)=s.value
private fun readFormError(s:MutableState<String>)=s.value
private fun setFormError(s:MutableState<String>, value: String) { s.value = value }

// Validates the unit form fields and passes them to the save action, reporting problems in the form error.
private fun submitUnitForm(amount: MutableState<String>, dueDay: MutableState<String>, name: MutableState<String>, formatError: MutableState<String>, action: (String, String, Long?, Int, String)->Boolean, kind: MutableState<String>, notes: MutableState<String>) {
    val money = rentAmount(readAmount(amount)); val due = readDueDay(dueDay).toIntOrNull(); if (money == null || due == null) setFormError(formatError, "Проверьте название, сумму и число") else if (readName(name).trim().isEmpty() || due < 1 || due > 31) setFormError(formatError, "Проверьте название, сумму и число") else runCatching { action(readName(name), readKind(kind), money, due, readNotes(notes)) }.fold({ if (!it) setFormError(formatError, "Не удалось сохранить. Проверьте сообщение на основном экране.") }, { setFormError(formatError, it.message ?: "Проверьте поля") })
}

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
/**
 * Export, share and summary failures in this file set the screen message through this helper.
 */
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
private fun paymentDate(state: MutableState<String>) = state.value
/**
 * Read by savePayment to decide between editing the selected payment and creating a new one.
 */
private fun selectedPayment(state: MutableState<JSONObject?>) = state.value
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Read by exportSection to disable the import button while a restore is running.
 */
private fun isBusy(state: MutableState<Boolean>) = state.value
private fun yearInput(state: MutableState<String>) = state.value
/**
 * exportSection passes at most four characters, so a longer paste is cut before it is stored.
 */
private fun setYearInput(state: MutableState<String>, value: String) { state.value = value }

// Validates the payment fields, calls the save callback and shows an error when it fails or returns false.
private fun submitPayment(
    amountState: MutableState<String>,
    dateState: MutableState<String>,
    errorState: MutableState<String>,
    onSave: (String, Long, String) -> Boolean,
    noteState: MutableState<String>
) {
    val amount = rentAmount(paymentAmount(amountState))
    if (rentDate(paymentDate(dateState).trim()) && amount != null && amount > 0) {
        val result = runCatching { onSave(paymentDate(dateState), amount, paymentNote(noteState)) }
        result.exceptionOrNull()?.let { setPaymentError(errorState, it.message ?: "Проверьте поля") }
        if (result.isSuccess && !result.getOrThrow()) setPaymentError(errorState, "Не сохранено: проверьте сумму и сообщение на основном экране.")
    } else {
        setPaymentError(errorState, "Укажите дату и положительную сумму")
    }
}

private data class WelcomeState(val checking: Boolean = true, val url: String = "")

@Composable
private fun PeriodForm(lease: JSONObject?, defaults: JSONObject?, onDismiss: () -> Unit, onSave: (String, Long, Long, Int, String) -> Boolean) {
    /**
     * A new month starts as the current year-month in ISO form, the format the form's label asks
     * for.
     */
    var month by remember { mutableStateOf(lease?.getString("month") ?: YearMonth.now().toString()) }
    /**
     * An edited month keeps its own rent. A new one starts from the unit's default rent, which is
     * why defaults must be non-null when no month is given.
     */
    var rent by remember { mutableStateOf(plainRub(if (lease != null) lease.cents("rentCents") else defaults!!.cents("defaultRentCents"))) }
    /**
     * Utilities start at "0" for a new month, so a blank utility field is never the first thing
     * rentAmount sees.
     */
    var utility by remember { mutableStateOf(lease?.let { plainRub(it.cents("utilityCents")) } ?: "0") }
    /**
     * The due day follows the same choice as rent: the edited month's day, or else the unit's
     * default day.
     */
    var dueDay by remember { mutableStateOf((if (lease != null) lease.dueDay() else defaults!!.dueDay()).toString()) }
    var note by remember { mutableStateOf(lease?.getString("note") ?: "") }
    var error by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = {
            error = when {
                // Amounts are checked in order, rent then utilities then day, and only the first
                // failure is shown. The month text is not checked here and is left to the save
                // path.
                rentAmount(rent) == null -> "Сумма аренды должна быть >= 0"
                rentAmount(utility) == null -> "Сумма комуналки должна быть >= 0"
                dueDay.toIntOrNull()?.let { it in 1..31 } != true -> "День оплаты должен быть 1..31"
                else -> {
                    // The force-unwraps are covered by the null checks above. A true result closes
                    // the dialog, and false replaces the error with the month and amounts hint.
                    if (onSave(month, rentAmount(rent)!!, rentAmount(utility)!!, dueDay.toInt(), note)) onDismiss()
                    else error = "Проверьте месяц YYYY-MM и суммы"
                    // The branch's value is what error now holds, so a refused save keeps its message.
                    error
                }
            }
        }) { Text("Сохранить") }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }, title = { Text("Период") }, text = {
        Column(modifier = Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
            // Month and rent share a line, and each field writes straight into its remembered
            // state.
            DeskField("Месяц ГГГГ-ММ", month, { month = it }); DeskField("Аренда, RUB", rent, { rent = it }, decimal = true)
            DeskField("Коммунальные, RUB", utility, { utility = it }, decimal = true); DeskField("Число оплаты 1–31", dueDay, { dueDay = it }, decimal = true)
            DeskField("Заметка", note, { note = it })
            // The notice says one charge per unit and month. This form does not check for
            // duplicates itself; any refusal comes back through onSave.
            Text("Одно начисление на объект за месяц. Коммунальные введите суммой; счётчики и тарифы не рассчитываются.", fontSize = 12.sp)
            if (error.isNotEmpty()) Text(error)
        }
    })
}

@Composable private fun PaymentForm(rent: JSONObject, onDismiss: () -> Unit, onSave: (Long) -> Boolean) {
    var amount by remember { mutableStateOf(plainRub(rent.cents("balanceCents"))) }; var error by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = { if (rentAmount(amount) != null && !onSave(rentAmount(amount)!!)) error = "Введите сумму > 0" else if (rentAmount(amount) != null) onDismiss() else error = "Введите сумму > 0" }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }, title = { Text("Оплата") }, text = {
        Column { DeskField("Сумма, RUB", amount, { amount = it }); Text("Списание не позже доступного остатка. Номер документа создаётся автоматически.", fontSize = 12.sp); if (error.isNotEmpty()) Text(error) }
    })
}

@Composable
private fun PeriodForm(
    title: String,
    base: JSONObject?,
    fixedMonth: String?,
    landlords: JSONArray,
    close: () -> Unit,
    save: (String, Long, Long, Int, String) -> Boolean
) {
    val month = remember { mutableStateOf(fixedMonth ?: base?.getString("monthKey") ?: YearMonth.now().toString()) }
    val rent = remember { mutableStateOf(base?.let { "%.2f".format(Locale.US, it.getLong("rentCents") / 100.0) } ?: "30000") }
    val fees = remember { mutableStateOf(base?.let { "%.2f".format(Locale.US, it.getLong("otherIncomeCents") / 100.0) } ?: "0") }
    val day = remember { mutableStateOf(base?.getInt("dueDay")?.toString() ?: "5") }
    val landlord = remember { mutableStateOf(base?.getString("landlordTransferId") ?: landlords.optJSONObject(0)?.optString("id").orEmpty()) }
    val err = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = close, confirmButton = {
        TextButton(onClick = { val r = rentAmount(rent.value); val f = rentAmount(fees.value); val d = day.value.toIntOrNull(); if (!rentMonth(month.value.trim()) || r == null || f == null || d == null || d !in 1..31) err.value = "Проверьте месяц, суммы и число" else runCatching { save(month.value, r, f, d, landlord.value) }.onFailure { err.value = it.message ?: "Проверьте поля" }.onSuccess { if (!it) err.value = "Не сохранено: проверьте дубль месяца и сообщение на основном экране." } }) { Text("Сохранить") }
    }, dismissButton = { TextButton(onClick = close) { Text("Отмена") } }, title = { Text(title) }, text = { Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) { DeskField("Месяц ГГГГ-ММ", month.value, { if (fixedMonth == null) month.value = it }); DeskField("Аренда RUB", rent.value, { rent.value = it }, true); DeskField("Прочие выплаты RUB", fees.value, { fees.value = it }, true); DeskField("Число оплаты 1..31", day.value, { day.value = it }, true); Text("Получатель выплаты", fontWeight = FontWeight.Bold); for (i in 0 until landlords.length()) { val item = landlords.getJSONObject(i); TextButton(onClick = { landlord.value = item.getString("id") }) { if (landlord.value == item.getString("id")) Text("Выбран: ${item.getString("fullName")}") else Text(item.getString("fullName")) } }; if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error) } })
}
@Composable
private fun PaymentForm(historyMonth: String, existing: JSONObject?, close: () -> Unit, save: (String, Long, String) -> Boolean) {
    // A new payment starts with today's date in ISO form and an empty amount, so an amount must be
    // typed before saving.
    val date = remember { mutableStateOf(existing?.getString("date") ?: LocalDate.now().toString()) }
    val amount = remember { mutableStateOf(existing?.let { plainRub(it.cents("amountCents")) } ?: "") }
    val note = remember { mutableStateOf(existing?.getString("note") ?: "") }
    val err = remember { mutableStateOf("") }
    // Checks the date text with rentDate and the amount with rentAmount before calling save. The
    // Boolean from save is not used here, so closing is left to the caller, which is savePayment
    // or saveDeposit, and a refused save shows only the screen message.
    AlertDialog(onDismissRequest = close, confirmButton = { TextButton(onClick = { val c = rentAmount(amount.value); if (!rentDate(date.value) || c == null) err.value = "Дата формата ГГГГ-ММ-ДД и сумма > 0" else save(date.value, c, note.value) }) { Text("Сохранить") } }, dismissButton = { TextButton(onClick = close) { Text("Отмена") } }, title = { Text(historyMonth) }, text = { Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) { DeskField("Дата ГГГГ-ММ-ДД", date.value, { date.value = it }); DeskField("Сумма RUB", amount.value, { amount.value = it }, true); DeskField("Заметка", note.value, { note.value = it }); Text("Это ручная запись, а не подтверждение банка.", fontSize = 12.sp); if (err.value.isNotEmpty()) Text(err.value) } })
}
