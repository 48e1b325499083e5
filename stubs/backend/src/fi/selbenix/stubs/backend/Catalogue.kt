// Stand-in backend: builds the editions catalogue as the SQLite file that the editions SDK
// downloads, from the catalogue JSON in stubs/backend/data/editions/<org>/catalogue.json.
package fi.selbenix.stubs.backend

import com.google.gson.JsonObject
import java.io.File
import java.sql.DriverManager

object Catalogue {
    fun build(editions: List<JsonObject>): ByteArray {
        val file = File.createTempFile("catalogue", ".sqlite3")
        try {
            file.delete()
            DriverManager.getConnection("jdbc:sqlite:${file.path}").use { connection ->
                connection.createStatement().use {
                    it.execute("CREATE TABLE editions (id TEXT PRIMARY KEY, product_tag TEXT NOT NULL, title TEXT NOT NULL, date TEXT NOT NULL, free INTEGER NOT NULL, cover TEXT)")
                }
                connection.prepareStatement("INSERT INTO editions (id, product_tag, title, date, free, cover) VALUES (?, ?, ?, ?, ?, ?)").use { insert ->
                    editions.forEach { edition ->
                        insert.setString(1, edition["id"].asString)
                        insert.setString(2, edition["product_tag"].asString)
                        insert.setString(3, edition["title"].asString)
                        insert.setString(4, edition["date"].asString)
                        insert.setInt(5, if (edition["free"]?.asBoolean == true) 1 else 0)
                        insert.setString(6, edition["cover"]?.takeIf { !it.isJsonNull }?.asString)
                        insert.executeUpdate()
                    }
                }
            }
            return file.readBytes()
        } finally {
            file.delete()
        }
    }
}
