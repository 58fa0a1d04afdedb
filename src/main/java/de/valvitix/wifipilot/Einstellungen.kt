/*
 * Keeps the pairing data, the active flag and the measuring defaults in one encrypted
 * SharedPreferences file, which is created on first access and then cached for the process. Each
 * getter falls back to a fixed default when its key is absent, and each writer saves with apply(),
 * so changes are stored asynchronously. uebernehmeServervorgaben merges server values without
 * replacing an interval the user already chose. vergessen wipes everything, and pruefeUrl returns
 * either null or an error message for a candidate server address.
 */
package de.valvitix.wifipilot

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Verschlüsselte lokale Ablage für die Kopplung und den aktiven Zustand.
 */
object Einstellungen {
    private const val DATEI = "wifipilot_sichere_ablage"
    private const val SERVER = "server_url"
    private const val TOKEN = "geraet_token"
    private const val NAME = "geraet_name"
    private const val AKTIV = "aktiv"
    private const val TAKT = "takt_sekunden"
    private const val ZIEL_URL = "ziel_url"
    private const val ZIEL_NAME = "ziel_name"
    private const val DURCHSATZ_AKTIV = "durchsatz_aktiv"
    private const val DURCHSATZ_MINUTEN = "durchsatz_minuten"
    private const val DURCHSATZ_KB = "durchsatz_kb"

    /** Vorgaben der Auswahl-Taktung (15 s, 30 s, 1 min, 5 min). */
    val TAKT_AUSWAHL = listOf(15, 30, 60, 300)
    /**
     * Fallback for taktSekunden while no interval is stored.
     */
    const val TAKT_VORGABE = 30

    /**
     * Volatile so that a thread reading outside the lock sees an instance that is fully built.
     */
    @Volatile private var ablage: SharedPreferences? = null

    /**
     * Double-checked locking: the second check inside the lock ensures that only one thread builds
     * the master key and opens the file.
     */
    private fun ablage(context: Context): SharedPreferences {
        ablage?.let { return it }
        synchronized(this) {
            ablage?.let { return it }
            // The cached singleton holds only the application context, never a shorter-lived one.
            val anwendung = context.applicationContext
            val hauptschluessel = MasterKey.Builder(anwendung)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val erzeugt = EncryptedSharedPreferences.create(
                anwendung,
                DATEI,
                hauptschluessel,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            ablage = erzeugt
            return erzeugt
        }
    }

    /**
     * The null fallback satisfies the nullable return type; an empty string means the value is not
     * set.
     */
    fun serverUrl(context: Context): String = ablage(context).getString(SERVER, "") ?: ""
    fun token(context: Context): String = ablage(context).getString(TOKEN, "") ?: ""
    fun geraetName(context: Context): String = ablage(context).getString(NAME, "") ?: ""
    fun istAktiv(context: Context): Boolean = ablage(context).getBoolean(AKTIV, false)
    fun taktSekunden(context: Context): Int = ablage(context).getInt(TAKT, TAKT_VORGABE)
    fun zielUrl(context: Context): String = ablage(context).getString(ZIEL_URL, "") ?: ""
    fun zielName(context: Context): String = ablage(context).getString(ZIEL_NAME, "Fachsystem") ?: ""
    fun durchsatzAktiv(context: Context): Boolean = ablage(context).getBoolean(DURCHSATZ_AKTIV, false)
    fun durchsatzIntervallMinuten(context: Context): Int = ablage(context).getInt(DURCHSATZ_MINUTEN, 60)
    fun durchsatzGroesseKb(context: Context): Int = ablage(context).getInt(DURCHSATZ_KB, 256)

    /**
     * Only the URL and the token count; an empty device name still passes.
     */
    fun istEingerichtet(context: Context): Boolean =
        serverUrl(context).isNotBlank() && token(context).isNotBlank()

    fun setzeAktiv(context: Context, aktiv: Boolean) =
        ablage(context).edit().putBoolean(AKTIV, aktiv).apply()

    fun setzeTakt(context: Context, sekunden: Int) =
        ablage(context).edit().putInt(TAKT, sekunden).apply()

    /** Übernimmt die Mess-Vorgaben des Servers. */
    fun uebernehmeServervorgaben(
        context: Context,
        zielUrl: String?,
        zielName: String?,
        takt: Int?,
        durchsatzAktiv: Boolean? = null,
        durchsatzMinuten: Int? = null,
        durchsatzKb: Int? = null
    ) {
        val speicher = ablage(context)
        val bearbeiten = speicher.edit()
        // Null or blank values are skipped, so the server cannot clear a stored target.
        if (!zielUrl.isNullOrBlank()) bearbeiten.putString(ZIEL_URL, zielUrl)
        if (!zielName.isNullOrBlank()) bearbeiten.putString(ZIEL_NAME, zielName)
        // Ein Benutzer-Takt geht vor: nur setzen, wenn noch keiner gewählt wurde.
        if (takt != null && takt > 0 && !speicher.contains(TAKT)) bearbeiten.putInt(TAKT, takt)
        // Null leaves the flag as it is, while false switches it off.
        if (durchsatzAktiv != null) bearbeiten.putBoolean(DURCHSATZ_AKTIV, durchsatzAktiv)
        if (durchsatzMinuten != null && durchsatzMinuten > 0) {
            bearbeiten.putInt(DURCHSATZ_MINUTEN, durchsatzMinuten)
        }
        if (durchsatzKb != null && durchsatzKb > 0) bearbeiten.putInt(DURCHSATZ_KB, durchsatzKb)
        // All accepted values are written together in this single edit.
        bearbeiten.apply()
    }

    /**
     * Trailing slashes are stripped, so an address ending in "//" is stored without them.
     */
    fun speichereKopplung(context: Context, serverUrl: String, token: String, name: String) {
        ablage(context).edit()
            .putString(SERVER, serverUrl.trimEnd('/'))
            .putString(TOKEN, token)
            .putString(NAME, name)
            .apply()
    }

    /**
     * This also removes the active flag and the interval, so istEingerichtet becomes false and the
     * getters return their defaults.
     */
    fun vergessen(context: Context) {
        ablage(context).edit().clear().apply()
    }

    /** Erzwingt HTTPS; unverschlüsseltes HTTP ist nur für lokale Adressen erlaubt. */
    fun pruefeUrl(url: String): String? {
        val sauber = url.trim()
        return when {
            sauber.isBlank() -> "Bitte die Serveradresse eintragen"
            sauber.startsWith("https://") -> null
            // The local exception is a substring test anywhere in the trimmed address.
            sauber.startsWith("http://") ->
                if (sauber.contains("10.0.2.2") || sauber.contains("localhost")) null
                else "Unverschlüsseltes http:// ist nur lokal erlaubt – bitte https:// verwenden"
            else -> "Die Adresse muss mit https:// beginnen"
        }
    }
}
