/*
 * Files a triaged transaction under the chosen category and marks it observed. When the
 * transaction has a merchant, it also inserts a merchant rule and passes a confirmation message to
 * onRuleLearned.
 */
package app.garsavik.ui

import app.garsavik.AppContainer
import app.garsavik.categorize.CategoryOption
import app.garsavik.data.MerchantRuleEntity
import app.garsavik.data.Status
import app.garsavik.data.TransactionDao
import app.garsavik.data.TransactionEntity

internal suspend fun learnTriageRule(
    txDao: TransactionDao,
    triageTx: TransactionEntity,
    option: CategoryOption,
    container: AppContainer,
    onRuleLearned: (String) -> Unit
) {
    // 归类本条 +（有商户时）记住规则，之后同商户/售货机自动归，不再晾着。
    txDao.update(triageTx.copy(category = option.category, status = Status.OBSERVED))
    // A blank merchant skips both the rule and the callback, so only the transaction update
    // happens.
    if (triageTx.merchant.isNotBlank()) {
        // The pattern is stored uppercased, and the rule is always flagged user-defined and reuses
        // this transaction's coverageDays.
        container.database.merchantRuleDao().insert(
            MerchantRuleEntity(
                pattern = triageTx.merchant.uppercase(),
                category = option.category,
                isUserDefined = true,
                coverageDays = triageTx.coverageDays,
                createdAt = System.currentTimeMillis()
            )
        )
        // This runs only after the insert returns, so a failing insert produces no message.
        onRuleLearned("已记住 ${triageTx.merchant} → ${option.label}")
    }
}
