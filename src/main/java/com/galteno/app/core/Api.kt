package com.galteno.app.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * The HTTP client the phone uses.
 *
 * Redirects are never followed, and an answer of any status is handed back to the caller instead of
 * being thrown (`expectSuccess = false`).
 */
fun phoneHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) {
    followRedirects = false
    // A 4xx or 5xx arrives as an ordinary response, so every caller has to check the status
    // itself.
    expectSuccess = false
}
