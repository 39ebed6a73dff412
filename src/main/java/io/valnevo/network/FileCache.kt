/*
 * Keeps downloaded content under the app's files folder in "smil". It also keeps one Smil object
 * there, written as XML by the Simple XML Persister into SMIL_FILENAME. Temporary files are named
 * with a millisecond timestamp extension and kept under the cache folder. The listing leaves out
 * any file whose extension is all digits. saveSmil and loadSmil do their file work on
 * Dispatchers.IO and catch every exception: a failed save is only logged, and a failed load
 * returns null.
 */
package io.valnevo.network

import android.content.Context
import io.valnevo.model.Smil
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.simpleframework.xml.core.Persister
import timber.log.Timber

object FileCache {

    private val tempFileExtensionRegex = Regex("\\d+")

    const val WAIT_CODE_FILENAME = "waitcode.png"

    const val SMIL_FILENAME = "smil_local"

    /**
     * Overwrites any earlier cached Smil; callers are not told when writing fails.
     */
    suspend fun saveSmil(context: Context, smil: Smil) {
        val smilFilesDir = getSmilFilesDir(context)
        try {
            val cacheFile = File(smilFilesDir, SMIL_FILENAME)
            val persister = Persister()
            withContext(Dispatchers.IO) {
                persister.write(smil, cacheFile)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "saveSmilToCache")
        }
    }

    /**
     * A missing file and an unparsable file both give null, so callers cannot tell them apart.
     */
    suspend fun loadSmil(context: Context): Smil? {
        val cacheFile = File(getSmilFilesDir(context), SMIL_FILENAME)
        if (!cacheFile.exists()) {
            Timber.d("No cached smil file found")
            return null
        }
        return try {
            val persister = Persister()
            withContext(Dispatchers.IO) {
                // The whole file is read into a string so it can be logged before parsing.
                val smilText = InputStreamReader(FileInputStream(cacheFile)).use { it.readText() }
                Timber.d("Load smil from cache: \n %s", smilText)
                persister.read(Smil::class.java, smilText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "loadSmilFromCache")
            null
        }
    }

    /**
     * An unreadable folder gives an empty list.
     */
    fun listLoadedFilesNames(context: Context) = getSmilFilesDir(context)
        .listFiles { file -> file.isFile && !hasTempFilename(file) }
        ?.map { it.name }
        ?: emptyList()

    /**
     * Only builds the path; the file may not exist yet.
     */
    fun getContentFile(context: Context, filename: String) = File(getSmilFilesDir(context), filename)

    /**
     * For "logo.png" this gives something like "logo.png.1700000000000" inside cacheDir/smil/tmp.
     */
    fun getTmpFile(context: Context, filename: String) = File(getSmilFilesTmpDir(context), createTempFilename(filename))

    /**
     * Creates the folder when it is missing, so callers can write into the returned path directly.
     */
    internal fun getSmilFilesDir(context: Context) = File(context.filesDir, "smil")
        .apply {
            if (!exists()) {
                mkdirs()
            }
        }

    internal fun getSmilFilesTmpDir(context: Context) = File(context.cacheDir, "smil/tmp")
        .apply {
            if (!exists()) {
                mkdirs()
            }
        }

    // Temporary files carry a numeric timestamp as their extension
    private fun createTempFilename(name: String) = "$name.${System.currentTimeMillis()}"

    /**
     * The whole extension must be digits: "a.mp4" is kept in listings and "a.mp4.123" is left out;
     * smil_local itself is listed.
     */
    private fun hasTempFilename(file: File) = file.extension.matches(tempFileExtensionRegex)

}
