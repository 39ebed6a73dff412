package io.valnevo.network

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormPart
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.streams.asInput

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale

private val PLAYLIST_TIMESTAMP_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

/**
 * Returns true only for a 2xx status. Exceptions thrown by the request itself propagate to the
 * caller.
 */
suspend fun HttpClient.reportFileLog(urlString: String, zippedLog: File): Boolean {
    val response = post(urlString) {
        setBody(
            MultiPartFormDataContent(
                formData {
                    // One key is shared by the plain name part and the file content part, so the
                    // server receives two parts under "file".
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
