package app.garsavik

import android.content.Context
import android.content.SharedPreferences

import androidx.room.Room

import app.garsavik.data.CareDayDao
import app.garsavik.data.MoneyDatabase
import app.garsavik.update.UpdateChecker

/**
 * Manual DI container.
 */
class AppContainer(context: Context) {
    /**
     * Every schema version from 1 to 8 needs an unbroken migration chain. Without a path from a
     * stored version, Room refuses to open the database.
     */
    val database: MoneyDatabase = Room.databaseBuilder(
        context.applicationContext,
        MoneyDatabase::class.java,
        "money.db"
    ).addMigrations(
        MoneyDatabase.MIGRATION_1_2, MoneyDatabase.MIGRATION_2_3,
        MoneyDatabase.MIGRATION_3_4, MoneyDatabase.MIGRATION_4_5,
        MoneyDatabase.MIGRATION_5_6, MoneyDatabase.MIGRATION_6_7,
        MoneyDatabase.MIGRATION_7_8
    ).build()
    val settings: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val careDayDao: CareDayDao = database.careDayDao()
    val updateChecker = UpdateChecker(context.applicationContext)
}
