// Stands in for the UI toolkit's optics: getters, mappings, lenses and prisms.
package optics

import result.Failure
import result.Result
import result.Success

fun interface Getter {
    fun get(source: Any?): Any?
}

fun interface Mapping {
    fun combine(source: Any?, f: (Any?) -> Any?): Any?
}

class Lens(@JvmField val read: (Any?) -> Result, @JvmField val write: (Any?, Any?) -> Any?) {
    fun map(source: Any?, f: (Any?) -> Any?): Any? = when (val focus = read(source)) {
        is Success -> write(source, f(focus.value))
        is Failure -> focus.error
    }
}

class Prism(@JvmField val read: (Any?) -> Result, @JvmField val write: (Any?, Any?) -> Any?)
