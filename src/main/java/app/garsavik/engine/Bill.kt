/*
 * Describes one recurring monthly charge by name, amount and due day.
 */
package app.garsavik.engine

/**
 * A due day past a month's end lands on that month's last day.
 */
data class Bill(
    val name: String,
    val amount: Double,
    val dayOfMonth: Int
)
