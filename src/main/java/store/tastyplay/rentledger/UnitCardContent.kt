/*
 * Composable body of a unit card that reads the unit's name, tenant, monthly rent, due day and
 * deposit balance from its JSON, then shows two rows of buttons. Each button gets a handler object
 * remembered with the unit as its key, so a new handler is built only when a different unit object
 * arrives. The handlers do their work by writing to the shared state objects passed to the
 * constructor.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

class UnitCardContent(
    private val unit: JSONObject,
    private val unitId: MutableState<String>,
    private val periodId: MutableState<String>,
    private val tab: MutableIntState,
    private val depositOpen: MutableState<Boolean>,
    private val book: DeskBook,
    private val unitEdit: MutableState<JSONObject?>,
    private val unitDialog: MutableState<Boolean>,
    private val removal: MutableState<Pair<String, JSONObject>?>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            Text(unit.getString("name"), fontSize = 18.sp)
            // An empty tenant string shows a placeholder label instead; a missing "tenant" key
            // makes getString throw.
            val tenant = unit.getString("tenant").ifEmpty { "Без обозначения жильца" }
            val rent = rub(unit.cents("defaultRentCents"))
            Text("$tenant · $rent / мес.")
            Text("Срок по умолчанию: ${unit.dueDay()}-е; остаток залога ${rub(depositBalance(unit))}")
            // Open and Deposit have no enabled flag, so they stay usable even while the book is
            // locked.
            Row {
                TextButton(onClick = remember(unit) { SelectUnitTab(unit, unitId, periodId, tab) }) {
                    Text("Открыть")
                }
                TextButton(onClick = remember(unit) { SelectUnitDeposit(unit, unitId, depositOpen) }) {
                    Text("Залог")
                }
            }
            // Editing and removal are unavailable while the book is locked
            Row {
                TextButton(
                    onClick = remember(unit) { EditUnit(unit, unitId, unitEdit, unitDialog) },
                    enabled = !book.locked,
                ) {
                    Text("Изменить")
                }
                TextButton(
                    onClick = remember(unit) { RemoveUnit(unit, removal) },
                    enabled = !book.locked,
                ) {
                    Text("Удалить")
                }
            }
        }
    }
}
