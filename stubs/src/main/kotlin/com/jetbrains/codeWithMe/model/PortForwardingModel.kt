// Stand-in for the client protocol's port-forwarding model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
  /** The client opens the URL in its browser. */
  val openUrlInBrowser = Signal<String>()
}

val Protocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class.java, ::PortForwardingModel)
