/*
 * Writes a version-1 money.db with raw SQLite, holding one ledger row, then opens it through
 * AppContainer so the app's migrations run. It checks that the row survives with the new columns'
 * defaults. A database Room creates from scratch is then built, and both files are reduced by
 * schema() to maps of table to sorted column and index descriptors, so equal maps mean the
 * migrated schema matches.
 */
package app.garsavik.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.garsavik.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoneyDatabaseMigrationTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun v1DatabaseMigratesThroughAppContainerToTheV8Schema() = runBlocking {
        // getDatabasePath gives the location Room uses for this name; the directory may not exist
        // in a fresh sandbox.
        val file = ctx.getDatabasePath("money.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // The version 1 schema that MoneyDatabase assumes: the ledger only.
            execSQL("CREATE TABLE `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `amount` REAL NOT NULL, `direction` TEXT NOT NULL, `merchant` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `confidence` TEXT NOT NULL, `rawText` TEXT NOT NULL)")
            // The raw notification table already exists at version 1, so its shape must also come
            // out right after migration.
            execSQL("CREATE TABLE `raw_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
            execSQL("INSERT INTO transactions (source, amount, direction, merchant, timestamp, status, confidence, rawText) VALUES ('TNG', 12.5, 'OUT', 'Kopi', 1000, 'OBSERVED', 'HIGH', 'raw')")
            // Setting user_version to 1 makes Room treat the file as version 1 and migrate it up
            // to the current version.
            version = 1
            close()
        }
        val migrated = AppContainer(ctx).database
        // The old row survives and reads back with the added columns' defaults.
        val tx = migrated.transactionDao().getAll().single()
        // Columns added later read back as defaults: category null, internalTransfer false,
        // coverageDays 1.
        assertEquals(listOf("Kopi", null, false, 1), listOf(tx.merchant, tx.category, tx.internalTransfer, tx.coverageDays))
        migrated.close()

        // The reference file is built by Room from the current entities, with no migrations.
        val fresh = Room.databaseBuilder(ctx, MoneyDatabase::class.java, "fresh.db").build()
        // Room opens the file lazily; this query forces the database to be created.
        fresh.transactionDao().getAll()
        fresh.close()
        // Comparing maps shows whether migration and fresh creation produce the same tables,
        // columns and indices.
        assertEquals(schema("fresh.db"), schema("money.db"))
    }

    // Tables with their columns (name, type, not null, pk) and indices. Column order and the
    // DEFAULTs that ADD COLUMN needs are left out, as Room's own schema check does.
    private fun schema(name: String): Map<String, List<String>> {
        // Opened read-only, since the schema is only inspected.
        val db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(name).path, null, SQLiteDatabase.OPEN_READONLY)
        // Runs a query, maps each cursor row to a string and closes the cursor.
        fun rows(sql: String, f: (android.database.Cursor) -> String) =
            db.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add(f(c)) } }
        // Every table in the file is included, so an extra or missing table makes the maps differ.
        val tables = rows("SELECT name FROM sqlite_master WHERE type = 'table'") { it.getString(0) }
        return tables.associateWith { t ->
            rows("PRAGMA table_info(`$t`)") { "${it.getString(1)} ${it.getString(2)} ${it.getInt(3)} ${it.getInt(5)}" }.sorted() +
                rows("PRAGMA index_list(`$t`)") { it.getString(1) + " " + it.getInt(2) }.map { idx ->
                    idx + rows("PRAGMA index_info(`${idx.substringBefore(' ')}`)") { it.getString(2) }
                }.sorted()
        }.also { db.close() }
    }
}
