// Stand-in for the host IDE's platform API (the application); the host itself is not rebuilt here.
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

class Application internal constructor() {
  /** The root of every service's and project's scope; a coroutine's failure is logged. */
  val coroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + CoroutineName("Application") + CoroutineExceptionHandler { _, e -> Logger("Application").error(e) })
  val services: ServiceContainer = ServiceContainer(coroutineScope)

  val isUnitTestMode: Boolean = java.lang.Boolean.getBoolean("idea.is.unit.test")

  @Volatile
  var isExitInProgress: Boolean = false
    private set

  /** The IDE exits: every open project closes. */
  fun exit() {
    isExitInProgress = true
    // This stub only closes the open projects; the IDE's exit also disposes the application and
    // ends the process.
    ProjectManager.getInstance().openProjects.forEach(ProjectManager.getInstance()::closeProject)
  }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

/** The Swing event dispatch thread. */
val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing
