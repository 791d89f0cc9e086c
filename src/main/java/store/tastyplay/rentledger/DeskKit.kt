/*
 * Shared helpers for the rent ledger's screens: they parse and format numbers, keep one JSON book
 * in a private file, draw common Compose widgets, and build CSV and PDF bytes. The book reads its
 * stored file once when it is built. Each later save runs the onChange check, writes a temp file
 * and renames it over the book, then updates the compose state the screen reads. Export bytes go
 * to the exporter, which parks them in the cache, opens the system create-document dialog and
 * writes them to the chosen location when the dialog returns.
 */
package store.tastyplay.rentledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

// Переиспользуемый слой документов: книга, PDF/CSV и системный экспорт
internal fun deskId() = UUID.randomUUID().toString()
/**
 * Accepts 1–9 integer digits and up to 3 decimals, comma or dot. There is no sign, so negatives
 * fail. " 12,5 " becomes 12.5, while "1234567890" fails the pattern. "100000000.5" passes the
 * pattern but fails the limit below. With positive set, "0" returns null.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val normalized = value.trim().replace(',', '.')
    if (!normalized.matches(Regex("\\d{1,9}(\\.\\d{1,3})?"))) return null
    val number = normalized.toBigDecimalOrNull() ?: return null
    return if (number > BigDecimal("100000000") || (positive && number <= BigDecimal.ZERO)) null else number
}
/**
 * Rounds half up to kopecks with a comma separator: 1234.5 gives "1234,50 ₽" and 2.005 gives "2,01
 * ₽".
 */
internal fun deskMoney(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"
/**
 * toPlainString undoes the exponent that stripTrailingZeros can produce: 100.00 gives "100", not
 * "1E+2", and 12.500 gives "12,5".
 */
internal fun deskDecimal(value: BigDecimal) = value.stripTrailingZeros().toPlainString().replace('.', ',')
/**
 * Trims first, then cuts to 120 characters, so surrounding spaces don't use up the limit.
 */
internal fun deskName(value: String) = value.trim().take(120)
internal fun deskToast(context: Context, value: String) = Toast.makeText(context, value, Toast.LENGTH_LONG).show()

/**
 * The book: one JSON document in the app's private files, kept in compose state so the screen
 * follows each save. onChange sees every book before it is kept and throws to refuse it. A stored
 * book that can't be read or is refused locks the book: error says so and nothing overwrites it.
 */
class DeskBook internal constructor(context: Context, seed: () -> JSONObject, private val onChange: (JSONObject) -> Unit) {
    private val file = File(context.filesDir, "desk-book.json")
    // Starts as the seed and is replaced by the stored book only if that book parses and onChange
    // accepts it.
    var document by mutableStateOf(seed()); private set
    var error by mutableStateOf(""); private set
    // Computed once when the book is built and never reset, so after a failed load every save in
    // this instance returns false. A missing file leaves the book unlocked, holding the seed.
    val locked = file.exists() && runCatching { JSONObject(file.readText()).also(onChange) }
        .onSuccess { document = it }.onFailure { error = "Сохранённая книга не прочитана и не изменена: ${it.message}" }.isFailure
    // The string round-trip gives a deep copy, so callers can edit it freely until they pass it to
    // save.
    fun copy() = JSONObject(document.toString())
    // The round-trip detaches the kept book from the caller's object. If onChange throws or the
    // write fails, error gets the message, document stays as it was, and save returns false.
    fun save(next: JSONObject): Boolean = !locked && runCatching {
        val kept = JSONObject(next.toString()).also(onChange)
        // Written beside the book first, so a failed write leaves the stored book whole.
        val temp = File(file.path + ".tmp").apply { writeText(kept.toString()) }
        if (!temp.renameTo(file)) throw IOException("Книгу не удалось записать")
        document = kept; error = ""
    }.onFailure { error = it.message ?: "Книгу не удалось сохранить" }.isSuccess
    // Runs onChange on the current book, so a refusal throws out of backup itself. The output is
    // indented by 2 and encoded as UTF-8.
    fun backup(): ByteArray = document.also(onChange).toString(2).toByteArray()
}

/** A file to save through the system dialog; afterSaved runs once its bytes are written. */
internal class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})

