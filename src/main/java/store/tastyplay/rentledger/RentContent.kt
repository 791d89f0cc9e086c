/*
 * Keeps the app's composable content as stored lambdas on one object, so each piece is built once
 * and callers pass it around by reference. Most entries draw a single fixed Russian string with
 * Text. Their receiver type picks where they go: RowScope ones are button contents, LazyItemScope
 * ones are list items, and receiver-less ones are dialog titles. app draws RentApp, and proApp
 * hands that same app lambda to ProShell.
 */
package store.tastyplay.rentledger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content: the app root, button labels, list notices and dialog titles.
object RentContent {
    /**
     * Root content; proApp wraps this exact lambda instead of calling RentApp itself.
     */
    internal val app: (@Composable() () -> Unit) =
        @Composable { RentApp() }

    /**
     * Must stay below app, because object properties initialize top to bottom and
     * reading it earlier would hand ProShell null.
     */
    internal val proApp: (@Composable() () -> Unit) =
        @Composable { ProShell(app) }

    /**
     * Button text "Add DEMO example". Several later entries repeat the same string under different
     * names ("Изменить", "Удалить", "Сохранить", "Отмена"), so changing one of them leaves the
     * others as they are.
     */
    internal val `lambda$423750113`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Добавить пример DEMO") }

    internal val `lambda$1877155455`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Месяцы") }

    internal val `lambda$-1342139736`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Залог") }

    internal val `lambda$196819816`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Изменить") }

    internal val `lambda$-1169405615`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Удалить") }

    /**
     * Placeholder row for an empty units list, built as a LazyItemScope lambda so it can be
     * emitted as a list item.
     */
    internal val noUnitsNotice: (@Composable() LazyItemScope.() -> Unit) =
        @Composable {
            // Unlike noPeriodsNotice, this is plain Text with its own 8.dp padding rather than
            // DeskNotice, so the two empty states are styled differently.
            Text(text = "Создайте объект или изучите пример DEMO. Все записи остаются на устройстве.", modifier = Modifier.padding(8.dp))
        }

    internal val `lambda$-1326282250`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Оплаты") }

    internal val `lambda$1602459615`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Изменить") }

    internal val `lambda$1306416830`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Удалить") }

    /**
     * Placeholder row for an empty list of monthly charges.
     */
    internal val noPeriodsNotice: (@Composable() LazyItemScope.() -> Unit) =
        @Composable {
            DeskNotice("Добавьте начисление: аренду, коммунальные и число оплаты для конкретного месяца.")
        }

    /**
     * Button text "Month PDF for free".
     */
    internal val monthPdfLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "PDF месяца бесплатно") }

    internal val `lambda$817201911`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Изменить") }

    internal val `lambda$-549023520`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Удалить") }

    /**
     * Button text "Restore a copy"; the next entry offers a copy of the DEMO example instead.
     */
    internal val `lambda$2102523610`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Восстановить копию") }

    internal val `lambda$-1376122671`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Копия примера DEMO") }

    internal val closeLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Закрыть") }

    internal val `lambda$-1256171858`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Получить") }

    internal val `lambda$1204366679`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Вернуть") }

    internal val `lambda$1438075434`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Изменить") }

    internal val `lambda$655924449`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Удалить") }

    /**
     * Delete-confirmation set: confirm label, cancel label and the title "Delete the record?".
     */
    internal val removeLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Удалить") }

    internal val removeCancelLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }

    /**
     * Receiver-less, so it fits a dialog title slot rather than button content.
     */
    internal val removeTitle: (@Composable () -> Unit) =
        @Composable { Text(text = "Удалить запись?") }

    /**
     * Replace-confirmation set, asking "Replace the current book?" with confirm and cancel labels.
     */
    internal val replaceLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Заменить") }

    internal val replaceCancelLabel: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }

    internal val replaceTitle: (@Composable () -> Unit) =
        @Composable { Text(text = "Заменить текущую книгу?") }

    internal val `lambda$1576344123`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Сохранить") }

    internal val `lambda$294171837`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }

    internal val `lambda$1160194547`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Сохранить") }

    internal val `lambda$1449013937`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }

    /**
     * Title text "Charge for the month", also a title slot.
     */
    internal val `lambda$-1706357748`: (@Composable () -> Unit) =
        @Composable { Text(text = "Начисление за месяц") }

    /**
     * Save and cancel pair placed right after the monthly-charge title.
     */
    internal val `lambda$-1462345344`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Сохранить") }

    internal val `lambda$1884569986`: (@Composable() RowScope.() -> Unit) =
        @Composable { Text(text = "Отмена") }
}
