/*
 * Implements the raw-notification DAO against a RoomDatabase. The three writes run through
 * performSuspending on a writable connection inside a transaction. getAll reads through
 * performSuspending read-only, and observeRecent reads through createFlow. Each query prepares its
 * own statement and closes it in finally, even when stepping throws. getAll and observeRecent
 * share readAll to turn result rows into entities. The flow watches the raw_notifications table,
 * so writes to that table make it query again.
 */
package app.garsavik.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class RawNotificationDao_Impl(
  private val db: RoomDatabase,
) : RawNotificationDao {
  /**
   * nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next id. Any other id is
   * inserted as given, and INSERT OR ABORT makes a clash with an existing id fail.
   */
  private val insertAdapterOfRawNotificationEntity: EntityInsertAdapter<RawNotificationEntity> = object : EntityInsertAdapter<RawNotificationEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `raw_notifications` (`id`,`packageName`,`title`,`text`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

    // Indexes 1 to 5 must follow the column order in createQuery. Every text column is bound as
    // non-null, matching the entity's non-null Strings.
    protected override fun bind(statement: SQLiteStatement, entity: RawNotificationEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.packageName)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.text)
      statement.bindLong(5, entity.timestamp)
    }
  }

  public override suspend fun insertRow(raw: RawNotificationEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfRawNotificationEntity.insert(_connection, raw)
  }

  /**
   * The subquery picks the 200 highest ids and the delete drops every other row, so a table of 200
   * rows or fewer is left unchanged.
   */
  public override suspend fun trim(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM raw_notifications WHERE id NOT IN (SELECT id FROM raw_notifications ORDER BY id DESC LIMIT 200)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAll(): List<RawNotificationEntity> {
    val _sql: String = "SELECT * FROM raw_notifications ORDER BY timestamp DESC"
    // The flags open a read-only connection without a transaction, unlike the three writes, which
    // pass false and true.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRecent(): Flow<List<RawNotificationEntity>> {
    val _sql: String = "SELECT * FROM raw_notifications ORDER BY timestamp DESC"
    // raw_notifications is the watched table, so each committed insert, trim or clear makes the
    // flow run the query again and emit a fresh list.
    return createFlow(db, false, arrayOf("raw_notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM raw_notifications"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column positions are looked up by name once, before stepping, and a missing column throws.
   * Each step yields one entity, so an empty table gives an empty list.
   */
  private fun readAll(_stmt: SQLiteStatement): List<RawNotificationEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _result: MutableList<RawNotificationEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(RawNotificationEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfPackageName), _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfText), _stmt.getLong(_columnIndexOfTimestamp)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
