/*
 * Builds in-memory Gradle projects with the plugin applied by its id and checks its wiring: the
 * extension defaults, the task dependencies, where the binary is cached, the version comparisons
 * and when cosignPrepare writes a signing config. cosignProject and run are shared with the other
 * test files, which use them to build a project and run a task with its dependencies as the
 * command line would. run seeds the done set with the excluded tasks, so runTask treats them as
 * already run and never enters their dependencies either.
 */
package io.github.tordador.cosign

import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A project in [dir] with the plugin applied by its id and the `cosign` block set by [configure]. */
fun cosignProject(dir: File, configure: CosignExtension.() -> Unit = {}): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("io.github.tordador.cosign")
    // The block runs after the plugin is applied, so whatever it sets overrides the plugin's
    // defaults.
    project.extensions.getByType(CosignExtension::class.java).configure()
    return project
}

/** Runs a task as `gradle <name> -x <excluded>` would. */
fun Project.run(name: String, vararg excluded: String) =
    runTask(tasks.getByName(name), excluded.map { tasks.getByName(it) }.toMutableSet())

class CosignPluginTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `applying by id adds the extension with its defaults and the four wired tasks`() {
        val project = cosignProject(dir)
        val cosign = project.extensions.getByType(CosignExtension::class.java)
        assertEquals("3.1.3", cosign.version.get())
        assertFalse(cosign.tlogEnabled.get())
        assertEquals("cyclonedx", cosign.predicateType.get())
        assertEquals(emptyList<String>(), cosign.additionalSignArgs.get())
        assertEquals(emptyList<String>(), cosign.additionalAttestArgs.get())

        // Checks that the task is in the cosign group and returns the names of its direct
        // dependencies.
        fun dependencies(name: String) = project.tasks.getByName(name).let { task ->
            assertEquals("cosign", task.group)
            task.taskDependencies.getDependencies(task).map { it.name }.toSet()
        }
        // An empty union shows that neither task depends on anything.
        assertEquals(emptySet<String>(), dependencies("cosignDownload") + dependencies("cosignPrepare"))
        assertEquals(setOf("cosignDownload", "cosignPrepare"), dependencies("cosignSign"))
        // Uses in rather than equality, so attest may depend on more than sign.
        assertTrue("cosignSign" in dependencies("cosignAttest"))
    }

    @Test
    fun `the binary is cached per version under the Gradle user home unless binaryPath is set`() {
        val project = cosignProject(dir) { version.set("2.5.0") }
        val download = project.tasks.getByName("cosignDownload") as CosignDownloadTask
        val sign = project.tasks.getByName("cosignSign") as CosignSignTask
        // For version 2.5.0 the install directory is <gradleUserHome>/caches/cosign/bin/2.5.0.
        val cache = File(project.gradle.gradleUserHomeDir, "caches/cosign/bin/2.5.0")
        assertEquals(cache, download.installDir.get().asFile)
        assertEquals(File(cache, CosignDownloadTask.binaryName()), sign.cosignBinary.get().asFile)

        // binaryPath is set after the tasks exist, yet cosignBinary follows it, so the task's
        // value is read from the extension when queried.
        project.extensions.getByType(CosignExtension::class.java).binaryPath.set(File(dir, "my-cosign"))
        assertEquals(File(dir, "my-cosign"), sign.cosignBinary.get().asFile)
    }

    @Test
    fun `a version meets a minimum by its numeric parts`() {
        // A pre-release's non-numeric part is dropped, so 2.5.0-rc1 counts as 2.5.
        assertTrue(CosignPlugin.supportsSigningConfig("2.5.0-rc1"))
        // 2.4.9 fails while 2.5.0 passes, so the signing-config threshold lies above 2.4.9 and no
        // higher than 2.5.0.
        assertFalse(CosignPlugin.supportsSigningConfig("2.4.9"))
        assertTrue(CosignPlugin.supportsSigningConfig("2.5.0"))
        // A bare major 3 passes while 2.9 fails, so versions with missing minor and patch parts
        // still compare.
        assertTrue(CosignPlugin.supportsNewBundleDefault("3"))
        assertFalse(CosignPlugin.supportsNewBundleDefault("2.9"))
    }

    @Test
    fun `cosignPrepare writes the service-free signing config`() {
        // The defaults, with the log off and version 3.1.3, let the prepare task run.
        cosignProject(dir).run("cosignPrepare")
        val config = File(dir, "build/cosign-signing-config.json").readText()
        // An empty rekorTlogUrls list means the written config names no transparency log URL.
        assertTrue(config.contains("\"rekorTlogUrls\":[]"), config)
        assertTrue(config.contains("signingconfig"), config)
    }

    @Test
    fun `cosignPrepare is skipped with the log on or below version 2-5-0`() {
        // Separate project folders keep the two runs apart, so each absence check covers one
        // cause.
        cosignProject(File(dir, "tlog")) { tlogEnabled.set(true) }.run("cosignPrepare")
        cosignProject(File(dir, "old")) { version.set("2.4.9") }.run("cosignPrepare")
        // A skipped task writes nothing, so not even the build folder is created.
        assertFalse(File(dir, "tlog/build").exists())
        assertFalse(File(dir, "old/build").exists())
    }
}
