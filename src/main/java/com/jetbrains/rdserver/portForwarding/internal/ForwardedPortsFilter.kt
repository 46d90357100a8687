package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

/** Finds ports by their number on one side: the target is on the host for a forwarded port, on the client for a reversed one. */
object ForwardedPortsFilter {
  /**
   * Host side. A reversed port's host number is its server socket, known only once assigned; an
   * unassigned one never matches.
   */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { port == if (it.configuration.isPerClientReversedForwardedPort) it.serverSocketPort else it.targetPortNumber }

  /**
   * Client side: the mirror of the filter above, with the two numbers swapped.
   */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { port == if (it.configuration.isPerClientReversedForwardedPort) it.targetPortNumber else it.serverSocketPort }

  private val ForwardedPort.serverSocketPort: Int?
    get() = (state as? ServerSocketPortState.Assigned)?.port
}
