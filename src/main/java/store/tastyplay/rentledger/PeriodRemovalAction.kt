/*
 * Click handler that asks for a removal by putting a pair, tagged "period" and holding the
 * period's JSON, into shared state.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState

import org.json.JSONObject

class PeriodRemovalAction(
    private val period: JSONObject,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {
    override fun invoke() {
        removal.value = "period" to period
    }
}
