/*
 * Stores measurements as JSON text in one SQLite table with an autoincrement id and a timestamp,
 * and uses that table as a queue. ablegen inserts a row and then trims the table. naechsterStapel
 * reads the oldest rows without deleting them. The caller hands that batch's ids back to entfernen
 * once the rows have been handled.
 */
package de.valvitix.wifipilot

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Kleine, selbstaufräumende Warteschlange für Messungen.
 *
 * Beim Ablegen werden Einträge, die älter als eine Woche sind, verworfen, und es
 * bleiben höchstens die neuesten MAX_ZEILEN Zeilen erhalten.
 */
class MessungStore(context: Context) : SQLiteOpenHelper(
    context, NAME, null, FASSUNG
) {

    data class Stapel(val ids: List<Long>, val eintraege: List<JSONObject>)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE messung (
              id    INTEGER PRIMARY KEY AUTOINCREMENT,
              ts    INTEGER NOT NULL,
              nutzlast TEXT NOT NULL
            )"""
        )
        db.execSQL("CREATE INDEX idx_messung_ts ON messung(ts)")
    }

    override fun onUpgrade(db: SQLiteDatabase, alt: Int, neu: Int) = Unit

    fun ablegen(messung: Messung) {
        val werte = ContentValues().apply {
            put("ts", messung.ts)
            put("nutzlast", messung.alsJson().toString())
        }
        writableDatabase.insert("messung", null, werte)
        // Trimming runs after every insert, so at most MAX_ZEILEN rows remain once ablegen
        // returns.
        aufraeumen()
    }

    /** Die ältesten ausstehenden Messungen — bleiben gespeichert, bis entfernen() sie löscht. */
    fun naechsterStapel(hoechstens: Int = 200): Stapel {
        val ids = mutableListOf<Long>()
        val eintraege = mutableListOf<JSONObject>()
        readableDatabase.rawQuery(
            "SELECT id, nutzlast FROM messung ORDER BY ts LIMIT ?", arrayOf(hoechstens.toString())
        ).use { zeiger ->
            while (zeiger.moveToNext()) {
                // The id is kept even when its payload fails to parse, so ids can be longer than
                // eintraege, and entfernen(ids) also deletes the broken rows.
                ids.add(zeiger.getLong(0))
                // Eine kaputte Zeile darf den ganzen Stapel nicht blockieren.
                runCatching { JSONObject(zeiger.getString(1)) }.getOrNull()?.let { eintraege.add(it) }
            }
        }
        return Stapel(ids, eintraege)
    }

    fun entfernen(ids: List<Long>) {
        if (ids.isEmpty()) return
        // There is one ? per id; for example, three ids give id IN (?,?,?). The empty check above
        // avoids an invalid id IN ().
        val platzhalter = ids.joinToString(",") { "?" }
        writableDatabase.delete("messung", "id IN ($platzhalter)", ids.map { it.toString() }.toTypedArray())
    }

    fun anzahl(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM messung", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    private fun aufraeumen() {
        val db = writableDatabase
        // Rows with a ts older than now minus 604,800,000 ms are deleted first. Then only the
        // MAX_ZEILEN rows with the latest ts are kept; for example, 20,001 rows lose their oldest
        // one.
        val grenze = System.currentTimeMillis() - MAX_ALTER_MS
        db.delete("messung", "ts < ?", arrayOf(grenze.toString()))
        db.execSQL(
            "DELETE FROM messung WHERE id NOT IN " +
                "(SELECT id FROM messung ORDER BY ts DESC LIMIT ?)", arrayOf(MAX_ZEILEN)
        )
    }

    companion object {
        private const val NAME = "wifipilot.db"
        private const val FASSUNG = 1
        private const val MAX_ALTER_MS = 7L * 24 * 60 * 60 * 1000   // eine Woche
        private const val MAX_ZEILEN = 20_000
    }
}
