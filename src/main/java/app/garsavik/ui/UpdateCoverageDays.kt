/*
 * Saves the given transaction with its coverageDays replaced, by updating a copy through the DAO.
 */
package app.garsavik.ui

import app.garsavik.data.TransactionDao
import app.garsavik.data.TransactionEntity

suspend fun updateCoverageDays(
    transactionDao: TransactionDao,
    tx: TransactionEntity,
    days: Int,
) {
    transactionDao.update(tx.copy(coverageDays = days))
}
