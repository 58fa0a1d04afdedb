package de.valvitix.wifipilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Build
import android.util.Log

/**
 * Begleitet die WLAN-Verbindung über einen auf WLAN gerichteten Netzwerkrückruf und hält stets das
 * neueste Verbindungsobjekt der aktiven WLAN-Verbindung vor.
 */
object WlanBeobachter {

    private var rueckruf: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var info: WifiInfo? = null

    @Volatile
    private var netz: Network? = null

    /**
     * Meldet den Rückruf einmalig an. Ab API 31 wird verlangt, dass das Verbindungsobjekt Standortangaben
     * enthält.
     */
    fun starten(context: Context) {
        if (rueckruf != null) return
        val verbindungen = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return

        // From API 31, location-sensitive fields of the WifiInfo are left out unless this flag is
        // set. The constructor taking flags exists only from API 31, so below that the plain one
        // is used.
        val standortFlagge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO else 0
        val anfrage = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        class Rueckruf : ConnectivityManager.NetworkCallback {
            constructor() : super()
            constructor(flaggen: Int) : super(flaggen)

            override fun onCapabilitiesChanged(verbundenesNetz: Network, faehigkeiten: NetworkCapabilities) {
                // If the capabilities carry no WifiInfo, the last known info is kept. transportInfo
                // exists only from API 29; below that Funk.wlan falls back to connectionInfo.
                netz = verbundenesNetz
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) (faehigkeiten.transportInfo as? WifiInfo)?.let { info = it }
            }

            override fun onLost(verlorenesNetz: Network) {
                // Nur zurücksetzen, wenn das zuletzt gemeldete Netz wegfällt.
                if (netz == verlorenesNetz) {
                    netz = null
                    info = null
                }
            }
        }
        val neuerRueckruf = if (standortFlagge != 0) Rueckruf(standortFlagge) else Rueckruf()
        runCatching {
            verbindungen.registerNetworkCallback(anfrage, neuerRueckruf)
            // Only set after a successful registration, so a failed start can be tried again.
            rueckruf = neuerRueckruf
        }.onFailure {
            Log.w(MARKE, "WLAN-Beobachter ließ sich nicht anmelden", it)
        }
    }

    fun beenden(context: Context) {
        val verbindungen = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        // Errors while unregistering are ignored so the fields below are always reset.
        rueckruf?.let { aktuell -> runCatching { verbindungen?.unregisterNetworkCallback(aktuell) } }
        rueckruf = null
        info = null
        netz = null
    }

    /** Das Verbindungsobjekt der aktuellen Verbindung, oder null, falls keine bekannt ist. */
    fun aktuell(): WifiInfo? = info

    /** Das zuletzt gemeldete WLAN-Netzwerk, oder null, falls keines bekannt ist. */
    fun netz(): Network? = netz

    /** Wartet höchstens [hoechstensMs] Millisekunden, bis ein Verbindungsobjekt vorliegt. */
    fun aufBereitschaftWarten(hoechstensMs: Long = 2_000) {
        val frist = System.currentTimeMillis() + hoechstensMs
        // Blocks the calling thread and checks every 100 ms. Returns silently when time runs out,
        // so aktuell() may still be null.
        while (info == null && System.currentTimeMillis() < frist) Thread.sleep(100)
    }

    private const val MARKE = "WifiPilot"
}
