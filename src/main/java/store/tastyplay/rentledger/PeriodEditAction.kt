/*
 * Click handler that stores a period's id and JSON as the edit target, then opens the period
 * dialog.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState

import org.json.JSONObject

class PeriodEditAction(
    private val period: JSONObject,
    private val periodId: MutableState<String>,
    private val periodEdit: MutableState<JSONObject?>,
    private val periodDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // If the period has no "id" key, getString throws a JSONException.
        periodId.value = period.getString("id")
        periodEdit.value = period
        periodDialog.value = true
    }
}
