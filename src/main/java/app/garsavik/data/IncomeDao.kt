/*
 * Declares the Room queries on the income table. It has two Flows sorted by dayOfMonth, one of
 * which keeps only rows with active set to 1, along with insert, update, delete and a row count.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface IncomeDao {
    @Query("SELECT * FROM income ORDER BY dayOfMonth ASC")
    fun observeAll(): Flow<List<IncomeEntity>>

    @Query("SELECT * FROM income WHERE active = 1 ORDER BY dayOfMonth ASC")
    fun observeActive(): Flow<List<IncomeEntity>>

    /**
     * Returns the row id the database assigned.
     */
    @Insert
    suspend fun insert(income: IncomeEntity): Long

    @Update
    suspend fun update(income: IncomeEntity)

    @Delete
    suspend fun delete(income: IncomeEntity)

    @Query("SELECT COUNT(*) FROM income")
    suspend fun count(): Int
}
