/*
 * Stores a rent ledger as plain JSON objects, with units holding monthly periods, periods holding
 * payments, and units also holding deposits. Money is kept as whole kopecks in Long fields, and
 * cents() re-checks each amount when it is read. Builders create units, periods and payments, and
 * withPeriod validates the whole unit again after each change. The report and CSV functions only
 * read a book that has already passed validateRentBook, which enforces the caps, unique ids,
 * unique months and non-negative deposit history.
 */
package store.tastyplay.rentledger

import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Empty book with the schema and kind markers that validateRentBook requires.
 */
internal fun rentSeed() = JSONObject().put("schema", 1).put("kind", "rent-ledger").put("units", JSONArray())
internal fun JSONObject.rentUnits() = getJSONArray("units").objects()
/**
 * Throws if any element is not a JSONObject, so callers get typed rows or an exception.
 */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
internal fun JSONObject.periods() = getJSONArray("periods").objects(); internal fun JSONObject.payments() = getJSONArray("payments").objects(); internal fun JSONObject.deposits() = getJSONArray("deposits").objects()
/**
 * Deep copy by serializing and reparsing, so puts on the copy leave the original unit untouched.
 */
internal fun JSONObject.fresh() = JSONObject(toString())
/**
 * Parses user input into kopecks, or returns null. A comma is read as the decimal point, so "12,5"
 * becomes 12.5 and then 1250. Input with three decimals, such as "12.345", fails the regex. The
 * upper bound gives 10_000_000_000 kopecks, which matches the ceiling in cents().
 */
internal fun rentAmount(text: String) = runCatching { val normalized = text.trim().replace(',', '.'); require(Regex("""\d{1,9}(\.\d{1,2})?""").matches(normalized)); val value = BigDecimal(normalized); require(value >= BigDecimal.ZERO && value <= BigDecimal("100000000")); value.movePointRight(2).longValueExact() }.getOrNull()
internal fun rub(cents: Long) = deskMoney(BigDecimal.valueOf(cents, 2))
internal fun plainRub(cents: Long) = BigDecimal.valueOf(cents, 2).toPlainString()
/**
 * Accepts only integer JSON numbers, so a Double such as 12.5 or a numeric string is rejected
 * rather than truncated.
 */
internal fun JSONObject.cents(k: String): Long { val o = get(k); require(o is Int || o is Long) { "Неверная сумма: $k" }; return (o as Number).toLong().also { require(it in 0..10_000_000_000L) { "Сумма вне диапазона" } } }
/**
 * A dueDay of 31 is allowed for every month; dueDate clamps it to the month's length.
 */
internal fun JSONObject.dueDay(): Int { val o = get("dueDay"); require(o is Int || o is Long); return (o as Number).toLong().also { require(it in 1..31) }.toInt() }
/**
 * Round-trip equality requires the canonical lowercase UUID form, so an uppercase id fails.
 */
