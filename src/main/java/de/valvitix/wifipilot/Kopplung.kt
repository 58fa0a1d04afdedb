/*
 * Pairs the app with a server and later refreshes the settings that server hands out. koppeln
 * cleans up and checks the URL and code, then posts device details as JSON to the pair endpoint.
 * On success it stores URL, token and name through Einstellungen, then applies any settings block
 * in the answer. vorgabenAuffrischen runs only once Einstellungen reports setup. It reads the
 * status endpoint with the stored token and applies the same settings block. Both share one client
 * and block the calling thread for the whole request.
 */
package de.valvitix.wifipilot

import android.content.Context
import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Koppelt die App mit einem Server: die App sendet den Kopplungscode, der Server gibt
 * einen Token zurück und kann seine Vorgaben (Ziel, Takt, Durchsatz) mitliefern.
 *
 * Die Übernahme der Vorgaben und das Speichern macht Einstellungen.
 */
object Kopplung {

    /**
     * Fehler holds the server's "fehler" text, a fixed message or an exception message.
     */
    sealed interface Ergebnis {
        /** Erfolg: der Server trägt dieses Handy unter diesem Namen. */
        data class Erfolg(val name: String) : Ergebnis
        data class Fehler(val meldung: String) : Ergebnis
    }

    /**
     * One client for both calls; connecting and reading each give up after 20 seconds.
     */
    private val klient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    /** Koppelt gegen [serverUrlRoh] mit dem [codeRoh]. Bei Erfolg sind Token und Vorgaben gespeichert. */
    fun koppeln(context: Context, serverUrlRoh: String, codeRoh: String): Ergebnis {
        val serverUrl = serverUrlRoh.trim().trimEnd('/')
        // " ab12cd" becomes "AB12CD"; the six-character check counts only what is left after
        // trimming.
        val code = codeRoh.trim().uppercase()

        // A non-null message from pruefeUrl ends pairing before any network call.
        Einstellungen.pruefeUrl(serverUrl)?.let { return Ergebnis.Fehler(it) }
        if (code.length != 6) return Ergebnis.Fehler("Der Kopplungscode hat sechs Zeichen")

        val inhalt = JSONObject().apply {
            put("code", code)
            put("modell", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", Build.VERSION.RELEASE)
            put("appVersion", BuildConfig.VERSION_NAME)
        }
        val koerper = inhalt.toString()
        val anfrage = Request.Builder()
            .url("$serverUrl/api/v1/pair")
            .post(koerper.toRequestBody("application/json".toMediaType()))
            .build()

        // Any exception from the call, the body or storing becomes Fehler. The returns inside use
        // leave koppeln directly, and use still closes the response.
        return runCatching {
            klient.newCall(anfrage).execute().use { antwort ->
                val text = antwort.body?.string().orEmpty()
                // Parsing may fail without throwing, so a non-JSON error page still yields the
                // status-code message, for example "Der Server antwortet mit 502".
                val daten = runCatching { JSONObject(text) }.getOrNull()
                if (!antwort.isSuccessful) {
                    val meldung = daten?.optString("fehler")?.takeIf { it.isNotBlank() }
                    return Ergebnis.Fehler(meldung ?: "Der Server antwortet mit ${antwort.code}")
                }
                if (daten == null) {
                    return Ergebnis.Fehler("Der Server hat keine verwertbare Antwort geliefert")
                }
                val token = daten.optString("token")
                if (token.isBlank()) return Ergebnis.Fehler("Der Server hat keinen Token geliefert")
                val name = daten.optString("name").ifBlank { "Unbenannt" }

                // The pairing is stored before the settings are applied. If applying them throws,
                // koppeln returns Fehler while the stored token stays.
                Einstellungen.speichereKopplung(context, serverUrl, token, name)

                // Blank strings and numbers of zero or less are passed as null. durchsatzAktiv is
                // null only when the key is absent, so an explicit false still arrives.
                daten.optJSONObject("einstellungen")?.let { s ->
                    Einstellungen.uebernehmeServervorgaben(context,
                        s.optString("zielUrl").takeIf { it.isNotBlank() },
                        s.optString("zielName").takeIf { it.isNotBlank() },
                        s.optInt("taktSekunden").takeIf { it > 0 },
                        if (s.has("durchsatzAktiv")) s.optBoolean("durchsatzAktiv") else null,
                        s.optInt("durchsatzMinuten").takeIf { it > 0 },
                        s.optInt("durchsatzKb").takeIf { it > 0 })
                }
                Ergebnis.Erfolg(name)
            }
        }.getOrElse { Ergebnis.Fehler(it.message ?: "Der Server ist nicht erreichbar") }
    }

    /**
     * Frischt die vom Server vorgegebenen Einstellungen auf, OHNE den Token
     * anzutasten (nur ein Status-Lesezugriff). Lautlose No-Op, wenn nicht gekoppelt oder nicht erreichbar.
     */
    fun vorgabenAuffrischen(context: Context) {
        if (!Einstellungen.istEingerichtet(context)) return
        val url = Einstellungen.serverUrl(context)
        val anfrage = Request.Builder()
            .url("$url/api/v1/status")
            .header("Authorization", "Bearer ${Einstellungen.token(context)}")
            .get().build()
        runCatching {
            klient.newCall(anfrage).execute().use { antwort ->
                if (!antwort.isSuccessful) return
                // A body that is not JSON throws here and is swallowed by runCatching.
                val daten = JSONObject(antwort.body?.string().orEmpty())
                daten.optJSONObject("einstellungen")?.let { s ->
                    Einstellungen.uebernehmeServervorgaben(context,
                        s.optString("zielUrl").takeIf { it.isNotBlank() },
                        s.optString("zielName").takeIf { it.isNotBlank() },
                        s.optInt("taktSekunden").takeIf { it > 0 },
                        if (s.has("durchsatzAktiv")) s.optBoolean("durchsatzAktiv") else null,
                        s.optInt("durchsatzMinuten").takeIf { it > 0 },
                        s.optInt("durchsatzKb").takeIf { it > 0 })
                }
            }
        } // Fehler werden ignoriert, die bisherigen Vorgaben bleiben
    }
}
