/*
 * Keeps one SQLite file per table name. Each row holds an entry's timestamp, its JSON text and a
 * failed flag. Insert, read, delete by id and truncate all work on that one table, and the
 * autoincrement id gives both the reading order and the order in which truncate removes rows.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.navercorp.ntracker.ntrackersdk.model.Entry

/**
 * Stores entries as rows of one table, oldest first by id. truncate bounds the table the way
 * DeliveryQueue bounds its deque: at maxCount rows, the oldest are dropped to truncateCount below it.
 */
class DatabaseHelper(context: Context, private val tableName: String) :
    SQLiteOpenHelper(context, "ntracker_$tableName.db", null, 1) {

    /**
     * With these defaults, truncate does nothing until the table holds Int.MAX_VALUE rows.
     */
    var maxCount = Int.MAX_VALUE
    var truncateCount = 0

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $tableName (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT, failed INTEGER)")
    }

    /**
     * With the version fixed at 1, this is not called.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun count(): Long = DatabaseUtils.queryNumEntries(readableDatabase, tableName)

    val entries: List<Entry>
        get() = readableDatabase.query(tableName, arrayOf("_id", "timestamp", "data", "failed"), null, null, null, null, "_id").use { c ->
            val list = ArrayList<Entry>(c.count)
            while (c.moveToNext()) {
                // Cursor columns follow the projection: 0 is id, 1 timestamp, 2 data and 3 failed.
                // Rows that Entry.create turns into null are left out.
                Entry.create(c.getLong(1), c.getString(2), c.getLong(0), c.getInt(3) != 0)?.let { list.add(it) }
            }
            list
        }

    fun insertEntry(entry: Entry): Long {
        val values = ContentValues()
        values.put("timestamp", entry.timestamp)
        values.put("data", entry.jsonString())
        values.put("failed", if (entry.failed) 1 else 0)
        // insertOrThrow throws when the insert fails instead of returning -1; on success it
        // returns the new row id.
        return writableDatabase.insertOrThrow(tableName, null, values)
    }

    fun deleteEntries(ids: List<Long>) {
        val db = writableDatabase
        // One transaction applies all the deletes or none; an id with no row deletes nothing.
        db.beginTransaction()
        try {
            ids.forEach { db.delete(tableName, "_id = ?", arrayOf(it.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAllEntries() {
        writableDatabase.delete(tableName, null, null)
    }

    fun truncate() {
        val count = count()
        if (count < maxCount) return
        // Drops the oldest count − maxCount + truncateCount rows. For example, 1000 rows with
        // maxCount 1000 and truncateCount 100 removes 100 rows, leaving 900.
        writableDatabase.execSQL(
            "DELETE FROM $tableName WHERE _id IN (SELECT _id FROM $tableName ORDER BY _id LIMIT ?)",
            arrayOf(count - maxCount + truncateCount))
    }
}
