package store.tastyplay.rentledger

import java.util.Comparator
import org.json.JSONObject

// Orders entries by their "date" field, newest first.
class DateDescending<T> : Comparator<Any?> {
    /**
     * Strings are compared with b first, so "2024-05" sorts before "2024-04"; getString throws
     * without "date".
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as JSONObject).getString("date"), (a as JSONObject).getString("date"))
}
