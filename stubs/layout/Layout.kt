// Stands in for the UI toolkit's layout scope and placeables, recording where each is placed.
package layout

import unit.Geometry

class Measurable

class Placeable(@JvmField val layerOffset: Long) {
    @JvmField var position = 0L
    @JvmField var layer = 0f
    @JvmField var block: Any? = null

    fun placeWithLayer(position: Long, layer: Float, block: Any?) {
        this.position = position
        this.layer = layer
        this.block = block
    }
}

class LayoutScope {
    @JvmField val placed = ArrayList<Placeable>()

    companion object {
        fun prepare(scope: LayoutScope, placeable: Placeable) {
            scope.placed.add(placeable)
        }

        fun place(scope: LayoutScope, placeable: Placeable, position: Long) {
            prepare(scope, placeable)
            placeable.placeWithLayer(Geometry.offset(position, placeable.layerOffset), 0f, null)
        }

        fun modify(scope: LayoutScope, placeable: Placeable, block: Any?) {
            prepare(scope, placeable)
            placeable.placeWithLayer(placeable.layerOffset, 0f, block)
        }
    }
}
