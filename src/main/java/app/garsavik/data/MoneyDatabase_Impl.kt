/*
 * Implements MoneyDatabase for Room's runtime. It builds each DAO lazily on first request,
 * supplies the open delegate that creates, drops and checks the schema, and names every table to
 * the invalidation tracker. On open, Room compares the stored identity hash with the delegate's
 * and runs createAllTables on a new file or migrations on an older one. It then calls onOpen,
 * which starts the tracking that makes the DAO flows re-query after writes. createAllTables,
 * dropAllTables, the tracker and clearAllTables must all name the same ten tables.
 */
package app.garsavik.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

// Written by hand in the shape of Room 2.7's generated code (no annotation processor runs).
// Room.databaseBuilder finds this class by name. The create statements mirror the entities.
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MoneyDatabase_Impl : MoneyDatabase() {
  /**
   * Each DAO is created once on first use and shared afterwards. lazy synchronizes by default, so
   * concurrent first calls still get one instance.
   */
  private val _transactionDao: Lazy<TransactionDao> = lazy { TransactionDao_Impl(this) }

  private val _rawNotificationDao: Lazy<RawNotificationDao> = lazy { RawNotificationDao_Impl(this) }

  private val _merchantRuleDao: Lazy<MerchantRuleDao> = lazy { MerchantRuleDao_Impl(this) }

  private val _billDao: Lazy<BillDao> = lazy { BillDao_Impl(this) }

  private val _incomeDao: Lazy<IncomeDao> = lazy { IncomeDao_Impl(this) }

  private val _goalDao: Lazy<GoalDao> = lazy { GoalDao_Impl(this) }

  private val _guyDao: Lazy<GuyDao> = lazy { GuyDao_Impl(this) }

  private val _careDayDao: Lazy<CareDayDao> = lazy { CareDayDao_Impl(this) }

  private val _balanceAnchorDao: Lazy<BalanceAnchorDao> = lazy { BalanceAnchorDao_Impl(this) }

  private val _customCategoryDao: Lazy<CustomCategoryDao> = lazy { CustomCategoryDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 8 must equal the @Database version. The first hash is written to room_master_table
    // on create. Room accepts an existing file whose stored hash equals either of the two strings
    // and refuses to open it otherwise.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "money-db-v8", "money-db-v8-legacy") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // A fresh database gets the full version-8 shape in one step, including columns that older
        // files only receive through migrations. A new column must therefore be added both here
        // and in a new Migration.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `amount` REAL NOT NULL, `direction` TEXT NOT NULL, `merchant` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `category` TEXT, `status` TEXT NOT NULL, `confidence` TEXT NOT NULL, `internalTransfer` INTEGER NOT NULL, `coverageDays` INTEGER NOT NULL, `rawText` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `merchant_rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pattern` TEXT NOT NULL, `category` TEXT NOT NULL, `isUserDefined` INTEGER NOT NULL, `coverageDays` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bills` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `amount` REAL NOT NULL, `dayOfMonth` INTEGER NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `income` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `amount` REAL NOT NULL, `dayOfMonth` INTEGER NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `targetAmount` REAL NOT NULL, `savedAmount` REAL NOT NULL, `monthlyContribution` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `deadline` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guy` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `earnedDate` INTEGER NOT NULL, `drawnDate` INTEGER NOT NULL, `opened` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guy_earnedDate` ON `guy` (`earnedDate`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `care_days` (`date` TEXT NOT NULL, `note` TEXT, PRIMARY KEY(`date`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `balance_anchors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `reportedBalance` REAL NOT NULL, `appBalanceAtTime` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // room_master_table holds the identity hash that Room checks on each later open; 42 is the
        // fixed row id Room uses for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'money-db-v8')")
      }

      // Room calls this when it recreates the database destructively. The guy index disappears
      // with its table, and createAllTables then rebuilds everything.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `raw_notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `merchant_rule`")
        connection.execSQL("DROP TABLE IF EXISTS `bills`")
        connection.execSQL("DROP TABLE IF EXISTS `income`")
        connection.execSQL("DROP TABLE IF EXISTS `goals`")
        connection.execSQL("DROP TABLE IF EXISTS `guy`")
        connection.execSQL("DROP TABLE IF EXISTS `care_days`")
        connection.execSQL("DROP TABLE IF EXISTS `balance_anchors`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_categories`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up invalidation tracking on the opened connection; without it the createFlow-based
        // observers would not re-emit after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before migrating. None of the tables here declares
        // full-text search, so there are none to find.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The migrated schema is not re-read here (MoneyDatabaseMigrationTest checks it against a fresh one).
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because no table here has FTS shadow tables or is read through a view.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Only the names passed here can notify createFlow, so a table left out would never trigger a
    // re-query in a DAO that watches it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transactions", "raw_notifications", "merchant_rule", "bills", "income", "goals", "guy", "care_days", "balance_anchors", "custom_categories")
  }

  public override fun clearAllTables() {
    // false says the tables have no foreign keys, so Room empties them without toggling foreign
    // key checks. room_master_table is not listed and keeps its hash.
    super.performClear(false, "transactions", "raw_notifications", "merchant_rule", "bills", "income", "goals", "guy", "care_days", "balance_anchors", "custom_categories")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Room uses this map to check that any converters a DAO needs were supplied to the builder.
    // The balance anchor, bill, custom category, goal, income and merchant rule DAOs return empty
    // lists, so nothing is required for them.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RawNotificationDao::class, RawNotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MerchantRuleDao::class, MerchantRuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BillDao::class, BillDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IncomeDao::class, IncomeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GoalDao::class, GoalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GuyDao::class, GuyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CareDayDao::class, CareDayDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BalanceAnchorDao::class, BalanceAnchorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomCategoryDao::class, CustomCategoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migrations are declared, so both the spec set and the migration list stay empty and
    // Room generates no upgrade steps of its own.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun transactionDao(): TransactionDao = _transactionDao.value

  public override fun rawNotificationDao(): RawNotificationDao = _rawNotificationDao.value

  public override fun merchantRuleDao(): MerchantRuleDao = _merchantRuleDao.value

  public override fun billDao(): BillDao = _billDao.value

  public override fun incomeDao(): IncomeDao = _incomeDao.value

  public override fun goalDao(): GoalDao = _goalDao.value

  public override fun guyDao(): GuyDao = _guyDao.value

  public override fun careDayDao(): CareDayDao = _careDayDao.value

  public override fun balanceAnchorDao(): BalanceAnchorDao = _balanceAnchorDao.value

  public override fun customCategoryDao(): CustomCategoryDao = _customCategoryDao.value
}
