/*
 * Tests how the Docker eel resolver maps descriptors, paths and internal names to machines, and
 * how machines find their containers across servers. It covers plain containers and devcontainers,
 * the per-machine caching of the server, the skipping of unreachable engines, and the errors for
 * missing, stopped or mismatched containers.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.TestEngine
import com.intellij.docker.TestHost
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.getEelDescriptor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DockerEelMachineTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Fails unless exactly one resolver is registered and it is the Docker one.
   */
  private val resolver get() = EelMachineResolver.EP_NAME.extensionList.single() as DockerEelMachineResolver

  @AfterEach
  fun tearDown() = TestHost.reset()

  @Test
  fun `a container path gives its descriptor, one machine and the eel API`() = runBlocking<Unit> {
    // Engines live in subfolders of dir, so one test can register several.
    val engine = TestEngine(dir.resolve("a"))
    val id = engine.container()
    val descriptor = engine.agentContainer(id).getEelDescriptor(engine.server)
    val path = Path.of(descriptor.rootPathString, "home", "app")

    // The provider maps a path under the root back to an equal descriptor.
    assertEquals(descriptor, path.getEelDescriptor())
    // The descriptor keeps the server's effective URL as its endpoint.
    assertEquals(DockerCloudConfiguration.effectiveApiUrl(engine.server.configuration), descriptor.endpoint)
    assertSame(engine.server, descriptor.tryFindDockerServer())
    val machine = resolver.getResolvedEelMachine(descriptor) as DockerContainerEelMachine
    // A descriptor, a path and the internal name "Docker-" plus the short id all give the same
    // machine instance.
    assertSame(machine, resolver.resolveEelMachine(path.getEelDescriptor()))
    assertSame(machine, resolver.resolveEelMachineByInternalName("Docker-${id.take(12)}"))
    // toEelApi starts a session for the running container, and that API reports the same
    // descriptor.
    assertEquals(descriptor, machine.toEelApi(descriptor).descriptor)
    assertTrue(machine.ownsPath(path))

    val other = engine.container()
    // Another container's root is not owned, and neither is a local path.
    assertFalse(machine.ownsPath(Path.of(engine.agentContainer(other).getEelDescriptor(engine.server).rootPathString)))
    assertFalse(machine.ownsPath(Path.of("/home/app")))
    assertSame(LocalEelDescriptor, Path.of("/home/app").getEelDescriptor())
    // A path of the form /docker-<short id>/... is also read as a container descriptor.
    assertInstanceOf(DockerContainerEelDescriptor::class.java, Path.of("/docker-${id.take(12)}/home").getEelDescriptor())
    // A name with an unknown prefix resolves to no machine.
    assertNull(resolver.resolveEelMachineByInternalName("Podman-${id.take(12)}"))
  }

  @Test
  fun `a devcontainer path gives a devcontainer machine and its eel API`() = runBlocking<Unit> {
    val engine = TestEngine(dir.resolve("a"))
    val id = engine.container(mapOf("devcontainer.local_folder" to "/home/me/app"))
    val plainId = engine.container()
    val descriptor = Devcontainer.asDevcontainer(engine.agentContainer(id))!!.getEelDescriptor(engine.server)
    val path = Path.of(descriptor.rootPathString, "workspace")

    assertEquals(descriptor, path.getEelDescriptor())
    // A devcontainer descriptor resolves to the devcontainer machine type.
    val machine = resolver.getResolvedEelMachine(descriptor) as DockerDevcontainerEelMachine
    assertSame(machine, resolver.resolveEelMachineByInternalName("Devcontainer-${id.take(12)}"))
    assertEquals(descriptor, machine.toEelApi(descriptor).descriptor)
    assertTrue(machine.ownsPath(path))
    // The same container's standard-format root belongs to a different machine.
    assertFalse(machine.ownsPath(Path.of(engine.agentContainer(id).getEelDescriptor(engine.server).rootPathString)))

    // A plain container reached by a devcontainer path is refused.
    val notDevcontainer = resolver.resolveEelMachineByInternalName("Devcontainer-${plainId.take(12)}")!!
    // The lookup of a devcontainer machine fails with IllegalStateException when the container
    // found lacks the devcontainer label.
    assertThrows<IllegalStateException> { notDevcontainer.computeContainer() }
  }

  @Test
  fun `the cached server is asked first, then every server, skipping those that cannot be reached`() = runBlocking<Unit> {
    val unreachable = TestEngine(dir.resolve("gone"))
    val first = TestEngine(dir.resolve("first"))
    val second = TestEngine(dir.resolve("second"))
    // The engine stays registered after its folder is deleted, so every lookup meets a server it
    // cannot reach.
    dir.resolve("gone").toFile().deleteRecursively()
    val shared = second.container()
    // The same full id exists on both first and second.
    first.container(id = shared)
    val descriptor = second.agentContainer(shared).getEelDescriptor(second.server)
    // The descriptor carries second's endpoint, so its machine resolves on second even though
    // first has the same id.
    assertSame(second.server, resolver.getResolvedEelMachine(descriptor)!!.getRunningServerAndContainer().first)

    val onSecondOnly = second.container()
    // Created from a name alone, the machine knows no server yet.
    val machine = resolver.resolveEelMachineByInternalName("Docker-${onSecondOnly.take(12)}")!!
    assertNull(machine.cachedServer)
    // The lookup goes through all servers, skips the deleted engine, lands on second, and caches
    // it.
    assertSame(second.server, machine.getRunningServerAndContainer().first)
    assertSame(second.server, machine.cachedServer)
    // computeContainer returns the full id, not the short one.
    assertEquals(onSecondOnly, machine.computeContainer()!!.containerId)
    // The unreachable server is skipped, not removed.
    assertTrue(unreachable.server in DockerUtils.getDockerServers())
  }

  @Test
  fun `a missing or stopped container is unavailable, and a wrong descriptor is refused`() = runBlocking<Unit> {
    val engine = TestEngine(dir.resolve("a"))
    val stopped = engine.container(running = false)
    val running = engine.container()
    val stoppedDescriptor = engine.agentContainer(stopped).getEelDescriptor(engine.server)
    val stoppedMachine = resolver.getResolvedEelMachine(stoppedDescriptor)!!
    // A stopped container makes toEelApi fail with EelUnavailableException, whose message names
    // the short id.
    val error = assertThrows<EelUnavailableException> { stoppedMachine.toEelApi(stoppedDescriptor) }
    assertTrue(error.message!!.contains(stopped.take(12)), error.message)

    val missing = resolver.resolveEelMachineByInternalName("Docker-000000000000")!!
    // When no server lists the container, getRunningServerAndContainer throws while
    // computeContainer returns null.
    assertThrows<EelUnavailableException> { missing.getRunningServerAndContainer() }
    assertNull(missing.computeContainer())

    val runningDescriptor = engine.agentContainer(running).getEelDescriptor(engine.server)
    // checkDescriptor runs before the container lookup, so another container's descriptor gives
    // IllegalStateException instead of the stopped container's unavailable error.
    assertThrows<IllegalStateException> { stoppedMachine.toEelApi(runningDescriptor) }
    val devcontainerMachine = resolver.resolveEelMachineByInternalName("Devcontainer-${running.take(12)}")!!
    // A devcontainer machine refuses a standard container descriptor, even for its own running
    // container.
    assertThrows<IllegalStateException> { devcontainerMachine.toEelApi(runningDescriptor) }
  }
}
