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
