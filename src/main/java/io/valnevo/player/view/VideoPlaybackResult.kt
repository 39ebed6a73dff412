/*
 * Defines three fixed outcomes for video playback: success, error or timeout.
 */
package io.valnevo.player.view

enum class VideoPlaybackResult {
    SUCCESS,
    ERROR,
    TIMEOUT
}
