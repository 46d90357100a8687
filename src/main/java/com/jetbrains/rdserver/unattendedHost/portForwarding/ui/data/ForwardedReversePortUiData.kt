/*
 * Supplies the reverse kind of port row, the mirror of the direct one. The local value is the
 * target, shown in the grid, and the remote value is the counterpart, in the text box. The port to
 * forward is read from the local value, and the preferred server socket port from the remote one.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A client port forwarded to the host: the target is the client's port, the counterpart the host port. */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  /**
   * Swapped against the direct row: here the counterpart is the host side, held in the remote
   * value.
   */
  override val counterpartPortValueProperty: IProperty<String>
    get() = remotePortValueProperty
  override val counterpartPortPrefix: String
    get() = "Host port"
  override val targetPortValueProperty: IProperty<String>
    get() = localPortValueProperty
  override val targetPortPrefix: String
    get() = "Client port"
  override val name: String
    get() = "Reverse forwarded port"
  /**
   * Follows the base read-only property, so the row can turn read-only while it is shown.
   */
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  /**
   * The row's status is refreshed from the port's socket state, as for the other kinds.
   */
  override fun onReset(forwardedPort: ForwardedPort) = updateStateDependentData(forwardedPort.state)

  /**
   * The client port to forward, or null when the local text is not a valid port number.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)

  /**
   * The host port asked for, or null when the host box holds no valid number.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)
}
