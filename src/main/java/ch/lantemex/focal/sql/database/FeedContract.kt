/*
 * Defines the schema of the local feed table and a SQLiteOpenHelper that creates the table and
 * rebuilds it whenever the stored version differs from the current one. Each row holds a date, a
 * title, a description, an image text and a required favourite flag. On a version change in either
 * direction, the helper copies all rows into a backup table, drops the table and recreates it from
 * the current create statement. It then copies the rows back through an explicit column list and
 * drops the backup.
 */
package ch.lantemex.focal.sql.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

object FeedContract {
    // Table contents
    object FeedEntry : BaseColumns {
        const val TABLE_FEED = "feed"
        const val COLUMN_DATE = "date"
        const val COLUMN_TITLE = "title"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_IMAGE = "image"
        const val COLUMN_FAVORITE = "favorite"
    }

    private const val SQL_CREATE_ENTRIES =
        "CREATE TABLE ${FeedEntry.TABLE_FEED} (" +
                "${FeedEntry.COLUMN_DATE} DATE PRIMARY KEY," +
                "${FeedEntry.COLUMN_TITLE} TEXT," +
                "${FeedEntry.COLUMN_DESCRIPTION} MEDIUMTEXT," +
                "${FeedEntry.COLUMN_IMAGE} TINYTEXT," +
                "${FeedEntry.COLUMN_FAVORITE} BOOLEAN NOT NULL)"

    private const val SQL_BACKUP_ENTRIES =
        "CREATE TABLE BACKUP_${FeedEntry.TABLE_FEED} AS SELECT * FROM ${FeedEntry.TABLE_FEED}"

    private const val SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS ${FeedEntry.TABLE_FEED}"

    private const val SQL_COLUMNS =
        "${FeedEntry.COLUMN_DATE}, ${FeedEntry.COLUMN_TITLE}, ${FeedEntry.COLUMN_DESCRIPTION}, " +
                "${FeedEntry.COLUMN_IMAGE}, ${FeedEntry.COLUMN_FAVORITE}"

    /**
     * Both sides name the columns explicitly, so the copy does not depend on column order in
     * either table, but every listed column must exist in the backup table.
     */
    private const val SQL_RESTORE_ENTRIES =
        "INSERT INTO ${FeedEntry.TABLE_FEED} ($SQL_COLUMNS) SELECT $SQL_COLUMNS FROM BACKUP_${FeedEntry.TABLE_FEED}"

    private const val SQL_DELETE_BACKUP =
        "DROP TABLE BACKUP_${FeedEntry.TABLE_FEED}"

    // Database helper class
    class FeedDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE_ENTRIES)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Copy the old table into a backup table, drop it, recreate it with the
            // current schema, copy the rows back and drop the backup table.
            db.execSQL(SQL_BACKUP_ENTRIES)
            // The old table must be dropped before onCreate runs, because the create statement has
            // no IF NOT EXISTS clause.
            db.execSQL(SQL_DELETE_ENTRIES)
            onCreate(db)
            db.execSQL(SQL_RESTORE_ENTRIES)
            db.execSQL(SQL_DELETE_BACKUP)
        }

        /**
         * Routing downgrades through onUpgrade replaces SQLiteOpenHelper's default downgrade
         * behaviour, which throws an exception.
         */
        override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onUpgrade(db, oldVersion, newVersion)
        }

        companion object {
            // If you change the database schema, you must increment the database version.
            const val DATABASE_VERSION = 1
            const val DATABASE_NAME = "feed.sqlite"
        }
    }
}
