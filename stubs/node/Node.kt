// Stands in for the UI toolkit's modifier host, and for the renderer's draw scope, which records what is drawn.
package node

import modifier.Vector

class Host {
    @JvmField var vector: Vector? = null

    fun dispatch(vector: Vector) {
        this.vector = vector
    }
}

class DrawScope {
    @JvmField val drawn = ArrayList<Any?>()

    fun prepare() = drawn.clear()
}
