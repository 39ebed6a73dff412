/*
 * Launches the app's launcher activity with lazy application loading, then expects the start to be
 * refused with IllegalStateException "Application invalid". After the refusal it reads the SETTING
 * preferences, which shows that the client identifiers were stored before the check failed.
 */
package io.valnevo.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog

/**
 * The start as Android does it: Robolectric creates the manifest's Application, then launches the
 * launcher activity. The README runs this test as the app's start; it prints what happens.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {

    @Test
    fun startEndsInTheSigningCheckRefusal() {
        // Sends the app's log output to stdout, next to the printed steps.
        ShadowLog.stream = System.out
        println("Starting PhygitalPlayerApplication and KioskActivity from the manifest")
        val refusal = assertThrows(IllegalStateException::class.java) {
            // setup runs the activity through create, start and resume. The refusal is thrown
            // during these steps.
            Robolectric.buildActivity(KioskActivity::class.java).setup()
        }
        println("Start refused: ${refusal.message}")
        assertEquals("Application invalid", refusal.message)

        // With lazy loading, the application exists only once the activity build has asked for it.
        val app = RuntimeEnvironment.application as PhygitalPlayerApplication
        val prefs = app.getSharedPreferences("SETTING", Context.MODE_PRIVATE)
        println("Client identifiers stored: identification=${prefs.getString("identification", null)} clid=${prefs.getString("clid", null)}")
        assertTrue(prefs.contains("identification"))
        assertEquals("00000000-0000-0000-0000-000000000000", prefs.getString("clid", null))
        // The stored identification matches the one the application holds in memory.
        assertEquals(app.clientIdentifiers.identification, prefs.getString("identification", null))
    }
}
