// Stand-in for the host IDE's platform API (progress): the modal progress prints its title and runs the action.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withModalProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  // Prints; the platform shows a modal dialog.
  println("Modal progress in ${project.name}: $title")
  return coroutineScope(action)
}
