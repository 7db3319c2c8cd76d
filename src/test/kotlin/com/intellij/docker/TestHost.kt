/*
 * Test fixtures shared by the Docker tests. TestHost loads the plug-in once and clears projects
 * and servers between tests. TestEngine lays out a folder of containers and registers it as a
 * server. captureOutput collects printed text, which the tests use to check notifications, usage
 * events and forwarding messages.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.RemoteServersManager
import com.intellij.remoteServer.configuration.RemoteServer
import example.addEngine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import java.util.UUID

/** The host with the plug-in loaded once, as plugin.xml registers it. */
object TestHost {
  /**
   * Runs when the object is first referenced, so naming TestHost alone is enough to load the
   * plug-in.
   */
  init {
    PluginLoader.loadPlugin()
  }

  /** Closes what a test left open and forgets every engine. */
  fun reset() {
    // Closing projects runs their close handling, which in the devcontainer tests stops port
    // forwarding.
    ProjectManager.getInstance().openProjects.forEach(ProjectManager.getInstance()::closeProject)
    // Removing every server keeps engines from earlier tests out of lookups that scan all Docker
    // servers.
    RemoteServersManager.getInstance().getServers().forEach(RemoteServersManager.getInstance()::removeServer)
  }
}

/** An engine folder of the Docker Engine stand-in, registered as a server. */
class TestEngine(private val folder: Path, name: String = folder.fileName.toString()) {
  val server: RemoteServer<DockerCloudConfiguration>

  init {
    // Referencing TestHost loads the plug-in before addEngine registers the server.
    TestHost
    // The containers folder exists even before any container is added.
    File(folder.toFile(), "containers").mkdirs()
    // The server's name defaults to the folder's name.
    server = addEngine(name, folder.toFile())
  }

  /** A new container; [files] are paths in its file system with their text. Returns its full id. */
  fun container(labels: Map<String, String> = emptyMap(), running: Boolean = true, files: Map<String, String> = emptyMap(),
                id: String = UUID.randomUUID().toString().replace("-", "")): String {
    // The default id is a UUID without dashes, 32 hex characters, so its short id is its first 12.
    // Each container gets rootfs for files, labels.properties for labels and a marker file named
    // running.
    val dir = File(folder.toFile(), "containers/$id")
    File(dir, "rootfs").mkdirs()
    // One key=value line per label. No labels gives an empty file.
    File(dir, "labels.properties").writeText(labels.entries.joinToString("\n") { "${it.key}=${it.value}" })
    // A stopped container is one without the marker file.
    if (running) File(dir, "running").createNewFile()
    // Paths are relative to rootfs, and parent folders are created, so a nested path such as
    // home/app/README works.
    files.forEach { (path, text) -> File(dir, "rootfs/$path").apply { parentFile.mkdirs() }.writeText(text) }
    return id
  }

  /** The container as the engine lists it to the plug-in's agent. */
  fun agentContainer(id: String): DockerAgentContainer =
    DockerAgent(DockerCloudConfiguration.effectiveApiUrl(server.configuration)).obtainContainers().getOrThrow().single { it.containerId == id }

  /**
   * Reports whether the marker file exists, which is how tests see that a container was stopped.
   */
  fun isRunning(id: String): Boolean = File(folder.toFile(), "containers/$id/running").exists()
}

/** What [block] prints, from any thread. */
fun captureOutput(block: () -> Unit): String {
  // System.out is global, so text printed by other threads while block runs is captured too.
  val original = System.out
  val buffer = ByteArrayOutputStream()
  // Autoflush is on, so each println reaches the buffer at once.
  System.setOut(PrintStream(buffer, true))
  try {
    block()
  }
  finally {
    // Restored in finally, so a block that throws does not leave output redirected.
    System.setOut(original)
  }
  // Read after restoring and decoded with the platform's default charset.
  return buffer.toString()
}
