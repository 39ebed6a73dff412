/*
 * Checks the SMIL model against one full document: the values left after a round trip through
 * FileCache, the built-in playlist DefaultSmil gives on a fresh install and its replacement by a
 * stored one, and the duration and restart rules. Robolectric runs it with a plain Application, so
 * file storage has a context without the player's own application class.
 */
package io.valnevo.model

import android.app.Application
import io.valnevo.network.FileCache
import io.valnevo.parseSmil
import io.valnevo.player.DefaultSmil
import io.valnevo.player.getRestart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmilModelTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun smilSurvivesTheCacheWithItsValues() = runBlocking {
        // Saving and loading again means every value below is checked after the cache round trip,
        // not only after parsing.
        FileCache.saveSmil(app, parseSmil(FULL_SMIL))
        val smil = FileCache.loadSmil(app)!!

        val meta = smil.header.metas.single()
        // syncGroupIds is not among the values compared.
        assertEquals(listOf(true, 30, 20, "http://sync.test/", "g", "d1", true),
            listOf(meta.log, meta.screenshot, meta.restart, meta.syncServerUrl, meta.syncGroupName, meta.syncDeviceId, meta.collectLogs))
        val layout = smil.header.layout
        assertEquals(listOf(1920, 1080), listOf(layout.rootLayout.width, layout.rootLayout.height))
        // sync is compared as the text "true", and the second region, which has no sync, is
        // checked only by name.
        assertEquals("left 0 0 960 1080 true", layout.regions[0].let { "${it.name} ${it.left} ${it.top} ${it.width} ${it.height} ${it.sync}" })
        assertEquals("right", layout.regions[1].name)

        // single() fails the test unless the body holds exactly one element.
        val seq = smil.body.elements.single() as Seq
        assertEquals(listOf("s1", "2", "stop"), listOf(seq.id, seq.repeatCount, seq.end))
        // The destructuring expects the children in document order: prefetch, then par.
        val (prefetch, par) = seq.elements!!
        assertEquals("http://cdn.test/a.mp4", (prefetch as Prefetch).src)
        par as Par
        assertEquals("go", par.begin)
        val (img, video, web) = par.elements!!
        // "5s" gives 5 and syncId stays the text "7".
        assertEquals("i1 left 5 7", (img as Image).let { "${it.id} ${it.region} ${it.durationSec()} ${it.syncId}" })
        assertEquals("http://cdn.test/v.mp4 right", (video as Video).let { "${it.src} ${it.region}" })
        assertEquals("http://cdn.test/w.wgt 12", (web as Web).let { "${it.src} ${it.durationSec()}" })
    }

    @Test
    fun builtInPlaylistOnAFreshInstallAndAStoredOneKept() = runBlocking {
        // On a fresh install load returns the built-in playlist, whose single image's file must
        // already sit in the content cache under the last path segment of its src.
        val builtIn = DefaultSmil.load(app)!!
        val image = builtIn.body.elements.filterIsInstance<Seq>().single().elements!!.single() as Image
        assertTrue(FileCache.getContentFile(app, image.src!!.substringAfterLast('/')).isFile)
        assertEquals(image.region, builtIn.header.layout.regions.single().name)

        FileCache.saveSmil(app, parseSmil(FULL_SMIL))
        // Once FULL_SMIL is stored, load returns it instead, identified by its seq id s1.
        assertEquals("s1", DefaultSmil.load(app)!!.body.elements.single().id)
    }

    @Test
    fun durationAndRestartRules() {
        assertEquals(10, Image().apply { dur = "10s" }.durationSec())
        assertEquals(7, Image().apply { dur = "7" }.durationSec())
        // "1.5s" loses its s, and "1.5" is not an integer.
        assertThrows(NumberFormatException::class.java) { Image().apply { dur = "1.5s" }.durationSec() }

        assertEquals(20, parseSmil(FULL_SMIL).header.metas.getRestart())
        // Only the first meta counts: the first Meta() sets no restart, so the result is 15 and
        // the second meta's 40 is never read.
        assertEquals(15, listOf(Meta(), Meta().apply { restart = 40 }).getRestart())
        assertEquals(15, emptyList<Meta>().getRestart())
    }

    companion object {
        const val FULL_SMIL = """
<smil>
  <head>
    <meta log="true" screenshot="30" restart="20" syncServerUrl="http://sync.test/" syncGroupName="g"
          syncGroupIds="d1,d2" syncDeviceId="d1" collectLogs="true"/>
    <layout>
      <root-layout width="1920" height="1080"/>
      <region regionName="left" left="0" top="0" width="960" height="1080" sync="true"/>
      <region regionName="right" left="960" top="0" width="960" height="1080"/>
    </layout>
  </head>
  <body>
    <seq id="s1" repeatCount="2" end="stop">
      <prefetch src="http://cdn.test/a.mp4"/>
      <par begin="go">
        <img id="i1" src="http://cdn.test/i.png" region="left" dur="5s" syncId="7"/>
        <video src="http://cdn.test/v.mp4" region="right"/>
        <ref src="http://cdn.test/w.wgt" region="right" dur="12s"/>
      </par>
    </seq>
  </body>
</smil>"""
    }
}
