/*
 * Exercises the cosignDownload task against a local HTTP server whose responses depend on the
 * request path, and records each requested path in `requests`. Each test builds a project with
 * cosignProject, points installDir at dir/bin and runs cosignDownload. The /files/ responses echo
 * their own path, so the installed binary's text shows which URL was fetched in the end. Request
 * counts then show redirects, retries and skipped downloads. The server is stopped after each
 * test.
 */
package io.github.tordador.cosign

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CosignDownloadTaskTest {

    @TempDir
    lateinit var dir: File

    /**
     * Not cleared between runs inside one test, so later assertions count requests from every
     * earlier run as well.
     */
    private val requests = mutableListOf<String>()

    // /releases/... redirects to /files/..., which answers with its own path; /short/... cuts its body
    // short; anything else is a 500.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests += path
            when {
                path.startsWith("/releases/") -> {
                    // The Location is an absolute URL on the same server, so /releases/x leads the
                    // client to /files/x.
                    exchange.responseHeaders.add("Location", url(path.replace("/releases/", "/files/")))
                    exchange.sendResponseHeaders(302, -1)
                }
                path.startsWith("/files/") -> {
                    val body = path.toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                path.startsWith("/short/") -> {
                    // Announces 1000 bytes but writes only the path, so the client reaches end of
                    // stream before the declared length.
                    exchange.sendResponseHeaders(200, 1000)
                    exchange.responseBody.write(path.toByteArray())
                }
                else -> exchange.sendResponseHeaders(500, -1)
            }
            // Closing an exchange that wrote fewer bytes than it announced can throw, and
            // runCatching keeps that from escaping the handler.
            runCatching { exchange.close() }
        }
        start()
    }

    @AfterEach
    fun stopServer() = server.stop(0)

    private fun url(path: String): String = "http://127.0.0.1:${server.address.port}$path"

    private val binary get() = File(dir, "bin/${CosignDownloadTask.binaryName()}")

    /**
     * configure runs after installDir is set, so a test can change any other setting.
     */
    private fun download(configure: CosignExtension.() -> Unit) =
        cosignProject(dir) { installDir.set(File(dir, "bin")); configure() }.run("cosignDownload")

    @Test
    fun `a base URL gets the release path, follows a redirect and is fetched once`() {
        download { downloadUrl.set(url("/releases/")) }
        // A base URL gets the version and binary name appended: /releases/v3.1.3/<name> redirects
        // to /files/v3.1.3/<name>, whose body is that path.
        assertEquals("/files/v3.1.3/${CosignDownloadTask.binaryName()}", binary.readText())
        assertTrue(binary.canExecute())

        download { downloadUrl.set(url("/releases/")) }
        // The second run makes no further /files/ request, so the task does not fetch a binary
        // that is already installed.
        assertEquals(1, requests.count { it.startsWith("/files/") })
    }

    @Test
    fun `a direct URL is used as it is`() {
        download { downloadUrl.set(url("/files/my-cosign")) }
        assertEquals("/files/my-cosign", binary.readText())
    }

    @Test
    fun `an HTTP error or a body cut short fails after the retries and leaves no binary`() {
        val error = assertThrows(IllegalStateException::class.java) {
            download { downloadUrl.set(url("/broken")) }
        }
        assertTrue(error.message!!.contains("HTTP 500"), error.message)
        // Three requests for a single run show three attempts before the task gives up.
        assertEquals(3, requests.size)
        assertFalse(binary.exists())

        val short = assertThrows(IllegalStateException::class.java) { download { downloadUrl.set(url("/short/cosign")) } }
        assertTrue(short.message!!.startsWith("Download ended after"), short.message)
        // Counts are cumulative: the three earlier /broken requests plus three /short/cosign
        // attempts make six.
        assertEquals(6, requests.size)
        assertFalse(binary.exists())
    }

    @Test
    fun `cosignDownload is skipped when binaryPath is set`() {
        download { downloadUrl.set(url("/files/my-cosign")); binaryPath.set(File(dir, "my-cosign")) }
        // With binaryPath set, no request reaches the server at all.
        assertEquals(emptyList<String>(), requests)
    }
}
