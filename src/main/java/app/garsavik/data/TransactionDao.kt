/*
 * Room access to the ledger table: plain insert, update, delete and wipe, live queries that feed
 * totals and lists, and a duplicate count for checking new rows. The two net-flow totals and the
 * outflow list leave out NEEDS_REVIEW and IGNORED rows and internal transfers.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.garsavik.parse.Direction
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Insert
    suspend fun insert(entity: TransactionEntity): Long

    @Update
    suspend fun update(entity: TransactionEntity)

    @Delete
    suspend fun delete(entity: TransactionEntity)

    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<TransactionEntity>>

    /**
     * The sum is signed: IN adds the amount and any other direction subtracts it. COALESCE turns
     * an empty match into 0 instead of NULL.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE WHEN direction = 'IN' THEN amount ELSE -amount END), 0)
        FROM transactions
        WHERE status NOT IN ('NEEDS_REVIEW', 'IGNORED')
          AND internalTransfer = 0
        """)
    fun observeNetFlow(): Flow<Double>

    @Query("""
        SELECT COALESCE(SUM(CASE WHEN direction = 'IN' THEN amount ELSE -amount END), 0)
        FROM transactions
        WHERE source = :source
          AND status NOT IN ('NEEDS_REVIEW', 'IGNORED')
          AND internalTransfer = 0
        """)
    fun observeNetFlowForSource(source: String): Flow<Double>

    /**
     * since is inclusive, and rows come back oldest first.
     */
    @Query("""
        SELECT * FROM transactions
        WHERE direction = 'OUT'
          AND status NOT IN ('NEEDS_REVIEW', 'IGNORED')
          AND internalTransfer = 0
          AND timestamp >= :since
        ORDER BY timestamp ASC
        """)
    fun observeOutflowsSince(since: Long): Flow<List<TransactionEntity>>

    @Query("""
        SELECT * FROM transactions
        WHERE status = 'NEEDS_REVIEW'
        ORDER BY timestamp ASC
        """)
    fun observeNeedsReview(): Flow<List<TransactionEntity>>

    /**
     * Counts rows with the same source and direction whose amount is within half a cent and whose
     * timestamp is within 120000 ms either way. For example, 100.00 posted 90 s earlier counts,
     * but the same amount 3 minutes earlier does not.
     */
    @Query("""
        SELECT COUNT(*) FROM transactions
        WHERE source = :source
          AND ABS(amount - :amount) < 0.005
          AND direction = :direction
          AND ABS(timestamp - :timestamp) <= 120000
        """)
    suspend fun countDuplicates(source: String, amount: Double, direction: Direction, timestamp: Long): Int

    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    suspend fun getAll(): List<TransactionEntity>

    @Query("DELETE FROM transactions")
    suspend fun deleteAll()
}
