package app.garsavik.data

/**
 * Review state of a ledger row. NEEDS_REVIEW and IGNORED rows are left out of the totals.
 */
enum class Status { OBSERVED, VERIFIED, NEEDS_REVIEW, IGNORED }
