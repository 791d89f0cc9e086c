/*
 * Tests for the ledger's rule functions, run on plain JSONObject data. Small builders make a unit,
 * a month with payments, and a deposit record. Each test passes that data to a validator,
 * calculator or formatter and checks the value returned. Where the data must be refused, the test
 * checks the exact message text. Every builder call makes new objects, so what one test puts into
 * them never reaches another test.
 */
package store.tastyplay.rentledger

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: amounts, unit and book limits, balances, reports and CSV cells. */
class RentRulesTest {
    /**
     * A new unit on each call, so tests that put fields into it start from the same data.
     */
    private fun unit() = newRentUnit("Квартира", "", 3_000_000, 31, "")
    /**
     * Each amount in paid becomes one payment dated the fifth of that month, so month("2026-09",
     * 300_000, 1) has one payment of 1.
     */
    private fun month(month: String, rent: Long, vararg paid: Long) = newRentPeriod(month, rent, 0, 31, "")
        .put("payments", JSONArray(paid.map { rentPayment("$month-05", it, "") }))
    /**
     * Returns only the message, so tests compare the exact text shown to the user; any other
     * exception type fails assertThrows.
     */
    private fun refusal(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
    /**
     * A payment record with an added direction; the tests use "IN" and "OUT".
     */
    private fun deposit(date: String, direction: String, cents: Long) = rentPayment(date, cents, "").put("direction", direction)

    /**
     * Amounts come back in hundredths: "1250,5" gives 125050. 100000000 is the largest accepted
     * value, and one hundredth more gives null. Three decimals, a sign, an inner space or an empty
     * string also give null.
     */
    @Test fun rentAmountTakesCommaOrDotUpToTwoDecimalsAndTheCap() {
        assertEquals(125_050L, rentAmount("1250,5"))
        assertEquals(125_050L, rentAmount(" 1250.50 "))
        assertEquals(10_000_000_000L, rentAmount("100000000"))
        listOf("1,234", "100000000,01", "-5", "1 000", "").forEach { assertNull(it, rentAmount(it)) }
    }

    /**
     * Boundary pairs: an 80-character name and a 240-character note pass, while 81 and 241 are
     * refused. A name with a leading space is refused too.
     */
    @Test fun unitNameAndNoteLimits() {
        assertEquals("Название объекта: 1–80 символов", refusal { newRentUnit("x".repeat(81), "", 0, 5, "") })
        assertEquals("Название объекта: 1–80 символов", refusal { validateRentUnit(unit().put("name", " Дом")) })
        assertEquals("Проверьте обозначение жильца и заметку", refusal { newRentUnit("Дом", "", 0, 5, "n".repeat(241)) })
        newRentUnit("x".repeat(80), "", 0, 5, "n".repeat(240))
    }

    /**
     * With due day 31, September gives the 30th and February 2028, a leap year, gives the 29th.
     */
    @Test fun dueDateClampsToTheMonthsEnd() {
        assertEquals(LocalDate.of(2026, 9, 30), dueDate(month("2026-09", 1)))
        assertEquals(LocalDate.of(2028, 2, 29), dueDate(month("2028-02", 1)))
        assertEquals(LocalDate.of(2026, 10, 10), dueDate(month("2026-10", 1).put("dueDay", 10)))
    }

    /**
     * 300000 minus the payments 150000 and 50000 leaves 100000, shown as 1000,00. expected adds
     * utilityCents: 300000 + 25000 = 325000.
     */
    @Test fun balanceLabelPaidExpectedAndDuplicateMonth() {
        assertEquals("Осталось 1000,00 ₽", balanceLabel(month("2026-09", 300_000, 150_000, 50_000)))
        assertEquals("По записям оплачено", balanceLabel(month("2026-09", 300_000, 300_000)))
        assertEquals("Переплата 500,00 ₽", balanceLabel(month("2026-09", 300_000, 350_000)))
        val p = month("2026-09", 300_000, 100_000, 200_000).put("utilityCents", 25_000)
        assertEquals(325_000L to 300_000L, expected(p) to paid(p))
        val u = withPeriod(unit(), month("2026-09", 1))
        assertEquals("Дубль начисления за месяц", refusal { withPeriod(u, month("2026-09", 2)) })
        // The refused duplicate leaves u with its single period.
        assertEquals(1, u.periods().size)
    }

    @Test fun monthlyLinesSayWhenNoPaymentIsRecorded() {
        val lines = monthlyLines(unit(), month("2026-09", 300_000))
        assertTrue(lines.contains("Нет записей об оплате"))
        assertTrue(lines.contains("Обозначение жильца: Не указано"))
        assertFalse(monthlyLines(unit(), month("2026-09", 300_000, 1)).contains("Нет записей об оплате"))
    }

    /**
     * OUT is listed before IN on the same date, yet the balance is 0 and the unit passes, so IN
     * counts first. An OUT dated the day before any IN is refused.
     */
    @Test fun depositRunningBalanceTakesSameDayInFirstAndRefusesOverReturn() {
        val u = unit().put("deposits", JSONArray(listOf(deposit("2026-09-01", "OUT", 100), deposit("2026-09-01", "IN", 100))))
        validateRentUnit(u)
        assertEquals(0L, depositBalance(u))
        u.put("deposits", JSONArray(listOf(deposit("2026-09-01", "IN", 100), deposit("2026-08-31", "OUT", 50))))
        assertEquals("Возврат залога превышает поступивший к этой дате залог", refusal { validateRentUnit(u) })
    }

    @Test fun bookSchemaKindAndBookWideLimits() {
        val other = "Это копия другого приложения"
        assertEquals(other, refusal { validateRentBook(rentSeed().put("schema", "1")) })
        assertEquals(other, refusal { validateRentBook(rentSeed().put("kind", "other-ledger")) })
        assertEquals("До 100 разных объектов", refusal { validateRentBook(rentSeed().put("units", JSONArray((1..101).map { unit() }))) })
        // 601 months on each of two units: each unit is within its 1200, the book is not.
        val busy = { unit().put("periods", JSONArray((0 until 601).map { newRentPeriod(java.time.YearMonth.of(2000, 1).plusMonths(it.toLong()).toString(), 1, 0, 1, "") })) }
        assertEquals("В книге может быть до 1200 месячных начислений", refusal { validateRentBook(rentSeed().put("units", JSONArray(listOf(busy(), busy())))) })
        // The built-in demo unit must pass book validation.
        validateRentBook(rentSeed().put("units", JSONArray(listOf(builtinRentDemo()))))
    }

    /**
     * January leaves 100000 owed and February overpays by 100000, so both totals are 600000.
     * December 2025 stays out of 2026.
     */
    @Test fun yearlyLinesSumMonthByMonthAndLeaveOtherYearsOut() {
        val u = unit().put("periods", JSONArray(listOf(month("2026-01", 300_000, 200_000), month("2026-02", 300_000, 400_000), month("2025-12", 300_000))))
        val lines = yearlyLines(rentSeed().put("units", JSONArray(listOf(u))), 2026)
        assertTrue(lines.contains("Всего начислено: 6000,00 ₽; записано оплат: 6000,00 ₽"))
        assertTrue(lines.any { it.startsWith("Остатки к оплате: 1000,00 ₽; переплаты: 1000,00 ₽.") })
        assertFalse(lines.any { it.startsWith("2025-12") })
    }

    /**
     * Cells are quoted and inner quotes doubled. A leading =, + or @, even after spaces, gets an
     * apostrophe, but "-12,5" is kept. The output starts with a BOM, separates cells with ; and
     * ends rows with CRLF.
     */
    @Test fun csvCellsQuoteAndDisarmFormulas() {
        val text = String(deskCsv(listOf(listOf("a\"b", "=1+1", "-12,5", "+5", "  @x"), listOf("x"))))
        assertEquals("\uFEFF\"a\"\"b\";\"'=1+1\";\"-12,5\";\"'+5\";\"'  @x\"\r\n\"x\"\r\n", text)
    }
}
