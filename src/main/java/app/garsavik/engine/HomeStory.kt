package app.garsavik.engine

/**
 * The Home hero story line.
 */
data class HomeStory(
    val kind: Kind,
    val line: String,
    /** Whether the plant is shown in its wilted state. */
    val plantWilted: Boolean,
) {
    enum class Kind { TODAY_OVER, TIGHT, OVER_YESTERDAY, SPIKE, PAYDAY_SOON, STREAK, ALL_GOOD }
}
