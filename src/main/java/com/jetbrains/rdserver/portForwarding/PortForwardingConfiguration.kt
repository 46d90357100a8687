/*
 * Holds the range a typed port must fall in: 1 to 65535, both ends included.
 */
package com.jetbrains.rdserver.portForwarding

object PortForwardingConfiguration {
  val validPortsRange = 1..65535
}
