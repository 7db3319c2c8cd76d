/*
 * Converts engine endpoint URLs to path segments and back; decodeOrDefault reverses encodeOrAlias,
 * including the alias for the default endpoint.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import java.util.Base64

/**
 * Writes an endpoint URL as a path segment: URL-safe Base64 without padding, so it holds no '/' or '@'. The
 * local default endpoint is written as an alias.
 */
internal object DockerEndpointEncoder {
  private const val DEFAULT_ALIAS = "default"

  /**
   * Only an exact match with DEFAULT_API_URL gets the alias. Any other URL is encoded, so a
   * 10-byte URL becomes 14 characters, where padding would have added two more.
   */
  fun encodeOrAlias(endpoint: String): String =
    if (endpoint == DockerCloudConfiguration.DEFAULT_API_URL) DEFAULT_ALIAS
    else Base64.getUrlEncoder().withoutPadding().encodeToString(endpoint.toByteArray())

  /** A text that does not decode gives the default endpoint. */
  fun decodeOrDefault(encoded: String): String {
    if (encoded == DEFAULT_ALIAS) return DockerCloudConfiguration.DEFAULT_API_URL
    return try {
      // The URL decoder throws IllegalArgumentException for characters outside its alphabet, which
      // is caught below. Decoded bytes are read as UTF-8.
      Base64.getUrlDecoder().decode(encoded).decodeToString()
    }
    catch (_: IllegalArgumentException) {
      DockerCloudConfiguration.DEFAULT_API_URL
    }
  }
}
