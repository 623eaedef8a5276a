/*
 * Holds rules in merchant_rule. The reads here are one-shot suspend calls, run read-only outside a
 * transaction, so callers get a snapshot and must call again to see later inserts. Inserts and the
 * category-scoped delete run in write transactions.
 */
package app.garsavik.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class MerchantRuleDao_Impl(
  private val db: RoomDatabase,
) : MerchantRuleDao {
  private val insertAdapterOfMerchantRuleEntity: EntityInsertAdapter<MerchantRuleEntity> = object : EntityInsertAdapter<MerchantRuleEntity>() {
    // An id of 0 becomes NULL and SQLite assigns one. The table has no unique constraint on
    // pattern, so the same pattern can be stored more than once.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `merchant_rule` (`id`,`pattern`,`category`,`isUserDefined`,`coverageDays`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MerchantRuleEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.pattern)
      statement.bindText(3, entity.category)
      statement.bindLong(4, if (entity.isUserDefined) 1L else 0L)
      statement.bindLong(5, entity.coverageDays.toLong())
      statement.bindLong(6, entity.createdAt)
    }
  }

  public override suspend fun getAll(): List<MerchantRuleEntity> {
    // User-defined rules come first because 1 sorts before 0 under DESC, and each group runs
    // lowest id first. For example, rows (id 1, user 0), (id 5, user 1) and (id 3, user 1) come
    // back as 3, 5, 1.
    val _sql: String = "SELECT * FROM merchant_rule ORDER BY isUserDefined DESC, id ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfIsUserDefined: Int = getColumnIndexOrThrow(_stmt, "isUserDefined")
        val _columnIndexOfCoverageDays: Int = getColumnIndexOrThrow(_stmt, "coverageDays")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MerchantRuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpIsUserDefined: Boolean = _stmt.getLong(_columnIndexOfIsUserDefined).toInt() != 0
          _result.add(MerchantRuleEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfPattern), _stmt.getText(_columnIndexOfCategory), _tmpIsUserDefined, _stmt.getLong(_columnIndexOfCoverageDays).toInt(), _stmt.getLong(_columnIndexOfCreatedAt)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(rule: MerchantRuleEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfMerchantRuleEntity.insertAndReturnId(_connection, rule)
  }

  /**
   * COUNT(*) always returns one row, so the 0 fallback only covers a step that yields nothing.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM merchant_rule"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows with isUserDefined 1 and an exactly matching category are removed; rows with
   * isUserDefined 0 for the same category stay.
   */
  public override suspend fun deleteUserRulesForCategory(category: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM merchant_rule WHERE category = ? AND isUserDefined = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, category)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
