package com.jetbrains.rdserver.ports

/** The port the host listens on for clients. */
sealed class PortNumber

/** A fixed port; 0 picks a free one. */
data class FixedPort(val port: Int) : PortNumber()

object RemoteDefaults {
  /**
   * Fixed, not 0, so a second host bound with it fails with a BindException.
   */
  val defaultPort: PortNumber = FixedPort(5990)
}
