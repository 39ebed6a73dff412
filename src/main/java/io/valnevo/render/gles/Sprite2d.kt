/*
 * Keeps placement and texture as plain fields; draw rebuilds the model matrix from them each call
 * and passes projection times model to Texture2dProgram, so setters apply at the next draw.
 */
package io.valnevo.render.gles

import android.opengl.Matrix

/**
 * A textured shape placed by a scale, a rotation about its centre and a position, in that order.
 */
class Sprite2d(private val drawable: Drawable2d) {
    private var scaleX = 1f
    private var scaleY = 1f
    private var angle = 0f
    private var posX = 0f
    private var posY = 0f
    private var textureId = -1

    private val modelMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    fun setScale(x: Float, y: Float) {
        scaleX = x
        scaleY = y
    }

    fun setRotation(angle: Float) {
        this.angle = angle
    }

    fun setPosition(x: Float, y: Float) {
        posX = x
        posY = y
    }

    fun setTexture(textureId: Int) {
        this.textureId = textureId
    }

    fun draw(program: Texture2dProgram, projectionMatrix: FloatArray) {
        Matrix.setIdentityM(modelMatrix, 0)
        // android.opengl.Matrix multiplies each step on the right, so vertices are scaled first,
        // then rotated, then moved: a region 960 wide at left 0 on a 1920 root has x scale 0.5,
        // turning -1..1 into -0.5..0.5, and x position -0.5, ending at -1..0.
        Matrix.translateM(modelMatrix, 0, posX, posY, 0f)
        Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f)
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1f)
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0)
        program.draw(mvpMatrix, drawable, textureId)
    }
}