/**
 * remember has no keys, so the book is built and its file read once per composition slot. Later
 * seed or onChange lambdas are ignored.
 */
@Composable
internal fun rememberDeskBook(seed: () -> JSONObject, onChange: (JSONObject) -> Unit = {}): DeskBook {
    val context = LocalContext.current
    return remember { DeskBook(context, seed, onChange) }
}

@Composable
internal fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF256375), background = Color(0xFFF7F8FA))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(horizontal = 18.dp, vertical = 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp); Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives the content all the height below the header bar; the column does
            // not scroll on its own.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp)) { content() }
        }
    }
}
@Composable internal fun DeskNotice(text: String) = Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) { Text(text, Modifier.padding(12.dp), fontSize = 13.sp) }
/**
 * Input is silently cut to 1200 characters for multiline fields and 120 otherwise. decimal only
 * picks the keyboard; values still need deskNumber.
 */
@Composable internal fun DeskField(label: String, value: String, change: (String) -> Unit, decimal: Boolean = false, maxLines: Int = 1) { OutlinedTextField(value = value, onValueChange = { change(it.take(if (maxLines > 1) 1200 else 120)) }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text), singleLine = maxLines == 1, minLines = maxLines) }
@Composable internal fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) = Button(onClick = action, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), enabled = enabled) { Text(text) }
/**
 * Save does not close the dialog itself; the caller's save decides whether to call close. Tapping
 * outside calls close, and the body scrolls within 520dp.
 */
@Composable internal fun DeskForm(title: String, close: () -> Unit, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) = AlertDialog(onDismissRequest = close, confirmButton = { TextButton(onClick = save, content = DeskLabels.saveLabel) }, dismissButton = { TextButton(onClick = close, content = DeskLabels.cancelLabel) }, title = { Text(title) }, text = { Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()), content = content) })

// Один ResultLauncher создаётся вне условий; при guarded сохранение проходит через Pro-гейт
@Composable
internal fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // While the save dialog is open the file waits in the cache and its name and type in the saved
    // state, so a turned screen or a recreated process still writes it.
    val pending = File(context.cacheDir, "desk-export")
    // On saving state the Saver writes the bytes to the cache file and keeps only the name and
    // type. A restored output gets the default afterSaved, and if the cache file is gone the
    // restore yields null.
    var output by rememberSaveable(stateSaver = Saver<DeskOutput?, List<String>>({ it?.run { pending.writeBytes(bytes); listOf(name, mime) } }, { runCatching { DeskOutput(it[0], it[1], pending.readBytes()) }.getOrNull() })) { mutableStateOf(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val document = output; output = null; pending.delete(); val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) runCatching {
            // A lost document or a null stream from the provider is turned into a failure, so
            // afterSaved only runs after the bytes were actually written.
            val bytes = checkNotNull(document).bytes
            context.contentResolver.openOutputStream(uri, "w")?.use { it.write(bytes) } ?: error("Файл недоступен")
        }.onSuccess { document?.afterSaved(); deskToast(context, "Файл сохранён") }.onFailure { deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве") }
    }
    // Each call replaces any output still waiting, because only one pending slot and one cache
    // file exist.
    return { document, guarded ->
        val action = {
            output = document
            launcher.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(document.mime).putExtra(Intent.EXTRA_TITLE, document.name))
        }
        // When guarded, the launch is handed to ProUi.guard with the context as activity;
        // otherwise the dialog opens at once.
        if (guarded) ProUi.guard(context as ComponentActivity, "Сохранение документа", action) else action()
    }
}

