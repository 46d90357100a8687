// Stand-in for the IDE platform's user data keys.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
