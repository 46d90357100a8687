// Stand-in for the IDE platform's client sessions: the clients joined to this host, each with its protocol.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.Protocol
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val clientId: String, val isController: Boolean) {
  val clientProtocol = Protocol()
}

class ClientSessionsManager {
  val sessions = CopyOnWriteArrayList<ClientAppSession>()
}
