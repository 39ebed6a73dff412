/*
 * Drives a GLES 2 surface whose render thread draws the current root layout at a paced rate.
 * Whenever the surface is created or resized or the layout is swapped, the next frame calls
 * regionRenderCreated and then skips 100 frames before drawing regions. setRootLayoutImpl swaps
 * the layout on the GL thread, releasing the old one, and waits up to 200 ms for that.
 */
package io.valnevo.player.view

import android.app.Activity
import android.opengl.GLES10
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.view.SurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.coroutines.resume
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import timber.log.Timber

class PlaylistRenderer(activity: Activity) {

	private val renderer = object : GLSurfaceView.Renderer {
		private var width = 0
		private var height = 0

		// Frames left to skip; at the 16 ms target, 100 frames is about 1.6 s.
		var skipFrame = 50

		// Fixed FPS
		private val FPS = 60

		// Maximum amount of time to wait in each frame
		private val MAX_FRAME_DURATION = 1000 / FPS

		// Last frame, initially set to zero
		private var previousFrameDuration = 0L

		override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
			Timber.d("PlaylistRenderer onSurfaceChanged width = $width height = $height")
			GLES20.glViewport(0, 0, width, height)
			this.width = width
			this.height = height
			isRegionChanged = true
		}

		override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
			Timber.d("PlaylistRenderer onSurfaceCreated width = $width height = $height")
			GLES10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
			isRegionChanged = true
		}

		override fun onDrawFrame(gl: GL10) = renderFixedFPS(gl) {
			if (isRegionChanged) {
				Timber.d("PlaylistRenderer onDrawFrame regionRenderCreated $rootLayout")
				rootLayout?.regionRenderCreated()
				isRegionChanged = false
				Timber.d("PlaylistRenderer onDrawFrame regionRenderCreated end $rootLayout")
				skipFrame = 100
			}

			if (skipFrame > 0) {
				skipFrame--
				return@renderFixedFPS
			}
			rootLayout?.onDrawLayout()
		}

		private fun renderFixedFPS(gl: GL10, renderFrame: (GL10) -> Unit) {
			val t = System.currentTimeMillis()

			// MAX_FRAME_DURATION is 1000/60 = 16 ms in integer math, and t is taken before the
			// sleep, so the stored duration includes it: with 10 ms renders, a frame after 0
			// sleeps 16 and stores 26, the next sleeps 0 and stores 10, the next sleeps 6.
			val dt = MAX_FRAME_DURATION - previousFrameDuration

			if (dt > 0) {
				Thread.sleep(dt)
			}

			renderFrame(gl)

			previousFrameDuration = System.currentTimeMillis() - t
		}
	}
	/**
	 * Both fields are written inside queueEvent or the renderer callbacks and read in onDrawFrame,
	 * so they are touched on the GL thread.
	 */
	internal var isRegionChanged = false
	internal var rootLayout: LayoutImpl? = null
	internal val glSurfaceView = GLSurfaceView(activity).apply {
		// The client version must be set before setRenderer, which starts the render thread.
		setEGLContextClientVersion(2)
		setRenderer(renderer)
	}

	val surfaceView: SurfaceView
		get() = glSurfaceView

	suspend fun setRootLayoutImpl(rootLayout: LayoutImpl) {
		val t = System.currentTimeMillis()
		try {
			withTimeout(200) {
				Timber.d("playlistRenderer.setRootLayoutImpl queued")
				suspendCancellableCoroutine<Unit> { continuation ->
					glSurfaceView.queueEvent {
						Timber.d("PlaylistRenderer setRootLayoutImpl before")
						this@PlaylistRenderer.rootLayout?.release()
						this@PlaylistRenderer.rootLayout = rootLayout
						isRegionChanged = true
						Timber.d("PlaylistRenderer setRootLayoutImpl after")
						continuation.resume(Unit)
					}
				}
				Timber.d("playlistRenderer.setRootLayoutImpl finished within ${System.currentTimeMillis() - t}ms")
			}
		} catch (e: TimeoutCancellationException) {
			Timber.d("playlistRenderer.setRootLayoutImpl timed out")
		}
	}

	fun pause() = glSurfaceView.onPause()
	fun resume() = glSurfaceView.onResume()
}
