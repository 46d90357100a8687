package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory

/** The port-forwarding tab of the control center: the controller client's ports, kept in sync for the lifetime. */
class PortForwardingTab(private val lifetime: Lifetime) {
  val state = PortForwardingTabState()

  init {
    // Throws when no controller is connected, so no tab exists without one.
    val manager = PerClientPortForwardingManager.getInstance(getControllerSession(application))
    // Platform ports never get a row.
    state.addForwardedPorts(manager.ports.filterNot(ForwardedPortUtil::isNonUserTcpPort)
                              .map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, it) })
    // Ports already present are added before listening starts; the listener ends with the
    // lifetime.
    manager.addListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  }

  /** The table: a row of controls for each port, in all columns. */
  fun rows(): List<List<BeControl>> =
    state.allForwardedPorts.map { it.asLineInTable(lifetime, PortForwardingBackendControlCenterColumns.entries.toSet()) }
}
