package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

/** The columns of a port's row in the port-forwarding tab, in their order. */
enum class PortForwardingBackendControlCenterColumns {
  /**
   * Rows index their controls by ordinal, so reordering these entries moves the table's cells.
   */
  STATUS,
  NAME,
  TARGET_PORT_PREFIX_TEXT,
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
}
