// Stands in for the UI toolkit's packing of two Ints into one Long.
package packing

object Packing {
    fun pack(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
}
