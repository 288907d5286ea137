package ch.lantemex.focal.ui.photos

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.AndroidViewModel
import ch.lantemex.focal.sql.database.FeedContract
import java.time.LocalDate
import java.util.NoSuchElementException

/**
 * Each row of the "feed" table is keyed by its date, stored as the ISO text of a LocalDate, so
 * every lookup here matches on that string. Each call opens and closes its own database handle.
 */
class PhotosViewModel(application: Application) : AndroidViewModel(application) {
    private val dbHelper = FeedContract.FeedDbHelper(application)

    /**
     * Inserts one row for the date and returns false if insert throws. The return value of insert
     * is not checked, so a rejected row still yields true.
     */
    private fun setNewEntry(date: LocalDate, dBEntry: DBEntry): Boolean {
        // write to DB
        val db = dbHelper.writableDatabase
        try {
            val values = ContentValues().apply {
                put("date", date.toString())
                put("title", dBEntry.title)
                put("description", dBEntry.description)
                put("image", dBEntry.imageUri)
                put("favorite", dBEntry.favorite)
            }
            // date.toString() gives ISO form, e.g. 2024-03-05, which also sorts correctly as text
            // for "date DESC".
            db.insert("feed", null, values)
        } catch (e: Exception) {
            db.close()
            return false
        } finally {
            db.close()
        }
        return true
    }
    /**
     * A new entry always starts with favorite false, the DBEntry default.
     */
    fun setNewEntry(date: LocalDate, title: String, description: String, imageUri: String): Boolean {
        return setNewEntry(date, DBEntry(title, description, imageUri))
    }
    private fun changeFavorite(date: LocalDate, favorite: Boolean) : Boolean {
        val db = dbHelper.writableDatabase
        // Set favorite
        val values = ContentValues().apply {
            put("favorite", favorite)
        }
        // With no wildcards in the argument, LIKE matches the exact date string.
        val selection = "date LIKE ?"
        val selectionArgs = arrayOf(date.toString())

        val count = db.update(
            "feed",
            values,
            selection,
            selectionArgs)
        db.close()
        // Reports success only when exactly one row changed. Zero rows for a missing date, or
        // duplicates for the same date, both give false.
        return count == 1
    }
    fun setFavorite(date: LocalDate) : Boolean {
        return changeFavorite(date, true)
    }
    fun unsetFavorite(date: LocalDate) : Boolean {
        return changeFavorite(date, false)
    }
    fun getFavorites(): List<Pair<LocalDate, String>> {
        val db = dbHelper.readableDatabase

        val projection = arrayOf("date", "image")

        // The Boolean is stored as 1 or 0, so favorites are matched against the text "1".
        val selection = "favorite LIKE ?"
        val selectionArgs = arrayOf("1")

        val sortOrder = "date DESC"

        val cursor  = db.query(
            "feed",                 // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            selectionArgs,          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            sortOrder               // The sort order
        )
        // return values
        val feed: MutableList<Pair<LocalDate, String>> = mutableListOf()
        while(cursor.moveToNext()) {
            val date = LocalDate.parse(cursor.getString(cursor.getColumnIndexOrThrow("date")))
            val imageName = cursor.getString(cursor.getColumnIndexOrThrow("image"))

            // Rows without an image are skipped, so a favorite that has only a title or
            // description is not listed.
            if(imageName != "")
                feed.add(Pair(date, imageName))
        }

        cursor.close()
        db.close()
        return feed
    }

