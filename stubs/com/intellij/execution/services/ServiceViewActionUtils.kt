// Stand-in for the host IDE's platform API (the Services view): the target is the one selected item.
package com.intellij.execution.services

import com.intellij.openapi.actionSystem.AnActionEvent

object ServiceViewActionUtils {
  @JvmStatic
  fun <T> getTarget(e: AnActionEvent, targetClass: Class<T>): T? =
    e.selectedItems.singleOrNull()?.takeIf(targetClass::isInstance)?.let(targetClass::cast)
}
