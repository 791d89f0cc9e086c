/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule, the way a person
 * would, and check what the screen shows and what files and intents come out. Private helpers find
 * text by scrolling the lazy list from its top, click or type into fields matched by their label,
 * and answer system file dialogs through Robolectric's activity shadows. Each test starts from a
 * fresh activity, and the PRO paid flag set through ShopBilling is reset after every test. Helpers
 * scroll before they match or tap, because only items on screen are composed.
 */
package store.tastyplay.rentledger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job as a person does it, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Launches MainActivity for each test and exposes its activity and scenario, which the tests
     * use to recreate the screen and read started intents.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, so a test that marks the PRO product paid does not leave later tests
     * paid.
     */
    @After fun unpaid() = ShopBilling.setPaidForTest(BuildConfig.PRO_PRODUCT, false)

    /**
     * Asserts presence only after scrolling, since an item further down the list is not composed
     * until it shows.
     */
    private fun exists(text: String) = scrollTo(text).assertExists()
    /**
     * Does not scroll, so it checks only the nodes composed at that moment, matching by substring.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty().let(::assertTrue)
    /**
     * Scrolls so the node exists, then matches the single node that has both the text and a click
     * action; onNode fails if several match.
     */
    private fun button(text: String) = scrollTo(text).let { rule.onNode(hasText(text) and hasClickAction()) }
    /**
     * The index picks among several clickable nodes with the same text, such as the per-card edit
     * buttons, counted in tree order.
     */
    private fun click(text: String, index: Int = 0) { scrollTo(text); rule.onAllNodes(hasText(text) and hasClickAction())[index].tap() }
    /**
     * Limiting the match to nodes under a dialog keeps a dialog button like Удалить apart from
     * list buttons with the same text behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).tap()
    /** A touch lands only on what shows: bring the node into its scrolling parent's view first. */
    private fun SemanticsNodeInteraction.tap() {
        // performScrollTo needs a scrollable ancestor, so it is called only when one exists, as
        // with buttons in a plain dialog.
        if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo()
        performClick()
    }
    /**
     * The editable field is found by its label text, and replacement overwrites what the field
     * already holds, so typing again never appends.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // The list composes only what it shows: scroll it from the top, a screen at a time, until the text shows.
        val shown = { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Jumping to index 0 first makes each search start at the top, whatever position an
        // earlier step left the list in.
        if (!shown()) rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Up to twelve steps of 250 pixels each, and a step is skipped once the text is shown.
        repeat(12) { if (!shown()) rule.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 250f) } }
        // Returns the first substring match; if the text never appeared, using it fails.
        return rule.onAllNodesWithText(text, substring = true)[0]
    }

    /**
     * Switches to the units tab first, so it can be called from any tab; the tenant and note
     * fields stay empty.
     */
    private fun addUnit(name: String, rent: String, day: String) {
        click("Объекты"); click("Добавить объект")
        type("Название объекта", name); type("Аренда по умолчанию, RUB", rent); type("Число оплаты 1–31", day)
        inDialog("Сохранить")
    }
    private fun addMonth(month: String, utilities: String) {
        click("Начислить месяц"); type("Месяц ГГГГ-ММ", month); type("Коммунальные, RUB", utilities); inDialog("Сохранить")
    }
    private fun addPayment(date: String, sum: String) {
        click("Записать оплату"); type("Дата ГГГГ-ММ-ДД", date); type("Сумма RUB", sum); inDialog("Сохранить")
    }

    /** Answers the system file dialog that the last click opened with a file, and returns it; [recreated] answers a new screen. */
    private fun answer(action: String, title: String? = null, file: File = File.createTempFile("answer", ".out"), recreated: Boolean = false): File {
        // The activity the last click started for a result, that is, the system file dialog.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        title?.let { assertEquals(it, started.intent.getStringExtra(Intent.EXTRA_TITLE)) }
        // The chosen file travels back as the result's data URI, which the app then writes to or
        // reads from.
        val picked = Intent().setData(Uri.fromFile(file))
        // With recreated, the result is dispatched by request code to the new activity's result
        // registry, as it would arrive after a rotation; otherwise the shadow delivers it to the
        // current activity.
        if (recreated) { rule.activityRule.scenario.recreate(); rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, picked) }
        else shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, picked)
        // Lets the UI settle after the result so the caller can read the file or look for the next
        // screen.
        rule.waitForIdle()
        return file
    }

    /**
     * The first screen shows the tabs, with both add buttons enabled.
     */
    @Test fun startShowsHome() {
        listOf("Аренда по месяцам", "Объекты", "Месяцы", "Оплаты", "Копия").forEach { rule.onNodeWithText(it).assertExists() }
        button("Добавить объект").assertIsEnabled()
        rule.onNode(hasText("DEMO", substring = true) and hasClickAction()).assertIsEnabled()
    }

    @Test fun unitsAddEditDeleteDemoAndRestart() {
        // Saving an empty unit form shows the prompt rather than a new unit.
        click("Добавить объект"); inDialog("Сохранить")
        exists("Опишите объект аренды")
        type("Название объекта", "Квартира на Ленина"); type("Обозначение жильца, необязательно", "Иванов")
        // A comma decimal like 45000,50 is accepted, while the payment day 40 lies outside 1 to 31
        // and is refused.
        type("Аренда по умолчанию, RUB", "45000,50"); type("Число оплаты 1–31", "40"); inDialog("Сохранить")
        exists("Часть оплаты должна быть от 1 до 31")
        type("Число оплаты 1–31", "10"); type("Заметка", "2 комнаты"); inDialog("Сохранить")
        exists("Иванов · 45000,50 ₽ / мес."); exists("Срок по умолчанию: 10-е; остаток залога 0,00 ₽")
        addUnit("Гараж", "3000", "5")
        exists("Без обозначения жильца · 3000,00 ₽ / мес.")

        click("Изменить"); type("Обозначение жильца, необязательно", "Петров"); inDialog("Сохранить")
        exists("Петров · 45000,50 ₽ / мес.")
        // Recreating the screen shows the edited tenant still there, read back from storage.
        rule.activityRule.scenario.recreate()
        exists("Петров · 45000,50 ₽ / мес.")

        click("Удалить"); inDialog("Отмена"); exists("Гараж")
        click("Удалить"); inDialog("Удалить"); gone("Гараж"); exists("Квартира на Ленина")

        click("Добавить выдуманные DEMO-записи"); exists("DEMO · Квартира 1")
        // Once DEMO records exist, the button that adds them is disabled.
        button("Добавить выдуманные DEMO-записи").assertIsNotEnabled()
    }

    /**
     * A stored book that cannot be parsed shows a notice, disables adding, and leaves the file's
     * text exactly as it was.
     */
    @Test fun unreadableStoredBookStaysLockedAndUntouched() {
        val stored = File(rule.activity.filesDir, "desk-book.json").apply { writeText("{broken") }
        rule.activityRule.scenario.recreate()
        exists("Сохранённая книга не прочитана")
        button("Добавить объект").assertIsNotEnabled()
        assertEquals("{broken", stored.readText())
    }

    @Test fun monthsAddEditDuplicateDeleteAndPay() {
        click("Месяцы"); exists("Сначала добавьте объект")
        addUnit("Дом", "30000", "31"); click("Открыть")
        exists("Добавьте начисление")
        click("Начислить месяц")
        // The rent field is prefilled from the unit's default of 30000, written with a dot and two
        // decimals.
        rule.onNode(hasSetTextAction() and hasText("Аренда, RUB")).assert(hasText("30000.00"))
        inDialog("Отмена")
        addMonth("2026-09", "2500")
        // 30000 rent plus 2500 utilities gives 32500, and payment day 31 falls back to the 30th in
        // September.
        exists("2026-09 · срок 2026-09-30"); exists("Начислено 32500,00 ₽ · оплаты 0,00 ₽"); exists("Осталось 32500,00 ₽")
        exists("Срок прошёл по введённой дате")
        addMonth("2026-10", "0")
        exists("2026-10 · срок 2026-10-31")
        // Charging a month that already exists is refused and keeps the dialog open with both
        // messages.
        addMonth("2026-09", "0")
        rule.onNodeWithText("Дубль начисления за месяц").assertExists()
        rule.onNodeWithText("Проверьте месяц YYYY-MM и суммы").assertExists()
        inDialog("Отмена")

        // Index 0 is the first period card; 30000 plus 3000 gives 33000, and the removal that
        // follows leaves only September, as the payment form shows.
        click("Изменить период", 0); type("Коммунальные, RUB", "3000"); inDialog("Сохранить")
        exists("Начислено 33000,00 ₽ · оплаты 0,00 ₽")
        click("Убрать период", 0); inDialog("Удалить")
        gone("2026-10 · срок")
        click("Отметить оплату")
        exists("Месяц начисления: 2026-09")
    }

    @Test fun paymentsRecordOverpayEditDeleteShareAndPdf() {
        addUnit("Квартира", "30000", "10"); click("Открыть"); addMonth("2026-10", "3500"); click("Отметить оплату")
        exists("Месяц начисления: 2026-10")
        // A date in DD.MM.YYYY form, an empty sum and a zero sum are each refused, and cancelling
        // then leaves no payment.
        addPayment("05.10.2026", "20000"); exists("Дата формата ГГГГ-ММ-ДД и сумма > 0")
        type("Дата ГГГГ-ММ-ДД", "2026-10-05"); type("Сумма RUB", ""); inDialog("Сохранить"); exists("Дата формата ГГГГ-ММ-ДД и сумма > 0")
        type("Сумма RUB", "0"); inDialog("Сохранить"); inDialog("Отмена")
        gone("2026-10-05 ·")
        addPayment("2026-10-05", "20000")
        // 30000 plus 3500 is 33500 charged, so 20000 paid leaves 13500.
        exists("2026-10-05 · 20000,00 ₽"); exists("Осталось 13500,00 ₽")
        addPayment("2026-10-20", "15000")
        // A second 15000 brings payments to 35000, 1500 above the 33500 charged; editing it to
        // 14000 lowers the overpay to 500.
        exists("Переплата 1500,00 ₽")
        click("Edit", 0); type("Сумма RUB", "14000"); inDialog("Сохранить")
        exists("2026-10-20 · 14000,00 ₽"); exists("Переплата 500,00 ₽")
        click("Delete", 0); inDialog("Удалить")
        // Deleting the second payment leaves only the 20000, back to 13500 due.
        gone("2026-10-20 ·"); exists("Осталось 13500,00 ₽")

        click("Поделиться сводкой за месяц")
        // Sharing goes through a chooser that wraps a plain text ACTION_SEND carrying the month
        // summary.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", sent.action to sent.type)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Месяц: 2026-10; срок по записи: 2026-10-10"))

        click("PDF месяца бесплатно")
        // The PDF is read back as text, so the checks look for lines written into it.
        val pdf = answer(Intent.ACTION_CREATE_DOCUMENT, "rent-2026-10.pdf").readText()
        assertTrue(pdf, pdf.contains("Объект: Квартира") && pdf.contains("2026-10-05 | 20000,00 ₽ |"))
    }

    @Test fun depositReceiveReturnRefuseEditDelete() {
        addUnit("Квартира", "30000", "10")
        click("Залог"); click("Received")
        type("Дата ГГГГ-ММ-ДД", "2026-09-01"); type("Сумма RUB", "30000"); type("Заметка", "залог"); inDialog("Сохранить")
        exists("2026-09-01 · ")
        click("Returned"); type("Дата ГГГГ-ММ-ДД", "2026-12-01"); type("Сумма RUB", "10000"); inDialog("Сохранить")
        exists("2026-12-01 · ")
        // After 30000 in and 10000 out, 20000 remains, so 20000,01 is one kopeck too much and is
        // refused.
        click("Returned"); type("Дата ГГГГ-ММ-ДД", "2026-12-02"); type("Сумма RUB", "20000,01"); inDialog("Сохранить")
        exists("Возврат залога превышает поступивший к этой дате залог")
        inDialog("Отмена")
        // Editing the return keeps its direction: 30000 in, 5000 out.
        click("Edit", 0); type("Сумма RUB", "5000"); inDialog("Сохранить")
        inDialog("Закрыть")
        exists("остаток залога 25000,00 ₽")
        // Deleting the first entry brings the balance back to 30000, which shows that entry was
        // the return.
        click("Залог"); click("Delete", 0); inDialog("Удалить"); inDialog("Закрыть")
        exists("остаток залога 30000,00 ₽")
        // Deposit entries are not monthly charges, so the unit still asks for its first charge.
        click("Открыть"); exists("Добавьте начисление")
    }

    @Test fun copySaveRestoreRefuseAndDemoExample() {
        click("Добавить выдуманные DEMO-записи"); addUnit("Второй", "1000", "1")
        click("Копия"); click("Сохранить JSON-копию")
        // The screen is recreated (a turn) while the save dialog is open: the picked file still gets the copy.
        val copy = answer(Intent.ACTION_CREATE_DOCUMENT, "rent-ledger-copy.json", recreated = true)
        val saved = JSONObject(copy.readText()).also(::validateRentBook)
        // The copy holds both the DEMO unit and the one added by hand.
        assertEquals(2, saved.rentUnits().size)

        click("Объекты"); click("Удалить"); inDialog("Удалить"); gone("DEMO · Квартира 1")
        click("Копия"); click("Проверить JSON-копию")
        answer(Intent.ACTION_OPEN_DOCUMENT, file = copy)
        // Waits up to five seconds for the confirmation, since the picked file is read and checked
        // before the dialog appears.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Заменить текущую книгу?").fetchSemanticsNodes().isNotEmpty() }
        inDialog("Заменить")
        click("Объекты"); exists("DEMO · Квартира 1")

        // The same copy with its schema field set to "1" must be refused, with the current data
        // kept.
        val foreign = File.createTempFile("foreign", ".json").apply { writeText(saved.put("schema", "1").toString()) }
        click("Копия"); click("Проверить JSON-копию")
        answer(Intent.ACTION_OPEN_DOCUMENT, file = foreign)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Копия не подходит. Текущие данные сохранены.").fetchSemanticsNodes().isNotEmpty() }
        gone("Заменить текущую книгу?")

        click("Скачать публичный пример · Зимняя")
        val demo = JSONObject(answer(Intent.ACTION_CREATE_DOCUMENT, "rent-year-DEMO.json").readText()).also(::validateRentBook)
        assertEquals("DEMO · Квартира 1", demo.rentUnits().single().getString("name"))
    }

    @Test fun proUnpaidShowsOfferAndWritesNothing() {
        click("Копия")
        // Years 1999 and 20x6 leave the PRO buttons disabled; 2026 enables them.
        type("Год начислений для отчёта", "1999"); button("Годовая сводка PDF · PRO").assertIsNotEnabled()
        type("Год начислений для отчёта", "20x6"); button("Оплаты по году начислений CSV · PRO").assertIsNotEnabled()
        type("Год начислений для отчёта", "2026"); click("Годовая сводка PDF · PRO")
        listOf(BuildConfig.PRO_NAME, BuildConfig.PRO_VALUE_LONG, "Цена: 399 ₽").forEach { rule.onNodeWithText(it, substring = true).assertExists() }
        inDialog("Закрыть"); click("Оплаты по году начислений CSV · PRO")
        // Without PRO, tapping a report opens the offer and starts no file dialog.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        inDialog("Купить PRO")
        val shop = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        // Buying opens a VIEW intent whose address starts with the commerce URL and names the PRO
        // product.
        assertTrue(shop.dataString!!.startsWith(BuildConfig.COMMERCE_URL) && shop.dataString!!.contains(BuildConfig.PRO_PRODUCT))
    }

    @Test fun proPaidWritesYearPdfAndCsv() {
        ShopBilling.setPaidForTest(BuildConfig.PRO_PRODUCT, true)
        click("Добавить выдуманные DEMO-записи"); click("Открыть"); addMonth("2025-12", "0")
        click("Копия"); type("Год начислений для отчёта", "2026")
        click("Годовая сводка PDF · PRO")
        val pdf = answer(Intent.ACTION_CREATE_DOCUMENT, "rent-year-2026.pdf").readText()
        assertTrue(pdf, pdf.contains("2026-09 | начислено 32500,00 ₽") && pdf.contains("Остатки к оплате: 13500,00 ₽; переплаты: 0,00 ₽"))
        // Only charges in the chosen year go into the report, so the 2025-12 month added here must
        // not appear.
        assertFalse(pdf.contains("2025-12"))
        click("Оплаты по году начислений CSV · PRO")
        val csv = answer(Intent.ACTION_CREATE_DOCUMENT, "rent-payments-2026.csv").readText()
        // The CSV starts with a UTF-8 byte order mark and separates rows with CRLF, with quoted
        // fields split by semicolons; a charge row comes before its payment row.
        val rows = csv.removePrefix("\uFEFF").split("\r\n")
        assertTrue(csv.startsWith("\uFEFF") && rows[1].startsWith("\"Начисление\";") && rows[2].startsWith("\"Оплата\";"))
        assertFalse(csv.contains("2025-12"))
    }
}
