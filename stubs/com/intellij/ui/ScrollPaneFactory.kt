// Stand-in for the host IDE's platform API (UI factories).
package com.intellij.ui

import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
  /**
   * No IDE border applied.
   */
  @JvmStatic
  fun createScrollPane(view: Component): JScrollPane = JScrollPane(view)
}
