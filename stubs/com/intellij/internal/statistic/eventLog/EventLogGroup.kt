// Stand-in for the host IDE's platform API (usage statistics): a logged event prints a line.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventId

class EventLogGroup(val id: String, val version: Int, description: String? = null) {
  fun registerEvent(eventId: String, description: String? = null): EventId = EventId(this, eventId)
}
