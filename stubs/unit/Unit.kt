// Stands in for the UI toolkit's packed offsets.
package unit

import packing.Packing

class Offset(@JvmField val packed: Long)

object Geometry {
    fun offset(a: Long, b: Long): Long =
        Packing.pack((a shr 32).toInt() + (b shr 32).toInt(), a.toInt() + b.toInt())
}
