/*
 * Resolves Docker eel descriptors or machine internal names to DockerEelMachine instances. It
 * keeps one machine per container identifier in a concurrent cache. Each machine is created with
 * its own child scope of the resolver's scope. The identifier's kind picks the container or
 * devcontainer machine class.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.docker.utils.substringAfterPrefix
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelMachineResolver
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

class DockerEelMachineResolver(private val scope: CoroutineScope) : EelMachineResolver {
  /**
   * A suspend entry point that simply delegates to the non-suspending lookup.
   */
  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? =
    this.getResolvedEelMachine(eelDescriptor)

  /**
   * Entries are never removed here, so each identifier maps to one machine for the resolver's
   * lifetime.
   */
  private val cache: ConcurrentHashMap<ContainerIdentifier, DockerEelMachine> = ConcurrentHashMap()

  /**
   * Returns null for non-Docker descriptors. The server is looked up only when the machine is
   * first created, so later calls reuse that machine even if servers change.
   */
  override fun getResolvedEelMachine(eelDescriptor: EelDescriptor): DockerEelMachine? {
    val docker = eelDescriptor as? DockerEelDescriptor ?: return null
    val id = docker.containerIdentifier
    return cache.computeIfAbsent(id) {
      createMachine(id, docker.tryFindDockerServer())
    }
  }

  /**
   * For example, "Docker-abc" gives Id("abc") and "Devcontainer-xyz" gives DevcontainerId("xyz");
   * any other name returns null.
   */
  suspend fun resolveEelMachineByInternalName(internalName: String): DockerEelMachine? {
    val id = when {
      internalName.substringAfterPrefix("Docker-") != null -> ContainerIdentifier.Id(internalName.substringAfterPrefix("Docker-")!!)
      internalName.substringAfterPrefix("Devcontainer-") != null -> ContainerIdentifier.DevcontainerId(internalName.substringAfterPrefix(
        "Devcontainer-")!!)
      else -> return null
    }
    // Machines first created here get a null server, while an existing cached machine, with its
    // server, is returned unchanged.
    return cache.computeIfAbsent(id) {
      return@computeIfAbsent createMachine(id, null)
    }
  }

  private fun createMachine(id: ContainerIdentifier, server: RemoteServer<DockerCloudConfiguration>?): DockerEelMachine {
    return when (id) {
      is ContainerIdentifier.Id -> DockerContainerEelMachine(
        id, server, childScope(id)
      )
      is ContainerIdentifier.DevcontainerId -> DockerDevcontainerEelMachine(
        id, server, childScope(id)
      )
    }
  }

  /**
   * For example, an Id with value "abc" gives the scope name "Scope for docker machine: Id abc".
   */
  private fun childScope(id: ContainerIdentifier) =
    scope.childScope("Scope for docker machine: ${id::class.java.simpleName} ${id.value}")
}
