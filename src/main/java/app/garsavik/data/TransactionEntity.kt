package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.garsavik.parse.Direction

/**
 * One ledger row. [internalTransfer] rows (top-ups) are kept out of net flow; [coverageDays]
 * spreads the amount over that many days.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String,
    val amount: Double,
    val direction: Direction,
    val merchant: String,
    val timestamp: Long,
    val category: String? = null,
    val status: Status,
    val confidence: Confidence,
    val internalTransfer: Boolean = false,
    val coverageDays: Int = 1,
    val rawText: String,
)
