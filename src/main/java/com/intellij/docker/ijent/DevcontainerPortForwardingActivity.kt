/*
 * Runs as a startup activity for each opened project and hands that project to
 * DevcontainerIjentPortForwarder to forward its ports.
 */
package com.intellij.docker.ijent

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class DevcontainerPortForwardingActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    DevcontainerIjentPortForwarder.forwardPorts(project)
  }
}
