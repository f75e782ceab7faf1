// Stand-in for the host platform's client sessions: the remote guests who joined a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.ComponentManager
import com.intellij.openapi.project.Project

enum class ClientKind { REMOTE }

class ClientProjectSession(val project: Project) : ComponentManager() {
  val clientId = ClientId()
}

object ClientSessionsManager {
  private val sessions = mutableListOf<ClientProjectSession>()

  fun getProjectSessions(project: Project, kind: ClientKind) = sessions.filter { it.project == project }
  fun joinGuest(project: Project) = ClientProjectSession(project).also { sessions += it }
}
