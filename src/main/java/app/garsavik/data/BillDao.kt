/*
 * Room access to configured bills: two live Flow queries, which Room re-emits after any insert,
 * update or delete through this interface.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BillDao {
    /**
     * Active bills come first because true is stored as 1, then by day of month, with id breaking
     * ties.
     */
    @Query("SELECT * FROM bills ORDER BY active DESC, dayOfMonth, id")
    fun observeAll(): Flow<List<BillEntity>>

    /** Active bills only. */
    @Query("SELECT * FROM bills WHERE active = 1")
    fun observeActive(): Flow<List<BillEntity>>

    @Insert
    suspend fun insert(bill: BillEntity): Long

    @Update
    suspend fun update(bill: BillEntity)

    @Delete
    suspend fun delete(bill: BillEntity)
}
