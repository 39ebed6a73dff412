package io.valnevo.render.gles

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * The vertices and texture coordinates of a shape, drawn as a triangle strip.
 */
open class Drawable2d(shape: Prefab) {

    enum class Prefab(val vertices: FloatArray, val texCoords: FloatArray) {
        /**
         * The whole clip space, -1 to 1 on both axes. A SurfaceTexture holds its top row at t = 0,
         * so the image shows turned by 180 degrees until a sprite rotates it back (LANDSCAPE).
         */
        FULL_RECTANGLE(
            floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
            floatArrayOf(1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f)
        )
    }

    val vertexArray: FloatBuffer = shape.vertices.toFloatBuffer()
    val texCoordArray: FloatBuffer = shape.texCoords.toFloatBuffer()
    val vertexCount = shape.vertices.size / COORDS_PER_VERTEX

    companion object {
        const val COORDS_PER_VERTEX = 2
        const val STRIDE = COORDS_PER_VERTEX * Float.SIZE_BYTES

        private fun FloatArray.toFloatBuffer(): FloatBuffer =
            ByteBuffer.allocateDirect(size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(this).apply { position(0) }
    }
}
