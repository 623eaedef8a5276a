package app.garsavik.categorize

/** One merchant → category rule. */
data class MerchantRule(
    val pattern: String,
    val category: String,
    /** true = user-defined override (wins over seed defaults). */
    val isUserDefined: Boolean,
    /** Coverage of the rule in days; seeds carry the default 1. */
    val coverageDays: Int = 1,
)
