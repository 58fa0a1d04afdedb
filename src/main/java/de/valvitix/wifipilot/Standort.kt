package de.valvitix.wifipilot

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/**
 * Standort über den LocationManager (GPS und Netz); merkt sich die beste
 * bisher gelieferte Position.
 */
class Standort(private val context: Context) : LocationListener {

    /**
     * Written by main-looper callbacks and read through aktuell() from any thread.
     */
    @Volatile
    private var letzte: Location? = null

    fun starten() {
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        // Beide Provider abonnieren; zusätzlich die letzte bekannte Position
        // übernehmen.
        for (quelle in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // The try is per provider, so a SecurityException for one still lets the other
            // subscribe.
            try {
                if (lm.isProviderEnabled(quelle)) {
                    // Updates come at most every 15 s or 10 m. The main looper lets starten() run
                    // on threads without their own Looper.
                    lm.requestLocationUpdates(quelle, 15_000, 10f, this, Looper.getMainLooper())
                    // Sofort letzte bekannte Position holen, nicht auf den
                    // ersten Callback warten.
                    lm.getLastKnownLocation(quelle)?.let { merke(it) }
                }
            } catch (_: Throwable) {
                // Permission verweigert o.ä. — keine Position, kein Absturz
            }
        }
    }

    fun beenden() {
        try { context.getSystemService(LocationManager::class.java)?.removeUpdates(this) } catch (_: Throwable) { }
    }

    override fun onLocationChanged(ort: Location) = merke(ort)

    @Deprecated("Für Android 9 und älter weiterhin nötig")
    override fun onStatusChanged(anbieter: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(anbieter: String) = Unit
    override fun onProviderDisabled(anbieter: String) = Unit

    private fun merke(ort: Location) {
        // Nimm den, der entweder später kommt ODER ein deutlich genaueres
        // Ergebnis liefert
        val bisher = letzte
        // A newer fix always wins. An older one wins only if it is more than 20 m more accurate,
        // e.g. bisher 50 m, ort 25 m: 25 < 30, so it is taken.
        if (bisher == null || ort.time > bisher.time || ort.accuracy < bisher.accuracy - 20) {
            letzte = ort
        }
    }

    fun aktuell(): Location? = letzte

    fun ortIstAn(): Boolean {
        val lm = context.getSystemService(LocationManager::class.java) ?: return false
        return try {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Throwable) {
            false
        }
    }
}
