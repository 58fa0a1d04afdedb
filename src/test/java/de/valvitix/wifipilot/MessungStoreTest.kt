/*
 * Checks MessungStore's queue: pruning on insert, how batches are read and how rows are removed.
 * Rows are written straight into the "messung" table through zeilen, bypassing ablegen, so a test
 * can set any timestamp and any payload, including payloads that are not valid JSON.
 */
package de.valvitix.wifipilot

import android.content.ContentValues
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Die Warteschlange der Messungen. */
@RunWith(AndroidJUnit4::class)
class MessungStoreTest {
    private lateinit var speicher: MessungStore
    private val jetzt = System.currentTimeMillis()

    @Before
    fun vorbereiten() {
        speicher = MessungStore(testumgebung())
    }

    /**
     * Inserts raw rows of timestamp and payload in one transaction; 20,000 single inserts stay
     * fast this way.
     */
    private fun zeilen(vararg eintraege: Pair<Long, String>) {
        val db = speicher.writableDatabase
        db.beginTransaction()
        for ((ts, nutzlast) in eintraege) {
            db.insert("messung", null, ContentValues().apply { put("ts", ts); put("nutzlast", nutzlast) })
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    @Test
    fun ablegenVerwirftAltesUndBehaeltHoechstens20000() {
        val woche = 7L * 24 * 60 * 60 * 1000
        val anfang = jetzt - woche / 2
        // One row a minute older than a week, then 20,000 rows half a week old, then one new row
        // from ablegen: the stale row and the oldest of the rest must go, leaving exactly 20,000.
        zeilen(jetzt - woche - 60_000 to "{}")
        zeilen(*Array(20_000) { i -> (anfang + i) to """{"ts":${anfang + i}}""" })
        speicher.ablegen(leereMessung(jetzt))

        assertEquals(20_000, speicher.anzahl())
        // Die Überwochige und die Älteste der übrigen sind fort; der Stapel beginnt bei der Ältesten.
        val stapel = speicher.naechsterStapel(2)
        assertEquals(listOf(anfang + 1, anfang + 2), stapel.eintraege.map { it.getLong("ts") })
    }

    @Test
    fun stapelNimmtAuchKaputteZeilenMit() {
        // The payload "kaputt" is not JSON; the batch still includes its id, so removal clears it,
        // but eintraege contains only the parsed row. The batch is ordered by ts, so ts 1 and 2
        // come before 3.
        zeilen(3L to """{"ts":3}""", 1L to "kaputt", 2L to """{"ts":2}""")
        val stapel = speicher.naechsterStapel(2)
        assertEquals(2, stapel.ids.size)
        assertEquals(listOf(2L), stapel.eintraege.map { it.getLong("ts") })

        speicher.entfernen(stapel.ids)
        assertEquals(listOf(3L), speicher.naechsterStapel().eintraege.map { it.getLong("ts") })
    }
}
