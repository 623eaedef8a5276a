/*
 * Stores balance anchor rows in the balance_anchors table and exposes the newest one as a stream.
 * Inserts run through a prepared adapter inside a write transaction. observeLatest registers its
 * query with Room's invalidation tracking, so each committed insert re-runs it and the collector
 * receives the new latest anchor.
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

public class BalanceAnchorDao_Impl(
  private val db: RoomDatabase,
) : BalanceAnchorDao {
  private val insertAdapterOfBalanceAnchorEntity: EntityInsertAdapter<BalanceAnchorEntity> = object : EntityInsertAdapter<BalanceAnchorEntity>() {
    // Binding an id of 0 makes nullif turn it into NULL, so SQLite assigns a fresh AUTOINCREMENT
    // id. Any other id is inserted as given, and OR ABORT makes a clash with an existing id fail
    // the insert.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `balance_anchors` (`id`,`source`,`reportedBalance`,`appBalanceAtTime`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BalanceAnchorEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.source)
      statement.bindDouble(3, entity.reportedBalance)
      statement.bindDouble(4, entity.appBalanceAtTime)
      statement.bindLong(5, entity.timestamp)
    }
  }

  /**
   * Returns the row id SQLite assigned, or the id the entity already carried when it was nonzero.
   */
  public override suspend fun insert(anchor: BalanceAnchorEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfBalanceAnchorEntity.insertAndReturnId(_connection, anchor)
  }

  public override fun observeLatest(): Flow<BalanceAnchorEntity?> {
    // Only the row with the largest timestamp is read; if two anchors share that timestamp, SQLite
    // decides which one is returned.
    val _sql: String = "SELECT * FROM balance_anchors ORDER BY timestamp DESC LIMIT 1"
    return createFlow(db, false, arrayOf("balance_anchors")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfReportedBalance: Int = getColumnIndexOrThrow(_stmt, "reportedBalance")
        val _columnIndexOfAppBalanceAtTime: Int = getColumnIndexOrThrow(_stmt, "appBalanceAtTime")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: BalanceAnchorEntity?
        // No rows yet emits null.
        if (_stmt.step()) {
          _result = BalanceAnchorEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfSource), _stmt.getDouble(_columnIndexOfReportedBalance), _stmt.getDouble(_columnIndexOfAppBalanceAtTime), _stmt.getLong(_columnIndexOfTimestamp))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
