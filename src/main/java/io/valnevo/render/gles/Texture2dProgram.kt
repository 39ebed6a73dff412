/*
 * Compiles and links one GLES 2 program that samples an external OES texture, such as a
 * SurfaceTexture frame, and looks up its uniform and attribute locations at construction, so it
 * must be built on a thread with a current GL context. draw binds the program, texture, matrix and
 * vertex data, issues one triangle strip and unbinds all of it again; createTextureObject makes
 * textures of the matching external type, and release deletes the program.
 */
package io.valnevo.render.gles

import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * A GLES 2 program that draws an external (SurfaceTexture) texture onto a shape.
 */
class Texture2dProgram(programType: ProgramType) {

    enum class ProgramType { TEXTURE_EXT }

    private val program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT)
    private val mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix")
    private val halfTexelLoc = GLES20.glGetUniformLocation(program, "uHalfTexel")
    private val positionLoc = GLES20.glGetAttribLocation(program, "aPosition")
    private val textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord")
    /**
     * Stays 0,0 until setTexSize runs, which makes the shader's clamp span the whole 0..1 range.
     */
    private val halfTexel = floatArrayOf(0f, 0f)

    /**
     * Sampling keeps half a texel inside the edges, so a region never bleeds its neighbour's pixels.
     */
    fun setTexSize(width: Int, height: Int) {
        // For a 1920-pixel-wide texture this is 0.5/1920, about 0.00026, so s is held between the
        // centres of the first and last texels.
        halfTexel[0] = 0.5f / width
        halfTexel[1] = 0.5f / height
    }

    fun createTextureObject(): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // External OES textures accept only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    fun draw(mvpMatrix: FloatArray, drawable: Drawable2d, textureId: Int) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // transpose is false because android.opengl.Matrix arrays are column-major, as GLES
        // expects.
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0)
        GLES20.glUniform2fv(halfTexelLoc, 1, halfTexel, 0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        // Vertex data is read from the direct FloatBuffers in client memory, two floats per
        // vertex, eight bytes apart.
        GLES20.glVertexAttribPointer(positionLoc, Drawable2d.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
            Drawable2d.STRIDE, drawable.vertexArray)
        GLES20.glEnableVertexAttribArray(textureCoordLoc)
        GLES20.glVertexAttribPointer(textureCoordLoc, Drawable2d.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
            Drawable2d.STRIDE, drawable.texCoordArray)
        // FULL_RECTANGLE has four vertices, which the strip turns into two triangles covering the
        // shape.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(textureCoordLoc)
        // Binding 0 here and program 0 below leaves no texture or program bound for other drawing
        // code.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
    }

    fun release() {
        GLES20.glDeleteProgram(program)
    }

    private companion object {
        /**
         * aPosition gets only x and y from the buffer; GL fills z with 0 and w with 1.
         */
        const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = aTextureCoord;
            }
        """

        const val FRAGMENT_SHADER_EXT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform vec2 uHalfTexel;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, clamp(vTextureCoord, uHalfTexel, 1.0 - uHalfTexel));
            }
        """

        fun loadShader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            // trimIndent drops the raw string's first and last blank lines and its shared
            // indentation before compiling.
            GLES20.glShaderSource(shader, source.trimIndent())
            GLES20.glCompileShader(shader)
            return shader
        }

        fun createProgram(vertexSource: String, fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource))
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
            GLES20.glLinkProgram(program)
            return program
        }
    }
}
