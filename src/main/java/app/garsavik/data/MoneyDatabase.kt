/*
 * Declares the Room database: its version, its ten entity tables and one DAO accessor per table.
 * It also defines a chain of hand-written migrations that take an older file step by step from
 * version 1 to 8. Each Migration only adds tables, columns or an index, so existing rows survive.
 * The result has to match the create statements that MoneyDatabase_Impl runs for a fresh database.
 */
package app.garsavik.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

// No TypeConverters: enums are stored as TEXT names by the Impls, deadlines as epoch days and care
// days as ISO date strings.
@Database(
    version = 8,
    entities = [
        TransactionEntity::class, RawNotificationEntity::class, MerchantRuleEntity::class,
        BillEntity::class, IncomeEntity::class, GoalEntity::class, GuyEntity::class,
        CareDayEntity::class, BalanceAnchorEntity::class, CustomCategoryEntity::class,
    ],
    exportSchema = false,
)
/**
 * MoneyDatabase_Impl implements each accessor with a lazily built DAO.
 */
abstract class MoneyDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun rawNotificationDao(): RawNotificationDao
    abstract fun merchantRuleDao(): MerchantRuleDao
    abstract fun billDao(): BillDao
    abstract fun incomeDao(): IncomeDao
    abstract fun goalDao(): GoalDao
    abstract fun guyDao(): GuyDao
    abstract fun careDayDao(): CareDayDao
    abstract fun balanceAnchorDao(): BalanceAnchorDao
    abstract fun customCategoryDao(): CustomCategoryDao

    companion object {
        // Assumed version 1: only the ledger, i.e. `transactions` without category,
        // internalTransfer and coverageDays, plus `raw_notifications`.
        val MIGRATION_1_2 = Migration(1, 2) { db ->
            db.execSQL("ALTER TABLE `transactions` ADD COLUMN `category` TEXT")
            // merchant_rule starts without coverageDays, which MIGRATION_5_6 adds later. A
            // migrated table therefore ends up with the same columns as a fresh one but in a
            // different order, and the DAO readers tolerate this because they look columns up by
            // name.
            db.execSQL("CREATE TABLE IF NOT EXISTS `merchant_rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pattern` TEXT NOT NULL, `category` TEXT NOT NULL, `isUserDefined` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        }

        /**
         * bills lacks active until MIGRATION_3_4, and goals lacks deadline until MIGRATION_5_6.
         */
        val MIGRATION_2_3 = Migration(2, 3) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `bills` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `amount` REAL NOT NULL, `dayOfMonth` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `targetAmount` REAL NOT NULL, `savedAmount` REAL NOT NULL, `monthlyContribution` REAL NOT NULL, `createdAt` INTEGER NOT NULL)")
        }

        val MIGRATION_3_4 = Migration(3, 4) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `income` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `amount` REAL NOT NULL, `dayOfMonth` INTEGER NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
            // SQLite needs a default to add a NOT NULL column to a table that may hold rows, and
            // the default 1 marks every existing bill as active.
            db.execSQL("ALTER TABLE `bills` ADD COLUMN `active` INTEGER NOT NULL DEFAULT 1")
        }

        /**
         * Existing transactions get internalTransfer 0, so none of them count as transfers after
         * the upgrade.
         */
        val MIGRATION_4_5 = Migration(4, 5) { db ->
            db.execSQL("ALTER TABLE `transactions` ADD COLUMN `internalTransfer` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE TABLE IF NOT EXISTS `balance_anchors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `reportedBalance` REAL NOT NULL, `appBalanceAtTime` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        }

        /**
         * The default 1 gives every existing transaction and rule a coverageDays of 1. deadline is
         * added as nullable with no default, so existing goals have none.
         */
        val MIGRATION_5_6 = Migration(5, 6) { db ->
            db.execSQL("ALTER TABLE `transactions` ADD COLUMN `coverageDays` INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE `merchant_rule` ADD COLUMN `coverageDays` INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE `goals` ADD COLUMN `deadline` INTEGER")
        }

        val MIGRATION_6_7 = Migration(6, 7) { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS `guy` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `earnedDate` INTEGER NOT NULL, `drawnDate` INTEGER NOT NULL)")
            // Only one guy row is allowed per earnedDate; a second insert with the same value
            // fails on this unique index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guy_earnedDate` ON `guy` (`earnedDate`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `care_days` (`date` TEXT NOT NULL, `note` TEXT, PRIMARY KEY(`date`))")
        }

        val MIGRATION_7_8 = Migration(7, 8) { db ->
            db.execSQL("ALTER TABLE `guy` ADD COLUMN `opened` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("CREATE TABLE IF NOT EXISTS `custom_categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        }
    }
}
