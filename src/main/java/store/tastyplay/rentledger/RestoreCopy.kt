/*
 * Reads a backup from a URI on the IO dispatcher, then, back on the caller's context, clears busy
 * and either puts the parsed JSON into restoring or sets an error message.
 */
package store.tastyplay.rentledger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun restoreCopy(
    context: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    restoring: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    withContext(Dispatchers.IO) { readRentBook(context, uri) }.let { result ->
        busy.value = false
        result.onSuccess { restoring.value = it }.onFailure {
            message.value = "Копия не подходит. Текущие данные сохранены."
        }
    }
}
