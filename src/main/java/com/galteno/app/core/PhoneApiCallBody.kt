/*
 * Turns a phone-API response into its body bytes or a PhoneApiError; each flag names the kind of
 * call, so a refusal sentence counts only for calls that can receive it.
 */
package com.galteno.app.core

import io.ktor.client.statement.HttpResponse

internal suspend fun PhoneApi.readCallBody(
    r: HttpResponse,
    numberAsked: Boolean,
    sentDeclined: Boolean,
    answerAsked: Boolean,
    answerBound: Boolean,
    approving: Boolean,
    waitingRead: Boolean,
): ByteArray {
    if (r.status.value == 401) throw PhoneApiError.Unauthorized()
    // The refusal body is read only for a flagged call answered 403 or 409; otherwise it stays
    // null and every sentence check below fails.
    val body =
        if ((numberAsked || sentDeclined || answerAsked || answerBound || approving || waitingRead) && (r.status.value == 403 || r.status.value == 409)) refusalError(r) else null
    // A refusal that carries a note means the answer has to be chosen again.
    val noted = body?.fields?.containsKey("note") == true
    if (numberAsked && r.status.value == 409 && body.says("that is not the number the sign-in page shows")) throw PhoneApiError.NotTheNumber()
    if (sentDeclined && r.status.value == 409 && body.says("this was confirmed already; it is too late to decline it here")) throw PhoneApiError.TooLate()
    if (answerAsked && noted) throw PhoneApiError.ChooseAgain(r.status.value)
    if (answerBound && r.status.value == 409 && (body?.get("error") == JStr("what this answer allows changed since it was shown (Policy & Custody's rules moved meanwhile); choose again") || noted)) throw PhoneApiError.ChooseAgain(
        r.status.value
    )
    if (approving && r.status.value == 409 && body.says("this approval cannot be confirmed; open the request again")) throw PhoneApiError.NotConfirmed()
    if ((approving || waitingRead) && r.status.value == 409 && body.says("this call is not waiting for an approval any more")) throw PhoneApiError.NotWaiting()
    // Reached when no specific refusal matched, e.g. a flagged 409 with another sentence becomes
    // Refused(409).
    if (r.status.value !in 200..299) throw PhoneApiError.Refused(r.status.value)
    return bounded(r, PhoneApi.MAX_ANSWER)
}

/**
 * Exact match: the body must hold only an error field with this sentence, so any extra field
 * fails.
 */
private fun JObj?.says(sentence: String): Boolean = this == JObj(mapOf("error" to JStr(sentence)))