    fun getFeed(): List<Pair<Pair<LocalDate, String>, Pair<String, String>>> {
        val db = dbHelper.readableDatabase

        val projection = arrayOf("date", "title", "description", "image")

        // The empty string marks "no image", so text-only entries are left out of the feed.
        val selection = "image <> ''"
        val selectionArgs: Array<String>? = null

        val sortOrder = "date DESC"

        val cursor  = db.query(
            "feed",                 // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            selectionArgs,          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            sortOrder               // The sort order
        )
        // return values
        val feed: MutableList<Pair<Pair<LocalDate, String>, Pair<String, String>>> = mutableListOf()
        while(cursor.moveToNext()) {
            val date = LocalDate.parse(cursor.getString(cursor.getColumnIndexOrThrow("date")))
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val imageName = cursor.getString(cursor.getColumnIndexOrThrow("image"))

            if(imageName != "")
                // Packs date and title in the first pair and description and image in the second.
                feed.add(Pair(Pair(date, title), Pair(description, imageName)))
        }

        cursor.close()
        db.close()
        return feed
    }
    fun changeImage(date: LocalDate, imageUri: String): Boolean {
        val db = dbHelper.writableDatabase
        // Set image
        val values = ContentValues().apply {
            put("image", imageUri)
        }
        val selection = "date LIKE ?"
        val selectionArgs = arrayOf(date.toString())

        val count = db.update(
            "feed",
            values,
            selection,
            selectionArgs)
        db.close()
        return count == 1
    }

    fun changeTitleDescription(date: LocalDate, title: String, description: String): Boolean {
        val db = dbHelper.writableDatabase
        // try to update (works only if figure has already been added)
        val values = ContentValues().apply {
            put("title", title)
            put("description", description)
        }
        val selection = "date LIKE ?"
        val selectionArgs = arrayOf(date.toString())

        // Update first. An insert only happens when no row exists yet for this date.
        var count = db.update(
            "feed",
            values,
            selection,
            selectionArgs)
        // A new row is created only if there is text to store. Clearing both fields on a missing
        // date does nothing and returns false.
        if(count == 0 && (title != "" || description != "")) {
            // if figure doesn't exist create a new empty entry
            return setNewEntry(date, title, description, "")
        }

        db.close()
        return count == 1
    }
    fun entryExists(date: LocalDate): Boolean {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "feed",                 // The table to query
            null,     // The array of columns to return (pass null to get all)
            "date LIKE ?",              // The columns for the WHERE clause
            arrayOf(date.toString()),          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            null               // The sort order
        )

        val count = cursor.count
        cursor.close()
        db.close()

        return count == 1
    }
    /**
     * Throws NoSuchElementException when the date has no row and IllegalStateException when it has
     * several, so callers must check entryExists first or catch.
     */
    private fun getEntry(date: LocalDate): DBEntry {
        val db = dbHelper.readableDatabase
        val cursor = db.query(
            "feed",                 // The table to query
            null,     // The array of columns to return (pass null to get all)
            "date LIKE ?",              // The columns for the WHERE clause
            arrayOf(date.toString()),          // The values for the WHERE clause
            null,           // don't group the rows
            null,            // don't filter by row groups
            null               // The sort order
        )

        val count = cursor.count
        if(count == 0)
        {
            cursor.close()
            db.close()
            throw NoSuchElementException()
        }
        else if(count != 1)
        {
            cursor.close()
            db.close()
            throw IllegalStateException()
        }
        cursor.moveToNext()
        val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
        val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
        val uri = cursor.getString(cursor.getColumnIndexOrThrow("image"))
        // Favorite is read back as an integer, where only 1 counts as true.
        val favorite: Boolean = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1
        cursor.close()
        db.close()
        return DBEntry(title, description, uri, favorite)
    }

    fun getTitle(date: LocalDate): String {
        return getEntry(date).title
    }
    fun getDescription(date: LocalDate): String {
        return getEntry(date).description
    }
    fun getImage(date: LocalDate): String {
        return getEntry(date).imageUri
    }
    fun isFavorite(date: LocalDate): Boolean {
        return getEntry(date).favorite
    }
    fun deleteEntry(date: LocalDate): Boolean {
        val db = dbHelper.writableDatabase
        val selection = "date LIKE ?"
        val selectionArgs = arrayOf(date.toString())
        val deleted = db.delete("feed", selection, selectionArgs)
        db.close()
        // Like the updates, this is true only for a single matching row.
        return deleted == 1
    }
    companion object {
        /**
         * favorite defaults to false so that new entries can omit it.
         */
        class DBEntry(val title: String, val description: String, val imageUri: String, val favorite: Boolean = false)
    }
}
