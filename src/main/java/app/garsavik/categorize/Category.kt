package app.garsavik.categorize

/**
 * The spending categories. [TRANSFER] is never seeded by [CategoryEngine] and is left
 * out of the category grid.
 */
enum class Category(val displayName: String) {
    /**
     * Entry names are the stored category keys that displayNameOf looks up; display names are only
     * labels.
     */
    FOOD_DRINKS("餐饮"),
    GROCERIES("超市杂货"),
    TRANSPORT("交通"),
    SHOPPING("购物"),
    BILLS_UTILITIES("账单水电"),
    SUBSCRIPTIONS("订阅"),
    ENTERTAINMENT("娱乐"),
    HEALTH("健康"),
    OTHERS("其他"),
    TRANSFER("转账"),
}
