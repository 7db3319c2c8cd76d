// Stand-in for the host IDE's platform API (startup activities, run when a project opens).
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)

  companion object {
    val EP_NAME: ExtensionPointName<ProjectActivity> = ExtensionPointName("com.intellij.postStartupActivity")
  }
}
