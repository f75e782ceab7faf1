// Stand-in for the host platform's disposal tree and user-data keys.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  fun newDisposable(parent: Disposable): Disposable = object : Disposable { override fun dispose() {} }.also { register(parent, it) }
  fun register(parent: Disposable, child: Disposable) { children.getOrPut(parent) { mutableListOf() } += child }
  fun dispose(disposable: Disposable) {
    children.remove(disposable)?.forEach(::dispose)
    disposable.dispose()
  }
}

/**
 * Takes no name, unlike the platform's Key, which is created with one.
 */
class Key<T>
