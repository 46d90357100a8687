/*
 * Supplies the exposed kind of port row. The host port is the target, shown in a text box, and the
 * URL takes the counterpart place through the local value. No server socket port is ever asked
 * for, and the row is read-only in every state.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A host port exposed by a URL: the target is the host port, the counterpart the URL; it is not edited. */
class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  /**
   * The URL lives in the local value; the tab test shows exposedUrlChanged landing there.
   */
  override val counterpartPortValueProperty: IProperty<String>
    get() = localPortValueProperty
  override val counterpartPortPrefix: String
    get() = "URL"
  override val targetPortValueProperty: IProperty<String>
    get() = remotePortValueProperty
  override val targetPortPrefix: String
    get() = "Host port"
  override val name: String
    get() = "Exposed port"
  /**
   * Fixed to true, so the row cannot be edited whatever the base read-only property holds.
   */
  override val isReadOnly: Boolean
    get() = true

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  /**
   * The grid shows the URL in the counterpart column, and the host port stays in the text box.
   */
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * As with the other kinds, the row's status is refreshed from the port's socket state.
   */
  override fun onReset(forwardedPort: ForwardedPort) = updateStateDependentData(forwardedPort.state)

  /**
   * Still parsed from the remote value, so an unparsable host port gives null.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)

  /**
   * The counterpart is a URL, not a port number, so no server socket port is preferred.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = null
}