private fun idOK(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
/**
 * Rejects surrounding whitespace instead of trimming it, so stored text must already be trimmed.
 * Empty text passes only when empty is true.
 */
private fun textOK(s: String, max: Int, empty: Boolean = false) = s.length <= max && s == s.trim() && (empty || s.isNotEmpty()) && s.none(Char::isISOControl)
private fun strings(o: JSONObject, vararg k: String) = k.forEach { require(o.get(it) is String) { "Неверный тип поля: $it" } }
/**
 * Round-trip equality rejects any string that does not print back identically, and the year must
 * fall in 2000..2100.
 */
internal fun rentDate(raw: String) = runCatching { LocalDate.parse(raw).let { it.toString() == raw && it.year in 2000..2100 } }.getOrDefault(false)
internal fun rentMonth(raw: String) = runCatching { YearMonth.parse(raw).let { it.toString() == raw && it.year in 2000..2100 } }.getOrDefault(false)
internal fun expected(p: JSONObject) = p.cents("rentCents") + p.cents("utilityCents")
internal fun paid(p: JSONObject) = p.payments().sumOf { it.cents("amountCents") }
/**
 * Clamps the due day: a dueDay of 31 in a 30-day month gives day 30, and in a non-leap February
 * gives day 28.
 */
internal fun dueDate(p: JSONObject): LocalDate { val month = YearMonth.parse(p.getString("month")); return month.atDay(minOf(p.dueDay(), month.lengthOfMonth())) }
/**
 * Expected 3_350_000 minus paid 2_000_000 gives 1_350_000, shown as the amount still owed. Zero
 * gives the paid-by-records label, and a negative balance shows its absolute value as overpayment.
 */
internal fun balanceLabel(p: JSONObject): String { val balance = expected(p) - paid(p); return if (balance > 0) "Осталось ${rub(balance)}" else if (balance >= 0) "По записям оплачено" else "Переплата ${rub(-balance)}" }
/**
 * Any direction other than "IN" subtracts, so this relies on validateRentUnit having limited
 * direction to IN and OUT.
 */
internal fun depositBalance(u: JSONObject) = u.deposits().sumOf { if (it.getString("direction") == "IN") it.cents("amountCents") else -it.cents("amountCents") }
/**
 * Field types are checked first, so later getString calls read real strings. Period ids and months
 * must both be unique, which allows at most one accrual per month.
 */
internal fun validateRentUnit(u: JSONObject) { strings(u, "id", "name", "tenant", "note"); require(idOK(u.getString("id"))); require(textOK(u.getString("name"), 80)) { "Название объекта: 1–80 символов" }; require(textOK(u.getString("tenant"), 80, true) && textOK(u.getString("note"), 240, true)) { "Проверьте обозначение жильца и заметку" }; u.cents("defaultRentCents"); u.dueDay(); val ps = u.periods(); val ds = u.deposits(); require(ps.size <= 1_200 && ds.size <= 1_000) { "Превышен лимит записей объекта" }; require(ps.map { it.getString("id") }.distinct().size == ps.size && ps.map { it.getString("month") }.distinct().size == ps.size) { "Дубль начисления за месяц" }
 // Every payment must be strictly positive, while a period's rent and utility may be zero.
 ps.forEach { p -> strings(p, "id", "month", "note"); require(idOK(p.getString("id")) && rentMonth(p.getString("month")) && textOK(p.getString("note"), 240, true)); p.cents("rentCents"); p.cents("utilityCents"); p.dueDay(); val pay = p.payments(); require(pay.size <= 1_000 && pay.map { it.getString("id") }.distinct().size == pay.size); pay.forEach { o -> strings(o, "id", "date", "note"); require(idOK(o.getString("id")) && rentDate(o.getString("date")) && textOK(o.getString("note"), 240, true)); require(o.cents("amountCents") > 0) { "Оплата должна быть больше нуля" } } }
 // Deposit ids must be unique, and each deposit needs a valid date, an IN or OUT direction and a
 // positive amount.
 require(ds.map { it.getString("id") }.distinct().size == ds.size); ds.forEach { o -> strings(o, "id", "date", "direction", "note"); require(idOK(o.getString("id")) && rentDate(o.getString("date")) && o.getString("direction") in setOf("IN", "OUT") && textOK(o.getString("note"), 240, true) && o.cents("amountCents") > 0) }
 // Running deposit balance by date (same-day IN first) must never go negative
 ds.sortedWith(compareBy({ it.getString("date") }, { if (it.getString("direction") == "IN") 0 else 1 })).fold(0L) { running, o -> (running + if (o.getString("direction") == "IN") o.cents("amountCents") else -o.cents("amountCents")).also { require(it >= 0) { "Возврат залога превышает поступивший к этой дате залог" } } }
}
/**
 * Units are validated before the book-wide sums, so the period and payment arrays are known to
 * exist and be well-formed when they are counted.
 */
internal fun validateRentBook(b: JSONObject) { require(b.get("schema") is Int && b.getInt("schema") == 1 && b.get("kind") is String && b.getString("kind") == "rent-ledger") { "Это копия другого приложения" }; val u = b.rentUnits(); require(u.size <= 100 && u.map { it.getString("id") }.distinct().size == u.size) { "До 100 разных объектов" }; u.forEach { validateRentUnit(it) }; require(u.sumOf { it.periods().size } <= 1_200) { "В книге может быть до 1200 месячных начислений" }; require(u.sumOf { it.periods().sumOf { p -> p.payments().size } + it.deposits().size } <= 10_000) { "В книге может быть до 10 000 оплат и записей залога" } }
/**
 * Trims the inputs and validates at once, so a bad name, rent or day throws
 * IllegalArgumentException instead of returning a unit.
 */
internal fun newRentUnit(name: String, tenant: String, rent: Long, day: Int, note: String) = JSONObject().put("id", deskId()).put("name", name.trim()).put("tenant", tenant.trim()).put("note", note.trim()).put("defaultRentCents", rent).put("dueDay", day).put("periods", JSONArray()).put("deposits", JSONArray()).also { validateRentUnit(it) }
/**
 * Does not validate itself; the month, amounts and day are checked when withPeriod validates the
 * enclosing unit.
 */
internal fun newRentPeriod(month: String, rent: Long, utility: Long, day: Int, note: String) = JSONObject().put("id", deskId()).put("month", month.trim()).put("rentCents", rent).put("utilityCents", utility).put("dueDay", day).put("note", note.trim()).put("payments", JSONArray())
/**
 * Also used as the base for deposit rows, which need a direction added afterwards.
 */
internal fun rentPayment(date: String, amount: Long, note: String) = JSONObject().put("id", deskId()).put("date", date.trim()).put("amountCents", amount).put("note", note.trim())
/**
 * Drops any row with the same id and appends the new one at the end, so an edited row moves last.
 * Reports sort by month or date, so they do not depend on this order.
 */
internal fun replaceRow(rows: List<JSONObject>, row: JSONObject) = JSONArray(rows.filterNot { it.getString("id") == row.getString("id") } + row)
/**
 * Works on a copy, so if validation throws, the caller's unit is unchanged.
 */
internal fun withPeriod(u: JSONObject, p: JSONObject) = u.fresh().put("periods", replaceRow(u.periods(), p)).also { validateRentUnit(it) }
/**
 * First period: 3_000_000 + 250_000 is matched by a 3_250_000 payment, so the balance is zero.
 * Second period: 3_350_000 expected against 2_000_000 paid leaves 1_350_000 owed. The deposit is a
 * payment row with direction IN added.
 */
internal fun builtinRentDemo(): JSONObject { val unit = newRentUnit("DEMO · Квартира 1", "DEMO жильцы", 3_000_000, 31, "Вымышленные данные: не доход владельца"); val current = newRentPeriod("2026-10", 3_000_000, 350_000, 31, "Учебное начисление").put("payments", JSONArray(listOf(rentPayment("2026-10-05", 2_000_000, "DEMO частичная оплата")))); return unit.put("periods", JSONArray(listOf(newRentPeriod("2026-09", 3_000_000, 250_000, 31, "").put("payments", JSONArray(listOf(rentPayment("2026-09-28", 3_250_000, "DEMO оплата")))), current))).put("deposits", JSONArray(listOf(rentPayment("2026-09-01", 3_000_000, "DEMO залог").put("direction", "IN")))).also { validateRentUnit(it) } }
/**
 * Payments are listed by date, with a placeholder line when there are none. The closing note
 * states that deposits and overpayments are kept out of the balance.
 */
internal fun monthlyLines(u: JSONObject, p: JSONObject) = buildList { add("Объект: ${u.getString("name")}"); add("Обозначение жильца: ${u.getString("tenant").ifEmpty { "Не указано" }}"); add("Месяц: ${p.getString("month")}; срок по записи: ${dueDate(p)}"); add("Аренда: ${rub(p.cents("rentCents"))}; коммунальные: ${rub(p.cents("utilityCents"))}"); add("Начислено: ${rub(expected(p))}; записано оплат: ${rub(paid(p))}; ${balanceLabel(p)}"); add("Заметка: ${p.getString("note").ifEmpty { "Нет" }}"); add(""); add("ОПЛАТЫ, ВНЕСЁННЫЕ ПОЛЬЗОВАТЕЛЕМ"); if (p.payments().isEmpty()) add("Нет записей об оплате"); p.payments().sortedBy { it.getString("date") }.forEach { add("${it.getString("date")} | ${rub(it.cents("amountCents"))} | ${it.getString("note")}") }; add(""); add("Залог не включён в начисления и оплаты аренды. Это личная выписка из журнала; не банковское подтверждение, не чек и не договор. Переплата относится только к указанному месяцу и не переносится автоматически.") }
/**
 * Selects periods by the year of their accrual month, not by payment date. Arrears and
 * overpayments are summed separately: a month short by 100 and another over by 50 give 100 and 50,
 * not a net 50.
 */
internal fun yearlyLines(book: JSONObject, year: Int) = buildList { add("Год начислений: $year. Данные введены вручную; суммы в рублях."); var expected = 0L; var paid = 0L; var arrears = 0L; var overpayments = 0L; book.rentUnits().forEach { unit -> val periods = unit.periods().filter { YearMonth.parse(it.getString("month")).year == year }.sortedBy { it.getString("month") }; if (periods.isNotEmpty()) { add(""); add("ОБЪЕКТ: ${unit.getString("name")}"); periods.forEach { p -> val e = expected(p); val q = paid(p); arrears += maxOf(0, e - q); overpayments += maxOf(0, q - e); add("${p.getString("month")} | начислено ${rub(e)} | оплаты ${rub(q)} | ${balanceLabel(p)}"); expected += e; paid += q } } }; add(""); add("Всего начислено: ${rub(expected)}; записано оплат: ${rub(paid)}"); add("Остатки к оплате: ${rub(arrears)}; переплаты: ${rub(overpayments)}. Эти суммы не взаимозачитываются между месяцами."); add("Оплаты включены по месяцу начисления, даже если дата записи оплаты относится к другому году. Это не кассовый отчёт о поступлениях за календарный год."); add("Залог, расходы, налоги, прибыль и банковское подтверждение в этот отчёт не входят. Отчёт по выбранному году не изменяет книгу.") }
/**
 * Each period row comes directly before its own payment rows, sorted by date. Amounts use plain
 * decimal text, so 1250 kopecks becomes "12.50".
 */
internal fun rentPaymentsCsv(book: JSONObject, year: Int): ByteArray { val rows = mutableListOf(listOf("Тип записи", "Объект", "Месяц начисления", "Срок", "Начислено RUB", "Дата оплаты", "Сумма оплаты RUB", "Заметка")); book.rentUnits().forEach { unit -> unit.periods().filter { YearMonth.parse(it.getString("month")).year == year }.sortedBy { it.getString("month") }.forEach { p -> rows += listOf("Начисление", unit.getString("name"), p.getString("month"), dueDate(p).toString(), plainRub(expected(p)), "", "", p.getString("note")); p.payments().sortedBy { it.getString("date") }.forEach { o -> rows += listOf("Оплата", unit.getString("name"), p.getString("month"), "", "", o.getString("date"), plainRub(o.cents("amountCents")), o.getString("note")) } } }; return deskCsv(rows) }
