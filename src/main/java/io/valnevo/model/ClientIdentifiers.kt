package io.valnevo.model

/**
 * What the device tells the server about itself in every request's headers.
 */
data class ClientIdentifiers(
    val identification: String,
    val versionName: String,
    val versionCode: String,
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val clid: String,
)
