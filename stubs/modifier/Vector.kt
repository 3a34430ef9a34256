// Stands in for the UI toolkit's modifier vector.
package modifier

class Vector(@JvmField val items: List<Any?>) {
    fun then(other: Vector) = Vector(items + other.items)
}
