// Stand-in for the IntelliJ Platform's persistent-state classes (host, not served): only the members this plug-in calls.
// A component's state is read from its @Storage file at first request and written back on each change (StateStorage.kt).
package com.intellij.openapi.components

import com.intellij.openapi.util.ModificationTracker
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

/** A state bean whose properties count their changes. */
abstract class BaseState : ModificationTracker {
  @Volatile private var modificationCount = 0L
  @Volatile private var onChange: (() -> Unit)? = null

  override fun getModificationCount(): Long = modificationCount

  fun incrementModificationCount() {
    modificationCount++
    onChange?.invoke()
  }

  internal fun whenChanged(listener: (() -> Unit)?) { onChange = listener }

  /** A property with [defaultValue]; each change is counted. */
  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = object : ReadWriteProperty<BaseState, T> {
    private var value = defaultValue

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value == value) return
      this.value = value
      incrementModificationCount()
    }
  }

  /** A string property (null by default). */
  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = property(defaultValue)

  /** An enum property. */
  protected fun <T : Enum<*>> enum(defaultValue: T): ReadWriteProperty<BaseState, T?> = property(defaultValue)

  /** A list property; changes to the list itself are counted too. */
  protected fun <T> list(): ReadWriteProperty<BaseState, MutableList<T>> = object : ReadWriteProperty<BaseState, MutableList<T>> {
    private var value: MutableList<T> = TrackedList(ArrayList())

    override fun getValue(thisRef: BaseState, property: KProperty<*>): MutableList<T> = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: MutableList<T>) {
      this.value = TrackedList(ArrayList(value))
      incrementModificationCount()
    }
  }

  private inner class TrackedList<T>(private val items: MutableList<T>) : java.util.AbstractList<T>() {
    override val size: Int get() = items.size
    override fun get(index: Int): T = items[index]
    override fun set(index: Int, element: T): T = items.set(index, element).also { incrementModificationCount() }
    override fun add(index: Int, element: T) { items.add(index, element); incrementModificationCount() }
    override fun removeAt(index: Int): T = items.removeAt(index).also { incrementModificationCount() }
  }
}

/** A component over one [BaseState]. */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  @Volatile private var currentState: T = initialState
  @Volatile private var loads = 0L
  private val storage = StateStorage.of(javaClass)

  init {
    storage?.read(initialState)
    initialState.whenChanged { storage?.write(currentState) }
  }

  @get:JvmName("currentState") val state: T get() = currentState

  /** Changes counted by the state, plus one per load. */
  val stateModificationCount: Long get() = currentState.modificationCount + loads

  override fun getState(): T = currentState

  override fun loadState(state: T) {
    currentState.whenChanged(null)
    currentState = state
    loads++
    state.whenChanged { storage?.write(currentState) }
    storage?.write(state)
  }
}
