// Example for the port-forwarding tab, run by ./dev-server --example. It plays the host's part only: a controller
// client joins, ports are forwarded on its manager, the tab shows them, and the ports and rows change.
package example

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTab

fun main() {
  val session = ClientAppSession("client", isController = true)
  application.getService(ClientSessionsManager::class.java).sessions += session
  val lifetime = LifetimeDefinition()
  session.clientProtocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { println("Client opens $it") }

  val manager = PerClientPortForwardingManager.getInstance(session)
  val web = manager.forwardPort(8080, PortConfiguration.PerClientTcpForwarding, "web")
  val cache = manager.forwardPort(6379, PortConfiguration.PerClientTcpForwarding, "cache")
  val old = manager.forwardPort(9000, PortConfiguration.PerClientTcpForwarding, "old")
  val database = manager.forwardPort(5432, PortConfiguration.PerClientReversedTcpForwarding, "database")
  val preview = manager.forwardPort(3000, PortConfiguration.UrlExposure("https://preview.example/3000"), "preview")
  manager.forwardPort(63342, PortConfiguration.PerClientTcpForwarding, "platform", isPlatformPort = true)

  val tab = PortForwardingTab(lifetime)
  printRows("Rows", tab)

  manager.setName(web, "web app")
  manager.setState(database, ServerSocketPortState.Assigned(15432))
  manager.setState(cache, ServerSocketPortState.FailedToAssign("port in use"))
  manager.makeReadOnly(preview, "exposed by the platform")
  manager.removePort(old)

  val rows = printRows("Rows after renaming web, assigning database, failing cache, making preview read-only, removing old", tab)
  val webPort = rows[1][TARGET_PORT_VALUE.ordinal] as BeTextBox
  for (typed in listOf("70000", "abc", "3000", "8081")) {
    webPort.text.set(typed)
    println("Typed $typed into the web row: ${webPort.validationResult.value}")
  }
  ((rows[0][TARGET_PORT_VALUE.ordinal] as BeGrid).element.value as BeLink).click()
  lifetime.terminate()
}

private fun printRows(title: String, tab: PortForwardingTab) = tab.rows().also { rows ->
  println("== $title")
  rows.forEach { row -> println(row.joinToString(" ")) }
}
