package io.github.tordador.cosign

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.internal.TaskInternal
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part, which can't run here: builds a project on a folder, applies the plugin by its
 * id, sets the `cosign` extension from `name=value` arguments and runs the tasks named in the other
 * arguments as `gradle <task>` would.
 *
 * Usage: `CosignExampleKt [--project-dir=DIR] [property=value ...] task ...`
 */
fun main(args: Array<String>) {
    val (settings, taskNames) = args.partition { it.contains('=') }
    val projectDir = settings.find { it.startsWith("--project-dir=") }?.substringAfter('=') ?: "."
    // Gradle keeps its caches under GRADLE_USER_HOME, by default ~/.gradle.
    val userHome = System.getenv("GRADLE_USER_HOME") ?: "${System.getProperty("user.home")}/.gradle"
    val project = ProjectBuilder.builder()
        .withProjectDir(File(projectDir).canonicalFile)
        .withGradleUserHomeDir(File(userHome))
        .build()
    project.pluginManager.apply("io.github.tordador.cosign")
    try {
        settings.filterNot { it.startsWith("--project-dir=") }.forEach { setCosign(project, it) }
        val done = mutableSetOf<Task>()
        taskNames.forEach { runTask(project.tasks.getByName(it), done) }
    } catch (e: Exception) {
        System.err.println("FAILED: ${e.message}")
        exitProcess(1)
    }
    // Gradle's exec threads linger for a minute after their last process; Gradle ends them too.
    exitProcess(0)
}

private fun setCosign(project: Project, setting: String) {
    val name = setting.substringBefore('=')
    val value = setting.substringAfter('=')
    val extension = project.extensions.getByType(CosignExtension::class.java)
    val getter = CosignExtension::class.java.methods.find { it.name == "get" + name.replaceFirstChar { c -> c.uppercase() } }
        ?: throw IllegalArgumentException("Unknown cosign property: $name")
    @Suppress("UNCHECKED_CAST")
    when (val property = getter.invoke(extension)) {
        is RegularFileProperty -> property.set(project.file(value))
        is DirectoryProperty -> property.set(project.file(value))
        is ListProperty<*> -> (property as ListProperty<String>).set(value.split(',').filter { it.isNotEmpty() })
        is Property<*> -> (property as Property<Any>).set(if (name == "tlogEnabled") value.toBoolean() else value)
    }
}

/** Runs [task] after its dependencies, each task once, skipping it when its `onlyIf` is false. */
fun runTask(task: Task, done: MutableSet<Task>) {
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach { runTask(it, done) }
    if (!(task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
        println("> Task :${task.name} SKIPPED")
        return
    }
    println("> Task :${task.name}")
    task.actions.forEach { it.execute(task) }
}
