/*
 * Click handler that marks a unit for removal by storing it, tagged "unit", as pending.
 */
package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RemoveUnit(
  private val u: JSONObject,
  private val removal: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {

  override operator fun invoke() {
    removal.value = "unit" to u
  }

}
