/*
 * Adds zip helpers on File. unzip extracts an archive into a folder and skips entries that would
 * resolve outside it. zip packs one file into a sibling archive. The overloads write each listed
 * file as a top-level entry named after the file.
 */
package io.valnevo.network

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import timber.log.Timber

/**
 * With no target given, "/data/a/pack.zip" unpacks into "/data/a/pack".
 */
fun File.unzip(unzipLocationRoot: File? = null) {
    val rootFolder = unzipLocationRoot
        ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)

    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }

    ZipFile(this).use { zip ->
        zip
            .entries()
            .asSequence()
            .map {entry ->
                val outputFile = File(rootFolder.absolutePath + File.separator + entry.name)
                // The pair is destructured below into the entry and its target file.
                ZipIO(entry, outputFile)
            }
            // Skip entries that would resolve outside the target folder
            .filter { it.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
            .map {
                // Parents are created before directory entries are dropped, so a file deep in the
                // archive gets its folders here.
                it.output.parentFile?.let { parent ->
                    if (!parent.exists()) parent.mkdirs()
                }
                it
            }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, output) ->
                zip.getInputStream(entry).use { input ->
                    output.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
    }
}

fun File.zip(): File? {
    // For "logs.txt" the archive is "logs.txt.zip" in the same folder.
    val zipFile = File(parent, "$name.zip")
    // If that archive already exists, it is left untouched and null is returned.
    if (!zipFile.createNewFile()) {
        Timber.d("Не получилось создать файл $zipFile с архивом логов")
        return null
    }
    zip(zipFile, listOf(this))
    return zipFile
}

@Throws(IOException::class)
fun zip(outStream: ZipOutputStream, files: List<File>) {
    for (file in files) {
        // Only the bare file name is used, so two files with the same name would give duplicate
        // entries, which ZipOutputStream rejects.
        val ze = ZipEntry(file.name)
        outStream.putNextEntry(ze)
        BufferedInputStream(FileInputStream(file)).use { inputStream ->
            inputStream.copyTo(outStream)
        }
    }
}

@Throws(IOException::class)
fun zip(zipFile: File, files: List<File>) {
    // Closing the stream through use writes the archive's end records.
    ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
        zip(out, files)
    }
}
