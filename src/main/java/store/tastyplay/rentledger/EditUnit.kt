/*
 * Click handler that stores the unit's id and JSON in edit state, then opens the unit dialog once
 * both are set.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EditUnit(
  private val u: JSONObject,
  private val unitId: MutableState<String>,
  private val unitEdit: MutableState<JSONObject?>,
  private val unitDialog: MutableState<Boolean>,
) : () -> Unit {

  override operator fun invoke() {
    unitId.value = u.getString("id")
    unitEdit.value = u
    unitDialog.value = true
  }

}
