// Stand-in for the port-forwarding platform's server socket states.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed class ServerSocketPortState {
  data class Assigned(val port: Int) : ServerSocketPortState()

  object NotAssigned : ServerSocketPortState()

  data class FailedToAssign(val reason: String?) : ServerSocketPortState()
}
