package com.intellij.docker.ijent

import com.intellij.docker.agent.util.ShortId
import com.intellij.docker.utils.substringAfterPrefix
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import kotlin.jvm.JvmInline

/**
 * Defines the path format for Docker/DevContainer paths.
 *
 * This interface represents different ways of formatting file system paths that point to files
 * or directories inside Docker containers. The format determines how paths are constructed
 * and parsed when working with containerized environments.
 *
 * The supported formats are:
 * - [Standard]: Modern format with endpoint support (e.g., `/$docker.ij/container@endpoint/path`)
 * - [Devcontainer]: Similar to Standard but for devcontainers (e.g., `/$devcontainer.ij/id@endpoint/path`)
 * - [Obsolete]: Original format without endpoints (e.g., `/docker-containerId/path`)
 *
 * The format can be auto-detected by examining path strings using the [detect] method,
 * or constructed explicitly when building new paths.
 */
@ApiStatus.Internal
sealed interface DockerEelPathFormat {
  /**
   * Builds a root path (UnknownPath) for this format using a container identifier and optional endpoint.
   *
   * Each path format encodes endpoints in different ways:
   * - [Standard] format: `/$docker.ij/containerId@encodedEndpoint` (e.g., `/$docker.ij/abc@http-2375` on Linux,
   *   `//docker.ij/abc@http-2375` on Windows)
   * - [Devcontainer] format: `/$devcontainer.ij/id@encodedEndpoint` (e.g., `/$devcontainer.ij/xyz@http-2375`)
   * - [Obsolete] format: `/docker-containerId` (e.g., `/docker-abc` on Linux, `//docker/abc` on Windows)
   *
   * This method handles the format-specific path construction:
   * - Produces the correct prefix format ([Standard]: `/$docker.ij/`, [Devcontainer]: `/$devcontainer.ij/`, [Obsolete]: `/docker-`)
   * - Encodes the endpoint
   * - Returns a PathRepresentation that can be converted to UnknownPath
   *
   * @param containerIdentifier The container identifier to use in the path
   * @param endpoint The endpoint in the encoded format ([Standard]: required, [Devcontainer]: required, [Obsolete]: must be null)
   * @return PathRepresentation instance that can be converted to UnknownPath
   * @throws IllegalStateException if endpoint is null for [Standard] or [Devcontainer], or not null for [Obsolete]
   */
  fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation

  /**
   * Parses a path string in the format to extract structured representation.
   *
   * This method breaks down a path string into its constituent parts, including the container
   * identifier, endpoint (if supported), and inner path.
   *
   * For [Standard] and [Devcontainer] formats:
   * - Parses format like `/$docker.ij/container@endpoint/inner/path` or `/$devcontainer.ij/id@endpoint/inner/path`
   * - Validates container identifier (must be 12 alphanumeric characters)
   * - Extracts encoded endpoint between `@` and the next `/`
   * - Returns null if container identifier is invalid or malformed
   *
   * For [Obsolete] format:
   * - Parses format like `/docker-containerId/inner/path`
   * - Extracts container ID
   * - Returns null if container identifier is missing or invalid (not 12 ASCII alphanumeric characters)
   * - Endpoint is always null
   *
   * @param path The path string to parse (e.g., "/$docker.ij/abc@http-2375/usr/bin")
   * @return A [PathRepresentation] containing the parsed components, or `null` if the path doesn't match
   *         this format or is malformed:
   *         - For [Standard] and [Devcontainer]: null if missing @, invalid container ID, or doesn't match prefix
   *         - For [Obsolete]: null if container ID is missing or not 12 ASCII alphanumeric characters, or doesn't match prefix
   */
  fun parse(path: String): PathRepresentation?

  /**
   * Checks if the given path string matches this path format.
   */
  fun matches(path: String): Boolean

  /**
   * Represents the standard format with endpoint support: `/$docker.ij/{container}@{endpoint}/{path}`
   */
  class Standard @VisibleForTesting constructor(private val isWindows: Boolean = IS_WINDOWS) : DockerEelPathFormat {
    /**
     * Both the Windows and non-Windows prefixes end in '/', so the container identifier starts
     * right after the prefix.
     */
    private val pathPrefix = if (isWindows) "//docker.ij/" else "/\$docker.ij/"

    override fun matches(path: String): Boolean {
      return path.startsWith(pathPrefix)
    }

    override fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation {
      // An endpoint is mandatory because parse rejects paths of this format that lack the '@'
      // part. checkNotNull throws IllegalStateException.
      val endpointValue = checkNotNull(endpoint) { "Endpoint is required for Standard format" }
      val encodedEndpoint = DockerEndpointEncoder.encodeOrAlias(endpointValue)
      return PathRepresentation(pathPrefix, containerIdentifier, encodedEndpoint, "")
    }

