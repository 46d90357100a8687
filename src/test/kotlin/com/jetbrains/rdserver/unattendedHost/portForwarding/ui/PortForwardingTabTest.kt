/*
 * Tests the port-forwarding tab against a real per-client manager. A controller session is
 * registered for each test and removed after it, with one lifetime that teardown ends. Ports are
 * created through the manager by kind. The tests check row order by kind, the updater's reactions
 * to port events, input validation, the status that follows the socket state, and writes back to a
 * port's presentation.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.NAME
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingTabTest {
  /**
   * The session is marked controller and added to the session manager, because the tab finds its
   * ports through getControllerSession.
   */
  private val session = ClientAppSession("client", isController = true).also { application.getService(ClientSessionsManager::class.java).sessions += it }
  private val manager = PerClientPortForwardingManager.getInstance(session)
  /**
   * One lifetime holds every row and listener; ending it in disconnect stops them before the
   * session is removed.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun disconnect() {
    lifetime.terminate()
    application.getService(ClientSessionsManager::class.java).sessions -= session
  }

  /**
   * The three kinds differ only in configuration: per-client TCP makes a direct port, reversed TCP
   * a reverse one, and URL exposure an exposed one.
   */
  private fun direct(port: Int, name: String? = null) = manager.forwardPort(port, PortConfiguration.PerClientTcpForwarding, name)

  private fun reverse(port: Int) = manager.forwardPort(port, PortConfiguration.PerClientReversedTcpForwarding, null)

  /**
   * Each exposed port gets its own URL, ending with its port number.
   */
  private fun exposed(port: Int) = manager.forwardPort(port, PortConfiguration.UrlExposure("https://example.test/$port"), null)

  @Test
  fun `the tab lists the user ports by kind and follows the port events`() {
    val web = direct(8080, "web")
    val database = reverse(5432)
    exposed(3000)
    // A platform port, which the tab must leave out.
    manager.forwardPort(63342, PortConfiguration.PerClientTcpForwarding, "platform", isPlatformPort = true)
    val tab = PortForwardingTab(lifetime)
    // Rows are grouped by kind, reverse first, then direct, then exposed, not kept in creation
    // order.
    assertEquals(listOf(ForwardedReversePortUiData::class, ForwardedDirectPortUiData::class, ForwardedExposedPortUiData::class),
                 tab.state.allForwardedPorts.map { it::class })
    // Row 1 is the direct port 8080, and its NAME cell prints as [web].
    assertEquals("[web]", "${tab.rows()[1][NAME.ordinal]}")

    // Ports created after the tab arrive through its listener.
    val old = direct(9000)
    manager.setName(web, "web app")
    manager.setState(database, ServerSocketPortState.Assigned(15432))
    // The new direct port 9000 joins the direct group, before the exposed 3000.
    assertEquals(listOf("5432", "8080", "9000", "3000"), tab.state.allForwardedPorts.map { it.targetPortValueProperty.value })
    manager.removePort(old)
    val rows = tab.rows()
    assertEquals(3, rows.size)
    assertEquals("[web app]", "${rows[1][NAME.ordinal]}")
    // The reverse row's host side shows the assigned 15432 and is disabled.
    assertEquals("[15432] (disabled)", "${rows[0][COUNTERPART_PORT_VALUE.ordinal]}")

    val urls = mutableListOf<String>()
    session.clientProtocol.portForwardingModel.openUrlInBrowser.advise(lifetime) { urls += it }
    ((rows[0][TARGET_PORT_VALUE.ordinal] as BeGrid).element.value as BeLink).click()
    assertEquals(listOf("http://localhost:5432"), urls)
  }

  @Test
  fun `removing a port by its index in the tab counts through the reverse, direct and exposed lists`() {
    val state = PortForwardingTabState()
    // Ports added in mixed order are grouped as reverse 5432, direct 8080, direct 8081 and exposed
    // 3000, so index 2 is 8081.
    state.addForwardedPorts(listOf(exposed(3000), direct(8080), reverse(5432), direct(8081)).map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, it) })
    assertEquals("8081", state.removeForwardedPortAt(2)?.targetPortValueProperty?.value)
    // After that removal, index 2 is the exposed 3000; a third removal at 2 finds nothing and
    // returns null.
    assertEquals("3000", state.removeForwardedPortAt(2)?.targetPortValueProperty?.value)
    assertNull(state.removeForwardedPortAt(2))
    assertEquals(listOf("5432", "8080"), state.allForwardedPorts.map { it.targetPortValueProperty.value })
  }

  @Test
  fun `the updater changes the rows of its ports only`() {
    val web = direct(8080)
    val preview = exposed(3000)
    val tab = PortForwardingTab(lifetime)
    // The tab already holds rows for both ports, and this updater is a second listener on the same
    // state.
    val updater = PortForwardingTabStateUpdater(lifetime, tab.state)
    val (webRow, previewRow) = tab.state.allForwardedPorts

    // Adding a port already shown, a platform port, or any port while the state is saving leaves
    // two rows in every case.
    updater.portAdded(session, web)
    updater.portAdded(session, manager.forwardPort(63342, PortConfiguration.PerClientTcpForwarding, null, isPlatformPort = true))
    tab.state.isSaving = true
    updater.portAdded(session, direct(9000))
    assertEquals(2, tab.state.allForwardedPorts.size)

    updater.descriptionChanged(session, web, null, "site")
    updater.tooltipChanged(session, web, null, "tip")
    updater.iconChanged(session, web, null, null)
    updater.exposedUrlChanged(session, preview, "https://example.test/new")
    // Each event changes only the matching row's property, and a null icon clears it.
    assertEquals(listOf("site", "tip", null), listOf(webRow.descriptionProperty.value, webRow.tooltipProperty.value, webRow.statusProperty.icon.value))
    assertEquals("https://example.test/new", previewRow.localPortValueProperty.value)

    // Becoming read-only also puts the reason into the tooltip.
    updater.becameReadOnly(session, web, "managed")
    assertTrue(webRow.isReadOnly)
    assertEquals("managed", webRow.tooltipProperty.value)

    // Removing a port with no row is ignored; removing web leaves only the preview row.
    updater.portRemoved(session, reverse(5432))
    updater.portRemoved(session, web)
    assertEquals(listOf(previewRow), tab.state.allForwardedPorts)
  }

  @Test
  fun `typed ports are checked for range, number and ports already forwarded on either side`() {
    // Ports of other kinds are already forwarded: 3000 on the host side and 5432 on the client
    // side.
    exposed(3000)
    reverse(5432)
    val row = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, direct(8080))
    val remote = row.getRemotePortTextBoxValidator()
    val local = row.getLocalPortTextBoxValidator()
    // 70000 fails the range check, abc fails the number check, and 3000 fails because the host
    // side already forwards it.
    assertEquals("Port 70000 is out of the range 1..65535", remote("70000").message)
    assertEquals("The port must be a number", remote("abc").message)
    assertEquals("This host port is already forwarded", remote("3000").message)
    assertEquals("This local port is already forwarded", local("5432").message)
    // A free valid port passes, and so does a blank client box.
    assertEquals(listOf(ValidationStates.validationPassed, ValidationStates.validationPassed), listOf(remote("8081").states, local(" ").states))

    val (box, clientSide) = row.asLineInTable(lifetime, setOf(TARGET_PORT_VALUE, COUNTERPART_PORT_VALUE))
    (box as BeTextBox).text.set("0")
    assertEquals(ValidationStates.validationError, box.validationResult.value.state)
    assertTrue(row.hasError.valueOrNull!!)
    assertEquals("", row.counterpartPortValueProperty.value)
    val clientPort = (clientSide as BeGrid).element.value as BeTextBox
    // The row stays in error after the client box is changed, first to invalid text and then to a
    // valid port.
    listOf("abc", "8082").forEach { clientPort.text.set(it) }
    assertTrue(row.hasError.valueOrNull!!)
  }

  @Test
  fun `the status and the client side of a row follow the server socket state`() {
    val port = direct(8080)
    val tab = PortForwardingTab(lifetime)
    val row = tab.state.allForwardedPorts.single()
    // While the socket is not assigned, the client side is a text box.
    val clientSide = tab.rows().single()[COUNTERPART_PORT_VALUE.ordinal] as BeGrid
    assertInstanceOf(BeTextBox::class.java, clientSide.element.value)
    assertEquals(PortForwardingStatus.Pending, row.statusProperty.status.value)
    val firstClientPort = clientSide.element.value as BeTextBox

    manager.setState(port, ServerSocketPortState.Assigned(50000))
    assertEquals(PortForwardingStatus.Success, row.statusProperty.status.value)
    assertEquals("<50000 -> http://localhost:8080>", "${clientSide.element.value}")
    assertEquals(AllIcons.General.InspectionsOK, row.statusProperty.icon.value)

    // A failed assignment sets Error with the given reason and shows an error text in place of the
    // link.
    manager.setState(port, ServerSocketPortState.FailedToAssign("in use"))
    assertEquals(PortForwardingStatus.Error("in use"), row.statusProperty.status.value)
    assertEquals("!Cannot forward the port", "${clientSide.element.value}")

    // Back at NotAssigned, a new text box is made. Typing into it leaves the first box's
    // validation result as it was.
    manager.setState(port, ServerSocketPortState.NotAssigned)
    val replacedResult = firstClientPort.validationResult.value
    (clientSide.element.value as BeTextBox).text.set("abc")
    assertEquals(replacedResult, firstClientPort.validationResult.value)
  }

  @Test
  fun `a row writes its name and description back to its current port only`() {
    val web = direct(8080, "web")
    val api = direct(8081, "api")
    val row = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, web)
    // The row is pointed at api before editing, so the edits go to api. web keeps its name and its
    // empty description.
    row.forwardedPortProperty.set(api)
    row.nameProperty.set("api v2")
    row.descriptionProperty.set("json")
    assertEquals(listOf("web", "", "api v2", "json"),
                 listOf(web.presentation.name, web.presentation.description, api.presentation.name, api.presentation.description))
  }
}
