/*
 * Room DAO that adds and deletes custom categories and streams them, oldest createdAt first.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomCategoryDao {
    @Insert
    suspend fun insert(category: CustomCategoryEntity): Long

    /**
     * Removes every row with that name, since names are not unique.
     */
    @Query("DELETE FROM custom_categories WHERE name = :name")
    suspend fun deleteByName(name: String)

    @Query("SELECT * FROM custom_categories ORDER BY createdAt")
    fun observeAll(): Flow<List<CustomCategoryEntity>>
}