    override fun parse(path: String): PathRepresentation? {
      // matches gives the cheap rejection for other formats before any splitting is done.
      if (!matches(path)) return null
      val afterPrefix = substringAfterPrefix(path, pathPrefix) ?: return null
      return parseWithEndpoint(pathPrefix, afterPrefix) { ContainerIdentifier.Id(it) }
    }
  }

  /**
   * Represents the devcontainers format with endpoint support: `/$devcontainer.ij/{id}@{endpoint}/{path}`
   */
  class Devcontainer @VisibleForTesting constructor(private val isWindows: Boolean = IS_WINDOWS) : DockerEelPathFormat {
    private val pathPrefix = if (isWindows) "//devcontainer.ij/" else "/\$devcontainer.ij/"

    override fun matches(path: String): Boolean {
      return path.startsWith(pathPrefix)
    }

    override fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation {
      val endpointValue = checkNotNull(endpoint) { "Endpoint is required for Devcontainer format" }
      val encodedEndpoint = DockerEndpointEncoder.encodeOrAlias(endpointValue)
      return PathRepresentation(pathPrefix, containerIdentifier, encodedEndpoint, "")
    }

    override fun parse(path: String): PathRepresentation? {
      if (!matches(path)) return null
      val afterPrefix = substringAfterPrefix(path, pathPrefix) ?: return null
      return parseWithEndpoint(pathPrefix, afterPrefix) { ContainerIdentifier.DevcontainerId(it) }
    }
  }

  /**
   * Represents the obsolete format without endpoint support: `/docker-{containerId}/{path}`
   */
  class Obsolete @VisibleForTesting constructor(private val isWindows: Boolean = IS_WINDOWS) : DockerEelPathFormat {
    /**
     * On Windows the container ID follows a '/' instead of a '-', as in "//docker/abcdef123456".
     */
    private val pathPrefix = if (isWindows) "//docker/" else "/docker-"

    override fun matches(path: String): Boolean {
      return path.startsWith(pathPrefix)
    }

    override fun buildRootPath(containerIdentifier: ContainerIdentifier, endpoint: String?): PathRepresentation {
      // The obsolete layout has nowhere to put an endpoint, so a non-null one is refused rather
      // than dropped silently.
      check(endpoint == null) { "Endpoint is not supported for Obsolete format" }
      return PathRepresentation(pathPrefix, containerIdentifier, null, "")
    }

    override fun parse(path: String): PathRepresentation? {
      // matches is not called here because extractContainerIdentifier already returns null when
      // the prefix is absent.
      val containerId = extractContainerIdentifier(path) ?: return null
      val containerIdentifier = try {
        ContainerIdentifier.Id(containerId)
      }
      catch (_: IllegalArgumentException) {
        return null
      }
      // The path starts with prefix plus id, so this strips exactly that leading part. Example:
      // "/docker-abcdef123456/usr/bin" gives "/usr/bin", and the bare root gives "".
      val innerPath = path.substringAfter(pathPrefix + containerId, "")
      return PathRepresentation(pathPrefix, containerIdentifier, null, innerPath)
    }

    private fun extractContainerIdentifier(path: String): String? {
      val afterPrefix = substringAfterPrefix(path, pathPrefix) ?: return null
      // The container ID runs up to the next '/' or the end of the path.
      val containerId = afterPrefix.substringBefore("/").takeIf(String::isNotEmpty)
      // Only the length is checked here. The character rules are enforced when the Id is built
      // from this string, and parse turns a refused Id into null.
      return if (containerId?.length == 12) containerId else null
    }
  }

  /**
   * Sealed interface representing an identifier for a container.
   * The subtypes define whether it's a Docker container ID or a devcontainer environment ID.
   */
  sealed interface ContainerIdentifier {
    val value: String

    /**
     * Represents a Docker container ID.
     */
    @JvmInline
    value class Id(override val value: String) : ContainerIdentifier {
      /**
       * Building from a ShortId still goes through the primary constructor, so the same validation
       * applies.
       */
      constructor(id: ShortId) : this(id.toString())

      init {
        validateContainerId(value, "Container ID")
      }

      override fun toString(): String = value
    }

    /**
     * Represents a devcontainer environment ID (e.g., `xyz` in `/$devcontainer.ij/xyz@endpoint/`).
     */
    @JvmInline
    value class DevcontainerId(override val value: String) : ContainerIdentifier {
      constructor(id: ShortId) : this(id.toString())

      init {
        validateContainerId(value, "DevContainer ID")
      }

      override fun toString(): String = value
    }

