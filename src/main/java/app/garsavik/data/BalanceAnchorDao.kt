/*
 * Room access to balance anchors: rows are only appended, and readers observe just the newest one
 * by timestamp.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BalanceAnchorDao {
    /**
     * Returns the row id Room generated for the new anchor.
     */
    @Insert
    suspend fun insert(anchor: BalanceAnchorEntity): Long

    /** Latest anchor by timestamp. */
    @Query("SELECT * FROM balance_anchors ORDER BY timestamp DESC LIMIT 1")
    fun observeLatest(): Flow<BalanceAnchorEntity?>
}
