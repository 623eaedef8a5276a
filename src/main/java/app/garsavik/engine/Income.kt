/*
 * Record of a named income amount tied to a day of the month.
 */
package app.garsavik.engine

data class Income(
    val name: String,
    val amount: Double,
    val dayOfMonth: Int,
)
