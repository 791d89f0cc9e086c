/*
 * Click handler that records the unit's id as current and opens the deposit view for that unit.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectUnitDeposit(
  private val u: JSONObject,
  private val unitId: MutableState<String>,
  private val depositOpen: MutableState<Boolean>,
) : () -> Unit {

  override operator fun invoke() {
    unitId.value = u.getString("id")
    depositOpen.value = true
  }

}
