// Stand-in for the IDE platform's message bundles.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val bundleName: String) {
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), *params)
}

object CommonBundle : DynamicBundle("messages.CommonBundle")
