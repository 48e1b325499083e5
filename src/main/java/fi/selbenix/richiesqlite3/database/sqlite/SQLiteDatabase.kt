package fi.selbenix.richiesqlite3.database.sqlite

import android.database.Cursor
import android.database.CursorWrapper
import fi.selbenix.richiesqlite3.database.CursorWindow

/**
 * The SQLite wrapper's database API over android.database.sqlite. Open flags are SQLite's own:
 * 1 read-only, 2 read-write, 4 create.
 */
class SQLiteDatabase private constructor(private val database: android.database.sqlite.SQLiteDatabase) {

    fun compileStatement(sql: String): SQLiteStatement = SQLiteStatement(database.compileStatement(sql))

    fun execSQL(sql: String) {
        database.execSQL(sql)
    }

    /** A SQLiteCursor when the platform gives one, so its window can be replaced. */
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        val cursor = database.rawQuery(sql, selectionArgs)
        // Other cursor types are returned as they are, so a window can be set only when the result
        // is a SQLiteCursor.
        return if (cursor is android.database.sqlite.SQLiteCursor) SQLiteCursor(cursor) else cursor
    }

    /** Runs block in a transaction that is committed when block returns and rolled back if it throws. */
    inline fun <T> withTransaction(block: SQLiteDatabase.() -> T): T {
        // Begun outside the try, so a failed begin does not call endTransaction.
        beginTransaction()
        try {
            val result = block()
            // Reached only when block returns. If block throws, endTransaction runs without this
            // mark and rolls back.
            setTransactionSuccessful()
            return result
        } finally {
            endTransaction()
        }
    }

    fun beginTransaction() = database.beginTransaction()
    fun setTransactionSuccessful() = database.setTransactionSuccessful()
    fun endTransaction() = database.endTransaction()

    companion object {
        private const val OPEN_READWRITE = 2
        private const val OPEN_CREATE = 4

        /** path ":memory:" opens an in-memory database. */
        @JvmStatic
        fun openDatabase(path: String, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?, flags: Int): SQLiteDatabase {
            // Flags are ignored for an in-memory database.
            if (path == ":memory:") {
                return SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(factory))
            }
            // Without the read-write bit the database opens read-only. Flags 6 give OPEN_READWRITE
            // with CREATE_IF_NECESSARY, and flags 1 give OPEN_READONLY.
            var androidFlags = if (flags and OPEN_READWRITE != 0) {
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
            } else {
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY
            }
            if (flags and OPEN_CREATE != 0) {
                androidFlags = androidFlags or android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY
            }
            return SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, androidFlags))
        }
    }
}

class SQLiteCursor internal constructor(private val cursor: android.database.sqlite.SQLiteCursor) : CursorWrapper(cursor) {
    fun setWindow(window: CursorWindow) {
        // Replaces the window on the wrapped platform cursor.
        cursor.window = window.window
    }
}

class SQLiteStatement internal constructor(private val statement: android.database.sqlite.SQLiteStatement) {
    fun bindString(index: Int, value: String) = statement.bindString(index, value)
    fun bindLong(index: Int, value: Long) = statement.bindLong(index, value)
    fun bindBlob(index: Int, value: ByteArray) = statement.bindBlob(index, value)
    fun bindNull(index: Int) = statement.bindNull(index)
    fun clearBindings() = statement.clearBindings()

    /** The row id of the inserted row, or -1. */
    fun executeInsert(): Long = statement.executeInsert()

    /** The number of rows changed. */
    fun executeUpdateDelete(): Int = statement.executeUpdateDelete()
}
