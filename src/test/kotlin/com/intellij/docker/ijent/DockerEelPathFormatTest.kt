/*
 * Checks that each DockerEelPathFormat (Standard, Devcontainer and Obsolete), on both POSIX and
 * Windows, builds a root path that detect and then parse read back to the same format, identifier,
 * endpoint and inner path. It also checks that malformed paths parse to null and that building a
 * root with the wrong endpoint presence throws. Finally it checks that DockerEndpointEncoder turns
 * an endpoint into path-safe text and back. The endpoint fixture holds '/', ':', '?', '=' and '@',
 * so the encoder has to hide every character that the path syntax uses as a delimiter.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DockerEelPathFormatTest {
  private val id = "abcdef123456"
  /**
   * Every character this fixture holds among '/', ':', '?', '=' and '@' is one the path syntax
   * uses, so only an encoded form can sit inside a root path.
   */
  private val endpoint = "tcp://docker.example:2375/v1?a=b@c"

  @Test
  fun `each format builds a path that detect and parse read back, on both OS`() {
    for (isWindows in listOf(false, true)) {
      val cases = listOf(
        DockerEelPathFormat.Standard(isWindows) to ContainerIdentifier.Id(id),
        DockerEelPathFormat.Devcontainer(isWindows) to ContainerIdentifier.DevcontainerId(id),
        DockerEelPathFormat.Obsolete(isWindows) to ContainerIdentifier.Id(id),
      )
      for ((format, identifier) in cases) {
        // Obsolete roots carry no endpoint: building one with an endpoint throws (see the next
        // test), and parsing one must give null back, so the shared fixture is swapped for null
        // here.
        val endpoint = if (format is DockerEelPathFormat.Obsolete) null else endpoint
        // The "/home/app" suffix makes parse split the root from the inner path rather than read
        // the whole text as a root.
        val path = format.buildRootPath(identifier, endpoint).toString() + "/home/app"
        val detected = DockerEelPathFormat.detect(path, isWindows)!!
        // Detection must pick this exact format class, not merely some format that accepts the
        // path.
        assertEquals(format.javaClass, detected.javaClass, path)
        val parsed = detected.parse(path)!!
        assertEquals(identifier, parsed.containerIdentifier)
        assertEquals(endpoint, parsed.endpoint)
        assertEquals("/home/app", parsed.innerPath)
        // Joining the parsed parts again must rebuild the exact text, so parse loses nothing.
        assertEquals(path, parsed.toString())
      }
    }
    // The default API URL is written as the alias "default", giving
    // "/$docker.ij/abcdef123456@default" for this id.
    assertEquals("/\$docker.ij/$id@default", DockerEelPathFormat.Standard(false).buildRootPath(ContainerIdentifier.Id(id), DockerCloudConfiguration.DEFAULT_API_URL).stringRoot)
    // An Obsolete root on Windows has the form "//docker/<id>", with no endpoint part.
    assertEquals("//docker/$id", DockerEelPathFormat.Obsolete(true).buildRootPath(ContainerIdentifier.Id(id), null).stringRoot)
    // A path under no format's root gives null rather than some default format.
    assertNull(DockerEelPathFormat.detect("/home/app", false))
  }

  @Test
  fun `malformed paths are rejected`() {
    val standard = DockerEelPathFormat.Standard(false)
    // Each case below breaks one part of "/$docker.ij/<id>@<endpoint>" and expects null, not an
    // exception.
    assertNull(standard.parse("/\$docker.ij/$id/home"), "no endpoint")
    assertNull(standard.parse("/\$docker.ij/@default/home"), "no id")
    // A 3-character id and a 12-character id with a non-ASCII letter both fail, while the
    // fixture's 12-character ASCII id passes.
    assertNull(standard.parse("/\$docker.ij/abc@default/home"), "short id")
    assertNull(standard.parse("/\$docker.ij/abcdef12345é@default"), "non-ASCII id")
    assertNull(standard.parse("/\$devcontainer.ij/$id@default"), "other format")
    assertNull(DockerEelPathFormat.Obsolete(false).parse("/docker-abc/home"), "short obsolete id")
    assertNull(DockerEelPathFormat.Obsolete(false).parse("/docker-abcdef-12345/home"), "obsolete id with a dash")
    // Standard roots require an endpoint and Obsolete roots forbid one; either mismatch throws
    // IllegalStateException.
    assertThrows<IllegalStateException> { standard.buildRootPath(ContainerIdentifier.Id(id), null) }
    assertThrows<IllegalStateException> { DockerEelPathFormat.Obsolete(false).buildRootPath(ContainerIdentifier.Id(id), endpoint) }
    // The identifier itself rejects a dash at construction, before any path is built.
    assertThrows<IllegalArgumentException> { ContainerIdentifier.DevcontainerId("abcdef-12345") }
  }

  @Test
  fun `endpoints encode to a path-safe text that decodes back`() {
    val encoded = DockerEndpointEncoder.encodeOrAlias(endpoint)
    // The encoded text must hold no path delimiter and no backslash, so it can be placed in a root
    // on either OS.
    assertFalse(encoded.any { it in "/@\\:?=" }, encoded)
    assertEquals(endpoint, DockerEndpointEncoder.decodeOrDefault(encoded))
    assertEquals("default", DockerEndpointEncoder.encodeOrAlias(DockerCloudConfiguration.DEFAULT_API_URL))
    assertEquals(DockerCloudConfiguration.DEFAULT_API_URL, DockerEndpointEncoder.decodeOrDefault("default"))
    // Text that cannot be decoded falls back to the default API URL instead of throwing.
    assertEquals(DockerCloudConfiguration.DEFAULT_API_URL, DockerEndpointEncoder.decodeOrDefault("not*base64"))
  }
}
