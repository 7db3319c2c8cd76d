/*
 * Runs devcontainer projects end to end on a test engine: forwarding ports from the host
 * configuration on open, error notifications for bad entries, and stopping the compose project on
 * close. Every devcontainer here is service "app" of compose project "shop", so a "db" service in
 * the same project is its peer. Assertions read printed output and the engine's running markers.
 */
package com.intellij.docker.ijent

import com.intellij.docker.TestEngine
import com.intellij.docker.TestHost
import com.intellij.docker.captureOutput
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import example.awaitIdle
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DevcontainerTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun tearDown() = TestHost.reset()

  /**
   * Relative to rootfs, matching the absolute path Devcontainer reads its host configuration from.
   */
  private val hostConfig = ".jbdevcontainer/config/JetBrains/host-config.json"

  /**
   * Sets both labels that getComposeData requires, with the project fixed to "shop".
   */
  private fun compose(service: String) = mapOf("com.docker.compose.project" to "shop", "com.docker.compose.service" to service)

  /**
   * A null config writes no host configuration file, so hostConfig returns null for that
   * container.
   */
  private fun devcontainer(engine: TestEngine, config: String?) =
    engine.container(mapOf("devcontainer.local_folder" to "/home/me/shop") + compose("app"), files = config?.let { mapOf(hostConfig to it) }.orEmpty())

  /**
   * runBlocking because openProject suspends. The last entry of openProjects is taken as the
   * project just opened.
   */
  private fun open(engine: TestEngine, id: String): Project = runBlocking {
    openProject(engine.agentContainer(id), "/workspace", engine.server)
    ProjectManager.getInstance().openProjects.last()
  }

  @Test
  fun `opening a devcontainer project forwards its ports, each through its own container`() {
    val engine = TestEngine(dir)
    val db = engine.container(compose("db"))
    // "8080" is forwarded in the devcontainer itself, and "db:5432" names the port of compose
    // service db.
    val id = devcontainer(engine, """{"forwardPorts": {"8080": {}, "db:5432": {}}}""")
    val output = captureOutput { open(engine, id) }
    // Messages name containers by their 12-character short id.
    assertTrue(output.contains("Forwarding localhost:8080 to localhost:8080 in Devcontainer: ${id.take(12)}"), output)
    // The service port goes through the db container, found by its compose service label in the
    // same project.
    assertTrue(output.contains("Forwarding localhost:5432 to localhost:5432 in Docker: ${db.take(12)}"), output)
    // reset closes the project, and forwarding stops with it.
    assertTrue(captureOutput { TestHost.reset() }.contains("Stopped forwarding localhost:8080"))
  }

  @Test
  fun `a bad port, an unknown service or an unreadable configuration is shown and stops the ports after it`() {
    val engine = TestEngine(dir)
    // 70000 is above the highest port, 65535. cache is no service of project shop. The third text
    // is cut off, so it fails to parse.
    val cases = mapOf(
      """{"forwardPorts": {"70000": {}, "9000": {}}}""" to "Invalid port number in the devcontainer configuration: 70000",
      """{"forwardPorts": {"cache:6379": {}, "9000": {}}}""" to "Compose service cache is not found",
      """{"forwardPorts": """ to "Failed to read the devcontainer configuration /$hostConfig: JsonSyntaxException",
    )
    for ((config, message) in cases) {
      // Each case gets a new devcontainer on the same engine.
      val output = captureOutput { open(engine, devcontainer(engine, config)) }
      assertTrue(output.contains("Notification [Docker, ERROR]: $message"), output)
      // 9000 follows the bad entry in every case, so its absence shows that processing stopped at
      // the error.
      assertFalse(output.contains("Forwarding localhost:9000"), output)
    }
    val output = captureOutput { open(engine, devcontainer(engine, null)) }
    // Without a configuration file there is neither forwarding nor any notification.
    assertFalse(output.contains("Forwarding") || output.contains("Notification"), output)
  }

  @Test
  fun `closing a devcontainer project stops its compose project, at once when last, else under modal progress`() {
    val engine = TestEngine(dir)
    val plain = engine.container()
    // A plain container's project stays open, so the devcontainer project will not be the last
    // one.
    val plainProject = open(engine, plain)
    val db = engine.container(compose("db"))
    val id = devcontainer(engine, null)
    // Same service name in another compose project, which has to keep running.
    val other = engine.container(mapOf("com.docker.compose.project" to "other", "com.docker.compose.service" to "db"))

    val output = captureOutput {
      ProjectManager.getInstance().closeProject(open(engine, id))
      awaitIdle()
    }
    // With another project still open, stopping runs under modal progress.
    assertTrue(output.contains("Modal progress in workspace: Stopping devcontainers"), output)
    // Both containers of project shop are stopped.
    assertFalse(engine.isRunning(id) || engine.isRunning(db))
    // The other compose project and the plain container are left running.
    assertTrue(engine.isRunning(other) && engine.isRunning(plain))

    ProjectManager.getInstance().closeProject(plainProject)
    // Closing a plain container's project stops nothing.
    assertTrue(engine.isRunning(plain))

    val last = devcontainer(engine, null)
    val lastProject = open(engine, last)
    // This devcontainer's project is now the only open one, so stopping happens at once, without
    // modal progress.
    assertFalse(captureOutput { ProjectManager.getInstance().closeProject(lastProject) }.contains("Modal progress"))
    assertFalse(engine.isRunning(last))
  }
}
