// Stand-in for the reactive library's lifetimes.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val terminationActions = ArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    synchronized(terminationActions) { terminationActions += action }
  }

  companion object {
    val Eternal = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    val actions = synchronized(terminationActions) { terminationActions.reversed().also { terminationActions.clear() } }
    actions.forEach { it() }
  }
}

/** Hands out one lifetime at a time inside the parent: each [next] ends the one before. */
class SequentialLifetimes(parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  init {
    parent.onTermination { current?.terminate() }
  }

  fun next(): Lifetime {
    current?.terminate()
    return LifetimeDefinition().also { current = it }
  }
}
