package store.tastyplay.rentledger

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

internal fun monthPdf(
    document: JSONObject?,
    export: (DeskOutput, Boolean) -> Unit,
    month: JSONObject,
    message: MutableState<String>,
) {
    // Without a document there is nothing to report, so this returns silently with no message.
    if (document == null) return
    // Any failure while building or exporting only sets a message; the book itself is not changed
    // here.
    runCatching {
        export(
            DeskOutput(
                "rent-${month.getString("month")}.pdf",
                "application/pdf",
                deskPdf("Выписка за месяц", monthlyLines(document, month)),
            ),
            false,
        )
    }.onFailure { setMessage(message, "Не удалось сформировать PDF; книга сохранена.") }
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
    DeskNotice("Бесплатно: объекты, месяцы, частичные оплаты, залог, PDF месяца и полная JSON-копия. До 100 объектов, 1200 начислений и 10 000 оплат/записей залога; копия до 2 МБ.")
    DeskAction("Сохранить JSON-копию") {
        backupCopy(export, book, message)
    }
    // Checking a copy is disabled while the book is locked or an operation is busy.
    OutlinedButton(
        onClick = { openCopy.launch(arrayOf("application/json", "text/plain")) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !book.locked && !isBusy(busy),
    ) { Text("Проверить JSON-копию") }
    // Input is cut to four characters, so any value of 2000..2100 fits and longer text cannot be
    // typed.
    DeskField("Год начислений для отчёта", yearInput(year), { next -> setYearInput(year, next.take(4)) }, true)
    val yearValue = yearInput(year).toIntOrNull()
    val validYear = yearValue != null && yearValue in 2000..2100
    // true is passed only for the PRO-labelled year reports; the free month PDF and the copy pass
    // false.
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
        export(DeskOutput("rent-ledger-copy.json", "application/json", book.backup()), false)
    }.onFailure { setMessage(message, "Копия недоступна; исходная книга сохранена.") }
}

/**
 * year!! is reached only from the button enabled when the year parses and lies in 2000..2100. A
 * null year would throw inside runCatching and show the failure message rather than crash.
 */
internal fun yearPdf(export: (DeskOutput, Boolean) -> Unit, year: Int?, book: DeskBook, message: MutableState<String>) {
    runCatching {
        export(
            DeskOutput(
                "rent-year-$year.pdf",
                "application/pdf",
                deskPdf("Год начислений $year", yearlyLines(book.document, year!!)),
            ),
            true,
        )
    }.onFailure { setMessage(message, "Не удалось сформировать отчёт; книга сохранена.") }
}

internal fun paymentsCsv(export: (DeskOutput, Boolean) -> Unit, year: Int?, book: DeskBook, message: MutableState<String>) {
    runCatching {
        export(
            DeskOutput("rent-payments-$year.csv", "text/csv", rentPaymentsCsv(book.document, year!!)),
            true,
        )
    }.onFailure { setMessage(message, "Не удалось сформировать CSV; книга сохранена.") }
}

/** @return true if the updated payments were saved. */
internal fun savePayment(
    document: JSONObject,
    selected: MutableState<JSONObject?>,
    entry: JSONObject,
    book: DeskBook,
    rows: List<JSONObject>,
    payment: MutableState<String>,
    status: MutableState<String>,
    message: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
    date: String,
    amountCents: Long,
    note: String,
): Boolean {
    val editing = selectedPayment(selected)
    // An edited payment keeps its other fields, and a new one starts from rentPayment. Both then
    // get the same trimmed date and note and the given amount.
    val row = editing?.fresh() ?: rentPayment(date, amountCents, note)
    row.put("date", date.trim()).put("amountCents", amountCents).put("note", note.trim())
    val changed = document.fresh().put("payments", replaceRow(payments(document), row))
    // The dialog closes only when savePeriod reports success; on failure it stays open with the
    // entered values.
    if (savePeriod(entry, book, rows, payment, status, message, changed)) {
        setDialogOpen(dialogOpen, false); return true
    }
    return false
}
