package io.valnevo

import android.app.Application
import android.os.Looper
import java.time.Duration
import io.valnevo.model.ClientIdentifiers
import io.valnevo.model.Smil
import io.valnevo.network.NetworkManager
import io.valnevo.network.SyncNetworkManager
import io.valnevo.network.createHttpClient
import io.valnevo.player.KioskActivity
import io.valnevo.player.SmilProvider
import io.valnevo.player.view.PlaylistRenderer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.simpleframework.xml.core.Persister

// Tests begin behind the signing check: they build what the Dagger modules and onCreate would.

val testIdentifiers = ClientIdentifiers("device-1", "6.6.0", "127", "maker", "model", "15", "clid-1")

fun networkManager(app: Application, host: String) = NetworkManager(app, createHttpClient(app, testIdentifiers), host)

fun parseSmil(xml: String): Smil = Persister().read(Smil::class.java, xml)

/** The activity as onCreate leaves it after the check, without running onCreate. */
fun kioskActivity(app: Application, host: String): KioskActivity =
    Robolectric.buildActivity(KioskActivity::class.java).get().apply {
        nm = networkManager(app, host)
        syncNetworkManager = SyncNetworkManager(app)
        smilProvider = SmilProvider()
        playlistRenderer = PlaylistRenderer(this)
    }

/** Runs the main looper, as Android's main thread would, until [done] holds. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    assertTrue("condition not met in $timeoutMs ms", done())
}
