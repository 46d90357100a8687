/*
 * Supplies the direct kind of port row. The host port is the target, edited in a text box, and the
 * client port is the counterpart, shown in a grid. Its properties map the base class's remote and
 * local values onto target and counterpart. The two port getters read those values back as
 * numbers.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty

/** A host port forwarded to the client: the target is the host port, the counterpart the client's port, which follows it until assigned. */
class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  /**
   * Target and counterpart are views of the base class's remote and local values, and the reverse
   * row swaps them. Base code that reads target or counterpart therefore works for every kind.
   */
  override val counterpartPortValueProperty: IProperty<String>
    get() = localPortValueProperty
  override val counterpartPortPrefix: String
    get() = "Client port"
  override val targetPortValueProperty: IProperty<String>
    get() = remotePortValueProperty
  override val targetPortPrefix: String
    get() = "Host port"
  override val name: String
    get() = "Forwarded port"
  /**
   * Follows the base read-only property, so this row can turn read-only while shown; the exposed
   * row is fixed to true.
   */
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  init {
    // Registered in init for the row's lifetime, so every direct row ties its two values as soon
    // as it is built.
    advisePortValueUpdate(lifetime, remotePortValueProperty, localPortValueProperty)
  }

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * Refreshes the row's state-dependent parts, such as status and client side, from the port's
   * socket state.
   */
  override fun onReset(forwardedPort: ForwardedPort) = updateStateDependentData(forwardedPort.state)

  /**
   * The host port to forward, or null when the typed text is not a valid port number.
   */
  override fun getPortToForwardOrNull(): Int? = getValidPortNumberOrNull(remotePortValueProperty.value)

  /**
   * The client port asked for, or null when the client box holds no valid number, such as when it
   * is blank.
   */
  override fun getPreferedServerSocketPortNumberOrNull(): Int? = getValidPortNumberOrNull(localPortValueProperty.value)
}