    companion object {
      private fun validateContainerId(value: String, type: String) {
        // Empty input is checked first so it gets its own message instead of the length message.
        if (value.isEmpty()) {
          throw IllegalArgumentException("$type cannot be empty")
        }
        if (value.length != 12) {
          throw IllegalArgumentException("$type must be 12 characters: $value")
        }
        // Explicit ASCII ranges are used so that non-ASCII letters and digits are rejected.
        if (!value.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }) {
          throw IllegalArgumentException("$type must contain only ASCII alphanumeric characters: $value")
        }
      }
    }
  }

  /**
   * Representation of a path in a UnknownPath.
   *
   * Use [DockerEelPathFormat.buildRootPath] or [DockerEelPathFormat.detect] to create new instances.
   *
   * To extract the root path (prefix without inner path), use [stringRoot] property.
   * To get the full path string, use [toString].
   *
   * @param prefix The format-specific prefix (e.g., `/$docker.ij/`, `/$devcontainer.ij/`, `/docker-`)
   * @param containerIdentifier The container identifier (container ID or devcontainer ID)
   * @param encodedEndpoint The encoded endpoint string, or `null` for [Obsolete] format
   * @param innerPath The path within the container starting with `/`, or empty for the root
   */
  @ConsistentCopyVisibility
  data class PathRepresentation internal constructor(
    val prefix: String,
    val containerIdentifier: ContainerIdentifier,
    /** The encoded endpoint string. Null for [Obsolete] format. */
    private val encodedEndpoint: String?,
    val innerPath: String,
  ) {
    /** Decoded endpoint. Returns `null` if no endpoint is set. */
    val endpoint: String? = encodedEndpoint?.let { DockerEndpointEncoder.decodeOrDefault(it) }

    /**
     * Without an endpoint there is no '@'. Example: "/$docker.ij/abcdef123456@http-2375" versus
     * "/docker-abcdef123456".
     */
    val stringRoot: String = if (encodedEndpoint != null) {
      "${prefix}${containerIdentifier}@${encodedEndpoint}"
    } else {
      "${prefix}${containerIdentifier}"
    }

    override fun toString(): String =stringRoot + innerPath
  }

  companion object {
    @VisibleForTesting
    fun detect(path: String, isWindows: Boolean): DockerEelPathFormat? {
      // The first format whose prefix matches wins, and only the prefix is checked, so a detected
      // format's parse can still return null for a malformed path. On either OS the three prefixes
      // do not overlap, so at most one format matches.
      return listOf(
        Standard(isWindows),
        Devcontainer(isWindows),
        Obsolete(isWindows),
      ).firstOrNull {
        it.matches(path)
      }
    }

    fun detect(path: String): DockerEelPathFormat? {
      return detect(path, IS_WINDOWS)
    }

    /**
     * The platform is inferred from the file separator, so the backslash-separator platform gets
     * the "//"-style prefixes.
     */
    private val IS_WINDOWS = File.separatorChar == '\\'

    private fun parseWithEndpoint(
      pathPrefix: String,
      afterPrefix: String,
      createIdentifier: (String) -> ContainerIdentifier,
    ): PathRepresentation? {
      // The container part ends at the first '@'. Without one, the path cannot be split, so it is
      // rejected rather than read as endpoint-less.
      val atIndex = afterPrefix.indexOf('@')
      if (atIndex == -1) return null

      val containerStr = afterPrefix.substring(0, atIndex)
      if (containerStr.isEmpty()) return null

      // Example: "abcdef123456@http-2375/usr/bin" gives endpoint "http-2375" and inner path
      // "/usr/bin". Only the first '/' after '@' ends the endpoint, so the endpoint never contains
      // '/'.
      val afterAt = afterPrefix.substring(atIndex + 1)
      val slashIndex = afterAt.indexOf('/')

      val encodedEndpoint: String
      val innerPath: String

      // No slash means the path names the container root, so the inner path is empty, matching
      // what buildRootPath produces.
      if (slashIndex == -1) {
        encodedEndpoint = afterAt
        innerPath = ""
      } else {
        encodedEndpoint = afterAt.substring(0, slashIndex)
        // The inner path keeps its leading '/', so toString can concatenate it directly after
        // stringRoot.
        innerPath = afterAt.substring(slashIndex)
      }

      // Identifier validation reports bad input by throwing. That failure is turned into null so
      // parse reports a non-matching path instead of throwing.
      val containerIdentifier = try {
        createIdentifier(containerStr)
      }
      catch (_: IllegalArgumentException) {
        return null
      }

      return PathRepresentation(
        prefix = pathPrefix,
        containerIdentifier = containerIdentifier,
        encodedEndpoint = encodedEndpoint,
        innerPath = innerPath
      )
    }

  }
}
