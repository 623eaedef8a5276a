package app.garsavik.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// One row per date; `note` is optional.
@Entity(tableName = "care_days")
data class CareDayEntity(
    @PrimaryKey val date: String,
    val note: String? = null,
)
