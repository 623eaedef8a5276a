package app.garsavik.engine

/**
 * These percentages must match GuyBox's thresholds and weightOf.
 */
enum class GuyRarity {
    COMMON,     // 55%  four guys, 13.75% each
    RARE,       // 30%  three guys, 10% each
    EPIC,       // 12%  SLEEPY, GONE
    HIDDEN,     // 3%   STARRY_BLOOP
}
