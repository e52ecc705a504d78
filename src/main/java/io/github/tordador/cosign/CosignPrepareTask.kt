/*
 * Gradle task that, when the transparency log is off, writes a fixed signing-config JSON with
 * empty CA, OIDC, Rekor and TSA URL lists to signingConfigFile. When the log is on, the action
 * writes nothing.
 */
package io.github.tordador.cosign

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates a static config file; trivial to regenerate")
abstract class CosignPrepareTask : DefaultTask() {

    @get:Input
    abstract val tlogEnabled: Property<Boolean>

    @get:OutputFile
    abstract val signingConfigFile: RegularFileProperty

    @TaskAction
    fun prepare() {
        // Returning early leaves signingConfigFile unwritten, so anything reading it must cope
        // with the file being absent when tlogEnabled is true.
        if (tlogEnabled.get()) return

        val configFile = signingConfigFile.get().asFile
        configFile.parentFile.mkdirs()
        // Signing config without any service URLs, used when the transparency log is disabled
        configFile.writeText(
            """{"mediaType":"application/vnd.dev.sigstore.signingconfig.v0.2+json","caUrls":[],"oidcUrls":[],"rekorTlogUrls":[],"tsaUrls":[]}"""
        )
        logger.lifecycle("Generated signing config: ${configFile.absolutePath}")
    }
}
