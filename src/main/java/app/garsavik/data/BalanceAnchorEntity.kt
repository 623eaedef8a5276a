package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A user balance anchor, one row per balance-record save. [source] tells how the
 * anchor was recorded; [appBalanceAtTime] is the app-computed balance stored at save time.
 */
@Entity(tableName = "balance_anchors")
data class BalanceAnchorEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String,
    val reportedBalance: Double,
    val appBalanceAtTime: Double,
    val timestamp: Long,
)
