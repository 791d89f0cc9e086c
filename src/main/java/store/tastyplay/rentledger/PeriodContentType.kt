/*
 * Returns null as the content type for any item, ignoring it.
 */
package store.tastyplay.rentledger

object PeriodContentType : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
