// Stands in for the UI toolkit's runtime: scopes, entry pools, workers and state boxes.
package runtime

import java.util.concurrent.atomic.AtomicInteger

class Scope

class Composable

class Entry

fun interface Dispatcher {
    fun dispatch(value: Any?)
}

class Pool {
    @JvmField val lock = Any()
    @JvmField val entries = HashSet<Entry>()
    @JvmField val count = AtomicInteger()
}

enum class ServiceState { ShutDown }

class State<T>(@JvmField var value: T) {
    fun updateState(expected: T?, update: T): Boolean {
        if (expected != null && expected != value) return false
        value = update
        return true
    }
}

class Worker {
    @JvmField val lock = Any()
    @JvmField var error: Throwable? = null
    @JvmField val channel = State<ServiceState?>(null)
}
