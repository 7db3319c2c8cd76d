// The example: it does the host IDE's part and no more. It registers a Docker server for each engine folder
// given, loads the plug-in from its plugin.xml, and reads typed commands:
//   actions <id>   the visible actions (and Recent's children) for the container's runtime, numbered
//   do <id> <n>    performs one of them
//   projects       the open projects with their machine
//   close <n>      closes a project
//   exit           the IDE exits: every project closes
package example

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.utils.DockerUtils
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.remoteServer.RemoteServersManager
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  if (args.isEmpty()) {
    System.err.println("Usage: DockerPluginExample <engine folder>...")
    exitProcess(2)
  }
  args.forEachIndexed { index, folder -> addEngine("Docker ${index + 1}", File(folder)) }
  PluginLoader.loadPlugin()
  println("Commands: actions <id> | do <id> <n> | projects | close <n> | exit")
  for (line in generateSequence(::readLine)) {
    val words = line.trim().split(Regex("\\s+"))
    try {
      when (words[0]) {
        "actions" -> {
          val actions = visibleActions(words[1])
          if (actions.isEmpty()) println("No visible actions")
          actions.forEachIndexed { index, (text, _) -> println("${index + 1}. $text") }
        }
        "do" -> {
          val (_, action, event) = visibleActions(words[1])[words[2].toInt() - 1]
          action.actionPerformed(event)
        }
        "projects" -> ProjectManager.getInstance().openProjects.forEachIndexed { index, project ->
          println("${index + 1}. $project on ${project.getEelMachine()?.internalName ?: "the local machine"}")
        }
        "close" -> ProjectManager.getInstance().closeProject(ProjectManager.getInstance().openProjects[words[1].toInt() - 1])
        "exit" -> ApplicationManager.getApplication().exit()
        "" -> continue
        else -> println("Unknown command: ${words[0]}")
      }
    }
    catch (e: IndexOutOfBoundsException) {
      println("Missing or wrong argument: $line")
    }
    awaitIdle()
    if (words[0] == "exit") break
  }
  exitProcess(0)
}

fun addEngine(name: String, folder: File): RemoteServer<DockerCloudConfiguration> {
  val configuration = DockerCloudConfiguration().apply { apiUrl = "unix://${folder.absolutePath}/docker.sock" }
  return RemoteServer(name, configuration).also(RemoteServersManager.getInstance()::addServer)
}

/** The runtime of the container whose id starts with [id], as the Services view would select it. */
fun runtimeOf(id: String): DockerApplicationRuntime {
  for (server in DockerUtils.getDockerServers()) {
    val containers = DockerAgent(DockerCloudConfiguration.effectiveApiUrl(server.configuration)).obtainContainers().getOrNull().orEmpty()
    val container = containers.firstOrNull { it.containerId.startsWith(id) } ?: continue
    return DockerApplicationRuntime(ProjectManager.getInstance().defaultProject, server, container)
  }
  throw IndexOutOfBoundsException("No container $id")
}

/** Each visible action with its text, the children of a group in its place. */
fun visibleActions(id: String): List<Triple<String, AnAction, AnActionEvent>> {
  val runtime = runtimeOf(id)
  fun shown(action: AnAction, prefix: String = ""): List<Triple<String, AnAction, AnActionEvent>> {
    // Built from a list of data objects with no place or data context, unlike the platform's
    // AnActionEvent.
    val event = AnActionEvent(action.templatePresentation.clone(), listOf(runtime))
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) return emptyList()
    if (action is ActionGroup) return action.getChildren(event).flatMap { shown(it, "${event.presentation.text} | ") }
    return listOf(Triple(prefix + event.presentation.text, action, event))
  }
  return ActionManager.getInstance().getActionIds().flatMap { shown(ActionManager.getInstance().getAction(it)!!) }
}

/** Waits until every coroutine of the application has ended; scopes themselves never end. */
fun awaitIdle() = runBlocking {
  fun Job.running(): List<Job> = children.toList().flatMap { if (it is CompletableJob) it.running() else listOf(it) }
  do {
    val running = ApplicationManager.getApplication().coroutineScope.coroutineContext.job.running()
    running.joinAll()
  }
  while (running.isNotEmpty())
}
