// Stand-in for the host IDE's platform API (action presentation keys).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key

object ActionUtil {
  @JvmField
  val SHOW_ICON_IN_MAIN_MENU: Key<Boolean> = Key("SHOW_ICON_IN_MAIN_MENU")
}
