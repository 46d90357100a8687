/*
 * Models a port row's forwarding status as success, pending, or an error with its reason. It pairs
 * the status with an icon in two reactive properties, which start as pending with no icon.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    fun getDefaultIcon(): Icon = AllIcons.General.BalloonInformation

    /**
     * A null port leaves the number out of the message.
     */
    fun getMessage(port: ForwardedPort?): String = "Waiting for port ${port?.targetPortNumber ?: ""} to be forwarded"
  }

  /**
   * The reason may be null, as when a failure carries no text.
   */
  data class Error(val reason: String?) : PortForwardingStatus()
}

class PortForwardingStatusProperty {
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: Property<Icon?> = Property(null)
}
