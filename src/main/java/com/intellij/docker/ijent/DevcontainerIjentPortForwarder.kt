/*
 * Forwards the ports listed in a devcontainer's host configuration to local ports. forwardPorts
 * finds the project's Docker eel machine and its devcontainer, then reads the host config. For
 * each forwardPorts key it parses an optional compose service host and a port. It picks an eel API
 * for that host and opens a local tunnel in the project-level forwarding coroutine scope. Read
 * failures and configuration errors are reported through showError.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.dockerNotification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelTunnelsApi
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.eel.provider.utils.forwardLocalPort
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.Nls
import com.intellij.openapi.project.Project

object DevcontainerIjentPortForwarder {

  private val logger = logger<DevcontainerIjentPortForwarder>()

  suspend fun forwardPorts(project: Project) {
    val machine = project.getEelMachine() as? DockerEelMachine ?: return
    val defaultEelApi = machine.toEelApi(project.getEelDescriptor())
    val server = machine.getRunningServerAndContainer().first
    val devcontainer = Devcontainer.asDevcontainer(machine.computeContainer()) ?: return

    // A failed read is reported but not rethrown, so hostConfig becomes null and no ports are
    // forwarded.
    val hostConfig = safeCatching { devcontainer.hostConfig() }.onFailure {
      showError(it, DockerBundle.message("devcontainer.notification.failed.to.read.configuration", "/.jbdevcontainer/config/JetBrains/host-config.json", it::class.simpleName))
    }.getOrNull()

    // The try wraps the whole loop, so the first UserError skips all later entries, while ports
    // already forwarded stay open.
    try {
      hostConfig?.forwardPorts?.forEach { spec ->
        val (host, portNumber) = spec.key.toHostPort()
        val eelApi = host.getEelApi(server, devcontainer, project.service<PortForwardingCoroutineService>().coroutineScope, defaultEelApi)
        logger.info("Forwarding port from ${host ?: "default"}:${portNumber} for ${eelApi.descriptor.name}")
        forwardPort(project, eelApi, portNumber)
      }
    }
    catch (e: UserError) {
      showError(e, e.message)
    }
  }

  private fun forwardPort(project: Project, eelApi: EelApi, portNumber: UShort) {
    // The target side uses the same port number as the local listener, so local 8080 reaches 8080
    // on the chosen eel.
    val hostAddress = EelTunnelsApi.HostAddress.Builder(portNumber).build()
    project.service<PortForwardingCoroutineService>().coroutineScope.forwardLocalPort(eelApi.tunnels, portNumber.toInt(), hostAddress)
  }

  // Parses "host:port" or just "port"; the host is null when omitted
  private fun String.toHostPort(): Pair<String?, UShort> {
    // "db:5432" gives ("db", "5432") and "3000" gives (null, "3000"); with limit 2, "a:b:c" gives
    // the port string "b:c", which then fails to parse.
    val (host, portString) = split(':', limit = 2).let { if (it.size == 1) null to it[0] else it[0] to it[1] }
    // Non-numeric values and values above 65535, such as "70000", raise a UserError.
    return portString.toUShortOrNull()?.let { host to it } ?: throw UserError(DockerBundle.message("devcontainer.notification.invalid.port.number", portString))
  }

  private suspend fun @receiver:NlsSafe String?.getEelApi(server: RemoteServer<DockerCloudConfiguration>, devcontainer: Devcontainer, scope: CoroutineScope, defaultApi: EelApi): EelApi {
    if (this == null) return defaultApi
    // Takes the first container whose compose service name equals the host. A failed container
    // listing is rethrown by getOrThrow, and because it is not a UserError, forwardPorts does not
    // catch it.
    val container = devcontainer.agent.obtainContainers().getOrThrow().firstOrNull {
      it.getComposeData()?.service == this
    } ?: throw UserError(DockerBundle.message("devcontainer.notification.compose.service.not.found", this))
    val descriptor = container.getEelDescriptor(server)
    return container.createIjentSession(scope).getIjentInstance(descriptor)
  }


  private class UserError(@Nls message: String) : Exception(message)

  /**
   * In unit test mode the error is logged and no notification is shown; a null message becomes
   * "Unknown error".
   */
  private fun showError(t: Throwable, @Nls message: String?) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger.error(t)
    }
    else {
      dockerNotification(message ?: "Unknown error", NotificationType.ERROR)
      logger.warn(t)
    }
  }
}
