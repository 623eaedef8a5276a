/*
 * Declares the Room reads and writes on the merchant_rule table.
 */
package app.garsavik.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MerchantRuleDao {
    /**
     * User-defined rules (1) come before base rules (0), with lower ids first within each group.
     */
    @Query("SELECT * FROM merchant_rule ORDER BY isUserDefined DESC, id ASC")
    suspend fun getAll(): List<MerchantRuleEntity>

    @Insert
    suspend fun insert(rule: MerchantRuleEntity): Long

    @Query("SELECT COUNT(*) FROM merchant_rule")
    suspend fun count(): Int

    // Removes all user-defined rules for a target category.
    @Query("DELETE FROM merchant_rule WHERE category = :category AND isUserDefined = 1")
    suspend fun deleteUserRulesForCategory(category: String)
}
