package app.garsavik.ui

import java.time.LocalDate

/** A marked point on the balance chart. */
internal class ChartDot(val index: Int, val date: LocalDate, val income: Boolean)
