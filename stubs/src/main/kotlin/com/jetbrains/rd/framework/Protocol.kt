// Stand-in for the reactive library's protocol with a client: holds the models the two sides share.
package com.jetbrains.rd.framework

class Protocol {
  private val extensions = HashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(extensionClass: Class<T>, create: () -> T): T =
    extensionClass.cast(synchronized(extensions) { extensions.getOrPut(extensionClass, create) })
}
