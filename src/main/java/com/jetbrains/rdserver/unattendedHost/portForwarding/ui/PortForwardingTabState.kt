/*
 * Holds the observable state of a port forwarding tab. Ports are kept in three lists, one per port
 * subtype, and a fourth list, allForwardedPorts, is rebuilt as their concatenation whenever any of
 * them changes. Adds and removes are routed to the matching list by runtime type. A flat index
 * into the combined order maps back to one of the three lists.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

// Keeps the state of the port forwarding tab. This state is used to observe the current state of the tab and to react to changes.
data class PortForwardingTabState(var isSaving: Boolean = false,
                                  val hasPorts: Property<Boolean> = Property(false),
                                  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
                                  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
                                  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
                                  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
                                  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
                                  val isRemote: Property<Boolean> = Property(false),
                                  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
                                  var hasNoInputErrors: Property<Boolean> = Property(true)) {

  /**
   * This order (reverse, direct, exposed) is the flat index order used by removeForwardedPortAt
   * and must match updateAllForwardedPortsList.
   */
  val allListsForForwardedPorts = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  /**
   * Walks the lists, subtracting each size until the index fits. With 2 reverse and 3 direct
   * ports, index 3 skips reverse, becomes 1 and removes direct[1]. An index at or past the total
   * size returns null.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var relativeIndex = index
    for (element in allListsForForwardedPorts) {
      if (relativeIndex < element.size) return element.removeAt(relativeIndex)
      // index is too large, try to decrease it and check the next list
      relativeIndex -= element.size
    }
    return null
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).add(portData)
  }

  /**
   * Each port is added separately, so the combined list is rebuilt once per port.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    portsData.forEach { addForwardedPort(it) }
  }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * A subtype outside the three handled ones throws instead of being stored silently.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    return when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> throw IllegalStateException("Unknown port type: ${portUiData::class.java.simpleName}")
    }
  }

  init {
    allListsForForwardedPorts.forEach {
      // The subscriptions use an eternal lifetime, so they last as long as the lists do.
      it.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Clearing and re-adding means observers of allForwardedPorts see every element removed and
   * added again on any single change.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }
}
