// Stand-in for the host's reactive library: a value whose handlers hear it and each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) {
  var value = initial
    private set
  private val handlers = mutableListOf<(T) -> Unit>()

  fun set(newValue: T) {
    value = newValue
    handlers.forEach { it(newValue) }
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    handler(value)
  }
}
