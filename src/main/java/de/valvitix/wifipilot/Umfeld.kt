package de.valvitix.wifipilot

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import kotlin.math.abs

/**
 * Auswertung der WLAN-Nachbarn aus dem letzten Scan: Kanalnummer aus der
 * Frequenz, Störer auf gleichem und überlappendem Kanal.
 */
object Umfeld {

    data class Nachbarn(
        val gesamt: Int,
        val gleicherKanal: Int,
        val ueberlappend: Int,
        val staerksterStoererDbm: Int?,
        /**
         * Anzahl der Scan-Treffer mit meiner SSID. 0, wenn meine SSID
         * unbekannt ist.
         */
        val gleicheSsid: Int,
        /**
         * Kanalbreite des eigenen Routers in MHz (20/40/80/160). null, wenn
         * er nicht im Scan auftaucht oder die Angabe unbekannt ist.
         */
        val kanalbreite: Int?,
    )

    val LEER = Nachbarn(0, 0, 0, null, 0, null)

    fun nachbarn(
        context: Context,
        eigeneBssid: String?,
        eigenerKanal: Int?,
        eigeneSsid: String?,
        eigenesBand: String?,
    ): Nachbarn {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return LEER
        val treffer = runCatching { wm.scanResults }.getOrNull() ?: return LEER
        if (treffer.isEmpty()) return LEER

        // Den eigenen Router aussortieren, wenn wir schon wissen, welchen wir halten
        val fremde = treffer.filter { !it.BSSID.equals(eigeneBssid, ignoreCase = true) }

        // Kanalnummern wiederholen sich je Band (2,4 GHz Kanal 1 ist nicht 6 GHz Kanal 1).
        val gleicherKanal = if (eigenerKanal == null) emptyList()
            else fremde.filter { kanal(it.frequency) == eigenerKanal && Funk.bandAus(it.frequency) == eigenesBand }
        // Im 2,4-GHz-Band überlappen andere Kanäle bis ±4 Kanäle Abstand
        val ueberlappend = if (eigenerKanal == null) emptyList()
            else fremde.filter { t ->
                val k = kanal(t.frequency) ?: return@filter false
                // Only 2.4 GHz neighbours of an own 2.4 GHz router count as overlapping. With own
                // channel 6, channel 3 (distance 3) counts and channel 1 (distance 5) does not.
                eigenesBand == "2.4" && t.frequency in 2400..2500 && k != eigenerKanal && abs(k - eigenerKanal) <= 4
            }

        val eigener = treffer.firstOrNull { it.BSSID.equals(eigeneBssid, ignoreCase = true) }

        /**
         * gesamt and gleicheSsid count all results, including the own router.
         */
        return Nachbarn(
            gesamt = treffer.size,
            gleicherKanal = gleicherKanal.size,
            ueberlappend = ueberlappend.size,
            staerksterStoererDbm = gleicherKanal.maxOfOrNull { it.level },
            gleicheSsid = if (eigeneSsid.isNullOrBlank()) 0
                else treffer.count { it.SSID == eigeneSsid },
            kanalbreite = eigener?.let { breite(it) },
        )
    }

    @Suppress("DEPRECATION")
    private fun breite(treffer: ScanResult): Int? = when (treffer.channelWidth) {
        ScanResult.CHANNEL_WIDTH_20MHZ -> 20
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        ScanResult.CHANNEL_WIDTH_160MHZ -> 160
        // 80+80 MHz is reported as its total width of 160.
        ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        else -> null
    }

    /** Grobe Kanalnummer für die Frequenz (2,4 GHz 1–14, 5 GHz 34–165, 6 GHz 1–233). */
    private fun kanal(mhz: Int): Int? = when (mhz) {
        // Channel 14 sits 12 MHz above 13, off the 5 MHz grid, so it is matched by value.
        // Examples: 2437 → 6, 5180 → 36, 5955 → 1.
        2484 -> 14
        in 2412..2472 -> (mhz - 2412) / 5 + 1
        in 5170..5825 -> (mhz - 5000) / 5
        in 5955..7115 -> (mhz - 5955) / 5 + 1
        else -> null
    }

    /**
     * null when the check throws, e.g. for a missing permission.
     */
    fun bluetoothAn(context: Context): Boolean? = runCatching {
        val manager = context.getSystemService(BluetoothManager::class.java)
        (manager?.adapter ?: BluetoothAdapter.getDefaultAdapter())?.isEnabled
    }.getOrNull()
}
