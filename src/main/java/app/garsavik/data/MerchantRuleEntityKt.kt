@file:JvmName("MerchantRuleEntityKt")

package app.garsavik.data

import app.garsavik.categorize.MerchantRule

/** Shape this entity as a [MerchantRule], or null when its pattern is blank. */
fun MerchantRuleEntity.toRuleOrNull(): MerchantRule? {
    // A pattern of only whitespace, such as "   ", also yields null, so callers can skip the row.
    if (pattern.isBlank()) return null
    return MerchantRule(
        pattern = pattern,
        category = category,
        isUserDefined = isUserDefined,
        coverageDays = coverageDays,
    )
}
