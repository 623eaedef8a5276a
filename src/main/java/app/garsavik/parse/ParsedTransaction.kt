/*
 * Result of TngNotificationParser.parse: amount, merchant label and direction.
 */
package app.garsavik.parse

data class ParsedTransaction(val amount: Double, val merchant: String, val direction: Direction)
