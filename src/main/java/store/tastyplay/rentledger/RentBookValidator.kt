/*
 * Defines a private alias for checks that take parsed rent JSON and return nothing.
 */
package store.tastyplay.rentledger

import org.json.JSONObject

private typealias RentBookValidator = (JSONObject) -> Unit
