// Stand-in for the host platform's client id.
package com.intellij.codeWithMe

class ClientId {
  companion object {
    fun withClientId(clientId: ClientId, action: () -> Unit) = action()
  }
}
