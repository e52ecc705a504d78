/*
 * Runs cosignSign and cosignAttest through Gradle with binaryPath set to a shell script that
 * writes its arguments, one per line, to a file named after the script and its first argument.
 * args(command) reads that file back, so a test can check the exact argument list of the most
 * recent sign or attest run. project() fills in a key, an image, a digest file and a predicate,
 * and each test overrides what it needs through configure. failure() expects a GradleException and
 * returns its message. Because every run overwrites the argument files, assertions always read the
 * run just before them.
 */
package io.github.tordador.cosign

import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** cosignSign and cosignAttest, run with an executable that records its arguments per command. */
class CosignSigningTest {

    @TempDir
    lateinit var dir: File

    /**
     * The script needs the executable bit and /bin/sh for the tasks to launch it.
     */
    private fun executable(name: String, script: String) =
        File(dir, name).apply { writeText("#!/bin/sh\n$script\n"); setExecutable(true) }

    private fun project(configure: CosignExtension.() -> Unit = {}) = cosignProject(dir) {
        // $0 is the script path and $1 the subcommand, so `cosign sign ...` writes
        // dir/cosign.sign.
        binaryPath.set(executable("cosign", "printf '%s\\n' \"\$@\" > \"\$0.\$1\""))
        key.set("cosign.key")
        image.set("example.com/app")
        // The trailing newline is not part of the digest: the expected reference ends in
        // @sha256:ab12.
        imageDigestFile.set(File(dir, "digest").apply { writeText("sha256:ab12\n") })
        predicate.set(File(dir, "sbom.json").apply { writeText("{}") })
        configure()
    }

    private fun args(command: String) = File(dir, "cosign.$command").readLines()

    private val signingConfig get() = File(dir, "build/cosign-signing-config.json").absolutePath

    @Test
    fun `cosignSign signs image at digest with the signing config`() {
        // Additional arguments come after the signing config and before the image reference.
        project { additionalSignArgs.set(listOf("-y")) }.run("cosignSign")
        assertEquals(
            listOf("sign", "--key", "cosign.key", "--signing-config", signingConfig, "-y", "example.com/app@sha256:ab12"),
            args("sign")
        )
    }

    @Test
    fun `cosignAttest attests the predicate after signing`() {
        project { additionalAttestArgs.set(listOf("-y")) }.run("cosignAttest")
        assertEquals(
            listOf(
                "attest", "--key", "cosign.key", "--signing-config", signingConfig, "--type", "cyclonedx",
                "--predicate", File(dir, "sbom.json").absolutePath, "-y", "example.com/app@sha256:ab12"
            ),
            args("attest")
        )
        // The cosign.sign file shows that cosignAttest also ran cosignSign.
        assertTrue(File(dir, "cosign.sign").exists())
    }

    @Test
    fun `the log flags and --replace follow the version and tlogEnabled`() {
        project { version.set("2.4.9") }.run("cosignAttest")
        // With version 2.4.9, signing gets --tlog-upload=false and no --signing-config.
        assertTrue("--tlog-upload=false" in args("sign") && "--signing-config" !in args("sign"))
        // Attest puts --replace right after the subcommand, before the key.
        assertEquals(listOf("attest", "--replace", "--key", "cosign.key", "--tlog-upload=false"), args("attest").take(5))

        project { version.set("2.5.0") }.run("cosignAttest")
        // From 2.5.0 on, --signing-config takes the place of --tlog-upload=false.
        assertEquals(listOf("attest", "--replace", "--key", "cosign.key", "--signing-config"), args("attest").take(5))

        project { tlogEnabled.set(true) }.run("cosignAttest")
        for (command in listOf("sign", "attest")) {
            // With tlogEnabled set, neither flag appears in either command.
            assertFalse(args(command).any { it == "--tlog-upload=false" || it == "--signing-config" }, command)
        }
    }

    @Test
    fun `a pinned image is used as it is, and attest needs an image for the digest file`() {
        project { image.set("example.com/app@sha256:cd34") }.run("cosignAttest")
        // An image already pinned with @sha256 is passed unchanged, and the digest file's ab12 is
        // ignored.
        assertEquals("example.com/app@sha256:cd34", args("sign").last())
        assertEquals("example.com/app@sha256:cd34", args("attest").last())

        assertEquals(
            "Cosign image is not configured. Set cosign.image along with cosign.imageDigestFile.",
            failure("cosignAttest", "cosignSign") { image.set(null as String?) }
        )
    }

    /**
     * The extra task names go to run as tasks to exclude, so a test can reach cosignAttest's own
     * checks without cosignSign failing first.
     */
    private fun failure(task: String, vararg excluded: String, configure: CosignExtension.() -> Unit) =
        assertThrows(GradleException::class.java) { project(configure).run(task, *excluded) }.message!!

    @Test
    fun `cosignSign stops on a missing key or digest and on a failing cosign`() {
        val noKey = "Cosign signing key is not configured. Set cosign.key in the extension."
        assertEquals(noKey, failure("cosignSign") { key.set(null as String?) })
        // A blank key counts as missing and gives the same message as null.
        assertEquals(noKey, failure("cosignSign") { key.set(" ") })
        assertTrue(failure("cosignSign") { imageDigestFile.set(File(dir, "none")) }.startsWith("Image digest file does not exist"))
        assertTrue(failure("cosignSign") {
            // A file holding only a newline counts as empty.
            imageDigestFile.set(File(dir, "empty").apply { writeText("\n") })
        }.startsWith("Image digest file is empty"))
        val failing = executable("failing", "exit 3")
        // A nonzero exit from the binary becomes the failure message, with its code, here 3.
        assertEquals("cosign sign failed with exit code 3", failure("cosignSign") { binaryPath.set(failing) })
    }

    @Test
    fun `cosignAttest stops on a missing key or predicate and on a failing cosign`() {
        // The attest check words its missing-key message differently from the sign check.
        assertEquals(
            "Cosign key is not configured. Set cosign.key in your build script.",
            failure("cosignAttest", "cosignSign") { key.set(null as String?) }
        )
        assertTrue(failure("cosignAttest", "cosignSign") { predicate.set(File(dir, "none")) }.startsWith("Predicate file does not exist"))
        val failing = executable("failing", "exit 3")
        assertEquals("cosign attest failed with exit code 3", failure("cosignAttest", "cosignSign") { binaryPath.set(failing) })
    }
}
