/*
 * Builds one region render per layout region plus a fallback named GLOBAL, keyed by name in
 * insertion order, and forwards surface creation, drawing and release to each of them in that
 * order.
 */
package io.valnevo.player.view

import android.view.ViewGroup
import io.valnevo.model.Head
import io.valnevo.model.Layout
import io.valnevo.model.Region
import io.valnevo.player.RegionRender
import java.util.Collections
import java.util.LinkedHashMap

class LayoutImpl(viewLayout: ViewGroup, val head: Head) {
	/**
	 * Iterating a synchronized map's values needs the map's own lock, which each loop below takes.
	 */
	private val regionRenders: MutableMap<String, RegionRender> = Collections.synchronizedMap(LinkedHashMap())
	private val layout: Layout = head.layout

	init {
		val rootLayout = this.layout.rootLayout
		val globalRegion = Region().apply {
			name = "GLOBAL"
		}
		regionRenders[globalRegion.name] = RegionRenderImpl(viewLayout, globalRegion, rootLayout, getOrientation())
		layout.regions.forEach {
			// A layout region named GLOBAL replaces the fallback entry.
			regionRenders[it.name] = RegionRenderImpl(viewLayout, it, rootLayout, getOrientation())
		}
	}

	fun regionRenderCreated() {
		synchronized(regionRenders) {
			regionRenders.values.forEach {
				it.surfaceCreated()
			}
		}
	}

	fun getRegionRender(name: String?): RegionRender {
		// Null or unknown names fall back to the GLOBAL render.
		return if (regionRenders.containsKey(name))
			regionRenders[name]!!
		else regionRenders["GLOBAL"]!!
	}

	private fun getOrientation(): String? {
		// The first meta with a non-null orientation wins.
		for (meta in head.metas) {
			if (meta.orientation != null) return meta.orientation
		}
		return null
	}

	fun onDrawLayout() {
		synchronized(regionRenders) {
			regionRenders.values.forEach {
				it.draw()
			}
		}
	}

	fun release() {
		synchronized(regionRenders) {
			regionRenders.values.forEach {
				it.release()
			}
		}
	}
}
