/*
 * Supplies the Docker icon as a new 16x16 ARGB image whose pixels start at zero, so it takes up
 * space but draws nothing visible.
 */
package com.intellij.docker

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object DockerIcons {
  /** A blank 16x16 placeholder. */
  @JvmField
  val Docker: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
