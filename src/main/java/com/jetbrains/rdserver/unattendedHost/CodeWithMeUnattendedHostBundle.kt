/*
 * Provides the host's localized messages, read from messages.CodeWithMeUnattendedHostBundle.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.DynamicBundle

object CodeWithMeUnattendedHostBundle : DynamicBundle("messages.CodeWithMeUnattendedHostBundle")
