/*
 * Holds one Docker connection's settings and derives from them, through static helpers, which URL
 * to use and whether the engine runs on this machine. effectiveApiUrl replaces a null apiUrl with
 * DEFAULT_API_URL, and isDockerOnSameMachine works from that result, so an unset URL counts as
 * local.
 */
package com.intellij.docker

import java.net.URI

/**
 * The settings of one Docker connection.
 */
class DockerCloudConfiguration {
  /** Null for the local default engine. */
  var apiUrl: String? = null

  var supportsNativeDevcontainerMode: Boolean = true

  companion object {
    const val DEFAULT_API_URL: String = "unix:///var/run/docker.sock"

    private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")

    @JvmStatic
    fun effectiveApiUrl(configuration: DockerCloudConfiguration): String = configuration.apiUrl ?: DEFAULT_API_URL

    /** Sockets are always local; a TCP engine is local when its host is the loopback. */
    @JvmStatic
    fun isDockerOnSameMachine(configuration: DockerCloudConfiguration): Boolean {
      val url = effectiveApiUrl(configuration)
      // Socket and named-pipe URLs can only reach an engine on this machine, so no host needs to
      // be parsed.
      if (url.startsWith("unix://") || url.startsWith("npipe://")) return true
      // java.net.URI returns an IPv6 host with its brackets, which is why LOCAL_HOSTS holds
      // "[::1]". A URL that does not parse, or has no host, yields null, which is not in the set,
      // so the engine counts as remote. For example, a tcp URL with host localhost gives true.
      return runCatching { URI(url).host }.getOrNull() in LOCAL_HOSTS
    }

    @JvmStatic
    fun supportsNativeDevcontainerMode(configuration: DockerCloudConfiguration): Boolean = configuration.supportsNativeDevcontainerMode
  }
}
