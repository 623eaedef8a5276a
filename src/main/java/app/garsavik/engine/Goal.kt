/*
 * Plain record of a savings target, progress, monthly contribution and optional deadline.
 */
package app.garsavik.engine

import java.time.LocalDate

data class Goal(
    val name: String,
    val targetAmount: Double,
    val savedAmount: Double,
    val monthlyContribution: Double,
    val deadline: LocalDate? = null,
)
