package io.github.tordador.cosign

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * Configuration for the Cosign Gradle plugin.
 */
abstract class CosignExtension {

    /**
     * Cosign version to use (e.g. `"3.1.3"`).
     */
    abstract val version: Property<String>

    /**
     * Path to a pre-installed cosign binary.
     */
    abstract val binaryPath: RegularFileProperty

    /**
     * Directory where the cosign binary will be downloaded and cached.
     */
    abstract val installDir: DirectoryProperty

    /**
     * Custom base URL to download the cosign binary from.
     *
     * Can be:
     * - A **base URL** (e.g. `https://releases.example.com`) — the plugin
     *   appends `/v<VERSION>/cosign-<OS>-<ARCH>` automatically.
     * - A **direct file URL** (e.g.
     *   `https://releases.example.com/v2.7.0/cosign-linux-amd64`) — used as-is.
     *
     * When not set, the official Sigstore release URL is used:
     * `https://github.com/sigstore/cosign/releases/download/v<VERSION>/cosign-<OS>-<ARCH>`
     */
    abstract val downloadUrl: Property<String>

    /**
     * Reference for the private key used by cosign (e.g. `cosign.key` or `gcp-kms://...`).
     * Empty — declare `cosign.key` in your build script.
     */
    abstract val key: Property<String>

    /**
     * Whether to upload signatures to the Rekor transparency log.
     * Default is `false` (transparency log disabled).
     */
    abstract val tlogEnabled: Property<Boolean>

    /**
     * Image reference without digest (e.g. `registry/repo:tag`).
     *
     * When set, the sign and attest tasks will construct the full digest reference
     * (`image@digest`). The digest is read from [imageDigestFile] if provided,
     * or from the `@sha256:` component in the image reference.
     *
     * Alternatively, include the digest directly in the image reference.
     */
    abstract val image: Property<String>

    /**
     * Optional file containing the image digest.
     * If the [image] reference doesn't already contain a `@sha256:` digest, this file's
     * content is appended as `image@sha256:...`.
     */
    abstract val imageDigestFile: RegularFileProperty

    /**
     * Predicate file to attest (e.g. a CycloneDX SBOM).
     */
    abstract val predicate: RegularFileProperty

    /**
     * Predicate type. Defaults to `cyclonedx`.
     */
    abstract val predicateType: Property<String>

    /**
     * Additional arguments passed to `cosign sign`.
     */
    abstract val additionalSignArgs: ListProperty<String>

    /**
     * Additional arguments passed to `cosign attest`.
     */
    abstract val additionalAttestArgs: ListProperty<String>

    init {
        version.convention("3.1.3")
        tlogEnabled.convention(false)
        predicateType.convention("cyclonedx")
        additionalSignArgs.convention(emptyList())
        additionalAttestArgs.convention(emptyList())
    }
}
