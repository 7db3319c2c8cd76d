/*
 * Base for Services view actions that act on one selected container runtime. update finds the
 * selected DockerApplicationRuntime, shows the action only when the subclass's isVisible accepts
 * it, and may retitle it. actionPerformed finds the runtime again and runs doPerformAction on the
 * application scope, so the action returns before that work finishes.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsActions

/**
 * An action on the container selected in the Services view.
 */
abstract class ContainerActionBase : AnAction() {
  protected abstract fun isVisible(runtime: DockerApplicationRuntime): Boolean

  /** The text to show, or null to keep the registered one. */
  protected open fun actionText(e: AnActionEvent, runtime: DockerApplicationRuntime): @NlsActions.ActionText String? = null

  protected abstract suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime)

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java)
    // With no runtime selected the action is hidden and disabled, and isVisible is never called.
    e.presentation.isEnabledAndVisible = runtime != null && isVisible(runtime)
    // A null from actionText leaves the presentation's current text unchanged.
    runtime?.let { actionText(e, it) }?.let { e.presentation.text = it }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The selection may have changed since update, so a missing runtime ends the action without
    // doing anything.
    val runtime = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java) ?: return
    DockerMainCoroutineScopeHolder.getInstance().launch { doPerformAction(e, runtime) }
  }
}
