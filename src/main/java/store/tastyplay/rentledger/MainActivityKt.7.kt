package store.tastyplay.rentledger

import androidx.compose.runtime.MutableState

private fun readName(s:MutableState<String>)=s.value
private fun readKind(s:MutableState<String>)=s.value
private fun readAmount(s:MutableState<String>)=s.value
private fun readDueDay(s:MutableState<String>)=s.value
private fun readNotes(s:MutableState<String>)=s.value
private fun readFormError(s:MutableState<String>)=s.value

// Validates the unit form fields and passes them to the save action, reporting problems in the form error.
private fun submitUnitForm(amount: MutableState<String>, dueDay: MutableState<String>, name: MutableState<String>, formatError: MutableState<String>, action: (String, String, Long?, Int, String)->Boolean, kind: MutableState<String>, notes: MutableState<String>) {
    // Blank names, unparseable amounts and due days outside 1..31 all get the same message. The
    // name is checked trimmed but passed on untrimmed. A false result or a thrown exception sets
    // the form error, the latter showing the exception's message.
    val money = rentAmount(readAmount(amount)); val due = readDueDay(dueDay).toIntOrNull(); if (money == null || due == null) setFormError(formatError, "Проверьте название, сумму и число") else if (readName(name).trim().isEmpty() || due < 1 || due > 31) setFormError(formatError, "Проверьте название, сумму и число") else runCatching { action(readName(name), readKind(kind), money, due, readNotes(notes)) }.fold({ if (!it) setFormError(formatError, "Не удалось сохранить. Проверьте сообщение на основном экране.") }, { setFormError(formatError, it.message ?: "Проверьте поля") })
}
