package app.garsavik.engine

/** One labeled cash movement on a single future day — a bill leaving or income arriving. */
data class DayEvent(
    val label: String,
    val amount: Double
)
