/*
 * Builds each server URL once by appending a fixed path to the host.
 */
package io.valnevo.network

/**
 * The player's server URLs under [host], e.g. "https://api.signage.example/".
 */
class SmilEndpoints(host: String) {
    /**
     * Trailing slashes are trimmed, so a host with or without them gives the same single-slash
     * URLs.
     */
    private val base = host.trimEnd('/')

    val PLAYLIST = "$base/playlist"
    val STATUS = "$base/status"
    val SCREENSHOT = "$base/screenshot"
    val CACHE_CONTENT = "$base/cachecontent"
    val REPORT_CACHE = "$base/report/cache"
    val REPORT_PLAYBACK = "$base/report/playback"
    val REPORT_LOGS = "$base/report/logs"
}
