/*
 * Runs the Python chat stub on a free loopback port, optionally with a key, and keeps its stderr
 * in a temp file for log(). The init block then waits up to ten seconds for the port to accept
 * connections.
 */
package com.garritec.ask

import java.net.ServerSocket
import java.net.Socket

/** stubs/chat.py on a free port of 127.0.0.1, for the tests; its log is kept */
class Stub(key: String = "") : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val log = java.io.File.createTempFile("stub", ".log")
    private val p = ProcessBuilder(listOf("python3", "stubs/chat.py", "$port") + listOfNotNull(key.ifEmpty { null }))
        .redirectError(log).start()

    init {
        for (i in 1..100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(100) }
    }

    fun log(): String = log.readText()
    override fun close() { p.destroy() }
}
