// Stand-in for the host platform's project and its service container.
package com.intellij.openapi.project

abstract class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.constructors.single().newInstance(this) })
}

class Project : ComponentManager()
