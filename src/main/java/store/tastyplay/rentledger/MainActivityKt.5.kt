package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Deletes one record (unit, period, payment or deposit) by id and then saves the result or
// reports the error. The members below are declared elsewhere in this file:
//   private fun rentAppSaveUnit(book: DeskBook, units: List<JSONObject>, state: MutableState<String>, state1: MutableState<String>, unit: JSONObject): Boolean
//   private fun rentAppSavePeriod(unit: JSONObject?, book: DeskBook, units: List<JSONObject>, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<String>, period: JSONObject): Boolean
private fun rentAppLambda75(
    kind: String,
    book: DeskBook,
    units: List<JSONObject>,
    unit: JSONObject?,
    period: JSONObject?,
    target: JSONObject,
    message: MutableState<String>,
    notice: MutableState<String>,
    draft: MutableState<String>,
    selected: MutableState<Pair<String, JSONObject>?>,
) {
    val ok = when (kind) {
        "unit" -> {
            // Removes every unit whose id matches, not just the first; an entry without "id" makes
            // getString throw.
            val snap = book.copy().put("units", JSONArray(units.filterNot { it.getString("id") == target.getString("id") }))
            book.save(snap)
        }
        "period" -> {
            // With no unit there is nothing to edit, so the delete fails without saving.
            if (unit != null) rentAppSaveUnit(
                book,
                units,
                message,
                notice,
                fresh(unit).put("periods", JSONArray(periods(unit).filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
        "payment" -> {
            if (period != null) rentAppSavePeriod(
                unit,
                book,
                units,
                message,
                notice,
                draft,
                fresh(period).put("payments", JSONArray(payments(period).filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
        else -> {
            // Any kind other than "unit", "period" or "payment" lands here and deletes from the
            // unit's deposits.
            if (unit != null) rentAppSaveUnit(
                book,
                units,
                message,
                notice,
                fresh(unit).put("deposits", JSONArray(deposits(unit).filterNot { it.getString("id") == target.getString("id") })),
            ) else false
        }
    }
    if (ok) {
        // The selection is cleared only after a successful save, so a failed delete leaves it in
        // place.
        selected.value = null
    } else {
        // A message already set is kept; book.error only fills an empty one.
        message.value = message.value.ifEmpty { book.error }
    }
}
