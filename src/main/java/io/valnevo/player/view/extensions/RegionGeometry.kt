package io.valnevo.player.view.extensions

import io.valnevo.model.Region
import io.valnevo.model.RootLayout

// A region in the renderer's clip space, where the root layout spans -1 to 1 on both axes and y
// points up: its centre (normLeft, normTop) and its size as a share of the root layout, the scale
// of a shape that spans the whole clip space.

fun normLeft(region: Region, rootLayout: RootLayout): Float =
    2f * (region.left + region.width / 2f) / rootLayout.width - 1f

fun normTop(region: Region, rootLayout: RootLayout): Float =
    1f - 2f * (region.top + region.height / 2f) / rootLayout.height

fun normWidth(region: Region, rootLayout: RootLayout): Float = region.width.toFloat() / rootLayout.width

fun normHeight(region: Region, rootLayout: RootLayout): Float = region.height.toFloat() / rootLayout.height
