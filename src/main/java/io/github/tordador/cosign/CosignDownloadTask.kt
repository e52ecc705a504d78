package io.github.tordador.cosign

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Downloads the cosign binary for the current platform.
 *
 * - Idempotency is enforced via a manual up-to-date check on the binary
 *   itself: if it already exists in [installDir], nothing is downloaded.
 * - If a custom [downloadUrl] is configured:
 *   - If it points directly to the `cosign` binary (ends with `cosign` or
 *     contains `cosign-`), it is used as-is as the download URL.
 *   - Otherwise it is treated as a base URL and the standard path
 *     `<url>/v<VERSION>/cosign-<OS>-<ARCH>` is appended.
 * - Without a custom URL, the official Sigstore release URL is used.
 * - Downloads retry up to 3 times with incremental backoff (2 s, 4 s).
 */
@DisableCachingByDefault(because = "Uses persistent install directory with manual up-to-date check")
abstract class CosignDownloadTask @Inject constructor(
    private val execOps: ExecOperations
) : DefaultTask() {

    @get:Input
    abstract val version: Property<String>

    @get:Input
    @get:Optional
    abstract val downloadUrl: Property<String>

    @get:OutputDirectory
    abstract val installDir: DirectoryProperty

    @TaskAction
    fun download() {
        val ver = version.get()
        val dir = installDir.get().asFile
        val binary = File(dir, binaryName())

        // Manual up-to-date check — skip download if binary already exists
        if (binary.exists()) {
            logger.lifecycle("Cosign $ver already present at ${binary.absolutePath}")
            return
        }

        dir.mkdirs()

        val url = resolveDownloadUrl(ver)

        logger.lifecycle("Downloading Cosign $ver from $url")
        // Written under another name and moved into place only once complete, so that a failed
        // or interrupted download is never taken for the binary by the check above
        val partial = File(dir, "${binary.name}.part")
        downloadWithRetry(url, partial, maxRetries = 3)

        if (!isWindows()) {
            partial.setExecutable(true)
        }
        Files.move(partial.toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING)

        logger.lifecycle("Cosign installed to ${binary.absolutePath}")
    }

    private fun resolveDownloadUrl(version: String): String {
        val customUrl = downloadUrl.orNull
        if (customUrl != null) {
            if (customUrl.endsWith("cosign") || customUrl.contains("cosign-")) {
                // Looks like a direct file URL — use as-is
                return customUrl
            }
            // Treat as a base URL — append the standard cosign path
            val base = customUrl.trimEnd('/')
            return "$base/v$version/${binaryFileName()}"
        }
        return "https://github.com/sigstore/cosign/releases/download/v$version/${binaryFileName()}"
    }

    private fun binaryFileName(): String {
        val os = detectOs()
        val arch = detectArch()
        return if (isWindows()) "cosign-$os-$arch.exe" else "cosign-$os-$arch"
    }

    private fun downloadWithRetry(url: String, dest: File, maxRetries: Int) {
        var lastException: Exception? = null
        repeat(maxRetries) { attempt ->
            try {
                downloadFollowingRedirects(url, dest)
                return
            } catch (e: Exception) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    val delay = (attempt + 1) * 2000L
                    logger.warn("Download attempt ${attempt + 1} failed: ${e.message}. Retrying in ${delay}ms...")
                    Thread.sleep(delay)
                    // Clean partial downloads before retry
                    dest.delete()
                }
            }
        }
        throw lastException!!
    }

    private fun downloadFollowingRedirects(url: String, dest: File, maxRedirects: Int = 5) {
        var currentUrl = url
        repeat(maxRedirects) {
            val conn = URI(currentUrl).toURL().openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 30_000
            conn.readTimeout = 60_000
            conn.connect()

            val code = conn.responseCode
            when (code) {
                in 301..308 -> {
                    currentUrl = conn.getHeaderField("Location")
                        ?: throw IllegalStateException("Redirect without Location header")
                    conn.disconnect()
                }
                HttpURLConnection.HTTP_OK -> {
                    conn.inputStream.use { input ->
                        FileOutputStream(dest).use { output ->
                            val copied = input.copyTo(output)
                            // A body cut short ends without an error, so only its length shows it
                            if (conn.contentLengthLong >= 0 && copied != conn.contentLengthLong) {
                                throw IllegalStateException("Download ended after $copied of ${conn.contentLengthLong} bytes")
                            }
                        }
                    }
                    conn.disconnect()
                    return
                }
                else -> {
                    conn.disconnect()
                    throw IllegalStateException("Download failed with HTTP $code for $currentUrl")
                }
            }
        }
        throw IllegalStateException("Too many redirects downloading $url")
    }

    companion object {
        fun isWindows(): Boolean =
            System.getProperty("os.name").lowercase().contains("windows")

        fun detectOs(): String {
            val name = System.getProperty("os.name").lowercase()
            return when {
                name.contains("windows") -> "windows"
                name.contains("linux") -> "linux"
                name.contains("mac") || name.contains("darwin") -> "darwin"
                else -> throw IllegalStateException("Unsupported OS: $name")
            }
        }

        fun detectArch(): String {
            val arch = System.getProperty("os.arch").lowercase()
            return when {
                arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
                arch.contains("amd64") || arch.contains("x86_64") -> "amd64"
                else -> throw IllegalStateException("Unsupported architecture: $arch")
            }
        }

        fun binaryName(): String {
            return if (isWindows()) "cosign-windows-amd64.exe" else "cosign-${detectOs()}-${detectArch()}"
        }
    }
}
