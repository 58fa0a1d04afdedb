package de.valvitix.wifipilot

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.valvitix.wifipilot.ersatz.AndroidKeyStoreErsatz

/** Gemeinsamer Anfang jedes Tests: Schlüsselspeicher-Ersatz anmelden, Ablage und Zustand leeren. */
fun testumgebung(): Context {
    AndroidKeyStoreErsatz.anmelden()
    val context = ApplicationProvider.getApplicationContext<Context>()
    Einstellungen.vergessen(context)
    Zustand.leeren()
    return context
}

/** Eine Messung ohne erfasste Werte (Transport „keins“); Tests setzen die ihren mit copy(). */
fun leereMessung(ts: Long = System.currentTimeMillis()): Messung {
    val bauer = Messung::class.java.constructors.single()
    val werte = bauer.parameterTypes.mapIndexed { i, typ ->
        when {
            i == 1 -> "keins"
            typ == java.lang.Long.TYPE -> ts
            typ == java.lang.Boolean.TYPE -> false
            else -> null
        }
    }
    return bauer.newInstance(*werte.toTypedArray()) as Messung
}
