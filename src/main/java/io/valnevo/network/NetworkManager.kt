/*
 * Fetches playlist media, widget packages and the SMIL playlist from the host's endpoints into a
 * local cache, and reports status, screenshots, cache lists, playback logs and log archives back
 * to the host. Cached files sit in the SMIL files directory, each named after the last path
 * segment of its URL. getContentUri and getWebWGT look there first and fall back to getContent,
 * which downloads through downloadIntoFile and unpacks .wgt packages. Each download goes to a
 * temporary file, is checked against Content-Length and is then renamed into place. Most public
 * methods catch exceptions, log them with Timber and return null or false.
 */
package io.valnevo.network

import android.app.Application
import android.net.Uri
import com.google.gson.Gson
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.head
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.core.buildPacket
import io.ktor.utils.io.core.writeFully
import io.valnevo.model.ContentElement
import io.valnevo.model.Smil
import io.valnevo.model.SmilCacheContent
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.simpleframework.xml.core.Persister
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.utils.io.streams.asInput
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale

class NetworkManager(
    private val context: Application,
    clientWrapper: HttpClientWrapper,
    host: String) {
    /**
     * Every endpoint URL used below (PLAYLIST, STATUS, SCREENSHOT and the report URLs) comes from
     * the host passed to the constructor.
     */
    private val urlEndpoint = SmilEndpoints(host)
    /**
     * Gson serialises this to JSON in sendStatus, and by Gson's default it leaves out reason and
     * errorMessage while they are null.
     */
    data class Status(val status: String,val reason:String?=null, var errorMessage:String?=null)
    /**
     * deleteContentExceptFor keeps these names whatever keep-set it is given; "smil_net" is the
     * name downloadSmil writes the playlist under.
     */
    val DEFAULT_SAFTY_FILE = listOf(FileCache.SMIL_FILENAME,"smil_net","holderimage.jpg","progress.mp4",FileCache.WAIT_CODE_FILENAME)

    private val gson = Gson() // Create a Gson instance

    /**
     * Files are keyed only by their URL's last path segment, so two URLs that end in the same
     * segment share one cached file.
     */
    private val smilDirectory = FileCache.getSmilFilesDir(context)
    private  val client = clientWrapper.client

    /**
     * Sends a HEAD request for the playlist and parses its Last-Modified header. It returns null
     * on a non-2xx status, a missing header, or any exception, including a date that does not
     * parse.
     */
    suspend fun getSmilTimestamp(): Date? {
        val tag = "smilUpdater"
        try {
            val url = urlEndpoint.PLAYLIST
            val response = client.head(url)

            if (response.status.isSuccess()) {
                val lastModified = response.headers["Last-Modified"]
                lastModified?.let {
                    return PLAYLIST_TIMESTAMP_FORMAT.parse(lastModified)
                }
            }

            return null
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return null
    }

    /**
     * Returns the stream URL itself for .m3u8, index.html for an unpacked .wgt, and otherwise the
     * cached file. Passing fromCache = false forces a new download even when the file exists. It
     * returns null if the download or the unpacking fails.
     */
    suspend fun getContent(url: String, fromCache: Boolean = true): Uri? {

        Timber.d("Successful1 statrt response! $url")

        val urlHex = url.toHttpUrl().pathSegments.last()
        Timber.d("getContent urlHex(%s)", urlHex)
        val tag = "getContent"
        val file = File(smilDirectory, urlHex)

        try {
            if (urlHex.endsWith(".m3u8")) {
                // HLS streams are played from the URL directly, not downloaded.
                return Uri.parse(url)
            }
            if (!fromCache || !file.exists()) {
                // Secure the URL contents in a local File.
                downloadIntoFile(url, urlHex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
            return null
        }

        try {
            var target = file
            // The package is unpacked on every call into a sibling folder named without the
            // extension, so "w1.wgt" resolves to "w1/index.html".
            if (file.path.endsWith(".wgt")) {
                val exDir = File(smilDirectory, file.nameWithoutExtension)
                file.unzip(exDir)
                target = File(exDir, "index.html")
            }

            return Uri.fromFile(target)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return null
    }
    /**
     * Only IOException is retried, so other exceptions, such as coroutine cancellation, leave at
     * once. The return inside repeat exits this function on the first success. With maxRetries = 3
     * the waits are 2000 ms after the first failure and 4000 ms after the second, with no wait
     * after the third, and then the last error is thrown. With maxRetries of 0 nothing is
     * attempted, and the !! throws NullPointerException.
     */
    private suspend fun downloadIntoFile(
        sourceUrl: String,
        targetFilename: String,
        maxRetries: Int = 3
    ): File {
        val targetFile = File(smilDirectory, targetFilename)
        // Every attempt reuses the same temporary path, and each new FileOutputStream truncates
        // what an earlier attempt left there.
        val tmpFile = FileCache.getTmpFile(context, targetFilename)
        
        var lastException: IOException? = null
        
        repeat(maxRetries) { attempt ->
            try {
                return downloadIntoFileAttempt(sourceUrl, targetFilename, targetFile, tmpFile)
            } catch (e: IOException) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    val delayMs = 2000L * (attempt + 1) // linear backoff: 2s, 4s, ...
                    Timber.w("download_file_retry: filename=$targetFilename, " +
                            "attempt=${attempt + 1}/$maxRetries, retrying in ${delayMs}ms, error=${e.message}")
                    delay(delayMs)
                }
            }
        }
        
        // All retries failed, throw the last exception
        throw lastException!!
    }
    
    private suspend fun downloadIntoFileAttempt(
        sourceUrl: String,
        urlHex: String,
        targetFile: File,
        tmpFile: File
    ): File {

        // execute keeps the response open only inside this block, so the body has to be read
        // completely here, before the block returns.
        val result = client.prepareGet(sourceUrl).execute { response ->
            if (!response.status.isSuccess()) {
                val errorMsg = "HTTP error ${response.status.value} for $urlHex: ${response.status.description}"
                Timber.w("download_file_error: filename=$urlHex, error=http_error, " +
                        "status_code=${response.status}, url=${sourceUrl.take(200)}")
                // Throwing IOException rather than another type makes downloadIntoFile retry HTTP
                // error statuses as well.
                throw IOException(errorMsg)
            }

            // Get expected file size from Content-Length header
            val expectedSize = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
            
            // Download content
            val channel: ByteReadChannel = response.bodyAsChannel()
            val buffer = ByteArray(4096)
            var totalBytesRead = 0
            // use flushes and closes the buffered stream before tmpFile.length() is read, so that
            // length counts every byte written.
            FileOutputStream(tmpFile).buffered().use { out ->
                do {
                    // Reads continue until readAvailable returns a negative count at the end of
                    // the body; a read of zero bytes writes nothing.
                    val currentRead = channel.readAvailable(buffer, 0, buffer.size)
                    if (currentRead > 0) {
                        totalBytesRead += currentRead
                        out.write(buffer, 0, currentRead)
                    }
                } while (currentRead >= 0)
            }

            // Validate file size if Content-Length was provided
            if (expectedSize != null) {
                val actualSize = tmpFile.length()
                // For example, with 1000 expected and 900 on disk the difference is 100. The
                // temporary file is deleted and the IOException sends control back to the retry
                // loop.
                if (actualSize != expectedSize) {
                    tmpFile.delete() // Clean up corrupted file
                    val errorMsg = "File size mismatch for $urlHex: expected $expectedSize bytes, got $actualSize bytes (difference: ${expectedSize - actualSize} bytes)"
                    Timber.w("download_file_error: filename=$urlHex, error=size_mismatch, " +
                            "expected_size=$expectedSize, actual_size=$actualSize, " +
                            "url=${sourceUrl.take(200)}")
                    throw IOException(errorMsg)
                } else {
                    Timber.d("urlHex(%s) File size matches Content-Length: %d bytes", urlHex, actualSize)
                }
            }

            // Move the completed download into place.
            tmpFile.renameTo(targetFile)
        }
        return targetFile
    }

    /**
     * The keep-set is DEFAULT_SAFTY_FILE plus the last path segment of each URL, and it is matched
     * only against top-level names. Removal uses File.delete, which leaves a non-empty directory,
     * such as an unpacked widget folder, in place. A malformed URL in the set throws, because this
     * method has no try.
     */
    fun deleteContentExceptFor(contentUrlsToKeep: Set<String>) {

        val hashesToKeep = DEFAULT_SAFTY_FILE.plus(
            contentUrlsToKeep.map { key ->
                key.toHttpUrl().pathSegments.last()
            }
        )

        FileCache.getSmilFilesDir(context).listFiles { _, filename ->
            filename !in hashesToKeep
        }?.forEach {
            Timber.d("delete Content ${it.absoluteFile}")
            it.delete()
        }

        // Every entry of the temporary directory is removed recursively, whatever the keep-set
        // holds.
        val files = FileCache.getSmilFilesTmpDir(context).listFiles()
        files?.forEach {
            Timber.d("delete TmpFiles ${it.absoluteFile}")
            it.deleteRecursively()
        }// leftover temporary files
    }


    suspend fun getContentUri(element: ContentElement): Uri? {

        // A null src throws NullPointerException here.
        val contentUrl = element.src!!
        val urlHex = contentUrl.toHttpUrl().pathSegments.last()
        val file = File(smilDirectory, urlHex)

        Timber.d("Successful file = $file  ${file.exists()} $contentUrl")
        // When the file already exists, this returns the cached file directly without going
        // through getContent, except for a .wgt, which getContent unpacks to its index.html. For a
        // .m3u8 it is a local file instead of the stream URL.
        if (file.exists() && !urlHex.endsWith(".wgt")) {
            // Already cached locally.
            return Uri.fromFile(file)
        }

        Timber.d("Successful BOOO file = $file ${file.exists()} $contentUrl")
        return getContent(contentUrl)
    }


    /**
     * Returns the URL unchanged when it is not a .wgt, and otherwise the absolute path of the
     * unpacked index.html. The download and unpacking run only when that index file is missing,
     * not when the .wgt itself is missing.
     */
    suspend fun getWebWGT(url: String) : String {
        Timber.d("getWebWGT started")
        val urlHex = url.toHttpUrl().pathSegments.last()
        val file = File(smilDirectory, urlHex)
        val fileFolder = File(smilDirectory, file.nameWithoutExtension)
        val fileIndex = File(fileFolder, "index.html")

        if (!urlHex.endsWith(".wgt")) {
            Timber.d("getWebWGT returning url")
            return url
        } else {
            Timber.d("getWebWGT is widget")
            if(!fileIndex.exists() ) {
                Timber.d("getWebWGT getting content")
                // A failed download or unzip is thrown, so no missing index is handed on.
                getContent(url) ?: throw IOException("Widget $url could not be downloaded or unpacked")
            }
            Timber.d("getWebWGT returning widget path")
            return fileIndex.absolutePath
        }
    }

    /**
     * Always downloads a fresh playlist into "smil_net", with no cache check, and parses it with a
     * Simple XML Persister. It returns null when every retry fails or when parsing fails.
     */
    suspend fun downloadSmil(): Smil? {
        val tag = "loadOnlyNetSmil"
        try {
            val url = urlEndpoint.PLAYLIST
            val file = downloadIntoFile(url, "smil_net")
            val serializedSmil = InputStreamReader(file.inputStream()).use { it.readText() }
            return Persister().read(Smil::class.java, serializedSmil)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return null
    }

    /**
     * Errors are logged and swallowed, and only a 2xx reply is logged, so callers get no signal of
     * failure.
     */
    suspend fun sendStatus(status:  Status) {
        val tag = "tryCatch"
        try {
            Timber.d("NetworkService sendStatus")
            val url = urlEndpoint.STATUS

            val json = gson.toJson(status)
            val response = client.post(url){
                header(HttpHeaders.ContentType, ContentType.Application.Json)
                setBody(json)
            }

            if (response.status.isSuccess()) {
                Timber.d("NetworkService makeRequest sendStatus ${response.status.value}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
    }

    /**
     * The form holds a text part keyed "file" with the value "screen.jpg" and a binary part under
     * the same key with filename image.jpg. Its bytes are wrapped in a packet built from the
     * array.
     */
    suspend fun sendScreen(screenByteArray: ByteArray) {
        val tag = "tryCatch"
        try {
            Timber.d("NetworkService sendScreen ${screenByteArray.size}")
            val url = urlEndpoint.SCREENSHOT
            val response = client.submitFormWithBinaryData(
                url = url,
                formData = formData {
                    append(FormPart("file", "screen.jpg"))
                    appendInput("file", Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=image.jpg")
                    }) {
                        buildPacket { writeFully(screenByteArray) }
                    }
                }
            ){
                method = HttpMethod.Post
            }

            if (response.status.isSuccess()) {
                Timber.d("NetworkService makeRequest sendScreen ${response.status.value}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
    }
    /**
     * Downloads into "cachecontent" and returns null if the file is empty or does not look like
     * XML. Otherwise it returns the content parsed into SmilCacheContent.
     */
    suspend fun downloadSmilCacheContent(): SmilCacheContent? {
        val tag = "downloadSmilCacheContent"
        try {
            val url = urlEndpoint.CACHE_CONTENT
            val file = downloadIntoFile(url, "cachecontent")

            // Загружаем содержимое файла в строку
            val content = if (file.exists() && file.length() > 0) {
                InputStreamReader(file.inputStream()).use { it.readText() }
            } else {
                return null
            }

            // Проверяем, похоже ли содержимое на XML (начинается ли с "<" и не состоит ли только из пробелов)
            if (!content.trim().isNotEmpty() || !content.trimStart().startsWith("<")) {
                Timber.e("SMIL-файл пустой или не похож на XML: ${content.take(100)}") // Логируем первые 100 символов для отладки
                return null
            }

            return Persister().read(SmilCacheContent::class.java, content)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return null
    }

    /**
     * Sends the cached file names in one "cachedFiles" header, comma-joined, such as
     * "a.mp4,b.jpg". It returns false on a non-2xx status or any exception.
     */
    suspend fun reportCachedFiles(): Boolean {
        val tag = "reportCachedFiles"
        try {
            val cachedFiles = FileCache.listLoadedFilesNames(context)
            val url = urlEndpoint.REPORT_CACHE
            val response = client.post(url){
                header("cachedFiles", cachedFiles.joinToString(","))
            }
            return response.status.isSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        return false
    }

    /**
     * Sends the played-files log to the server and, on HTTP 2xx, drains
     * exactly those entries. Returns true when the send succeeded.
     */
    suspend fun reportPlayback(): Boolean {
        val tag = "reportPlayback"
        // The list is captured once, so the drain further down receives the same entries that were
        // serialised into the request body.
        val log = PlaybackLog.getPlayedFiles()
        var sent = false
        try {
            val json = gson.toJson(log)
            val url = urlEndpoint.REPORT_PLAYBACK
            val response = client.post(url){
                header(HttpHeaders.ContentType, ContentType.Application.Json)
                setBody(json)
            }
            sent = response.status.isSuccess()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }
        if (sent) {
            // Drain only the entries that were sent.
            PlaybackLog.drainEntries(log)
        }
        return sent
    }

    /**
     * Delegates to the HttpClient extension below and turns any exception it throws into false.
     */
    suspend fun reportFileLog(zippedLog: File): Boolean {
        val tag = "reportFileLog"
        var answer = false
        try {
            Timber.d("sending logs to server (" + zippedLog + ") " + zippedLog.isFile)
            val url = urlEndpoint.REPORT_LOGS
            answer = client.reportFileLog(url, zippedLog)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, tag)
        }

        return answer
    }
}

/**
 * The pattern follows the HTTP-date layout, and Locale.US lets English day and month names parse
 * whatever the device locale.
 */
private val PLAYLIST_TIMESTAMP_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

/**
 * Posts a multipart form with a text part and a file part that share the key "file". The file part
 * opens a FileInputStream on zippedLog for its body. Exceptions are not caught here, and the
 * result is true only for a 2xx status.
 */
suspend fun HttpClient.reportFileLog(urlString: String, zippedLog: File): Boolean {
    val response = post(urlString) {
        setBody(
            MultiPartFormDataContent(
                formData {
                    val fileKey = "file"
                    append(
                        FormPart(
                            key = fileKey,
                            value = zippedLog.name
                        )
                    )

                    appendInput(
                        key = fileKey,
                        headers = Headers.build {
                            append(HttpHeaders.ContentDisposition, "filename=" + zippedLog.name)
                        }
                    ) { FileInputStream(zippedLog).asInput() }
                }
            )
        )
    }

    return response.status.isSuccess()
}
