// Stand-in for the reactive library: signals, properties and viewable lists. Advising a property or a list
// calls the handler at once with what it holds, then on every change, until the lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

interface IPropertyView<T> {
  val value: T

  /** Fires on changes only. */
  val change: Signal<T>

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    change.advise(lifetime, handler)
  }
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()

  override var value: T = initial
    private set

  override fun set(newValue: T) {
    if (value == newValue) return
    value = newValue
    change.fire(newValue)
  }
}

/** A previous value, or none. */
class Maybe<out T>(val asNullable: T?)

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  /**
   * Unlike the library's Maybe, with separate None and Just cases, this stub gives Maybe(null)
   * both for no previous value and for a previous null.
   */
  var previous = Maybe<T>(null)
  advise(lifetime) {
    handler(previous, it)
    previous = Maybe(it)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (it) action() }

interface IOptPropertyView<T : Any> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  override var valueOrNull: T? = initial
    private set

  /**
   * This only stores the value; the library's optional property also fires a change to advised
   * handlers.
   */
  override fun set(newValue: T) {
    valueOrNull = newValue
  }
}

class ViewableList<T> : AbstractMutableList<T>() {
  class Event<T>(val index: Int, val removed: T?, val added: T?)

  private val items = ArrayList<T>()
  private val changes = Signal<Event<T>>()

  override val size: Int
    get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changes.fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { changes.fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = items.set(index, element).also { changes.fire(Event(index, it, element)) }

  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    items.forEachIndexed { index, element -> handler(Event(index, null, element)) }
    changes.advise(lifetime, handler)
  }
}
