/*
 * Click handler that selects a period by its id and sets the shared tab index to 2, so the UI
 * switches tabs.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

class PeriodSelectAction(
    private val period: JSONObject,
    private val periodId: MutableState<String>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        periodId.value = period.getString("id")
        tab.intValue = 2
    }
}
