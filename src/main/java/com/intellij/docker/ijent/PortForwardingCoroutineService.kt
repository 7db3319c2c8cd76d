package com.intellij.docker.ijent

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * The project's scope of forwarded ports: they close with the project.
 */
@Service(Service.Level.PROJECT)
class PortForwardingCoroutineService(val coroutineScope: CoroutineScope)
