/*
 * Finds the registered servers that are Docker connections and offers prefix stripping for
 * strings. getDockerServers filters by configuration type, which is what its unchecked cast to
 * Docker servers relies on.
 */
package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.remoteServer.RemoteServersManager
import com.intellij.remoteServer.configuration.RemoteServer

object DockerUtils {
  /** The registered servers whose configuration is a Docker connection, in registration order. */
  @Suppress("UNCHECKED_CAST")
  fun getDockerServers(): List<RemoteServer<DockerCloudConfiguration>> =
    RemoteServersManager.getInstance().getServers().filter { it.configuration is DockerCloudConfiguration } as List<RemoteServer<DockerCloudConfiguration>>
}

/** The text after [prefix], or null when the text does not start with it. */
fun substringAfterPrefix(text: String, prefix: String): String? =
  if (text.startsWith(prefix)) text.substring(prefix.length) else null

/**
 * Both forms take two strings on the JVM, so the extension needs its own JVM name. For example,
 * "Docker-abc" with prefix "Docker-" gives "abc", and "Podman-abc" gives null.
 */
@JvmName("substringAfterPrefixOf")
fun String.substringAfterPrefix(prefix: String): String? = substringAfterPrefix(this, prefix)
