package io.valnevo.player

import android.content.Context

import io.valnevo.model.Smil
import io.valnevo.network.FileCache

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

object DefaultSmil {

    private const val SMIL_ASSET = "default.smil"
    
    private const val ASSETS_DIR = "smil"

    suspend fun load(context: Context): Smil? {
        // Asset copying and file reads block, so both run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            prepareContent(context)

            // Runs after prepareContent, so the default files are in place before loading. Copy
            // failures are only logged and do not stop this step.
            FileCache.loadSmil(context)
        }
    }

    fun prepareContent(context: Context) {
        // copy default local content first
        try {
            // The SMIL itself is skipped here because it is copied below under SMIL_FILENAME. A
            // null listing copies nothing.
            context.assets.list(ASSETS_DIR)?.filterNot {
                it == SMIL_ASSET
            }?.forEach { asset ->
                copyAsset(
                    context,
                    asset,
                    FileCache.getContentFile(context, asset)
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.e(ex, "copyDefaultSmilAssets")
        }

        // This is a separate try, so a failed content copy does not stop the SMIL copy.
        val smilFile = FileCache.getContentFile(context, FileCache.SMIL_FILENAME)
        try {
            // An existing file is never overwritten, so a stored SMIL is kept.
            if (!smilFile.exists()) {
                context.assets.open("$ASSETS_DIR/$SMIL_ASSET").use { inputStream ->
                    FileOutputStream(smilFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                Timber.d("Default smil copied into $smilFile")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.e(ex, "copyDefaultSmil")
            // A partial copy would be kept and loaded on every later start.
            smilFile.delete()
        }
    }

    private fun copyAsset(context: Context, asset: String, target: File) {
        // Existing files are kept, so a changed asset will not replace them.
        if (target.exists()) return

        try {
            context.assets.open("$ASSETS_DIR/$asset").use { inputStream ->
                FileOutputStream(target).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (ex: Exception) {
            // A partial copy is removed so a later start copies it again, and the other assets
            // are still copied.
            Timber.e(ex, "copyDefaultSmilAsset $asset")
            target.delete()
            return
        }
        Timber.d("Default smil asset $asset copied into $target")
    }
}
