/*
 * Renders one rent period as a card showing the month and due date, charged and paid totals, a
 * balance line, an overdue notice and three actions. The period JSON is only read here. The
 * caller's mutable states are passed to action objects that run on click, so the caller owns the
 * selected period, tab, edit dialog and pending removal. Edit and remove are turned off while the
 * book is locked.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color.Companion.Red
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import kotlin.Pair

import org.json.JSONObject

@Composable
fun ColumnScope.RentSummaryContent(
    rent: JSONObject,
    book: DeskBook,
    periodId: MutableState<String>,
    tab: MutableIntState,
    periodEdit: MutableState<JSONObject?>,
    periodDialog: MutableState<Boolean>,
    removal: MutableState<Pair<String, JSONObject>?>
) {
    Column(Modifier.padding(12.dp)) {
        // getString throws JSONException if the period has no month key.
        Text("${rent.getString("month")} · срок ${dueDate(rent)}", fontSize = 18.sp)
        Text("Начислено ${rub(expected(rent))} · оплаты ${rub(paid(rent))}")
        Text(balanceLabel(rent))
        // Shown only when charges exceed payments and the due date is strictly before today:
        // charged 5000, paid 4000 and due yesterday shows it, while due today does not.
        if (expected(rent) > paid(rent) && dueDate(rent) < LocalDate.now()) Text("Срок прошёл по введённой дате")
        Row {
            // Stays enabled on a locked book, unlike edit and remove; it only selects this period
            // and switches to tab 2, its payments.
            TextButton(
                onClick = PeriodSelectAction(rent, periodId, tab)
            ) { Text("Отметить оплату") }
            TextButton(
                onClick = PeriodEditAction(rent, periodId, periodEdit, periodDialog),
                enabled = !book.locked
            ) { Text("Изменить период") }
            TextButton(
                onClick = PeriodRemovalAction(rent, removal),
                enabled = !book.locked
            ) { Text("Убрать период", color = Red) }
        }
    }
}
