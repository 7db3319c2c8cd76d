// Stand-in for the host IDE's platform API (services): each is created once per application or project, with
// a child of its owner's coroutine scope when its constructor takes one.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

class ServiceContainer(private val scope: CoroutineScope) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { instantiate(it) })

  /** Kotlin objects give their instance; a constructor may take a CoroutineScope. */
  fun instantiate(implementation: Class<*>): Any {
    implementation.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) }
    val constructor = implementation.declaredConstructors.single()
    constructor.isAccessible = true
    // This stub always gives a one-parameter constructor the child scope; the IDE also accepts a
    // Project parameter for project services.
    return if (constructor.parameterCount == 1) constructor.newInstance(scope.childScope(implementation.name)) else constructor.newInstance()
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().services.getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = services.getService(T::class.java)
