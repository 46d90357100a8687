package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

/**
 * The port-forwarding tab leaves these ports out of its rows.
 */
object ForwardedPortUtil {
  /** A port the platform forwards for itself, not one of the user's. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.isPlatformPort
}
