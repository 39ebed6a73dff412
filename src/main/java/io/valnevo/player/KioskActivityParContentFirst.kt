/*
 * Reports a match when s appears anywhere inside begin as a plain substring.
 */
package io.valnevo.player

internal fun parContentFirstMatches(begin: String, s: String): Boolean {
    return begin.contains(s)
}
