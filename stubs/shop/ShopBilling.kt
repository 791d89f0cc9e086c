/*
 * STAND-IN for the app shop's billing service, which can't be had here (see README). It answers
 * "unpaid" for every product: nothing in the app, no start, setting or date, can change that.
 * Only a test's own call to setPaidForTest marks a product paid. It makes no network call.
 */
package store.tastyplay.rentledger

object ShopBilling {
    private val paid = mutableSetOf<String>()

    fun isPaid(product: String): Boolean = product in paid

    fun setPaidForTest(product: String, value: Boolean) {
        if (value) paid += product else paid -= product
    }
}
