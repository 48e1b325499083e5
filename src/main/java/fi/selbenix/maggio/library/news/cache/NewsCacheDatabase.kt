/*
 * Wraps a single SQLite connection for the news cache, opened either in memory or on a file.
 * Callers run create to enable foreign keys and build the tables and indexes in one transaction.
 * After that, statement gives reusable compiled statements, cursor runs queries, and transaction
 * groups writes. fileSize and vacuum let a file-backed cache be measured and compacted.
 */
package fi.selbenix.maggio.library.news.cache

import android.database.Cursor

import fi.selbenix.richiesqlite3.database.CursorWindow
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteCursor
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteStatement

import java.io.File

class NewsCacheDatabase(location: Location) {
    sealed interface Location {
        data object Memory : Location
        data class DatabaseFile(val databaseFile: File) : Location
    }

    /**
     * This is null for the in-memory location, which makes fileSize null as well.
     */
    private val databaseFile = (location as? Location.DatabaseFile)?.databaseFile
    private val database = SQLiteDatabase.openDatabase(
        when (location) {
            is Location.Memory -> ":memory:"
            is Location.DatabaseFile -> location.databaseFile.absolutePath
        },
        null,
        6,
    )

    //region Statement cache
    private val statementCache = LinkedHashMap<String, SQLiteStatement>()
    fun statement(statement: String): SQLiteStatement {
        // One compiled statement is kept per SQL text for the life of this object, and its
        // bindings are cleared on each reuse so values from an earlier execution do not carry
        // over.
        return statementCache.getOrPut(statement, { database.compileStatement(statement) })
            .also { it.clearBindings() }
    }
    //endregion

    fun create() {
        database.execSQL(SqlStatements.enableForeignKeys)
        database.withTransaction {
            database.execSQL(SqlStatements.articleTableDefinition)
            database.execSQL(SqlStatements.articleOfflineTableDefinition)
            database.execSQL(SqlStatements.articleOfflineArticleIdIndexDefinition)
            database.execSQL(SqlStatements.assetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetUrlIndexDefinition)
            database.execSQL(SqlStatements.articleToAssetArticleIdIndexDefinition)
        }
    }

    fun <T> cursor(
        statement: String,
        selectionArgs: Array<String>,
        block: (Cursor) -> T,
    ): T {
        val cursor = database.rawQuery(statement, selectionArgs)
        if (cursor is SQLiteCursor) {
            // Replaces the cursor's default window with a 16 MiB one, so larger result rows fit in
            // a single window.
            val sqLiteWindow = CursorWindow("NewsCacheWindow", 16 * 1024 * 1024)
            cursor.setWindow(sqLiteWindow) // 16MiB
        }
        // The cursor is already on its first row, if there is one, when the block runs, so the
        // block should check the current position rather than advance first.
        cursor.moveToNext() 
        val result = block(cursor)
        cursor.close()
        return result
    }

    fun transaction(block: (SQLiteDatabase) -> Unit) {
        database.withTransaction {
            block.invoke(database)
        }
    }

    val fileSize: Long?
        get() = databaseFile?.length()

    fun vacuum() {
        database.execSQL("VACUUM")
    }
}
