// Stand-in for the port-forwarding platform: forwarded ports and the per-client manager that keeps them and
// tells its listeners of each change.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A host port forwarded to the client. */
  object PerClientTcpForwarding : PortConfiguration()

  /** A client port forwarded to the host. */
  object PerClientReversedTcpForwarding : PortConfiguration()

  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

val PortConfiguration.isPerClientReversedForwardedPort: Boolean
  get() = this is PortConfiguration.PerClientReversedTcpForwarding

val PortConfiguration.isExposedPort: Boolean
  get() = this is PortConfiguration.UrlExposure

class PortPresentation(var name: String?, var description: String? = null, var icon: Icon? = null, var tooltip: String? = null)

/** The server socket is on the client for a forwarded port, on the host for a reversed one. */
class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val presentation: PortPresentation, val isPlatformPort: Boolean) {
  var state: ServerSocketPortState = ServerSocketPortState.NotAssigned
    internal set

  override fun toString(): String = "$targetPortNumber"
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()
  private val forwardedPorts = CopyOnWriteArrayList<ForwardedPort>()

  val ports: List<ForwardedPort>
    get() = forwardedPorts

  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners += listener
    lifetime.onTermination { listeners -= listener }
  }

  fun forwardPort(targetPort: Int, configuration: PortConfiguration, name: String?, isPlatformPort: Boolean = false): ForwardedPort =
    ForwardedPort(targetPort, configuration, PortPresentation(name), isPlatformPort).also {
      forwardedPorts += it
      fire { portAdded(session, it) }
    }

  fun removePort(port: ForwardedPort) {
    forwardedPorts -= port
    fire { portRemoved(session, port) }
  }

  fun setName(port: ForwardedPort, name: String?) {
    val oldName = port.presentation.name
    port.presentation.name = name
    fire { nameChanged(session, port, oldName, name) }
  }

  fun setState(port: ForwardedPort, state: ServerSocketPortState) {
    port.state = state
    fire { stateChanged(session, port, state) }
  }

  fun makeReadOnly(port: ForwardedPort, reason: String?) = fire { becameReadOnly(session, port, reason) }

  private fun fire(event: PerClientPortListener.() -> Unit) = listeners.forEach(event)

  companion object {
    private val managers = WeakHashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      synchronized(managers) { managers.getOrPut(session) { PerClientPortForwardingManager(session) } }
  }
}
