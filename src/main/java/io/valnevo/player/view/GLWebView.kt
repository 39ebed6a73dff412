/*
 * Runs a WebView that paints into an offscreen bitmap instead of the screen, so its pixels can be
 * read back as a Bitmap. updateLayout sizes the view and allocates the bitmap, draw renders each
 * frame into it, and captureWebView returns a copy at most once per drawn frame; all three share
 * one lock on the bitmap. The layer type follows a stored preference.
 */
package io.valnevo.player.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.doOnAttach
import androidx.core.view.doOnDetach
import io.valnevo.player.PlayerSettings
import java.util.concurrent.atomic.AtomicReference

@SuppressLint("SetJavaScriptEnabled")
class GLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

	enum class LoadStatus {
		LOADING, SUCCESS, ERROR
	}

	/**
	 * Set back to LOADING for each new URL; the client built by createWebViewClient receives this
	 * same reference.
	 */
	val loadStatus = AtomicReference(LoadStatus.LOADING)

	private var url: String? = null
	private val objectSync = Any()
	private var bitmap: Bitmap? = null

	/**
	 * Cleared by every draw and set by a capture, so a second capture of the same frame returns
	 * null.
	 */
	val isCaptured = AtomicReference(false)

	init {
		layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		settings.javaScriptEnabled = true
		settings.domStorageEnabled = true

		@Suppress("DEPRECATION")
		settings.allowFileAccess = true
		overScrollMode = OVER_SCROLL_NEVER

		val prefs = PlayerSettings.getPrefs(context)

		// Reapplies the layer type only when that preference key changes; registered on attach and
		// removed on detach.
		val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
			if (PlayerSettings.WebViewLayer.KEY == key) {
				setLayerType(PlayerSettings.WebViewLayer.get(sharedPreferences!!), null)
			}
		}

		setLayerType(PlayerSettings.WebViewLayer.get(prefs), null)
		doOnAttach {
			prefs.registerOnSharedPreferenceChangeListener(listener)
		}
		doOnDetach {
			prefs.unregisterOnSharedPreferenceChangeListener(listener)
		}

		webChromeClient = WebChromeClient()
		webViewClient = createWebViewClient(loadStatus)
	}

	fun updateLayout(width: Int, height: Int) {
		// An unchanged size keeps the current bitmap; otherwise a new one is allocated, e.g.
		// 1920x1080 ARGB_8888 takes 1920*1080*4 = 8,294,400 bytes.
		if (layoutParams.width == width && layoutParams.height == height) return
		layoutParams = FrameLayout.LayoutParams(width, height)
		synchronized(objectSync) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		}
	}

	override fun loadUrl(url: String) {
		// A repeat of the current URL neither reloads nor resets loadStatus.
		if (this.url != url) {
			loadStatus.set(LoadStatus.LOADING)
			this.url = url
			super.loadUrl(url)
		}
	}

	override fun draw(canvas: Canvas) {
		synchronized(objectSync) {
			isCaptured.set(false)
			// Needs the bitmap created by updateLayout; the page is rendered into it, not onto the
			// passed canvas.
			super.draw(Canvas(bitmap!!))
		}
	}

	fun captureWebView(): Bitmap? {
		return synchronized(objectSync) {
			if (bitmap != null && !isCaptured.get()) {
				isCaptured.set(true)
				bitmap!!.copy(bitmap!!.config!!, bitmap!!.isMutable)
			} else null
		}
	}
}