// Кавычки по RFC 4180 и защита от внедрения формул в таблицы
private fun deskCsvCell(raw: String): String {
    // NUL becomes a space. Text starting, after leading blanks, with =, +, - or @ gets an
    // apostrophe, but plain numbers stay as they are. "=SUM(A1)" becomes "'=SUM(A1)", "-5" is
    // unchanged, and "-5 руб" becomes "'-5 руб".
    val value = raw.replace('\u0000', ' ').let { if (it.trimStart().firstOrNull() in setOf('=', '+', '-', '@') && !it.matches(Regex("-?\\d+(?:[.,]\\d+)?"))) "'$it" else it }
    // Every cell is quoted and inner quotes are doubled: a"b becomes "a""b".
    return "\"" + value.replace("\"", "\"\"") + "\""
}
/**
 * A BOM leads, cells are split by semicolons, and every row ends in CRLF, the last one included;
 * an empty list gives just a BOM and CRLF.
 */
internal fun deskCsv(rows: List<List<String>>): ByteArray =
    ("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(";") { deskCsvCell(it) } } + "\r\n").toByteArray()

// Построчная кириллическая вёрстка A4; стандартный шрифт даёт текстовую копию без внешних ресурсов
@Throws(IOException::class)
internal fun deskPdf(title: String, lines: List<String>): ByteArray {
    // This is checked before any PdfDocument exists, so callers get an IllegalArgumentException as
    // well as the declared IOException.
    require(lines.size <= 6_000) { "Слишком много строк для документа" }
    // y is the baseline for the next line; pages are 595 by 842 points, which is A4 at 72 points
    // per inch.
    val document = PdfDocument(); var page: PdfDocument.Page? = null; var number = 0; var y = 62f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = 0xFF23313B.toInt(); typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    val bold = Paint(paint).apply { textSize = 17f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    // Finishes the current page, then starts the next numbered one with a small header and a
    // footer holding today's date and the page number. The 121st page throws, and the finally
    // block still closes the document.
    fun next() { page?.let(document::finishPage); number++; require(number <= 120) { "Документ превышает 120 страниц" }; page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create()); page!!.canvas.drawText("Аренда по месяцам PRO".removeSuffix(" PRO"), 38f, 30f, Paint(paint).apply { textSize = 9f }); page!!.canvas.drawText("${LocalDate.now()} · $number", 450f, 817f, Paint(paint).apply { textSize = 9f }); y = 62f }
    fun write(text: String, input: Paint = paint) = text.replace('\r', ' ').replace('\t', ' ').split('\n').forEach { original ->
        var rest = original
        // An empty line only moves down 16 points. Text needs 22 points of room above the 785
        // limit, or a new page starts first.
        if (rest.isEmpty()) { if (y + 16 > 785f) next(); y += 16f } else while (rest.isNotEmpty()) {
            if (y + 22 > 785f) next()
            // 519 is the page width minus 38-point margins on both sides. At least one character
            // is taken, so a single overwide glyph still moves on.
            var count = input.breakText(rest, true, 519f, null).coerceAtLeast(1)
            if (count < rest.length) {
                // Не разрываем суррогатные пары и предпочитаем границу слова в разумном хвосте строки
                if (count > 1 && Character.isHighSurrogate(rest[count - 1])) count--
                val space = rest.substring(0, count).lastIndexOf(' '); if (space > count / 2) count = space
            }
            // Break at a space only if it lies past half the fitted count: with 40 fitting and a
            // space at 25, 25 are drawn, but a space at 15 keeps all 40. trimStart drops the space
            // that starts the remainder. Bold steps 23 points, normal text 17.
            page!!.canvas.drawText(rest.substring(0, count), 38f, y, input); rest = rest.substring(count).trimStart(); y += if (input === bold) 23f else 17f
        }
    }
    // The title is bold with a 10-point gap before the lines, and the last page is finished before
    // the bytes are written out.
    try { next(); write(title, bold); y += 10f; lines.forEach { write(it) }; page?.let(document::finishPage); page = null; return ByteArrayOutputStream().also { document.writeTo(it) }.toByteArray() }
    finally { document.close() }
}
