package io.valnevo.render

import io.valnevo.render.gles.Drawable2d

/**
 * A prefab shape that sprites scale to their region's size.
 */
class ScaledDrawable2d(shape: Drawable2d.Prefab) : Drawable2d(shape)
