// Stand-in for the host's list of the users in a shared project.
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

class UserManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.getService(UserManager::class.java)
  }

  val hasGuests get() = Property(ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE).isNotEmpty())
}
