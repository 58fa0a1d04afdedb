/*
 * Checks Pfad's route tracing, its choice of measuring points and its address-range tests.
 * verfolgen runs for real against 127.0.0.1. messpunkteWaehlen takes Station lists and returns
 * Messpunkt pairs of address and hop number; the tests feed it hand-built lists.
 */
package de.valvitix.wifipilot

import de.valvitix.wifipilot.Pfad.Messpunkt
import de.valvitix.wifipilot.Pfad.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Streckenverfolgung mit dem ping dieses Rechners. */
class PfadTest {

    @Test
    fun verfolgenFindetDieStationAnBord() {
        // Tracing the loopback address gives exactly one hop, numbered 1, marked an Bord and
        // timed.
        val station = Pfad.verfolgen("127.0.0.1").single()
        assertEquals(1, station.nr)
        assertEquals("127.0.0.1", station.ip)
        assertEquals("an Bord", station.art)
        assertNotNull(station.ms)
        assertEquals(listOf(Messpunkt("127.0.0.1", 1)), Pfad.messpunkteWaehlen(listOf(station)))
    }

    @Test
    fun messpunkteWaehlenNimmtDieKennzeichnendenStationen() {
        // Builds stations numbered from 1 with a fixed 5 ms; a null address stays in the list as a
        // hop without ip.
        fun weg(vararg adressen: String?) = adressen.mapIndexed { i, ip -> Station(i + 1, ip, 5, "") }
        val lang = weg("192.168.1.1", null, "100.64.0.1", "100.100.0.1", "10.0.0.1", "203.0.113.1", "198.51.100.1", "93.184.215.14")
        // erste Station, erster Betreiber-Hop, Einstieg ins Internet, Ziel
        assertEquals(
            listOf(Messpunkt("192.168.1.1", 1), Messpunkt("100.64.0.1", 3), Messpunkt("203.0.113.1", 6), Messpunkt("93.184.215.14", 8)),
            Pfad.messpunkteWaehlen(lang),
        )
        // ohne Betreibernetz wird in Reihenfolge aufgefüllt, höchstens bis zur Grenze
        val kurz = weg("192.168.1.1", "10.0.0.1", "172.16.5.5", "8.8.8.8")
        // Without a carrier hop, the first and last stations come first, then the remaining ones
        // in route order.
        assertEquals(
            listOf(Messpunkt("192.168.1.1", 1), Messpunkt("8.8.8.8", 4), Messpunkt("10.0.0.1", 2), Messpunkt("172.16.5.5", 3)),
            Pfad.messpunkteWaehlen(kurz),
        )
        // hoechstens caps the result size.
        assertEquals(2, Pfad.messpunkteWaehlen(kurz, hoechstens = 2).size)
        // Hops without an address are never chosen, so an all-null route gives an empty list.
        assertEquals(emptyList<Messpunkt>(), Pfad.messpunkteWaehlen(weg(null, null)))
    }

    @Test
    fun adressklassenAnIhrenRaendern() {
        for (ip in listOf("100.64.0.0", "100.127.255.255")) assertTrue(ip, Pfad.istBetreibernetz(ip))
        for (ip in listOf("100.63.255.255", "100.128.0.0", "10.64.0.1", "100.64", "::1")) assertFalse(ip, Pfad.istBetreibernetz(ip))
        for (ip in listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1", "127.0.0.1")) assertTrue(ip, Pfad.istPrivat(ip))
        for (ip in listOf("11.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "100.64.0.1", "fe80::1")) assertFalse(ip, Pfad.istPrivat(ip))
    }
}
