/*
 * Small helpers for Docker UI code: posting a notification and removing a component's border.
 */
package com.intellij.docker.ui.utils

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import javax.swing.BorderFactory
import javax.swing.JComponent
import org.jetbrains.annotations.Nls

fun dockerNotification(@Nls message: String, type: NotificationType) {
  // The notification goes to the "Docker" group with no project.
  Notification("Docker", message, type).notify(null)
}

/**
 * Returns the same component, so the call can be chained inside builder expressions.
 */
fun <T : JComponent> T.withoutBorder(): T = apply { border = BorderFactory.createEmptyBorder() }
