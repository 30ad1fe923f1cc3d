// Starts the stand-in pairing server for a run, prints a pairing link, and takes operator commands on stdin.
package com.galteno.stubs.server

import java.io.File

/**
 * `main [--port N] [--mail ADDRESS] [--tls FILE]`: serves on 127.0.0.1 and prints a link (with a mail check
 * when `--mail` is given). With `--tls`, the certificate is kept in FILE (PKCS12, password
 * [LocalTls.PASSWORD]) so another JVM can trust it through `-Djavax.net.ssl.trustStore=FILE`.
 * Commands, one a line: `link [mail]`, `confirm` (the last link), `close REASON`, `action TEXT`, `actions TEXT` (with 1h/24h/always),
 * `signin NN TEXT`, `switch TEXT`, `sent KIND TEXT`, `outcome ID`, `push`, `quit`.
 */
fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val tls = arg("--tls")?.let { LocalTls.at(File(it)) } ?: LocalTls.shared
    val server = PairingServer(port = arg("--port")?.toInt() ?: 0, tls = tls)
    var link = server.mintLink(arg("--mail"))
    println("org ${server.org} at ${server.baseUrl}")
    while (true) {
        // Without a console (stdin at its end) the server just keeps serving.
        val line = readlnOrNull()?.trim() ?: Thread.sleep(Long.MAX_VALUE).let { break }
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        try {
            when (word) {
                "link" -> link = server.mintLink(rest.ifEmpty { null })
                "confirm" -> server.confirm(link.pairingId)
                "close" -> server.closePairing(link.pairingId, rest)
                "action" -> println(server.raiseAction(listOf(rest)))
                "actions" -> println(server.raiseAction(listOf(rest), answers = listOf("1h", "24h", "always"), quick = true))
                "signin" -> println(server.raiseSignIn(listOf(rest.substringAfter(' ')), rest.substringBefore(' ')))
                "switch" -> println(server.raiseSwitch(listOf(rest)))
                "sent" -> println(server.raiseSent(rest.substringBefore(' '), listOf(rest.substringAfter(' '))))
                "outcome" -> println(server.outcome(rest))
                "push" -> println(server.pushToken())
                "quit" -> break
                "" -> {}
                else -> println("?")
            }
        } catch (e: Exception) {
            println("no: ${e.message}")
        }
    }
    server.close()
}
