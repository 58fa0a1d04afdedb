package de.valvitix.wifipilot

import android.util.Log
import java.util.concurrent.TimeUnit

object Pfad {

    private const val MARKE = "WifiPilot"

    const val STARLINK_ANTENNE: String = ""

    data class Station(
        /** Nummer der Station (1-basiert). */
        val nr: Int,
        val ip: String?,
        val ms: Int?,
        val art: String,
        val name: String? = null,
    )

    /** Ein fester Messpunkt der Strecke. */
    data class Messpunkt(
        val ip: String,
        val ttl: Int,
    )

    /** 100.64.0.0/10 – Betreibernetz (CG-NAT). */
    fun istBetreibernetz(ip: String): Boolean {
        /**
         * A string that doesn't split into four parts, or whose first two parts aren't numbers,
         * gives false; the last two parts are never checked.
         */
        val teile = ip.split('.')
        if (teile.size != 4) return false
        val a = teile[0].toIntOrNull() ?: return false
        val b = teile[1].toIntOrNull() ?: return false
        return a == 100 && b in 64..127
    }

    /** RFC1918 + Loopback = interne Station. */
    fun istPrivat(ip: String): Boolean {
        val teile = ip.split('.')
        if (teile.size != 4) return false
        val a = teile[0].toIntOrNull() ?: return false
        val b = teile[1].toIntOrNull() ?: return false
        return a == 10 ||
            (a == 192 && b == 168) ||
            (a == 172 && b in 16..31) ||
            a == 127
    }

    fun verfolgen(ziel: String, maxStationen: Int = 8): List<Station> {
        val stationen = mutableListOf<Station>()
        var stille = 0
        // The TTL also serves as the 1-based station number.
        for (ttl in 1..maxStationen) {
            val s = mitTtl(ziel, ttl)
            if (s == null) {
                stille++
                // Einzelne stille Stationen kommen vor; erst nach drei stillen
                // Stationen in Folge ist die Strecke zu Ende.
                stationen.add(Station(ttl, null, null, "keine Antwort"))
                // For example, if TTLs 4, 5 and 6 are silent, the loop stops after 6, and the
                // trimming below drops all three entries.
                if (stille >= 3) break
            } else {
                stille = 0
                stationen.add(Station(ttl, s.ip, s.ms, art(s.ip, ttl), s.name))
                // The target counts as reached as soon as a reply is not a TTL-exceeded message.
                if (s.zielErreicht) break
            }
        }
        // Stille Stationen am Ende kommen weg, die dazwischen bleiben.
        while (stationen.isNotEmpty() && stationen.last().ip == null) {
            stationen.removeAt(stationen.size - 1)
        }
        return stationen
    }

    private fun art(ip: String, nr: Int): String = when {
        istBetreibernetz(ip) -> "Satellitenstrecke"
        istPrivat(ip) -> "an Bord"
        else -> "an Land"
    }

    private data class Antwort(
        val ip: String,
        val ms: Int?,
        val zielErreicht: Boolean,
        val name: String?,
    )

