/*
 * Holds the displayed and editable state of one forwarded-port row and builds that row's controls
 * for a port forwarding table. A port placed in forwardedPortProperty is copied by reset() into
 * reactive properties for the target port, name and description, and edits to the name and
 * description are written back to the port's presentation. Socket state reaches
 * updateStateDependentData, which sets statusProperty. createLocalPortWithUrl reacts to that
 * status by putting a text box, a link or an error label into the local-port cell. Validators on
 * the two port text boxes check the number's range and any clash with ports known to the
 * controller session's PerClientPortForwardingManager, and their results combine into hasError.
 * Subclasses decide which controls fill the target and counterpart columns.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls
import javax.swing.Icon

/**
 * A class that stores UI data of a [ForwardedPort].
 * Provides the following:
 * 1. [nameProperty] - name from [ForwardedPort.presentation].
 * 1. Paired port text boxes.
 * 1. [descriptionProperty] - description from [ForwardedPort.presentation].
 * 1. [statusProperty] - a [ServerSocketPortState] based UI status of port forwarding.
 * */
abstract class ForwardedPortUiData(
  val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null
) {
  /**
   * Null means no port yet, and reset() then does nothing. Replacing an existing port triggers
   * reset() through the subscription in init.
   */
  val forwardedPortProperty = Property(forwardedPort)

  /**
   * Its status drives the local-port cell in createLocalPortWithUrl. Its icon is bound to the
   * status column in asLineInTable.
   */
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  /**
   * Local port value, or the exposed URL for exposed ports.
   * */
  @Nls
  internal val localPortValueProperty: Property<String> = Property("")

  /**
   * Value of the remote port text box.
   * */
  internal val remotePortValueProperty: Property<String> = Property("")

  /**
   * Set to the assigned server socket port number in the [ServerSocketPortState.Assigned] state.
   * */
  abstract val counterpartPortValueProperty: IProperty<String>

  /**
   * Shown lowercased and in gray in the COUNTERPART_PORT_PREFIX_TEXT column.
   */
  abstract val counterpartPortPrefix: String

  /**
   * Set to the target port number of the forwarded port on [reset].
   * */
  abstract val targetPortValueProperty: IProperty<String>

  /**
   * Shown in gray in the TARGET_PORT_PREFIX_TEXT column, lowercased with its first character
   * titlecased, so "LOCAL PORT" becomes "Local port".
   */
  abstract val targetPortPrefix: String

  abstract val name: String

  /**
   * Name of the port, written back to the presentation of the forwarded port.
   * */
  val nameProperty: IProperty<String> = Property("")

  /**
   * When true, the row is shown read-only.
   * */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  /**
   * Kept in step with the presentation description by updateDescriptionProperty. No control built
   * in asLineInTable is bound to it.
   */
  val descriptionProperty: IProperty<String> = Property("")

  /**
   * Separate from isReadOnlyProperty, which is the value createLocalPortWithUrl watches to switch
   * the row to read-only.
   */
  abstract val isReadOnly: Boolean

  /**
   * Tooltip for the status icon.
   * */
  val tooltipProperty: Property<String?> = Property("")

  /**
   * Builds the control for the TARGET_PORT_VALUE column from the local-port grid and the
   * remote-port text box that asLineInTable has already created.
   */
  abstract fun getTargetPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox
  ): BeControl

  /**
   * Builds the control for the COUNTERPART_PORT_VALUE column from the same two controls passed to
   * getTargetPortControl.
   */
  abstract fun getCounterpartPortControl(
    localPortUrl: BeGrid,
    remotePortTextBox: BeTextBox
  ): BeControl

  /**
   * Starts at false. Whenever either port text box reports a validation result, it is set to the
   * OR of the two flags below.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean> get() = myHasError
  /**
   * Each flag keeps the last validation result of one text box. Keeping them apart means a passing
   * local box cannot clear an error still shown by the remote box.
   */
  private var remotePortHasError = false
  private var localPortHasError = false

  /**
   * Each next() ends the lifetime it handed out before. As a result, only the latest write-back
   * subscription to a port's presentation stays alive, and all of them end with the row lifetime.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)
  /**
   * Each Pending status creates a new local text box. next() ends the previous box's binding and
   * its validation subscription.
   */
  private val localTextBoxLifetimes = SequentialLifetimes(lifetime)

  init {
    // previous.asNullable is null both on the first delivery and when the old value was null.
    // reset() therefore runs only when an existing port is replaced, and it then reads the new
    // port.
    forwardedPortProperty.adviseWithPrev(lifetime) { previous, _ ->
      if (previous.asNullable != null) {
        reset()
      }
    }
  }

  /**
   * Checks the format and range with validatePortString first, then rejects a port that
   * filterBackendForwardedPorts finds among the session's ports. For example, "abc" fails at the
   * first step, while a number inside validPortsRange goes on to the clash check.
   */
  open fun getRemotePortTextBoxValidator(): (String) -> ValidationCheckResult = { portString ->
    val validationResult = validatePortString(portString)
    if (validationResult.states != ValidationStates.validationPassed) {
      validationResult
    }
    else {
      // This cannot throw, because validatePortString passes only when toIntOrNull returned a
      // number.
      val backendPort = portString.toInt()
      if (isBackendPortAlreadyForwarded(backendPort)) {
        ValidationCheckResult(
          SplitBackendBundle.message(decodedString(933742680 + 26777, -933742680 + -(-23686 and 0xFFFF), 68774377538027L.toInt())),
          states = ValidationStates.validationError
        )
      }
      else {
        ValidationCheckResult(states = ValidationStates.validationPassed)
      }
    }
  }

  /**
   * Asks the controller session's manager on every call, so each validation sees its current port
   * list. Returns true when the filter yields at least one port.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val backendPorts = PerClientPortForwardingManager
      .getInstance(getControllerSession(application))
      .ports
    val forwardedPorts = ForwardedPortsFilter.filterBackendForwardedPorts(backendPorts, port)

    return forwardedPorts.isNotEmpty()
  }

  /**
   * A blank value passes, so the local port may be left empty. Anything else must pass the format
   * and range check and must not clash with a frontend port already forwarded.
   */
  open fun getLocalPortTextBoxValidator(): (String) -> ValidationCheckResult = { portString ->
    if (portString.isBlank()) {
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }
    else {
      val validationResult = validatePortString(portString)
      if (validationResult.states != ValidationStates.validationPassed) {
        validationResult
      }
      else {
        val frontendPort = portString.toIntOrNull()

        if (frontendPort == null) {
          ValidationCheckResult(
            SplitBackendBundle.message(decodedString(-2091746130 - -23863, 2091746130 - 12117, 104661854791933L.toInt())),
            states = ValidationStates.validationError
          )
        }
        else if (isFrontendPortAlreadyForwarded(frontendPort)) {
          ValidationCheckResult(
            SplitBackendBundle.message(decodedString(-2091746130 - -23864, -2091746130 - -9817, 104661854791933L.toInt())),
            states = ValidationStates.validationError
          )
        }
        else {
          ValidationCheckResult(states = ValidationStates.validationPassed)
        }
      }
    }
  }

  /**
   * Same lookup as isBackendPortAlreadyForwarded, filtered through filterFrontendForwardedPorts
   * instead.
   */
  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val clientPorts = PerClientPortForwardingManager
      .getInstance(getControllerSession(application))
      .ports
    val forwardedPorts = ForwardedPortsFilter.filterFrontendForwardedPorts(clientPorts, port)

    return forwardedPorts.isNotEmpty()
  }

  /**
   * Non-numeric input, including input with surrounding spaces (toIntOrNull rejects "80 "), gives
   * a generic error. A number outside validPortsRange gives an error message built from that
   * number and the range text.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val portNumber = portString.toIntOrNull()

    return if (portNumber != null) {
      if (isPortNumberValid(portNumber)) {
        ValidationCheckResult(states = ValidationStates.validationPassed)
      }
      else {
        val statePortNotValidMessage = PlatformSplitBundle.message(
          decodedString(-575266230 - -(-27408 and 0xFFFF), -575266230 - -30282, 103865769346582L.toInt()),
          portNumber,
          PortForwardingConfiguration.validPortsRange.toString()
        )
        ValidationCheckResult(statePortNotValidMessage, states = ValidationStates.validationError)
      }
    }
    else {
      ValidationCheckResult(
        SplitBackendBundle.message(decodedString(-575266230 - -(-27407 and 0xFFFF), 575266230 - (-26221 and 0xFFFF), 103865769346582L.toInt())),
        states = ValidationStates.validationError
      )
    }
  }

  /**
   * Copies the target port value, name and description of the current forwarded port to the corresponding fields,
   * then calls [onReset]. Does nothing if there is no forwarded port.
   * */
  fun reset() {
    // With no port set, returns before touching any property, so subclasses' onReset is never
    // called with null.
    val actualForwardedPort = forwardedPortProperty.value ?: return
    updateTargetPortValueProperty(actualForwardedPort)
    updateNameProperty(actualForwardedPort)
    updateDescriptionProperty(actualForwardedPort)
    // Called after the three updates, so subclasses see the refreshed target port, name and
    // description.
    onReset(actualForwardedPort)
  }

  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * Builds every control on each call, then returns only those named in columns, in the set's
   * iteration order. A null set returns an empty list. Links placed in the local cell later are
   * created with the class lifetime, not this one.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val statusIcon = icon(
      lifetime,
      statusProperty.icon
    )
    // Keeps the status icon's tooltip following tooltipProperty, which updatePortStatus and
    // updateRowAsReadonly set.
    tooltipProperty.flowInto(lifetime, statusIcon.tooltip)

    val nameTextBox = textBox(nameProperty, lifetime)

    val targetPortPrefixTextControl = richText(
      targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES),
    ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val counterpartPortPrefixTextControl = richText(
      counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES),
    ).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrowText = richText(
      "".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)
    )

    // Bound to remotePortValueProperty. Its validation result feeds hasError.
    val remotePortTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)

    // The remote text box and the name text box are created first because this grid disables them
    // in its success, exposed and read-only states.
    val localPortWithUrl = createLocalPortWithUrl(lifetime, remotePortTextBox, nameTextBox)

    val targetPortValueControl = getTargetPortControl(localPortWithUrl, remotePortTextBox)
    val counterpartPortValueControl = getCounterpartPortControl(localPortWithUrl, remotePortTextBox)

    // Each enum value maps to one prebuilt control, so the same control object is returned if a
    // column is requested again.
    return columns?.map {
      when (it) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusIcon
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixTextControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixTextControl
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortValueControl
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortValueControl
        PortForwardingBackendControlCenterColumns.NAME -> nameTextBox
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowText
      }
    }.orEmpty()
  }


  /**
   * Maps socket state to status: Assigned gives Success, NotAssigned gives Pending, and
   * FailedToAssign gives Error carrying its reason. Setting the status then triggers the
   * subscriber in createLocalPortWithUrl.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val newStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        // Set before the status changes, so anything reacting to the new status already sees the
        // assigned port.
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
    }
    statusProperty.status.set(newStatus)
  }

  /**
   * Sets the [targetPortValueProperty] to the [ForwardedPort.targetPortNumber].
   * */
  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  /**
   * Sets the [nameProperty] to the name from [ForwardedPort.presentation] and writes later changes back to it,
   * until the next call. If the name is unset, sets [nameProperty] to empty string.
   * */
  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // Ending the previous subscription stops edits from being written into a port this row no
    // longer shows.
    val nameLifetime = nameLifetimes.next()
    nameProperty.set(forwardedPort.presentation.name ?: "")
    nameProperty.advise(nameLifetime) { forwardedPort.presentation.name = it }
  }

  /**
   * Sets the [descriptionProperty] to the description from [ForwardedPort.presentation] and writes later changes back to it,
   * until the next call. If the description is unset, sets [descriptionProperty] to empty string.
   * */
  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    val descriptionLifetime = descriptionLifetimes.next()
    descriptionProperty.set(forwardedPort.presentation.description ?: "")
    descriptionProperty.advise(descriptionLifetime) { forwardedPort.presentation.description = it }
  }

  // Updates the [portToUpdateProperty] when [sourcePortProperty] value changes.
  // If the source string does not represent a valid integer port number, [portToUpdateProperty] value is set to empty string
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>
  ) {
    // Copies only valid port strings. For example, a number inside validPortsRange is copied
    // unchanged, while "80a" or an out-of-range number sets the target to "".
    sourcePortProperty.advise(lifetime) { portString ->
      val newPortString =
        if (portString.toIntOrNull()?.let { isPortNumberValid(it) } == true) {
          portString
        }
        else {
          ""
        }
      portToUpdateProperty.set(newPortString)
    }
  }

  /**
   * Returns the parsed number only when it lies in validPortsRange, and null otherwise. The debug
   * lambdas run only when debug logging is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val portNumber = portString.toIntOrNull()
    logger.debug { decodedString(517202220 - (-32460 and 0xFFFF), 517202220 - 27275, 9598734741194L.toInt()) + portNumber }
    if (portNumber == null) {
      logger.debug { decodedString(517202220 - (-32467 and 0xFFFF), -517202220 - -(-22444 and 0xFFFF), 9598734741194L.toInt()) + portString }
      return null
    }

    val isValidPortNumber = isPortNumberValid(portNumber)
    logger.debug {
      decodedString(517202220 - (-32466 and 0xFFFF), -517202220 - -26534, 9598734741194L.toInt()) + portString +
      decodedString(517202220 - (-32465 and 0xFFFF), -517202220 - -(-10972 and 0xFFFF), 9598734741194L.toInt()) + isValidPortNumber
    }

    return if (isValidPortNumber) {
      logger.debug { decodedString(517202220 - (-32464 and 0xFFFF), 517202220 - (-17581 and 0xFFFF), 9598734741194L.toInt()) + portNumber }
      portNumber
    }
    else {
      null
    }
  }

  private fun createLocalUrlLink(
    lifetime: Lifetime,
    forwardedPort: ForwardedPort,
    localPortValue: String,
    remotePortValue: String
  ): BeLink {
    // The port configuration decides how the link opens: through the controller session for
    // reversed per-client ports, or as a plain link target otherwise.
    return if (forwardedPort.configuration.isPerClientReversedForwardedPort) {
      // Reversed per-client ports are opened through the protocol of the controller session.
      createReversePortLocalUrlLink(lifetime, localPortValue)
    }
    else {
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }
  }

  /**
   * The link text is the local port value. The target is a fixed prefix string followed by the
   * remote port value.
   */
  private fun createDirectPortLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: String,
    remotePortValue: String
  ): BeLink = link(
    localPortValue,
    lifetime,
    decodedString(1070448690 - (-5200 and 0xFFFF), 1070317620 + (-14783 and 0xFFFF), 98473939772843L.toInt()) + remotePortValue
  )

  /**
   * Clicking does not follow a URL directly. It fires openUrlInBrowser with a fixed prefix
   * followed by the local port value.
   */
  private fun createReversePortLocalUrlLink(
    lifetime: Lifetime,
    localPortValue: String
  ): BeLink = link(
    localPortValue,
    lifetime
  ) {
    // The session is looked up at click time, not when the link is built.
    val protocol = getControllerSession(application).protocol
    protocol.portForwardingModel.openUrlInBrowser.fire(
      decodedString(1636802160 + 31676, -1636802160 + -(-9108 and 0xFFFF), 105968091261710L.toInt()) + localPortValue
    )
  }

  /**
   * Validates each edit with getRemotePortTextBoxValidator. Subclasses can override that validator
   * to change the rule.
   */
  private fun createRemotePortTextBox(
    lifetime: Lifetime,
    portProperty: IProperty<String>
  ): BeTextBox {
    val result = textBox(
      portProperty,
      lifetime,
    ).withValidationRule(
      lifetime,
      getRemotePortTextBoxValidator(),
    )
    // Recomputes the combined error each time this box's validation result changes.
    result.validationResult.advise(lifetime) { validationResult ->
      remotePortHasError = validationResult.state != ValidationStates.validationPassed
      myHasError.set(remotePortHasError || localPortHasError)
    }
    return result
  }

  /**
   * Registers three subscriptions on one grid. A status change calls reset() and then redraws the
   * cell. A port change shows exposed ports as their URL and redraws the others from the current
   * status. When read-only becomes true, the cell shows a disabled link.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox: BeTextBox
  ): BeGrid {
    // Holds the local port text box, the local URL link or the error label, depending on the status
    val localPortWithUrlGrid = horizontalGrid {}
    statusProperty.status.advise(lifetime) { portForwardingStatus ->
      reset()
      updatePortStatus(portForwardingStatus, remotePortValueTextBox, localPortWithUrlGrid)
    }

    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && forwardedPort.configuration.isExposedPort) {
        // The cast relies on isExposedPort meaning the configuration is a UrlExposure; any other
        // type would throw ClassCastException here.
        updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }

    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }

    return localPortWithUrlGrid
  }

  /**
   * Starts from the error icon and tooltip, and each branch picks its own. Success shows a link
   * and uses the presentation's icon and tooltip when they are set. Pending shows an editable
   * local port box. Error shows a fixed error label and does not display status.reason.
   */
  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid
  ) {
    var tooltipMessage = errorTooltipMessage
    var statusIcon: Icon = errorIcon
    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        // Once forwarding has succeeded, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)
        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
          // Without a port, Success keeps the error icon and tooltip set at the start of this
          // method.
          statusIcon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltipMessage = forwardedPort.presentation.tooltip ?: forwardedStateTooltipMessage
        }

        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(statusIcon)
      }

      is PortForwardingStatus.Pending -> {
        statusIcon = status.getDefaultIcon()
        tooltipMessage = status.getMessage(forwardedPort)
        // A fresh lifetime for each Pending pass ends the previous local box's binding and its
        // validation subscription.
        val localTextBoxLifetime = localTextBoxLifetimes.next()
        val localTextBox = textBox(
          localPortValueProperty,
          localTextBoxLifetime
        ).withValidationRule(
          localTextBoxLifetime,
          getLocalPortTextBoxValidator()
        )

        localTextBox.validationResult.advise(localTextBoxLifetime) { validationResult ->
          localPortHasError = validationResult.state != ValidationStates.validationPassed
          myHasError.set(remotePortHasError || localPortHasError)
        }
        localPortWithUrlGrid.setElement(localTextBox)
        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(statusIcon)
      }

      is PortForwardingStatus.Error -> {
        statusIcon = errorIcon
        tooltipMessage = errorTooltipMessage
        localPortWithUrlGrid.setElement(
          label(errorTooltipMessage)
        )
        tooltipProperty.set(tooltipMessage)
        statusProperty.icon.set(statusIcon)
      }
    }
  }

  /**
   * Sets the read-only tooltip, shows a link only when a port is set, and disables the remote box,
   * the local cell and the name box.
   */
  private fun updateRowAsReadonly(
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid,
    nameTextBox: BeTextBox
  ) {
    tooltipProperty.set(readOnlyTooltipText)
    forwardedPortProperty.value?.let { forwardedPort ->
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(
          lifetime, forwardedPort, localPortValueProperty.value, remotePortValueProperty.value
        )
      )
    }

    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox, localPortUrlGrid: BeGrid) {
    // Stores the exposed URL as the local value, so the link text and localPortValueProperty both
    // show the URL.
    localPortValueProperty.set(portConfiguration.exposedUrl)
    localPortUrlGrid.setElement(
      link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl)
    )
    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  companion object {
    // Encoded string tables; entries are decoded on first use and cached.
    private val STRING_XOR_KEYS = intArrayOf(34, 88, 13, 99, 33, 83, 94)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character, which gives the
     * shift that decode applies to both starting keys.
     */
    private val STRING_SHIFTS = intArrayOf(
      243, 25, 21, 153, 160, 128, 226, 130, 54, 250, 119, 77, 168, 66, 16, 140,
      180, 196, 166, 92, 13, 143, 211, 179, 117, 71, 60, 22, 199, 45, 56, 33,
      9, 172, 67, 32, 55, 195, 184, 2, 135, 133, 70, 27, 147, 227, 144, 255,
      154, 42, 91, 0, 40, 20, 200, 81, 142, 235, 6, 221, 237, 136, 186, 105,
      82, 175, 72, 193, 113, 48, 206, 132, 44, 216, 220, 248, 139, 238, 125, 84,
      170, 245, 28, 158, 64, 115, 202, 236, 177, 203, 246, 62, 15, 120, 210, 174,
      102, 222, 163, 41, 47, 162, 192, 232, 8, 86, 78, 148, 223, 30, 83, 164,
      3, 244, 69, 150, 145, 85, 24, 251, 38, 171, 65, 36, 197, 49, 233, 126,
      122, 12, 17, 182, 230, 201, 96, 191, 215, 217, 97, 5, 129, 118, 43, 247,
      121, 155, 213, 111, 241, 107, 98, 156, 134, 19, 26, 173, 104, 209, 57, 80,
      169, 89, 167, 90, 253, 242, 109, 194, 161, 189, 10, 198, 212, 178, 228, 63,
      127, 214, 68, 190, 61, 207, 110, 224, 254, 219, 95, 31, 1, 23, 208, 106,
      100, 137, 124, 157, 249, 108, 141, 34, 74, 73, 46, 87, 188, 18, 114, 146,
      101, 50, 112, 75, 52, 7, 181, 229, 123, 53, 29, 58, 39, 183, 4, 88,
      231, 252, 176, 37, 225, 103, 131, 151, 240, 149, 239, 14, 204, 35, 94, 159,
      234, 205, 59, 93, 138, 187, 116, 165, 79, 218, 99, 152, 11, 185, 76, 51
    )

    /**
     * Used by unpackChunk in the same way as STRING_XOR_KEYS, but for the messageKeys table.
     */
    private val MESSAGE_KEY_XOR_KEYS = intArrayOf(24, 67, 125, 122, 97, 74, 50)

    private val MESSAGE_KEY_SHIFTS = intArrayOf(
      190, 135, 218, 27, 111, 228, 67, 220, 152, 104, 130, 83, 248, 180, 136, 101,
      122, 32, 109, 134, 58, 201, 124, 88, 9, 176, 155, 0, 110, 94, 187, 207,
      172, 216, 163, 139, 18, 66, 129, 127, 215, 31, 4, 165, 179, 64, 92, 224,
      28, 204, 85, 65, 138, 38, 202, 75, 162, 214, 148, 185, 25, 191, 146, 68,
      193, 40, 8, 105, 142, 181, 1, 221, 80, 54, 51, 11, 46, 47, 237, 144,
      59, 99, 243, 231, 116, 137, 167, 240, 89, 6, 158, 57, 245, 141, 62, 194,
      60, 98, 188, 145, 14, 131, 96, 43, 81, 242, 22, 19, 107, 241, 157, 219,
      41, 15, 217, 126, 71, 37, 174, 186, 103, 74, 123, 100, 168, 210, 159, 86,
      95, 253, 52, 39, 249, 2, 169, 114, 235, 132, 33, 20, 230, 195, 198, 212,
      42, 154, 29, 90, 203, 229, 233, 63, 5, 117, 26, 197, 183, 196, 118, 244,
      53, 34, 113, 254, 143, 106, 206, 76, 160, 208, 12, 36, 44, 30, 121, 175,
      166, 184, 112, 84, 161, 250, 17, 182, 78, 171, 16, 128, 239, 164, 23, 56,
      226, 3, 120, 79, 55, 153, 205, 108, 91, 10, 115, 73, 45, 97, 35, 147,
      223, 213, 77, 21, 227, 251, 200, 178, 13, 192, 211, 252, 151, 133, 140, 225,
      150, 102, 238, 232, 82, 119, 255, 247, 222, 199, 177, 49, 87, 189, 93, 149,
      125, 7, 72, 209, 50, 234, 173, 70, 61, 156, 170, 48, 246, 236, 24, 69
    )

    /**
     * Filled once when the companion initializes. It has 40 slots, and the index produced by
     * decode must fall among them.
     */
    private val strings: Array<String?> = unpackStrings()
    private val stringCache = arrayOfNulls<String>(40)

    /**
     * Three slots, filled from one chunk with a first segment length of 59 and mask 68.
     */
    private val messageKeys: Array<String?> = arrayOfNulls<String>(3).also {
      unpackChunk(it, 0, "\u0010\u00f5\u00fdF\u00d7i\u0085=\u00e1\u0091\u00ee\u00c6\u0006\u0096\u00d9\u00c3|\u00fbf\u009fK\u00e8\u0083\u0022V\u00d9\u007fgJ\u00ac\u000e3Z\u0014\u00caQ<\u00d0\u00dd\u008d\u009c\u0095\u0086\u00f1\u0008\u00fd\u0089\u0017\u00c0\u00b3\u0006h\u0082\u008bAV\u00e8\u00e8\u00860j\u000b\u00b2\u0099>\u0092\u00b8BF~\u001a;\u0098)\u000a4\u0006\u0005)@\u00a2\u0013\u00be]\u00f16\u008b\u009a\u00d4\u0013\u00dd\u00c7=\u00e9\u0080\u00fd2\u0024\u00c1\u000a\u0016\u000f\u00db\u00bd'\u009fn\u00b00+;\u009a\u009f;R\u0018ZR}\u0098[\u00c8%\u0000\u00b5G5\u0001F\u00a7\u00d3\u001eE\u00e55\u0009\u00fa\u0084\u001f\u00d7Rv\u00de\u00b1%x\u0093?\u00aa\u00e1\u00a5%\u00e8\u00f85\u0095\u00e5", 59, 68, MESSAGE_KEY_XOR_KEYS)
    }
    private val messageKeyCache = arrayOfNulls<String>(3)

    private val logger = Logger.getInstance(Companion::class.java)

    private val errorIcon: Icon = AllIcons.General.BalloonError

    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    /**
     * A getter, so SplitBackendBundle is asked again on every read. Only the decoded key is
     * cached.
     */
    private val errorTooltipMessage: String
      get() = SplitBackendBundle.message(
        decodedMessageKey(-1140440070 + -(-8473 and 0xFFFF), 1140440070 + (-215 and 0xFFFF), 94462370216563L.toInt())
      )

    private val forwardedStateTooltipMessage: String
      get() = SplitBackendBundle.message(
        decodedMessageKey(-1164294810 + -(-8387 and 0xFFFF), -1164294810 + -(-2288 and 0xFFFF), 6797768882504L.toInt())
      )

    private val readOnlyTooltipText: String
      get() = SplitBackendBundle.message(
        decodedMessageKey(-1897107180 + -(-24714 and 0xFFFF), -1897107180 + -(-26655 and 0xFFFF), 103429505273596L.toInt())
      )

    /**
     * The single range check used by every validator and by getValidPortNumberOrNull.
     */
    private fun isPortNumberValid(port: Int): Boolean = port in PortForwardingConfiguration.validPortsRange

    /**
     * Two chunks go into one array. The second starts at the slot count returned by the first, so
     * their order decides the indexes.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(40)
      val count = unpackChunk(result, 0, "{\u0022\u0012c\u0004\u0095\u00b5\u00ae\u0001L\u0001)\u0001\u0006\u0001\u00e3\u0001\u00b8\u0001\u0095\u0001r\u0001O\u0001\u0024\u0001\u0001\u000d\u0006\u00fe4\u00d4\u008f\u00a4O\u0087V\u0089k\u00d7\u00db\u0013*\u00f6j\u0081\u00c3\u009e\u00aaE_\u0082\u000a\u00d1\u00ba\u001b3\u00c0\u00e6\u0016\u00d5\u0008\u00ee&ATv,\u00d7D\u0008\u00b4c\u000fE\u00d0\u0087\u008b\u00e5\u0013j\u00dfa\u0022\u00bc\u008a\u00e0\u00c7\u0016\u00d2#\u00db\u009fZ\u0097\u00e8r\u0013G\u0011DgE\u009b}\u0088\u0012j\u00e1\u0013\u0022\u0014\u00cb\u00e3\u00b2\u008c\u00ad\u0001\u00fc\u0001\u00d9\u0001\u00b6'\u0018\u00b4\u0092M-k\u00e7=b\u00ff\u00bd\u001c\u000f\u00f0\u00b8\u00c0>\u00b89\u0094\u009d\u00c9\u0096h\u00d4\u009c<\u008aH\u00c3QR\u0093t\u0003\u009d\u00df\u00caZ!<\u00e5W\u00b7\u00ed\u00c0\u00d6\u001d)\u00223x\u0099f\u00cdG\u009e\u0091\u00can\u00a4\u0085\u000c\u009a\u0089\u00d3\u00169\u00c7\u00abv\u00a2\u001d", 8, 94, STRING_XOR_KEYS)
      unpackChunk(result, count, "\u0096\u00cb\u00e3\u00ae\u0009T<c\u0004\u00b6\u00f5\u00d4\u0001]\u0001\u0080\u0001\u00ab\u0001\u00ce\u0011\u00d1\u00f3g\u0099\u00a9X\u0018\u00e00\u00d2\u0088\u00bc\u000ef\u009a\u00ac8\u0001\u0014\u0001?\u0001b\u0001\u0085\u0001\u00a8-\u00c8<\u0018\u00cc\u00ec\u00cbO\u00b9\u00e7\u00ff\u009d\u008c\u009br\u00ba\u0000\u00ee0\u00b3\u0015\u005ci>\u00ecM\u009c\u0011\u000f\u000c\u0014\u005ck\u0002\u00a1-\u00ed\u00b7&7\u00d5B\u000b\u00bcR\u00874\u0000\u00ea\u0001\u0016\u00cf\u0090+\u00d2k\u0092\u000c!\u00a9\u00c7\u00fc\u00b6&\u00e6\u00aa\u00cf\u007f2Z\u0087\u00c1\u00f1\u0080\u00a2>\u00a1\u001a\u00dd\u00caw48\u0097t\u001bV\u00f4\u0081\u0015\u0096jg=\u008b3\u0015\u00a9b5\u0091\u00983X\u0089Y\u00e3\u00ebr\u00b5/\u00c5\u00cd[p%\u00b7\u0094\u0098\u00819\u00fb\u0092\u00be\u00c6\u00dc\u00b3B\u008f9i\u00f3,H\u000cV\u008c\u0001\u00c3!\u001f\u00f6\u009a\u008e/8\u00b8\u00c85\u00bf\u0019\u00e2\u00c2\u0001<\u0001g\u0001\u008a\u0001\u00ad", 12, 33, STRING_XOR_KEYS)
      return result
    }

    // Each segment is preceded by a char holding its length; the first length is given.
    private fun unpackChunk(
      target: Array<String?>,
      start: Int,
      data: String,
      firstLength: Int,
      mask: Int,
      xorKeys: IntArray
    ): Int {
      // offset starts at -1 and is advanced before each read. The first segment therefore starts
      // at 0, and each later one starts just after its length character. For example, with
      // firstLength 3, characters 0 to 2 form the first entry, character 3 holds the next length,
      // and the next entry starts at 4.
      var count = start
      var segmentLength = firstLength
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        var index = 0
        // Each character is XORed with mask XOR xorKeys[index % 7]; both key arrays have seven
        // entries. The do-while runs once even for an empty segment, so each segment must be
        // non-empty.
        do {
          chars[index] = (chars[index].code xor (mask xor xorKeys[index % 7])).toChar()
          index++
        } while (index < chars.size)
        // Fills slots in order and returns the next free one to the caller.
        target[count++] = String(chars).intern()
        offset += segmentLength
        // Stops only when offset reaches the end exactly after a segment. Data ending inside a
        // segment would make substring throw.
        if (offset >= data.length) {
          return count
        }
        segmentLength = data[offset].code
      }
    }

    /**
     * Reads the strings table with its own fixed salt. The three arguments together choose the
     * slot and the starting keys.
     */
    private fun decodedString(selector: Int, seed: Int, key: Int): String =
      decode(strings, stringCache, STRING_SHIFTS, 0xfffff139.toInt(), selector, seed, key)

    /**
     * Same scheme as decodedString, applied to the messageKeys table with a different salt and
     * shift table.
     */
    private fun decodedMessageKey(selector: Int, seed: Int, key: Int): String =
      decode(messageKeys, messageKeyCache, MESSAGE_KEY_SHIFTS, 0x1f60, selector, seed, key)

    private fun decode(
      encoded: Array<String?>,
      cache: Array<String?>,
      shifts: IntArray,
      salt: Int,
      selector: Int,
      seed: Int,
      key: Int
    ): String {
      // The slot is selector XOR key XOR salt, masked to 16 bits. It must be below the table size
      // (40 or 3), or the array access throws.
      val index = (selector xor key xor salt) and 0xffff
      // Each slot is decoded only once. Later calls return the cached string.
      if (cache[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        val shift = shifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // Worked example: with mixed = 0x1234 and shift = 0x40, evenKey = 0x34 - 0x40 = -12, which
        // becomes 244, and oddKey = 0x12 - 0x40 = -46, which becomes 210.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key becomes
        // the 8-bit key rotated right by 3, XORed with the decoded character. Each output
        // character therefore depends on the earlier ones of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and stored, so repeated lookups return the same string instance.
        cache[index] = String(chars).intern()
      }
      return cache[index]!!
    }
  }
}
