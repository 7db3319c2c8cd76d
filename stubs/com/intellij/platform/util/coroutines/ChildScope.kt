// Stand-in for the host IDE's platform API (coroutine utilities).
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/** A scope cancelled with this one, whose failing children do not cancel each other. */
fun CoroutineScope.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineName(name))
