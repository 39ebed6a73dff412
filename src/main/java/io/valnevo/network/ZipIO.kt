/*
 * Holds a zip entry together with a target file as one value.
 */
package io.valnevo.network

import java.io.File
import java.util.zip.ZipEntry

internal data class ZipIO(val entry: ZipEntry, val output: File)
