/*
 * Registers a Gradle plugin that creates a "cosign" extension and four lazily wired tasks:
 * download, prepare, sign and attest. Extension values reach the tasks through providers, so they
 * are read only when needed. Download is skipped when an explicit binary path is set. Prepare runs
 * only when tlog is off and the version supports a signing config. Sign depends on download and
 * prepare, and attest depends on sign and prepare.
 */
package io.github.tordador.cosign

import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project

class CosignPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("cosign", CosignExtension::class.java)

        // Cache root under the Gradle user home, so it is shared by every project using that home.
        val cosignCaches = File(project.gradle.gradleUserHomeDir, "caches/cosign")
        // The default install dir is keyed by version, for example version 2.5.0 maps to
        // caches/cosign/bin/2.5.0.
        val defaultInstallDir = project.layout.dir(
            extension.version.map { File(cosignCaches, "bin/$it") }
        )
        // An explicit installDir or binaryPath wins; otherwise the binary is resolved by name
        // inside the effective install dir.
        val effectiveInstallDir = extension.installDir.orElse(defaultInstallDir)
        val effectiveBinary = extension.binaryPath.orElse(
            effectiveInstallDir.map { it.file(CosignDownloadTask.binaryName()) }
        )

        val signingConfigFile = project.layout.buildDirectory.file("cosign-signing-config.json")
        val supportsSigningConfig = extension.version.map { supportsSigningConfig(it) }

        val downloadTask = project.tasks.register("cosignDownload", CosignDownloadTask::class.java) {
            group = "cosign"
            description = "Downloads the cosign binary"
            version.set(extension.version)
            downloadUrl.set(extension.downloadUrl)
            installDir.set(effectiveInstallDir)
            // A set binaryPath means the binary is supplied directly, so nothing is downloaded.
            onlyIf { !extension.binaryPath.isPresent }
        }

        val prepareTask = project.tasks.register("cosignPrepare", CosignPrepareTask::class.java) {
            group = "cosign"
            description = "Generates signing config when transparency log is disabled"
            tlogEnabled.set(extension.tlogEnabled)
            this.signingConfigFile.set(signingConfigFile)
            // Both get calls run when the task is checked, so tlogEnabled and version need values
            // by then.
            onlyIf { !extension.tlogEnabled.get() && supportsSigningConfig.get() }
        }

        val signTask = project.tasks.register("cosignSign", CosignSignTask::class.java) {
            group = "cosign"
            description = "Signs a container image using cosign"
            // Prepare is listed even when it will be skipped; a skipped dependency still completes
            // before signing.
            dependsOn(downloadTask, prepareTask)
            cosignBinary.set(effectiveBinary)
            key.set(extension.key)
            image.set(extension.image)
            imageDigestFile.set(extension.imageDigestFile)
            tlogEnabled.set(extension.tlogEnabled)
            additionalArgs.set(extension.additionalSignArgs)
            // The signing config is only passed when tlog is off and the cosign version supports it
            this.signingConfigFile.set(
                extension.tlogEnabled.flatMap { tlog ->
                    if (!tlog) {
                        // A null provider leaves the task's signing config unset, so no config
                        // file is passed.
                        supportsSigningConfig.flatMap { supported ->
                            if (supported) signingConfigFile else project.provider { null }
                        }
                    } else {
                        project.provider { null }
                    }
                }
            )
        }

        project.tasks.register("cosignAttest", CosignAttestTask::class.java) {
            group = "cosign"
            description = "Attaches a predicate as a cosign attestation"
            dependsOn(signTask, prepareTask)
            cosignBinary.set(effectiveBinary)
            key.set(extension.key)
            image.set(extension.image)
            imageDigestFile.set(extension.imageDigestFile)
            tlogEnabled.set(extension.tlogEnabled)
            predicate.set(extension.predicate)
            predicateType.set(extension.predicateType)
            additionalArgs.set(extension.additionalAttestArgs)
            // Unlike sign, attest also receives the version string.
            cosignVersion.set(extension.version)
            this.signingConfigFile.set(
                extension.tlogEnabled.flatMap { tlog ->
                    if (!tlog) {
                        supportsSigningConfig.flatMap { supported ->
                            if (supported) signingConfigFile else project.provider { null }
                        }
                    } else {
                        project.provider { null }
                    }
                }
            )
        }
    }

    companion object {
        /**
         * Minimums are compared as major, minor and patch.
         */
        private val SIGNING_CONFIG_MIN = intArrayOf(2, 5, 0)
        private val NEW_BUNDLE_DEFAULT_MIN = intArrayOf(3, 0, 0)

        fun supportsSigningConfig(version: String): Boolean =
            isAtLeast(version, SIGNING_CONFIG_MIN)

        fun supportsNewBundleDefault(version: String): Boolean =
            isAtLeast(version, NEW_BUNDLE_DEFAULT_MIN)

        // True when version is at least min; non-numeric parts are skipped, missing ones count as 0
        private fun isAtLeast(version: String, min: IntArray): Boolean {
            // Unparseable parts are dropped, which shifts later ones left: "2.5.0-rc1" gives [2,
            // 5], with patch then read as 0, and "v2.5.0" gives [5, 0].
            val parts = version.split(".").mapNotNull { it.toIntOrNull() }
            // The first differing component decides; for example, for 2.4.9 against 2.5.0, 2
            // equals 2 and then 4 < 5 returns false.
            for (i in min.indices) {
                val v = parts.getOrElse(i) { 0 }
                val m = min[i]
                if (v > m) return true
                if (v < m) return false
            }
            // All components equal means the exact minimum counts as supported.
            return true
        }
    }
}
