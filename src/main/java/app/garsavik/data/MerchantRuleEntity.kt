package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A merchant pattern → category mapping.
 *
 * isUserDefined marks rules created by the user (true) as opposed to
 * shipped base rules (false).
 */
@Entity(tableName = "merchant_rule")
data class MerchantRuleEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val pattern: String,
    val category: String,
    val isUserDefined: Boolean,
    val coverageDays: Int = 1,
    val createdAt: Long,
)
