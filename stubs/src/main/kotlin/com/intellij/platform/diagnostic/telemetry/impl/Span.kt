// Stand-in for the IDE platform's tracing: runs the action, records nothing.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, action: () -> T): T = action()
