/*
 * Defines a private alias for a no-argument function that supplies a JSON object.
 */
package store.tastyplay.rentledger

import org.json.JSONObject

private typealias RentSeedProvider = () -> JSONObject
