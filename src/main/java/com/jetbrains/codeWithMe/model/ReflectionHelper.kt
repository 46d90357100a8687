/*
 * Maps fixed pairs of long numbers to two reflective handles, System.getenv and
 * System.setProperty. Callers fetch a Method by its pair and invoke it with the argument array
 * that packArguments builds.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Resolves the methods that the starters call by their (id, key) pairs. */
object ReflectionHelper {
  private val readEnvironment: Method = System::class.java.getMethod("getenv", String::class.java)
  private val setSystemProperty: Method = System::class.java.getMethod("setProperty", String::class.java, String::class.java)

  private val methods = mapOf(
    Pair(-26575836189245534L, 94240593017986L) to readEnvironment,
    Pair(7255293126988604588L, 64271135827852L) to readEnvironment,
    Pair(-3595118390098545569L, 29758470736766L) to setSystemProperty,
  )

  /**
   * Returns the vararg array itself, so it can be passed straight to Method.invoke.
   */
  fun packArguments(vararg arguments: Any?): Array<out Any?> = arguments

  /**
   * Both id and key must match an entry exactly; any other pair throws NoSuchMethodException.
   */
  fun resolveMethod(id: Long, key: Long): Method = methods[id to key] ?: throw NoSuchMethodException("No method for $id/$key")
}
