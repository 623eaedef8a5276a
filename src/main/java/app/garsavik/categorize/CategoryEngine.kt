package app.garsavik.categorize

object CategoryEngine {

    // Common merchants known up front, grouped by category.
    val SEED_RULES: List<MerchantRule> = buildList {
        fun seed(category: Category, vararg patterns: String) {
            // Seeds store the enum name, not the display name, and are never user-defined, so any
            // user override outranks them.
            patterns.forEach { add(MerchantRule(pattern = it, category = category.name, isUserDefined = false)) }
        }
        seed(Category.FOOD_DRINKS, "ZUS COFFEE", "MIXUE", "MCDONALD", "STARBUCKS", "KFC", "TEALIVE", "FAMILY MART", "CHAGEE")
        seed(Category.GROCERIES, "LOTUS'S", "AEON", "JAYA GROCER", "99 SPEEDMART", "KK SUPER MART", "MYNEWS")
        // PETRON also matches PETRONAS merchants. Both map to TRANSPORT, so the order here doesn't
        // change the result.
        seed(Category.TRANSPORT, "PETRONAS", "SHELL", "GRAB", "PETRON", "BHP")
        seed(Category.SHOPPING, "SHOPEE", "LAZADA", "MR DIY", "WATSONS", "GUARDIAN")
        seed(Category.SUBSCRIPTIONS, "NETFLIX", "SPOTIFY", "YOUTUBE", "ICLOUD", "DISNEY")
        seed(Category.BILLS_UTILITIES, "UNIFI", "MAXIS", "CELCOM", "TNB", "AIR SELANGOR", "SYABAS")
    }

    /**
     * Classify a merchant. Returns a category name or null if no rule matches. The merchant
     * is uppercased and matches when it contains a rule's pattern, so a rule
     * `99 SPEEDMART` matches merchant `99 SPEEDMART @ KLCC`.
     *
     * Precedence: user-defined overrides outrank seed defaults; among equal-precedence
     * matches the first rule in [rules] wins. [rules] is the full rule set (seed ∪
     * user-defined).
     */
    fun classify(merchant: String?, rules: List<MerchantRule>): String? = match(merchant, rules)?.category

    /**
     * The matching rule itself, if any — same precedence as [classify]. Returns null for
     * blank merchants or when no rule matches.
     */
    fun match(merchant: String?, rules: List<MerchantRule>): MerchantRule? {
        if (merchant.isNullOrBlank()) return null
        // Only the merchant is uppercased, so a pattern with lowercase ASCII letters never
        // matches.
        val norm = merchant.uppercase()
        // Two passes: any user override beats any seed. Within a pass, the first match wins.
        for (userDefinedPass in listOf(true, false)) {
            // Blank patterns are skipped because an empty pattern is contained in every merchant
            // and would match everything.
            val hit = rules
                .filter { it.isUserDefined == userDefinedPass }
                .filter { it.pattern.isNotBlank() && norm.contains(it.pattern) }
                .firstOrNull()
            // Returning in the user pass means seeds are consulted only when no user rule matches.
            if (hit != null) return hit
        }
        return null
    }

    /** Grid options: the built-in categories except [Category.TRANSFER], then the custom names in the given order. */
    fun gridOptions(customNames: List<String>): List<CategoryOption> =
        Category.entries
            .filter { it != Category.TRANSFER }
            .map { CategoryOption(category = it.name, label = it.displayName) } +
            customNames.map { CategoryOption(category = it, label = it) }

    /** Display label for a stored category key (built-in display name if known, else the key). */
    fun displayNameOf(category: String?): String? =
        category?.let { key -> Category.entries.find { it.name == key }?.displayName ?: key }

    /**
     * Validate a new category name. Empty after trim → EMPTY; otherwise a case-insensitive
     * duplicate of a built-in's display name or key, or of an existing custom name →
     * DUPLICATE_*; else null (valid).
     */
    fun validateNewCategoryName(raw: String, existingCustomNames: List<String>): NameError? {
        val name = raw.trim()
        if (name.isEmpty()) return NameError.EMPTY
        // Keys are checked too because displayNameOf maps a key to the built-in label, so a custom
        // name like OTHERS would show as 其他.
        if (Category.entries.any { it.displayName.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }) {
            return NameError.DUPLICATE_BUILTIN
        }
        if (existingCustomNames.any { it.equals(name, ignoreCase = true) }) return NameError.DUPLICATE_CUSTOM
        return null
    }
}
