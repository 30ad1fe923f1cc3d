/*
 * Gives the server's accent from a 2xx response body read up to LOOK_MAX; other statuses give
 * null.
 */
package com.galteno.app.core

import io.ktor.client.statement.HttpResponse

internal suspend fun PhoneApi.accentFor(response: HttpResponse): String? =
    if (response.status.value !in 200..299) null else ServerColours.accentOf(
        Canonical.parse(
            bounded(
                response, PhoneApi.LOOK_MAX
            )
        )
    )