    /**
     * Pingt [ziel] mit der TTL [ttl] und wertet aus, welche Station geantwortet
     * hat; null, wenn keine Station erkannt wird oder der Aufruf scheitert.
     */
    private fun mitTtl(ziel: String, ttl: Int): Antwort? = runCatching {
        val prozess = ProcessBuilder(
            "/system/bin/ping", "-c", "1", "-t", ttl.toString(), "-W", "2", ziel,
        ).redirectErrorStream(true).start()
        /**
         * readText blocks until ping closes its output, and -W 2 limits the wait for a reply; the
         * process is destroyed afterwards in every case.
         */
        val text = prozess.inputStream.bufferedReader().readText()
        prozess.waitFor(5, TimeUnit.SECONDS)
        prozess.destroy()

        /**
         * The reply time is truncated to whole milliseconds: time=23.7 gives 23. It stays null
         * when no time is printed.
         */
        val ms = Regex("""time=([\d.]+)""").find(text)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt()
        val abgelaufen = text.contains("Time to live exceeded", true) ||
            text.contains("Zeitüberschreitung", true) ||
            text.contains("ttl exceeded", true)

        val mitName = Regex("""From (\S+) \(([\d.]+)\):? icmp_seq""").find(text)
        val ohneName = Regex("""From ([\d.]+):? icmp_seq""").find(text)
        val ip: String?
        val name: String?
        when {
            // The named form is checked first, because the nameless pattern doesn't match a line
            // of the form "From host (ip)".
            mitName != null -> { name = mitName.groupValues[1]; ip = mitName.groupValues[2] }
            ohneName != null -> { name = null; ip = ohneName.groupValues[1] }
            // A direct echo reply from the target has no From line, so the IP and name come from
            // the PING header.
            !abgelaufen && text.contains("1 received") -> {
                val voll = Regex("""PING (\S+) \(([\d.]+)\)""").find(text)
                name = voll?.groupValues?.get(1)
                ip = voll?.groupValues?.get(2)
            }
            else -> { ip = null; name = null }
        }
        /**
         * Any exception while starting or reading the process also ends as null through getOrNull.
         */
        if (ip == null) return@runCatching null
        // Ist der Name nur die IP selbst, entfaellt er
        Antwort(ip, ms, !abgelaufen, name.takeIf { it != ip })
    }.getOrNull()

    /**
     * Waehlt bis zu [hoechstens] Messpunkte aus den antwortenden Stationen von [weg].
     */
    fun messpunkteWaehlen(weg: List<Station>, hoechstens: Int = 4): List<Messpunkt> {
        val antwortend = weg.filter { it.ip != null }
        if (antwortend.isEmpty()) return emptyList()
        // The insertion order of the map keeps the pick order, and putIfAbsent keeps the first
        // station number per IP, so a repeated IP uses only one slot.
        val gewaehlt = LinkedHashMap<String, Int>()
        fun nimm(st: Station?) { if (st?.ip != null) gewaehlt.putIfAbsent(st.ip, st.nr) }

        // die erste antwortende Station
        nimm(antwortend.firstOrNull())
        // der erste Hop im Betreibernetz (CG-NAT)
        nimm(antwortend.firstOrNull { istBetreibernetz(it.ip!!) })
        // der Einstieg ins Internet
        nimm(antwortend.firstOrNull { !istPrivat(it.ip!!) && !istBetreibernetz(it.ip) })
        // das Ziel
        nimm(antwortend.lastOrNull())
        // aufgefuellt wird in Reihenfolge
        for (st in antwortend) {
            if (gewaehlt.size >= hoechstens) break
            nimm(st)
        }
        // take is needed because the four priority picks are added before the limit is checked.
        // With hoechstens = 2, the map can already hold four entries.
        return gewaehlt.entries.take(hoechstens).map { Messpunkt(it.key, it.value) }
    }

    /**
     * Misst jeden Messpunkt ueber [Sonden.ersteStation]; wo keine Messung
     * gelingt, steht null.
     */
    fun messen(ziel: String, punkte: List<Messpunkt>): List<Int?> {
        if (punkte.isEmpty()) return emptyList()
        // The result lines up with punkte by index, so each entry is the measurement of the point
        // in the same position.
        return punkte.map { Sonden.ersteStation(it.ip) }.also {
            Log.d(MARKE, "Stationen: ${punkte.zip(it).joinToString { (p, ms) -> "${p.ip}=${ms ?: "-"}" }}")
        }
    }

    private fun mitTtlZeit(ziel: String, ttl: Int): Int? = runCatching {
        val start = System.nanoTime()
        val prozess = ProcessBuilder(
            "/system/bin/ping", "-n", "-c", "1", "-t", ttl.toString(), "-W", "2", ziel,
        ).redirectErrorStream(true).start()
        val text = prozess.inputStream.bufferedReader().readText()
        prozess.waitFor(5, TimeUnit.SECONDS)
        prozess.destroy()
        val geantwortet = text.contains("Time to live exceeded", true) ||
            text.contains("ttl exceeded", true) || text.contains("1 received")
        if (!geantwortet) null else ((System.nanoTime() - start) / 1_000_000).toInt()
    }.getOrNull()
}
