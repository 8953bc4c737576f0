/*
 * Keeps serialized tracking entries in an in-memory deque mirrored by rows in a database table, so
 * pending events survive restarts. The first offer loads the stored rows once. Each offer appends
 * to the tail, removes the oldest entries when the deque reaches its cap, and saves unsaved
 * entries through flush. consume hands the oldest entries to a Consumer and deletes their rows
 * only after it returns normally; on failure it puts them back at the head in their original
 * order. Every method that changes the deque synchronizes on the queue instance.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import com.navercorp.ntracker.ntrackersdk.model.Entry
import com.navercorp.ntracker.ntrackersdk.util.DatabaseHelper
import com.navercorp.ntracker.ntrackersdk.util.GLog
import java.util.ArrayDeque
import java.util.Deque

class DeliveryQueue(context: Context) {

    interface Consumer {
        @Throws(Exception::class)
        fun consume(entries: List<Entry>)
    }

    private val entryDB: DatabaseHelper
    private val entryDeque: Deque<Entry>
    @Volatile
    private var loaded = false

    companion object {
        private const val TAG = "DeliveryQueue"
        /**
         * Cap on the deque size; when offer finds the deque at this size, it first shrinks it to
         * this value minus MAX_TRUNCATE_ENTRY_SIZE, which is 1948, and then adds the new entry.
         */
        const val MAX_CACHED_ENTRY_SIZE = 2048
        const val MAX_TRUNCATE_ENTRY_SIZE = 100
        const val TABLE_NAME = "NTRACKER_EVENTS"
    }

    init {
        entryDeque = ArrayDeque()
        entryDB = DatabaseHelper(context, TABLE_NAME)
        entryDB.maxCount = MAX_CACHED_ENTRY_SIZE
        entryDB.truncateCount = MAX_TRUNCATE_ENTRY_SIZE
    }

    val isEmpty: Boolean
        get() = entryDeque.size == 0

    @Synchronized
    private fun load() {
        if (loaded) return

        loaded = true

        // Drop everything when the stored backlog is far too large, otherwise just trim it.
        with(entryDB) {
            // With a cap of 2048, the whole table is cleared only when it holds more than 8192
            // rows.
            if (count() > 4 * MAX_CACHED_ENTRY_SIZE) {
                deleteAllEntries()
            } else {
                truncate()
            }
        }

        try {
            // Stored rows enter the deque only here, so consume and flush see nothing from earlier
            // sessions until the first offer has run.
            entryDeque.addAll(entryDB.entries)
            GLog.d(TAG, "load : ${entryDeque.size}")
        } catch (ignored: Exception) {
        }
    }

    fun size(): Int {
        return entryDeque.size
    }

    @Synchronized
    fun offer(bytes: ByteArray) {
        if (!loaded) {
            load()
        }

        try {
            if (entryDeque.size >= MAX_CACHED_ENTRY_SIZE) {
                truncate()
            }

            // A null entry is dropped without touching the deque or the database. An exception
            // returns before flush, so the entry stays unsaved until a later flush.
            val entry = Entry.create(bytes)
            if (entry == null) {
                GLog.d(TAG, "failed to create entry.")
                return
            }

            entryDeque.offer(entry)
        } catch (ignored: Exception) {
            return
        }

        flush()
    }

    @Synchronized
    private fun truncate() {
        // Pops from the head, which holds the oldest entries because offer adds at the tail; with
        // 2048 entries this removes 2048 - 2048 + 100 = 100.
        val entriesToTruncate = entryDeque.size - MAX_CACHED_ENTRY_SIZE + MAX_TRUNCATE_ENTRY_SIZE
        val ids = ArrayList<Long>(entriesToTruncate)

        for (i in 0 until entriesToTruncate) {
            val entry = entryDeque.pop()
            // Entries that were never inserted have no row, so they are simply discarded.
            if (entry.isInserted) {
                ids.add(entry.entryId)
            }
        }

        if (ids.size > 0) {
            entryDB.deleteEntries(ids)
        }
    }

    @Synchronized
    fun flush() {
        if (entryDeque.isEmpty()) {
            return
        }

        try {
            // Each entry not yet marked inserted gets the row id returned by insertEntry. An
            // exception stops the loop, and the remaining entries wait for the next flush.
            entryDeque.forEach {
                if (!it.isInserted) {
                    it.entryId = entryDB.insertEntry(it)
                }
            }
        } catch (e: Exception) {
            GLog.e(TAG, "failed to flush entries", e)
        }
    }

    @Synchronized
    @Throws(InterruptedException::class)
    fun consume(consumer: Consumer, maxEntries: Int) {
        // Takes at most maxEntries from the head, or fewer when the deque is shorter.
        val max = entryDeque.size.coerceAtMost(maxEntries)
        val tempEntries = ArrayList<Entry>(max)
        val failedEntries = ArrayList<Entry>(max)

        try {
            for (i in 0 until max) {
                try {
                    tempEntries.add(entryDeque.pop())
                } catch (ignored: Exception) {
                    return
                }
            }

            try {
                consumer.consume(tempEntries)

                val deleteIds = ArrayList<Long>(tempEntries.size)

                // delete records from db.
                tempEntries.forEach {
                    if (it.isInserted) {
                        deleteIds.add(it.entryId)
                    }
                }

                if (deleteIds.isNotEmpty()) {
                    entryDB.deleteEntries(deleteIds)
                }
            } catch (e: Exception) {
                tempEntries.forEach {
                    it.failed = true
                }

                failedEntries.addAll(tempEntries)
                // The cause is rethrown as InterruptedException, which the caller treats as a
                // failed send.
                throw InterruptedException(e.message)
            }

        } finally {
            // Walking backwards with offerFirst restores the head order: for A, B, C it pushes C,
            // then B, then A. Dirty entries are not put back.
            for (i in failedEntries.size - 1 downTo 0) {
                if (!failedEntries[i].isDirty) {
                    entryDeque.offerFirst(failedEntries[i])
                }
            }
        }
    }
}
