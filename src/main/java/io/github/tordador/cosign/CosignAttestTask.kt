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

/**
 * Runs `cosign attest` to attach the [predicate] file as an attestation
 * to the resolved image reference.
 */
@DisableCachingByDefault(because = "Attestation depends on external registry state")
abstract class CosignAttestTask @Inject constructor(
    private val execOps: ExecOperations
) : DefaultTask() {

    /** Path to the cosign binary. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val cosignBinary: RegularFileProperty

    @get:Input
    abstract val key: Property<String>

    /**
     * Image reference without digest (registry/repo:tag). Used with [imageDigestFile] to construct
     * the full `image@digest` reference, so a digest is always required.
     * Alternatively, include the @sha256: digest directly in the image reference.
     */
    @get:Optional
    @get:Input
    abstract val image: Property<String>

    /**
     * File containing the image digest (`sha256:abc123...`). If the image reference doesn't
     * already contain a `@sha256:` digest, this is appended as
     * `image:tag@sha256:...`.
     */
    @get:Optional
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val imageDigestFile: RegularFileProperty

    /**
     * Whether to upload the bundle to the Rekor transparency log.
     */
    @get:Input
    abstract val tlogEnabled: Property<Boolean>

    /**
     * Optional path to a cosign signing-config file. Only used when
     * [tlogEnabled] is `false`: the absolute path is then forwarded to
     * `cosign attest` via `--signing-config` instead of passing
     * `--tlog-upload=false`.
     */
    @get:Optional
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val signingConfigFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val predicate: RegularFileProperty

    @get:Input
    abstract val predicateType: Property<String>

    @get:Input
    abstract val additionalArgs: ListProperty<String>

    /**
     * Pinned cosign version. Used to decide whether `--replace` is passed
     * to `cosign attest`.
     */
    @get:Input
    abstract val cosignVersion: Property<String>

    @TaskAction
    fun attest() {
        val keyValue = key.orNull
                ?: throw GradleException("Cosign key is not configured. Set cosign.key in your build script.")

        val imageRef = resolveImageReference()

        val predicateFile = predicate.get().asFile
        if (!predicateFile.exists()) {
            throw GradleException("Predicate file does not exist: ${predicateFile.absolutePath}")
        }

        val binary = cosignBinary.get().asFile.absolutePath
        val version = cosignVersion.get()
        val args = buildList {
            add(binary)
            add("attest")
            // --replace is only passed to versions without the new bundle default
            if (!CosignPlugin.supportsNewBundleDefault(version)) {
                add("--replace")
            }
            addAll(listOf("--key", keyValue))
            if (!tlogEnabled.get()) {
                if (signingConfigFile.isPresent) {
                    addAll(listOf("--signing-config", signingConfigFile.get().asFile.absolutePath))
                } else {
                    add("--tlog-upload=false")
                }
            }
            addAll(listOf("--type", predicateType.get()))
            addAll(listOf("--predicate", predicateFile.absolutePath))
            addAll(additionalArgs.get())
            add(imageRef)
        }

        logger.lifecycle("Running cosign attest on $imageRef")
        val result = execOps.exec {
            commandLine(args)
            isIgnoreExitValue = true
        }

        if (result.exitValue != 0) {
            throw GradleException("cosign attest failed with exit code ${result.exitValue}")
        }
    }

    /**
     * Resolves the final image reference for cosign. If [image] already
     * contains a `@sha256:` digest, it is used as-is. Otherwise the digest
     * is read from [imageDigestFile] and appended as `image@digest`.
     */
    private fun resolveImageReference(): String {
        val imageValue = image.orNull
        if (imageValue != null && imageValue.contains("@sha256:")) {
            // Already has digest — use as-is
            return imageValue
        }

        // Try to get digest from the digest file
        if (imageDigestFile.isPresent) {
            val digestFile = imageDigestFile.get().asFile
            if (digestFile.exists()) {
                val digest = digestFile.readText().trim()
                // Append digest to the image reference
                return if (imageValue != null) {
                    "$imageValue@$digest"
                } else {
                    // A digest alone names no repository, so cosign could not resolve it
                    throw GradleException("Cosign image is not configured. Set cosign.image along with cosign.imageDigestFile.")
                }
            }
        }

        throw GradleException(
            "Cannot resolve image reference. Either set 'image' with a @sha256: digest, " +
                "or provide 'imageDigestFile' pointing to a file containing the digest."
        )
    }
}
