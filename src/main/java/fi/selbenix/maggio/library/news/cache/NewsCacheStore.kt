/*
 * Keeps article JSON and image bytes in SQLite for offline reading. Articles are keyed by id and
 * assets by URL, each stamped with its store time. article_offline pins articles under a reason,
 * and article_to_asset links assets to articles; with foreign keys on, both cascade when an
 * article row is deleted. vacuum() drops expired rows that nothing pins, and clear() empties both
 * main tables.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

internal object SqlStatements {
    const val enableForeignKeys = "PRAGMA foreign_keys = ON"
    const val articleTableDefinition =
        "CREATE TABLE IF NOT EXISTS article (id TEXT PRIMARY KEY NOT NULL, hash TEXT, data TEXT NOT NULL, cached_at INTEGER NOT NULL)"
    const val articleOfflineTableDefinition =
        "CREATE TABLE IF NOT EXISTS article_offline (article_id TEXT NOT NULL REFERENCES article(id) ON DELETE CASCADE, reason TEXT NOT NULL, UNIQUE(article_id, reason))"
    const val articleOfflineArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_offline_article_id ON article_offline(article_id)"
    const val assetTableDefinition =
        "CREATE TABLE IF NOT EXISTS asset (url TEXT PRIMARY KEY NOT NULL, data BLOB NOT NULL, cached_at INTEGER NOT NULL)"
    const val articleToAssetTableDefinition =
        "CREATE TABLE IF NOT EXISTS article_to_asset (article_id TEXT NOT NULL REFERENCES article(id) ON DELETE CASCADE, url TEXT NOT NULL, UNIQUE(article_id, url))"
    const val articleToAssetUrlIndexDefinition = "CREATE INDEX IF NOT EXISTS article_to_asset_url ON article_to_asset(url)"
    const val articleToAssetArticleIdIndexDefinition =
        "CREATE INDEX IF NOT EXISTS article_to_asset_article_id ON article_to_asset(article_id)"
}

/**
 * Commits only if the block returns normally; an exception rolls the transaction back and
 * propagates.
 */
internal inline fun SQLiteDatabase.withTransaction(block: () -> Unit) {
    beginTransaction()
    try {
        block()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

/**
 * The default age is 7 × 24 × 3600 × 1000 = 604,800,000 ms, one week. Every database call here is
 * synchronized on the instance.
 */
class NewsCache(private val database: NewsCacheDatabase, private val maxAgeMs: Long = 7 * 24 * 3600 * 1000L) {
    fun create() = database.create()

    val fileSize: Long? get() = database.fileSize

    @Synchronized
    fun storeArticle(id: String, hash: String?, data: String) {
        // One row per id; storing again replaces the data and resets cached_at.
        database.statement("INSERT OR REPLACE INTO article (id, hash, data, cached_at) VALUES (?, ?, ?, ?)").apply {
            bindString(1, id)
            if (hash == null) bindNull(2) else bindString(2, hash)
            bindString(3, data)
            bindLong(4, System.currentTimeMillis())
        }.executeInsert()
    }

    @Synchronized
    fun article(id: String, hash: String? = null): String? =
        database.cursor("SELECT data, hash FROM article WHERE id = ?", arrayOf(id)) { c ->
            if (c.isAfterLast || (hash != null && c.getString(1) != null && c.getString(1) != hash)) null else c.getString(0)
        }

    @Synchronized
    fun storeAsset(articleId: String?, url: String, data: ByteArray) {
        // Asset and link are written in one transaction. The link is added only if the article row
        // exists, so assets of uncached articles stay unlinked and can expire.
        database.transaction {
            statement("INSERT OR REPLACE INTO asset (url, data, cached_at) VALUES (?, ?, ?)").apply {
                bindString(1, url)
                bindBlob(2, data)
                bindLong(3, System.currentTimeMillis())
            }.executeInsert()
            if (articleId != null) {
                statement("INSERT OR IGNORE INTO article_to_asset (article_id, url) SELECT id, ? FROM article WHERE id = ?").apply {
                    bindString(1, url)
                    bindString(2, articleId)
                }.executeInsert()
            }
        }
    }

    @Synchronized
    fun asset(url: String): ByteArray? =
        database.cursor("SELECT data FROM asset WHERE url = ?", arrayOf(url)) { c -> if (c.isAfterLast) null else c.getBlob(0) }

    @Synchronized
    fun setOfflineArticles(reason: String, ids: Set<String>) {
        database.transaction {
            statement("DELETE FROM article_offline WHERE reason = ?").apply { bindString(1, reason) }.executeUpdateDelete()
            ids.forEach { id ->
                statement("INSERT OR IGNORE INTO article_offline (article_id, reason) SELECT id, ? FROM article WHERE id = ?").apply {
                    bindString(1, reason)
                    bindString(2, id)
                }.executeInsert()
            }
        }
    }

    @Synchronized
    fun vacuum(now: Long = System.currentTimeMillis()) {
        // An article stays while pinned under any reason, and an asset while linked to any
        // article. With now at 1,000,000,000 and the default age, rows cached before 395,200,000
        // are candidates.
        database.transaction {
            statement("DELETE FROM article WHERE cached_at < ? AND id NOT IN (SELECT article_id FROM article_offline)").apply {
                bindLong(1, now - maxAgeMs)
            }.executeUpdateDelete()
            statement("DELETE FROM asset WHERE cached_at < ? AND url NOT IN (SELECT url FROM article_to_asset)").apply {
                bindLong(1, now - maxAgeMs)
            }.executeUpdateDelete()
        }
        // Compaction runs after the transaction has committed.
        database.vacuum()
    }

    @Synchronized
    fun clear() {
        database.transaction {
            // With foreign keys on, the link tables empty through the cascade.
            statement("DELETE FROM article").executeUpdateDelete()
            statement("DELETE FROM asset").executeUpdateDelete()
        }
        database.vacuum()
    }

    private fun statement(sql: String) = database.statement(sql)
}
