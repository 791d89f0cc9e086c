package store.tastyplay.rentledger

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun saveUnit(book: DeskBook, units: List<JSONObject>, activeCode: MutableState<String>, activeObjectId: MutableState<String>, next: JSONObject): Boolean {
    // The whole book is copied with this row swapped in and validated before saving, so a bad row
    // or a failed save leaves the stored book unchanged.
    val response = runCatching { val next2 = book.copy().put("units", replaceRow(units, next)); validateRentBook(next2); if (!book.save(next2)) throw IllegalStateException(book.error) }
    // A failure without its own message still shows a generic prompt, so the notice is never
    // empty.
    response.exceptionOrNull()?.let { activeCode.value = it.message ?: "Проверьте запись" }
    // Only a successful save selects the saved unit and clears the last error.
    if (response.isSuccess) { activeObjectId.value = next.getString("id"); activeCode.value = "" }
    return response.isSuccess
}

private fun savePeriod(period: JSONObject?, book: DeskBook, units: List<JSONObject>, activeCode: MutableState<String>, activeObjectId: MutableState<String>, activePeriodId: MutableState<String>, unit: JSONObject): Boolean {
    if (period == null) return false
    // A month rejected here stops before any save and shows its own message.
    val attempt = runCatching { withPeriod(period, unit) }
    attempt.exceptionOrNull()?.let { activeCode.value = it.message ?: "Проверьте месяц"; return false }
    val copy = attempt.getOrThrow()
    val saved = saveUnit(book, units, activeCode, activeObjectId, copy)
    if (saved) activePeriodId.value = unit.getString("id")
    return saved
}

// Starts importing the picked file unless an import is already running.
private fun onBackupPicked(
    scope: CoroutineScope, importBusy: MutableState<Boolean>, context: Context,
    message: MutableState<String>, imported: MutableState<JSONObject?>, uri: Uri?
) {
    if (uri != null && !importBusy.value) {
        // The busy flag is set before launching, so a second pick during an import is ignored.
        importBusy.value = true
        scope.launch { importBackup(context, uri, importBusy, message, imported) }
    }
}

@Composable private fun ColumnScope.DeskHome(
    book: DeskBook, section: MutableIntState, activeCode: MutableState<String>,
    importBusy: MutableState<Boolean>, content: LazyListScope.() -> Unit
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        // Each tab's position is its section number, so reordering these labels changes which
        // section opens.
        listOf("Объекты", "Месяцы", "Оплаты", "Копия").forEachIndexed
            { index, item -> TextButton(
                onClick = { section.intValue = index; activeCode.value = "" },
                modifier = Modifier.weight(1f)
            ) { Text(item, fontSize = 12.sp) } }
    }
    if (book.error.isNotEmpty()) DeskNotice(book.error)
    if (activeCode.value.isNotEmpty()) DeskNotice(activeCode.value)
    if (importBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}
