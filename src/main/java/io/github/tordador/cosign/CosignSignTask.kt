/*
 * Gradle task that builds and runs a cosign sign command against an image pinned by digest.
 * resolveImageReference supplies that reference, either from an image string that already holds
 * @sha256: or from image plus the trimmed text of imageDigestFile. When the transparency log is
 * disabled, signingConfigFile is passed as --signing-config if set; otherwise uploads are turned
 * off with --tlog-upload=false. A nonzero cosign exit code fails the task.
 */
package io.github.tordador.cosign

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Signing results depend on external registry state")
abstract class CosignSignTask @Inject constructor(
    private val execOps: ExecOperations
) : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val cosignBinary: RegularFileProperty

    @get:Input
    abstract val key: Property<String>

    @get:Optional
    @get:Input
    abstract val image: Property<String>

    @get:Optional
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val imageDigestFile: RegularFileProperty

    @get:Input
    abstract val tlogEnabled: Property<Boolean>

    @get:Optional
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val signingConfigFile: RegularFileProperty

    @get:Input
    abstract val additionalArgs: ListProperty<String>

    @TaskAction
    fun sign() {
        // A missing or whitespace-only key fails the task before any file is read or any process
        // is started.
        if (!key.isPresent || key.get().isBlank()) {
            throw GradleException(
                "Cosign signing key is not configured. Set cosign.key in the extension."
            )
        }

        val imageRef = resolveImageReference()

        val args = mutableListOf(
            cosignBinary.get().asFile.absolutePath,
            "sign",
            "--key", key.get()
        )

        // The config file takes precedence over the upload flag, and with tlogEnabled true neither
        // argument is added.
        if (!tlogEnabled.get()) {
            if (signingConfigFile.isPresent) {
                args.addAll(listOf("--signing-config", signingConfigFile.get().asFile.absolutePath))
            } else {
                args.add("--tlog-upload=false")
            }
        }

        // Extra arguments go after the fixed flags, so the image reference stays the final
        // argument.
        args.addAll(additionalArgs.get())
        args.add(imageRef)

        logger.lifecycle("Signing image: $imageRef")
        val result = execOps.exec {
            commandLine(args)
            // The exit status is ignored here so that the check below can raise a GradleException
            // that reports the code.
            isIgnoreExitValue = true
        }

        if (result.exitValue != 0) {
            throw GradleException("cosign sign failed with exit code ${result.exitValue}")
        }
    }

    private fun resolveImageReference(): String {
        // An image that already contains @sha256: wins even if imageDigestFile is set, so the file
        // is then never read.
        if (image.isPresent && image.get().contains("@sha256:")) {
            return image.get()
        }

        if (image.isPresent && imageDigestFile.isPresent) {
            val digestFile = imageDigestFile.get().asFile
            if (!digestFile.exists()) {
                throw GradleException(
                    "Image digest file does not exist: ${digestFile.absolutePath}. " +
                    "Ensure the image has been pushed before signing."
                )
            }
            val digest = digestFile.readText().trim()
            if (digest.isBlank()) {
                throw GradleException(
                    "Image digest file is empty: ${digestFile.absolutePath}"
                )
            }
            // For example, image "app" and file text "sha256:ab12" followed by a newline give
            // "app@sha256:ab12". No prefix is added to the digest.
            return "${image.get()}@$digest"
        }

        throw GradleException(
            "Cannot resolve image reference. " +
            "Either set 'image' with a @sha256: digest, or set both 'image' and 'imageDigestFile'."
        )
    }
}
