/*
 * Exercises a single region render and the sprite geometry with native graphics. The layout is a
 * 160x90 root with one full-size region named main over a FrameLayout, and regionRenderCreated
 * must run before getRegionRender returns that region's render. run launches a suspend block on IO
 * and blocks until it completes. Web loads are ended by calling the web view client's callbacks by
 * hand. layout.release then removes the views and content.
 */
package io.valnevo.player.view

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import io.valnevo.idleUntil
import io.valnevo.model.Region
import io.valnevo.model.RootLayout
import io.valnevo.parseSmil
import io.valnevo.player.RegionRender
import io.valnevo.render.gles.Sprite2d
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = FrameLayout(activity)
    private val layout = LayoutImpl(content, parseSmil(
        """<smil><head><layout><root-layout width="160" height="90"/>
           <region regionName="main" left="0" top="0" width="160" height="90"/></layout></head>
           <body/></smil>""").header)
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns the finished job, so a caller can check how it ended.
     */
    private fun run(block: suspend () -> Unit) = scope.launch { block() }.also { job -> idleUntil { job.isCompleted } }

    @Test
    fun regionPlaysAnImageAndALoadedPage() {
        layout.regionRenderCreated()
        val render = layout.getRegionRender("main") as RegionRenderImpl
        val image = File(Files.createTempDirectory("img").toFile(), "red.png")
        // A 16x9 red PNG. Scaled into the 160x90 region, its centre pixel (80,45) must be red.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())

        run { render.playImage(image, 0) }
        assertEquals(RegionRender.Mode.IMAGE, render.mode)
        assertEquals(Color.RED, render.bufferBitmap!!.getPixel(80, 45))
        // A file that does not decode leaves the region as it was.
        val broken = File(image.parent, "broken.png").apply { writeText("not an image") }
        // The undecodable file ends playImage normally, and the buffer keeps the earlier red
        // image.
        assertFalse(run { render.playImage(broken, 0) }.isCancelled)
        assertEquals(Color.RED, render.bufferBitmap!!.getPixel(80, 45))

        // playWeb suspends until its page ends, so it is launched without waiting, which lets the
        // test end the load by hand.
        val failing = scope.launch { render.playWeb("http://127.0.0.1:9/missing.html", 0) }
        idleUntil { render.webContent != null }
        // A main-frame error makes playWeb give up, and the region stays in image mode.
        render.webContent!!.let { it.webViewClient.onReceivedError(it, mainFrame, null) }
        idleUntil { failing.isCompleted }
        assertEquals(RegionRender.Mode.IMAGE, render.mode)

        val loading = scope.launch { render.playWeb("file:///page.html", 0) }
        // Waits for LOADING first, so the finish call counts as the end of this load.
        idleUntil { render.webContent!!.loadStatus.get() == GLWebView.LoadStatus.LOADING }
        render.webContent!!.let { it.webViewClient.onPageFinished(it, "file:///page.html") }
        idleUntil { loading.isCompleted }
        assertEquals(RegionRender.Mode.WEB, render.mode)

        // A replaced layout gives up its web view.
        layout.release()
        // Release removes the region's views and drops its web view.
        idleUntil { content.childCount == 0 && render.webContent == null }
    }

    @Test
    fun videoEndsWhenThePlayerCannotPlayIt() {
        layout.regionRenderCreated()
        val render = layout.getRegionRender("main") as RegionRenderImpl
        // A file that cannot be played still switches the region to video mode. After release the
        // video content is dropped.
        run { render.playVideo(Uri.fromFile(File("/nonexistent/clip.mp4"))) }
        assertEquals(RegionRender.Mode.VIDEO, render.mode)
        layout.release()
        idleUntil { render.videoContent == null }
    }

    @Test
    fun spriteGeometryAndGlobalFallback() {
        val root = RootLayout().apply { width = 200; height = 100 }
        val region = Region().apply { left = 100; top = 0; width = 100; height = 50 }
        val landscape = createRegionSprite("LANDSCAPE", region, root, 1)
        // Scale is region size over root size: 100/200 and 50/100 give 0.5. The centre (150,25) of
        // the 200x100 root maps to 150/200*2-1 = 0.5 and 1-25/100*2 = 0.5.
        assertEquals(listOf(0.5f, 0.5f, 0.5f, 0.5f, 180f), landscape.geometry())
        val portrait = createRegionSprite("PORTRAIT", region, root, 1)
        // The same region in portrait gets other signs and a 270 degree angle.
        assertEquals(listOf(-0.5f, -0.5f, 0.5f, 0.5f, 270f), portrait.geometry())
        val full = createRegionSprite(null, Region().apply { width = 200; height = 100 }, root, 1)
        // A region that covers the whole root has scale 1 and is centred at 0,0.
        assertEquals(listOf(1f, 1f, 0f, 0f, 180f), full.geometry())

        // An unknown region name and a null name both fall back to the GLOBAL render.
        assertSame(layout.getRegionRender("GLOBAL"), layout.getRegionRender("unknown"))
        assertSame(layout.getRegionRender("GLOBAL"), layout.getRegionRender(null))
    }

    /**
     * Reads the sprite's private float fields by reflection, in the order the assertions list
     * them.
     */
    private fun Sprite2d.geometry() = listOf("scaleX", "scaleY", "posX", "posY", "angle")
        .map { javaClass.getDeclaredField(it).apply { isAccessible = true }.getFloat(this) }

    /**
     * Marked as a main-frame request, so the error counts as a failure of the page itself.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://127.0.0.1:9/missing.html")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
