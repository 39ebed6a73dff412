/*
 * Unchecked wrapper for the exception behind a renderer freeze.
 */
package io.valnevo.player

internal class RestartOnRendererFreezeException(e: Exception) : RuntimeException(e)
