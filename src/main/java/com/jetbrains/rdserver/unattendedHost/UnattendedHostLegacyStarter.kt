package com.jetbrains.rdserver.unattendedHost

/** The deprecated command `unattendedHost`: starts as `devHost` does. */
class UnattendedHostLegacyStarter : UnattendedHostStarter() {
  /**
   * Marks this starter as the deprecated one; otherwise it starts exactly as devHost.
   */
  override val isLegacy: Boolean
    get() = true
}
