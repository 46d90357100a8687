/*
 * Builds the row data for a forwarded port, choosing the row class by the port's configuration.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    // Reversed is checked before exposed, so a configuration that counts as both becomes a reverse
    // row. Anything that is neither becomes a direct row.
    val uiData = when {
      port.configuration.isPerClientReversedForwardedPort -> ForwardedReversePortUiData(lifetime, port)
      port.configuration.isExposedPort -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
    // reset loads the row from its port before it is handed out, so callers get a filled row.
    uiData.reset()
    return uiData
  }
}
