/*
 * Maps a list index to a lazy-list key by applying key to that item.
 */
package store.tastyplay.rentledger

class PeriodItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
