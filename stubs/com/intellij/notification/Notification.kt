// Stand-in for the host IDE's platform API (notifications): a notification prints a line.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(private val groupId: String, private val content: String, private val type: NotificationType) {
  /**
   * This stub prints a line and ignores the project; the IDE shows the notification as a balloon
   * or in its notifications list.
   */
  fun notify(project: Project?) = println("Notification [$groupId, $type]: $content")
}
