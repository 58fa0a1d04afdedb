package de.valvitix.wifipilot

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OberflaecheTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private var gekoppelt = false

    @get:Rule
    val regeln: TestRule = RuleChain.outerRule { basis, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                val context = testumgebung()
                if (gekoppelt) Einstellungen.speichereKopplung(context, "http://localhost:1", "token", "Messhandy 1")
                basis.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun ungekoppeltZeigtEinrichtung() {
        compose.onNodeWithText("Mit dem Server koppeln").assertExists()
    }
}
