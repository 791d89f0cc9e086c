/*
 * Loads a rent book from a content URI on the IO dispatcher, caps its size, decodes it as UTF-8
 * JSON and validates it; any thrown error, including a failed size check, becomes a failed Result.
 */
package store.tastyplay.rentledger

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// ---------- I/O ----------

internal suspend fun readRentBook(context: Context, uri: Uri): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        runCatching {
            // openInputStream can return null, which the elvis turns into an error that
            // runCatching catches.
            val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Reject files larger than about 2 MB
                    require(out.size() + read <= 2_000_000)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            } ?: error("Файл недоступен")

            val rent = JSONObject(String(bytes, Charsets.UTF_8))
            validateRentBook(rent)
            rent
        }
    }
