/*
 * Click handler that makes the unit current, clears the chosen period and switches to tab 1.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SelectUnitTab(
  private val u: JSONObject,
  private val unitId: MutableState<String>,
  private val periodId: MutableState<String>,
  private val tab: MutableIntState,
) : () -> Unit {

  override operator fun invoke() {
    unitId.value = u.getString("id")
    // Empties the period so a period chosen under the previous unit is not kept.
    periodId.value = ""
    tab.intValue = 1
  }

}
