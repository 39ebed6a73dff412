/*
 * Wraps a Ktor HttpClient, exposing it only within this module.
 */
package io.valnevo.network

import io.ktor.client.HttpClient

class HttpClientWrapper(internal val client: HttpClient)
