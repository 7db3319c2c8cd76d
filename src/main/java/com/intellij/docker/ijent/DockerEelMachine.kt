/*
 * Models one container as an eel machine and turns it into an EelApi. Subclasses decide how to
 * name, find, check and start a session in their container. The base class searches all registered
 * Docker servers, remembers the server and container it found, and creates one ijent session
 * lazily. toEelApi must check the descriptor first, then require a running container and check it
 * for setup, and only then reuse or start the session under a mutex.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus
import java.io.IOException

/**
 * A machine inside one Docker container. It remembers the server and the container it found last.
 */
@ApiStatus.Internal
abstract class DockerEelMachine(
  server: RemoteServer<DockerCloudConfiguration>?,
  private val scope: CoroutineScope,
) : EelMachine {
  abstract val containerIdentifier: ContainerIdentifier

  /** Thrown when the container cannot be found or does not run. */
  abstract val unavailableException: EelUnavailableException

  /**
   * toEelApi calls this before any container lookup, so a descriptor for another machine is
   * refused even when this machine's container is missing or stopped.
   */
  abstract fun checkDescriptor(descriptor: EelDescriptor)

  /** The container of this machine on the server, or null when the server has none. */
  abstract suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer?

  abstract fun checkContainerForSetup(container: DockerAgentContainer)

  /**
   * A null result makes toEelApi throw unavailableException and leaves the session unset.
   */
  abstract suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi>?

  @Volatile
  internal var cachedServer: RemoteServer<DockerCloudConfiguration>? = server

  /**
   * cachedServer starts as the constructor's server, which may be null, and container starts as
   * null. Each successful lookup overwrites both. A lookup that finds nothing clears neither, so
   * they hold the last values found. Both are volatile because lookups and readers can run on
   * different threads.
   */
  @Volatile
  internal var container: DockerAgentContainer? = null

  /**
   * Serializes the check and creation of the session, so concurrent toEelApi calls start at most
   * one.
   */
  private val sessionMutex = Mutex()
  /**
   * It is read and written only inside sessionMutex.withLock.
   */
  private var session: IjentSession<IjentPosixApi>? = null

  /** The container found on the registered servers, cached with its server; null when none has it. */
  suspend fun computeContainer(): DockerAgentContainer? = resolveAndCache()?.second

  suspend fun getRunningServerAndContainer(): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer> {
    // No server having the container and the container being stopped both throw the same
    // unavailableException.
    val result = resolveAndCache() ?: throw unavailableException
    if (!result.second.isRunning) throw unavailableException
    return result
  }

  /**
   * Passes every registered Docker server to resolveServerAndContainerResult. Only a non-null pair
   * updates the cached server and container.
   */
  private suspend fun resolveAndCache() =
    resolveServerAndContainerResult(DockerUtils.getDockerServers())?.also { (server, container) ->
      cachedServer = server
      this.container = container
    }

  /** One ijent session serves every API of this machine. */
  override suspend fun toEelApi(descriptor: EelDescriptor): EelApi {
    checkDescriptor(descriptor)
    // Throws unavailableException for a missing or stopped container, so no session is started for
    // it.
    val container = getRunningServerAndContainer().second
    checkContainerForSetup(container)
    val session = sessionMutex.withLock {
      // When createIjentSession returns null the field stays null, so the next call tries again.
      // Once the field is set, every later call reuses that session.
      session ?: (createIjentSession(container, scope) ?: throw unavailableException).also { session = it }
    }
    return session.getIjentInstance(descriptor)
  }
}

/**
 * Wraps the 12-character short id in the identifier type used to match machines.
 */
val DockerAgentContainer.eelIdentifier: ContainerIdentifier.Id
  get() = ContainerIdentifier.Id(getEelIdentifier())

/** The first server on which [resolve] finds a container; a server that cannot be reached is skipped. */
internal suspend fun findContainerInAnyServer(
  servers: Set<RemoteServer<DockerCloudConfiguration>>,
  resolve: suspend (RemoteServer<DockerCloudConfiguration>) -> DockerAgentContainer?,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? =
  servers.firstNotNullOfOrNull { server ->
    try {
      // Servers are asked in the set's iteration order, and the first non-null container wins.
      // Only an IOException skips a server; any other exception from resolve propagates to the
      // caller.
      resolve(server)?.let { server to it }
    }
    catch (_: IOException) {
      null
    }
  }

/**
 * Builds a new agent from the server's effective URL. getOrThrow rethrows a listing failure as its
 * original exception, which findContainerInAnyServer skips when it is an IOException.
 */
private fun RemoteServer<DockerCloudConfiguration>.obtainContainers(): List<DockerAgentContainer> =
  DockerAgent(DockerCloudConfiguration.effectiveApiUrl(configuration)).obtainContainers().getOrThrow()

/**
 * Lists every container on the server on each call and returns the first whose eelIdentifier
 * equals id, or null.
 */
internal fun getContainerById(server: RemoteServer<DockerCloudConfiguration>, id: ContainerIdentifier.Id): DockerAgentContainer? =
  server.obtainContainers().firstOrNull { it.eelIdentifier == id }

/** Any container with this short id; whether it is a devcontainer is for the caller to check. */
internal fun RemoteServer<DockerCloudConfiguration>.getDevcontainerById(id: ContainerIdentifier.DevcontainerId): DockerAgentContainer? =
  obtainContainers().firstOrNull { ContainerIdentifier.DevcontainerId(it.getEelIdentifier()) == id }

/**
 * The session is started with the full container id, not the short one.
 */
fun DockerAgentContainer.createIjentSession(scope: CoroutineScope): IjentSession<IjentPosixApi> =
  IjentSession.startPosix(scope, containerId)

fun Devcontainer.createIjentSession(scope: CoroutineScope): IjentSession<IjentPosixApi> = container.createIjentSession(scope)
