// Stand-in for the host IDE's platform API (usage statistics): a logged event prints a line.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup

class EventId(private val group: EventLogGroup, private val eventId: String) {
  /**
   * This stub only prints; the IDE records the event in its usage statistics log.
   */
  fun log() = println("Usage event ${group.id}: $eventId")
}
