package archi.linked.backstage.pull

import archi.linked.converter.core.cli.CliRunner
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/** What one run of the program printed, and its exit code. */
internal data class Run(val code: Int, val out: String, val err: String)

/** Runs the program as `main` does, capturing stdout and stderr. */
internal fun runApp(vararg args: String): Run {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true))
    System.setErr(PrintStream(err, true))
    try {
        val code = CliRunner.run(App(), arrayOf(*args))
        return Run(code, out.toString(), err.toString())
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
}

/** Writes [text] as a manifest named [name] in [dir]. */
internal fun manifest(dir: File, text: String, name: String = "sources.yaml"): File =
    File(dir, name).apply { writeText(text.trimIndent()) }

/** An HTTP server on loopback answering each request with [answer] of its raw path and PRIVATE-TOKEN. */
internal fun loopbackServer(answer: (path: String, token: String?) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (status, body) = answer(exchange.requestURI.rawPath, exchange.requestHeaders.getFirst("PRIVATE-TOKEN"))
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

internal val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

/** A files-API body holding [content] at [commit]. */
internal fun fileJson(content: String, commit: String, path: String = "catalog-info.yaml") =
    """{"file_path":"$path","encoding":"base64","content":"${Base64.getEncoder().encodeToString(content.toByteArray())}",""" +
        """"content_sha256":"sha-of-$path","last_commit_id":"$commit"}"""

/** A commit-detail body: committed 2026-01-02T03:04:05Z by Ann <ann@example.org>. */
internal const val COMMIT_JSON =
    """{"committed_date":"2026-01-02T03:04:05Z","author_name":"Ann","author_email":"ann@example.org"}"""
