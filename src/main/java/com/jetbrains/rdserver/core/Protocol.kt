/*
 * Exposes a client session's clientProtocol under the shorter name protocol.
 */
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

val ClientAppSession.protocol: Protocol
  get() = clientProtocol
